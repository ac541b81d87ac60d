/*
 * Shows the screen a dance-room member sees while an ad plays before a song: the current song's
 * cover, a buy-VIP button and a leave path. onStart binds the views, reads the room's current song
 * into track and registers the local "songAborted" receiver, and onStop undoes that and closes any
 * open dialog or menu. A back press gives the controller a popup menu (back to song selection,
 * leave room, close) and gives anyone else a leave-room confirmation. The abort broadcast, the
 * confirmed back-to-selection and the lost coke unlock each clear the room's ad flag and rebuild
 * the stack by popping to MSVDanceRoomFragment, or else MSVHomeFragment, before pushing the next
 * screen.
 */
package com.calranor.mobilerio;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.AutoResizeTextView;
import com.calranor.mobilerio.customviews.MSVConfirmationDialog;
import com.calranor.mobilerio.customviews.MSVCoverView;
import com.calranor.mobilerio.customviews.MSVTintableButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.network.MSVFuncFactory;
import com.calranor.mobilerio.network.MSVGameConnection;
import com.calranor.mobilerio.popups.MSVBaseFragment;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVSoundManager;

public class MSVWaitingForAdFragment extends MSVBaseFragment {
    private MSVCoverView coverView;
    private MSVTrackInfo track;
    private PopupMenu optionsMenu;
    /**
     * Holds at most one confirmation dialog, with null meaning none is shown; every dismiss path
     * resets it to null so the next showConfirmLeavePopup builds a fresh dialog with listeners for
     * the requested action.
     */
    private MSVConfirmationDialog confirmDialog = null;
    
    private MSVTintableButton buyVipButton;
    private AutoResizeTextView buyVipTextView;
    
    /**
     * Handles the local "songAborted" broadcast only between onStart and onStop; after clearing
     * the ad flag it sends the controller to song selection and everyone else to the
     * waiting-for-controller screen.
     */
    private BroadcastReceiver onSongAborted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MSVDanceRoom.getInstance().setIsPlayingAd(false);
            MSVSoundManager.getInstance().playSound(R.raw.ph_screen_switch01);

            if (MSVDanceRoom.getInstance().isController()) {
                // A false result from popping to MSVDanceRoomFragment triggers the pop to
                // MSVHomeFragment, so the new screen is pushed above one of those two when either
                // is present.
                if (!popToFragment("MSVDanceRoomFragment")) {
                    popToFragment("MSVHomeFragment");
                }
                
                pushFragment(new MSVSongSelectionFragment());
            } else {
                if (!popToFragment("MSVDanceRoomFragment")) {
                    popToFragment("MSVHomeFragment");
                }
                 
                pushFragment(new MSVWaitingForControllerFragment());
            }
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waiting_for_ad, container, false);
    }

    @Override
    public void onDestroyView() {
        // Drops every view reference once the view is gone, and detaches the click listener before
        // releasing the button; optionsMenu and confirmDialog are handled in onStop instead.
        coverView = null;
        track = null;
        
        if(buyVipButton != null){
            buyVipButton.setOnClickListener(null);
            buyVipButton = null;
        }
        buyVipTextView = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        
        setBackEnabled(true);
        
        // track comes from the room's current song on each start, and onUpdateCokeUnlock compares
        // its song ident, so that callback relies on onStart having run.
        track = MSVSongCollection.getInstance().getTrackInfo(MSVDanceRoom.getInstance().getCurrentSong());
        
        coverView = (MSVCoverView) getView().findViewById(R.id.coach_selection_cover_view);
        coverView.setTrackInfo(track, true);
        
        Typeface font = MSVViewUtility.getDefaultTypeface();
        buyVipButton = (MSVTintableButton) getView().findViewById(R.id.coach_buy_vip_button);
        buyVipTextView = (AutoResizeTextView) getView().findViewById(R.id.coach_selection_buy_vip_label);
        buyVipButton.setTypeface(font);
        buyVipTextView.setTypeface(font);
        
        
        buyVipButton.setText(MSVOasis.getInstance().getStringFromId("Phone_Store_GetVIP"));
        buyVipTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Store_BuyDuringCommercials"));
        
        buyVipButton.setOnClickListener(onBuyVip);
        
        MSVFlurryManager.getInstance().screenShown("Buy_VIP_Master_Ad");
        
        // Registered on every start and paired with the unregister in onStop, so an abort is acted
        // on only while this screen is started.
        LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onSongAborted, new IntentFilter("songAborted"));
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Closing the dialog and menu here keeps them from outliving the started fragment; nulling
        // them makes the next back press rebuild them.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        
        if (optionsMenu != null) {
            optionsMenu.dismiss();
            optionsMenu.setOnMenuItemClickListener(null);
            optionsMenu = null;
        }
        
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onSongAborted);
    }

    /**
     * Builds the controller popup lazily, anchored to the action bar view, and reuses it while it
     * exists; titles come from MSVOasis string ids. "Back to song selection" asks for confirmation
     * with exitRoom false, "leave" with exitRoom true, and any other item (the close entry)
     * dismisses and drops the menu so it is rebuilt next time. Returning true marks every click as
     * handled.
     */
    public void createOptionsMenu() {
        if (optionsMenu == null) {
            optionsMenu = new PopupMenu(getActivity(), MSVViewUtility.getActionBarView(getActivity()));
            optionsMenu.getMenuInflater().inflate(R.menu.controller_dance_menu, optionsMenu.getMenu());
            Menu menu = optionsMenu.getMenu();
            menu.findItem(R.id.menuitem_back_to_song_selection).setTitle(MSVOasis.getInstance().getStringFromId("Pop_Up_Menu_Button_During_Dance_Controller_SongSelection"));
            menu.findItem(R.id.menuitem_leave_danceroom).setTitle(MSVOasis.getInstance().getStringFromId("Pop_Up_Menu_Button_During_Dance_Controller_Leave"));
            menu.findItem(R.id.menuitem_close_menu).setTitle(MSVOasis.getInstance().getStringFromId("Pop_Up_Menu_Button_During_Dance_Controller_Close_Menu"));
            
            optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.menuitem_back_to_song_selection) {
                        showConfirmLeavePopup(false);
                    } else if (item.getItemId() == R.id.menuitem_leave_danceroom) {
                        showConfirmLeavePopup(true);
                    } else if (optionsMenu != null){
                        optionsMenu.dismiss();
                        optionsMenu.setOnMenuItemClickListener(null);
                        optionsMenu = null;
                    }
                    return true;
                }
            });
        }
    }
    
    @Override
    public void onSetIsController() {
        // Nothing to do there
    }

    @Override
    public void onSetNewController(String controllerName, int controllerAvatar) {
        Log.d("onSetNewController", "MSVWaitingForAdFragment");
        
        if (optionsMenu != null) {
            optionsMenu.dismiss();
            optionsMenu.setOnMenuItemClickListener(null);
            optionsMenu = null;
        }
    }

    @Override
    public void onBackPressed() {
        
        // createOptionsMenu leaves optionsMenu non-null, which the show call depends on.
        if (MSVDanceRoom.getInstance().isController()) {
            createOptionsMenu();
            optionsMenu.show();
        } else {
            showConfirmLeavePopup(true);
        }
    }
    
    /**
     * exitRoom only matters when a new dialog is built; if one already exists it is re-shown with
     * the listener it was created with.
     */
    private void showConfirmLeavePopup(boolean exitRoom) {
        
        if(confirmDialog == null) {
            confirmDialog = new MSVConfirmationDialog(getActivity());
            
            // Leaving keeps the dialog's default text; on confirm the room is left and the stack
            // pops to the home screen.
            if (exitRoom) {
                confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MSVDanceRoom.getInstance().leaveRoom(true);
                        
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                            confirmDialog = null;
                        }
                        
                        popToFragment("MSVHomeFragment");
                    }
                });
            } else {
                // Going back to selection keeps the room but sends a stop-song message to the game
                // connection and clears the ad flag before returning to song selection.
                confirmDialog.setDialogText(MSVOasis.getInstance().getStringFromId("Pop_Up_Back_To_Song_Selection_Controller"));
                confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MSVDanceRoom.getInstance().setIsPlayingAd(false);
                        MSVGameConnection.getInstance().send(MSVFuncFactory.createStopSongObject());
                        MSVFlurryManager.getInstance().supressScreen("RoomSelect");
                        
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                            confirmDialog = null;
                        }
                        
                        if (!popToFragment("MSVDanceRoomFragment")) {
                            popToFragment("MSVHomeFragment");
                        }
                        
                        pushFragment(new MSVSongSelectionFragment());
                    }
                });
            }

            confirmDialog.setOnCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmDialog != null) {
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                }
            });
            
            // The validation sound plays only when a new dialog is created, not when an existing
            // one is re-shown.
            MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);
        }

        confirmDialog.show();
    }

    @Override
    public void onRoomModeChanged(boolean isSolo) {
        // Only a switch to solo is handled; if the coach selection screen is already on the stack,
        // popping to it is enough, otherwise the stack is rebuilt and a new one pushed.
        if (isSolo) {
            if (!popToFragment("MSVCoachSelectionFragment")) {
                MSVFlurryManager.getInstance().supressScreen("RoomSelect");
                
                if (!popToFragment("MSVDanceRoomFragment")) {
                    popToFragment("MSVHomeFragment");
                }
                
                pushFragment(new MSVCoachSelectionFragment());
            }
        }
    }
    
    @Override
    public void onUpdateCokeUnlock(boolean cokeUnlocked) {
        
        // Acts only when this device is the controller, the unlock was lost, and the song on
        // screen is the unlockable coke song; it then stops the song exactly like a confirmed
        // back-to-selection, closing any open dialog first.
        if(MSVDanceRoom.getInstance().isController() && !cokeUnlocked && track.getSongIdent().equals(MSVSongCollection.getInstance().getUnlockableCokeSong())){
    
            MSVSoundManager.getInstance().playSound(R.raw.ph_screen_switch01);
            MSVDanceRoom.getInstance().setIsPlayingAd(false);
            MSVGameConnection.getInstance().send(MSVFuncFactory.createStopSongObject());
            MSVFlurryManager.getInstance().supressScreen("RoomSelect");
            
            if (confirmDialog != null) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
            
            if (!popToFragment("MSVDanceRoomFragment")) {
                popToFragment("MSVHomeFragment");
            }
            
            pushFragment(new MSVSongSelectionFragment());
        }
    }
    
    /**
     * Opens the time pass popup tagged "Master_Ad"; the cast requires the hosting activity to be
     * an MSVBaseActivity.
     */
    private View.OnClickListener onBuyVip = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            ((MSVBaseActivity) getActivity()).openTimePassPopup("Master_Ad");
        }
    };
}
