/*
 * Common base for the app's fragments; it forwards navigation, back-button and sliding-menu
 * requests to the hosting MSVBaseActivity. Each onStart turns back navigation on, clears the
 * action bar title, registers for the didConnectToChromecast broadcast to manage the cast icon,
 * and picks up the activity's shared progress dialog. onStop unregisters that receiver. Subclasses
 * override the empty hooks for controller, room-mode and unlock events.
 */
package com.calranor.mobilerio.popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.chromecast.MSVHeuristicManager;
import com.calranor.mobilerio.customviews.MSVProgressDialog;
import com.calranor.mobilerio.utility.MSVSoundManager;

public class MSVBaseFragment extends Fragment implements SlidingMenu.OnCloseListener {
    protected MSVProgressDialog progressDialog;
    private boolean isBackEnabled;
    private boolean hasSetMenuIcon;

    public MSVBaseFragment() {
        isBackEnabled = false;
        hasSetMenuIcon = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MSVBaseFragment", "onCreate");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MSVBaseFragment", "onStart");
        // The host activity must be an MSVBaseActivity, or this cast throws.
        final MSVBaseActivity act = (MSVBaseActivity) getActivity();

        act.setBackEnabled(true);
        act.getSupportActionBar().setTitle("");
        setChromeMenuIcon();

        progressDialog = MSVBaseActivity.getProgressDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters only after setChromeMenuIcon has registered.
        // LocalBroadcastManager.getInstance returns the same process-wide manager for the activity
        // and for the application context, so this removes the receiver registered there.
        if (hasSetMenuIcon) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onDidConnectToChromecast);
        }
    }

    public void pushFragment(int layoutResId, Fragment fragment) {
        MSVBaseActivity.pushFragment(layoutResId, fragment);
    }

    public void pushFragment(Fragment fragment) {
        MSVBaseActivity.pushFragment(fragment);
    }

    public void popFragment() {
        MSVBaseActivity.popFragment();
    }

    public boolean popToFragment(String fragment) {
        return MSVBaseActivity.popToFragment(fragment);
    }

    /**
     * Plays the screen-switch sound, then pops this fragment through the activity.
     */
    public void onBackPressed() {
        MSVSoundManager.getInstance().playSound(R.raw.ph_screen_switch01);
        popFragment();
    }

    /**
     * These default hooks do nothing; subclasses override the ones they need.
     */
    public void onSetIsController() {
    }

    public void onSetNewController(String controllerName, int controllerAvatar) {
    }

    public boolean isBackEnabled() {
        return isBackEnabled;
    }

    /**
     * Records the flag and applies it to the host activity.
     */
    public void setBackEnabled(boolean status) {
        isBackEnabled = status;
        final MSVBaseActivity act = (MSVBaseActivity) getActivity();
        act.setBackEnabled(status);
    }

    public void onRoomModeChanged(boolean isP4) { }

    public void onUpdateCokeUnlock(boolean isNowUnlocked) {}

    public ActionBarActivity getActionBarActivity() {
        return (ActionBarActivity) getActivity();
    }

    public SlidingMenu getSlidingMenu() {
        final MSVBaseActivity act = (MSVBaseActivity) getActivity();
        return act.getSlidingMenu();
    }

    public void toggleSlidingMenu() {
        final MSVBaseActivity act = (MSVBaseActivity) getActivity();
        act.toggleSlidingMenu();
    }

    // While sliding is disabled, touch on the slider menu is forced on and this fragment listens for its close
    public void setSlidingMenuEnabled(boolean status) {
        SlidingMenu menu = getSlidingMenu();
        menu.setSlidingEnabled(status);
        setForceEnableTouchOnSliderMenu(!status);
        if (status) {
            menu.setOnCloseListener(null);  // make sure we are not registered
        } else {
            // The listener is registered only while sliding is off, so onClose fires only in that
            // state; the other branch clears it so a re-enabled menu no longer calls back here.
            menu.setOnCloseListener(this);
        }
    }

    private void setForceEnableTouchOnSliderMenu(boolean status) {
        final MSVBaseActivity act = (MSVBaseActivity) getActivity();
        act.setForceEnableTouchOnSliderMenu(status);
    }

    @Override
    public void onClose() {
        // Re-applies the disabled state after the menu closes, which keeps forced touch on and
        // registers this listener again.
        setSlidingMenuEnabled(false);
    }

    protected void setChromeMenuIcon() {
        // Each call registers the same receiver object. The icon is set at once and made visible
        // only if the cast manager reports a connection to the app.
        LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onDidConnectToChromecast, new IntentFilter("didConnectToChromecast"));

        MSVBaseActivity.getActivity().setChromecastIcon(true);
        MSVBaseActivity.getActivity().setChromecastIconVisible(MSVHeuristicManager.getInstance().getChromeCastManager().isConnectedToApp());

        // Tells onStop that there is a receiver to remove.
        hasSetMenuIcon = true;
    }

    private BroadcastReceiver onDidConnectToChromecast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A later connection broadcast makes the icon visible without restarting the fragment.
            MSVBaseActivity.getActivity().setChromecastIconVisible(true);
        }
    };
}
