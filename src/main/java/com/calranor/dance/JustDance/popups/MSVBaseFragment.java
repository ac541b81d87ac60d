/*
 * Abstract base for the app's fragments. It shows the Chromecast menu icon on start and keeps a
 * receiver that reveals the icon when a Chromecast connects. It forwards fragment navigation to
 * static methods of MSVBaseActivity, and from onStart on it holds the activity's shared progress
 * dialog in progressDialog for subclasses. Subclasses can override the empty controller, room-mode
 * and unlock hooks, and can turn back presses on or off.
 */
package com.calranor.dance.JustDance.popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.chromecast.MSVChromeCastManager;
import com.calranor.dance.JustDance.chromecast.MSVHeuristicManager;
import com.calranor.dance.JustDance.customviews.MSVProgressDialog;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public abstract class MSVBaseFragment extends Fragment {

    protected MSVProgressDialog progressDialog;
    private boolean isBackEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MSVBaseFragment", "onCreate");
    }

   
    /**
     * Set by setChromeMenuIcon; onStop only unregisters the receiver when this flag shows it was
     * registered.
     */
    private boolean hasSetMenuIcon = false;

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MSVBaseFragment", "onStart");

        MSVBaseActivity activity = (MSVBaseActivity)getActivity();
        setChromeMenuIcon();
        // progressDialog stays null until the first onStart.
        progressDialog = MSVBaseActivity.getProgressDialog();
    }

    @Override
    public void onStop() {
        super.onStop();

        
        if(hasSetMenuIcon)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onDidConnectToChromecast);
    }

    public void onDestroyView(){
        // The view is captured before the super call, and the images in it are cleared 1000 ms
        // later by a Handler on the current thread.
        final ViewGroup group = (ViewGroup) getView();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MSVViewUtility.unsetAllImages(group);
            }
        }, 1000);
        super.onDestroyView();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);

        // Falls back to loading nextAnim directly when the superclass returns no animation; a
        // nextAnim of 0 means none, so null is returned.
        if (animation == null && nextAnim != 0)
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        return animation;
    }

    public void pushFragment(int animId, Fragment fragment){
        MSVBaseActivity.pushFragment(animId, fragment);
    }

    public void pushFragment(Fragment fragment){
        MSVBaseActivity.pushFragment(fragment);
    }

    public void popFragment(){
        MSVBaseActivity.popFragment();
    }

    public boolean popToFragment(String tag){
        return MSVBaseActivity.popToFragment(tag);
    }

    /**
     * Plays the back sound, then pops the top fragment from the activity's stack.
     */
    public void onBackPressed() {
        MSVSoundManager.getInstance().playBackValidation();
        popFragment();
    }

    /**
     * Empty hooks that subclasses override as needed.
     */
    public void onSetIsController() {};

    public void onSetNewController(String controllerName, int controllerAvatar) {};

    public void onRoomModeChanged(boolean singlePurchase) {};

    public void onUpdateCokeUnlock(boolean isNowUnlocked) {}

    public boolean isBackEnabled() {
        return isBackEnabled;
    }

    /**
     * Back presses reach onBackPressed unless the fragment disables them.
     */
    public void setBackEnabled(boolean status) {
        isBackEnabled = status;
    }

    /**
     * Registers the connect receiver and turns the icon on. Its visibility then follows whether
     * the Chromecast manager reports a connection, so with no manager the icon stays hidden until
     * a connect broadcast arrives.
     */
    protected void setChromeMenuIcon(){
        LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onDidConnectToChromecast, new IntentFilter("didConnectToChromecast"));
        MSVBaseActivity.getActivity().setChromecastIcon(true);

        MSVChromeCastManager chromeManager = MSVHeuristicManager.getInstance().getChromeCastManager();
        boolean chromecastActive = false;

        if(chromeManager != null)
            chromecastActive = chromeManager.isConnectedToApp();

        MSVBaseActivity.getActivity().setChromecastIconVisible(chromecastActive);
        hasSetMenuIcon = true;
    }
    
    /**
     * Shows the icon on each didConnectToChromecast broadcast; it is registered in
     * setChromeMenuIcon and removed in onStop.
     */
    private BroadcastReceiver onDidConnectToChromecast = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            MSVBaseActivity.getActivity().setChromecastIconVisible(true);
        }
    };

}
