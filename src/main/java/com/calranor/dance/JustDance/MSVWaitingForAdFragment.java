/*
 * Shows the current song's cover while an ad plays in a dance room, and offers a button that opens
 * the VIP time-pass popup. onStart looks up the views, fills them, and registers a "songAborted"
 * receiver; onStop unregisters it. An aborted song rebuilds the fragment stack from home. On back
 * press, the room controller gets a popup menu and any other player gets a leave confirmation.
 * Both paths share one lazily built confirmation dialog that is reused until it is confirmed or
 * cancelled.
 */
package com.calranor.dance.JustDance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calranor.dance.JustDance.customviews.AutoResizeTextView;
import com.calranor.dance.JustDance.customviews.MSVButtonLayout;
import com.calranor.dance.JustDance.customviews.MSVConfirmationDialog;
import com.calranor.dance.JustDance.customviews.MSVCoverView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.gear.MSVGearConnection;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.popups.MSVBaseFragment;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVInterstitialAdsManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVWaitingForAdFragment extends MSVBaseFragment
{
    /**
     * Created lazily by showConfirmLeavePopup and set back to null on confirm or cancel, so the
     * next request builds a fresh dialog.
     */
    private MSVConfirmationDialog confirmDialog = null;
    private MSVCoverView coverView;
    private MSVTrackInfo track;
    /**
     * Built on demand by createOptionsMenu. It is set back to null when the close item is picked
     * or a new controller is set, so the next back press rebuilds it.
     */
    private PopupMenu optionsMenu;
    private MSVButtonLayout buyVipButton;
    private AutoResizeTextView buyVipTextView;

    public MSVWaitingForAdFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_waiting_for_ad, container, false);
    }

    @Override
    public void onDestroyView()
    {
        // These view references are released with the view; onStart looks them up again.
        coverView = null;
        track = null;
        if (buyVipButton != null)
        {
            // Clearing the listener drops the button's hold on onBuyVip before the field itself is
            // cleared.
            buyVipButton.setOnClickListener(null);
            buyVipButton = null;
        }
        buyVipTextView = null;
        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The track is looked up from the id of the room's current song.
        track = MSVSongCollection.getInstance().getTrackInfo(MSVDanceRoom.getInstance().getCurrentSong());

        coverView = (MSVCoverView) getView().findViewById(R.id.coach_selection_cover_view);
        // Passing a null listener turns off favorite toggling on this screen's cover.
        coverView.setOnFavoriteClickListener(null);
        coverView.setTrackInfo(track, true);

        Typeface font = MSVViewUtility.getDefaultTypeface();
        buyVipButton = (MSVButtonLayout) getView().findViewById(R.id.coach_buy_vip_button);
        buyVipTextView = (AutoResizeTextView) getView().findViewById(R.id.coach_selection_buy_vip_label);
        buyVipTextView.setTypeface(font);
        buyVipTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Store_BuyDuringCommercials"));
        buyVipButton.setOnClickListener(onBuyVip);
        // The screen is reported to analytics under "Buy_VIP_Master_Ad" every time the fragment
        // starts.
        MSVFlurryManager.getInstance().screenShown("Buy_VIP_Master_Ad");

        // Registered here and unregistered in onStop, so aborted songs are handled only while the
        // fragment is started.
        LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onSongAborted, new IntentFilter("songAborted"));
        // Reports the waiting-for-ad state to the gear connection each time the screen starts.
        MSVGearConnection.getInstance().setState("waitingForAd", 0, null);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (confirmDialog != null)
        {
            // An open dialog is not dismissed here; it gets a close timeout of 5, and the field
            // keeps its reference.
            confirmDialog.setCloseTimeout(5);
        }
        // LocalBroadcastManager hands out one instance per application, so this undoes the
        // registration made in onStart.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onSongAborted);
    }

    /**
     * Builds the menu only when none exists, so calling it again does nothing; the caller must
     * still call show.
     */
    public void createOptionsMenu()
    {
        if (optionsMenu == null)
        {
            // create menu
            optionsMenu = new PopupMenu(getActivity(), MSVBaseActivity.getActivity().getBackButtonMenuItem());
            // The popup is anchored to the activity's back-button item, and its items come from
            // controller_dance_menu.
            MenuInflater menuInflater = optionsMenu.getMenuInflater();
            menuInflater.inflate(R.menu.controller_dance_menu, optionsMenu.getMenu());

            // Localization of menu items
            Menu menu = optionsMenu.getMenu();
            menu.findItem(R.id.menuitem_back_to_song_selection).setTitle(MSVOasis.getInstance().getStringFromId("Pop_Up_Menu_Button_During_Dance_Controller_SongSelection"));
            menu.findItem(R.id.menuitem_leave_danceroom).setTitle(MSVOasis.getInstance().getStringFromId("Pop_Up_Menu_Button_During_Dance_Controller_Leave"));
            menu.findItem(R.id.menuitem_close_menu).setTitle(MSVOasis.getInstance().getStringFromId("Pop_Up_Menu_Button_During_Dance_Controller_Close_Menu"));

            // on click
            optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                // Back-to-song-selection opens the confirm dialog without leaving the room, and
                // leave opens the confirm dialog that exits the room. Any other item, such as
                // close, dismisses and discards the menu. Each click is reported as handled.
                public boolean onMenuItemClick(MenuItem item)
                {
                    if (item.getItemId() == R.id.menuitem_back_to_song_selection)
                    {
                        showConfirmLeavePopup(false);
                    }
                    else if (item.getItemId() == R.id.menuitem_leave_danceroom)
                    {
                        showConfirmLeavePopup(true);
                    }
                    else
                    {
                        // Guard optionsMenu from nullptr
                        if (optionsMenu != null)
                        {
                            optionsMenu.dismiss();
                            optionsMenu.setOnMenuItemClickListener(null);
                            optionsMenu = null;
                        }
                    }

                    return true;
                }
            });
        }
    }


    @Override
    public void onSetIsController()
    {
        //Empty
    }

    @Override
    public void onSetNewController(String controllerName, int controllerAvatar)
    {
        Log.d("onSetNewController", "MSVWaitingForAdFragment");

        // The menu holds controller-only actions, so it is dismissed and dropped when control
        // passes to someone else.
        if (optionsMenu != null)
        {
            optionsMenu.dismiss();
            optionsMenu.setOnMenuItemClickListener(null);
            optionsMenu = null;
        }
    }

    // --------------------------------------- Handle back button --------------------------------------

    @Override
    public void onBackPressed()
    {
        // Guard not on back
        MSVBaseActivity activity = MSVBaseActivity.getActivity();
        // When the action bar's onboarding check returns true, this back press does nothing more.
        if (!activity.getMSVActionBar().checkIfOnboardingNeedsToBack())
        {
            // Is controller? Create menu popup
            MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
            if (danceRoom.isController())
            {
                createOptionsMenu();
                // createOptionsMenu has just made sure optionsMenu is non-null.
                optionsMenu.show();
            }
            // Not controller, Show quit room popup
            else
            {
                showConfirmLeavePopup(true);
            }
        }
    }

    /**
     * With exitRoom true, confirming leaves the room and goes home; with false, it stops the song
     * and returns to song selection. Only a newly built dialog is set up. If confirmDialog already
     * exists, it is shown again with its earlier setup and exitRoom has no effect.
     */
    private void showConfirmLeavePopup(final boolean exitRoom)
    {
        if (confirmDialog == null)
        {
            confirmDialog = new MSVConfirmationDialog(getActivity(), "ConfirmLeave");
            if (exitRoom == true)
            {
                confirmDialog.setOnConfirmListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Auto-join is turned off before leaving the room.
                        MSVDanceRoom.getInstance().setAutoJoinEnabled(false);
                        MSVDanceRoom.getInstance().leaveRoom(true);
                        if (confirmDialog != null)
                        {
                            confirmDialog.dismiss();
                            // Cleared before the ad attempt, so a later back press builds a new
                            // dialog.
                            confirmDialog = null;
                        }

                        // Navigation home waits for onContinue, which the interstitial manager
                        // calls after its attempt to show an ad.
                        MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(new MSVInterstitialAdsManager.PostAdHandler()
                        {
                            @Override
                            public void onContinue()
                            {
                                popToFragment("MSVHomeFragment");
                            }
                        });
                    }
                });
            }
            else
            {
                confirmDialog.setDialogText(MSVOasis.getInstance().getStringFromId("Pop_Up_Back_To_Song_Selection_Controller"));
                confirmDialog.setOnConfirmListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Clears the room's ad-playing flag and sends a stop-song message before
                        // this screen is left.
                        MSVDanceRoom.getInstance().setIsPlayingAd(false);
                        MSVGameConnection.getInstance().send(MSVFuncFactory.createStopSongObject());

                        MSVFlurryManager.getInstance().supressScreen("RoomSelect");
                        if (confirmDialog != null)
                        {
                            confirmDialog.dismiss();
                            confirmDialog = null;
                        }

                        MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(new MSVInterstitialAdsManager.PostAdHandler()
                        {
                            @Override
                            public void onContinue()
                            {
                                // Pops to home and then pushes a fresh song selection, leaving the
                                // stack as home then song selection.
                                popToFragment("MSVHomeFragment");
                                pushFragment(SongSelectionFragment.newInstance(null));
                            }
                        });
                    }
                });
            }

            confirmDialog.setOnCancelListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (confirmDialog != null)
                    {
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                }
            });
            // The validation sound plays only when the dialog is first built, not when an existing
            // one is shown again.
            MSVSoundManager.getInstance().playMainValidation();
        }

        confirmDialog.show();
    }

    @Override
    public void onRoomModeChanged(boolean isTimePass)
    {
        // Only a true isTimePass is handled; false leaves this screen in place.
        if (isTimePass)
        {
            // If popping to coach selection fails (returns false), the stack is rebuilt as home
            // then a new coach selection.
            if (!popToFragment("MSVCoachSelectionFragment"))
            {
                //go to coach selection
                MSVFlurryManager.getInstance().supressScreen("RoomSelect");
                popToFragment("MSVHomeFragment");
                pushFragment(new MSVCoachSelectionFragment());
            }
        }
    }

    private BroadcastReceiver onSongAborted = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every abort clears the ad flag, plays a switch sound, and rebuilds the stack from
            // home. The controller lands on song selection; any other player lands on the
            // waiting-for-controller screen.
            MSVDanceRoom.getInstance().setIsPlayingAd(false);
            MSVSoundManager.getInstance().playSound(R.raw.ph_screen_switch01);
            if (MSVDanceRoom.getInstance().isController())
            {
                popToFragment("MSVHomeFragment");
                pushFragment(SongSelectionFragment.newInstance(null));
            }
            else
            {
                popToFragment("MSVHomeFragment");
                pushFragment(new MSVWaitingForControllerFragment());
            }
        }
    };

    /**
     * Asks the hosting activity to open the time-pass popup with the "Master_Ad" and "VIP"
     * arguments; the listener is attached to the buy-VIP button in onStart.
     */
    private View.OnClickListener onBuyVip = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            ((MSVBaseActivity) getActivity()).openTimePassPopup("Master_Ad", "VIP");
        }
    };

}
