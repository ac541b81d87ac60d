/*
 * Shows the cover of the room's current song while the tutorial is pending, and lets the user back
 * out. onStart looks up the track, fills the cover view and starts listening for a "songAborted"
 * local broadcast until onStop. When that broadcast arrives, the back stack is reset to home plus
 * song selection for the controller, or to home plus a waiting screen for other players. The back
 * key opens an options popup for the controller or a leave-room confirmation for others, and both
 * routes share one confirmation dialog. onStop dismisses the popup and the dialog and drops their
 * references, so each start builds them afresh.
 */
package com.calranor.dance.JustDance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calranor.dance.JustDance.customviews.MSVConfirmationDialog;
import com.calranor.dance.JustDance.customviews.MSVCoverView;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.popups.MSVBaseFragment;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVInterstitialAdsManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVWaitingForTutorialFragment extends MSVBaseFragment
{
	private MSVCoverView coverView;
	private MSVConfirmationDialog confirmDialog = null;
	/**
	 * Records which variant the live confirmDialog was built for: true leaves the room, false
	 * returns to song selection; it only means something while confirmDialog is non-null.
	 */
	private boolean confirmDialogExitRoom;
	private PopupMenu optionsMenu;
	private MSVTrackInfo track;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    return inflater.inflate(R.layout.fragment_waiting_for_tutorial, container, false);
	}

	@Override
	public void onDestroyView()
	{
		coverView = null;
		track = null;
		
		super.onDestroyView();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The track is resolved on every start, so a song change made while the fragment was
		// stopped shows the new cover.
		track = MSVSongCollection.getInstance().getTrackInfo(MSVDanceRoom.getInstance().getCurrentSong());
		coverView = (MSVCoverView)getView().findViewById(R.id.waiting_for_tutorial_cover_view);
		coverView.setOnFavoriteClickListener(null);
		coverView.setTrackInfo(track, true);
		
		// The receiver is registered here and unregistered in onStop, so aborts only reach this
		// fragment while it is started and its view exists.
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onSongAborted, new IntentFilter("songAborted"));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// Open windows are dismissed on stop, and the references are nulled so that
		// showConfirmLeavePopup and createOptionsMenu rebuild them next time.
		if (confirmDialog != null)
		{
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		
		if (optionsMenu != null)
		{
			optionsMenu.dismiss();
			optionsMenu.setOnMenuItemClickListener(null);
			optionsMenu = null;
		}
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onSongAborted);
	}
	
	public void createOptionsMenu() {

		// The early return lets onBackPressed call this on every press and reuse the existing
		// popup; the reference is only cleared by the close item, a controller change or onStop.
		if(optionsMenu != null)
			return;
		
		{
			// The popup is anchored to the action bar's back button item.
			optionsMenu = new PopupMenu(getActivity(), MSVBaseActivity.getActivity().getBackButtonMenuItem());
			optionsMenu.getMenuInflater().inflate(R.menu.controller_dance_menu, optionsMenu.getMenu());
	
			Menu menu = optionsMenu.getMenu(); 
			// The menu titles are replaced with localized strings looked up by key.
			menu.findItem(R.id.menuitem_back_to_song_selection).setTitle(MSVOasis.getInstance().getStringFromId("Pop_Up_Menu_Button_During_Dance_Controller_SongSelection"));
			menu.findItem(R.id.menuitem_leave_danceroom).setTitle(MSVOasis.getInstance().getStringFromId("Pop_Up_Menu_Button_During_Dance_Controller_Leave"));
			menu.findItem(R.id.menuitem_close_menu).setTitle(MSVOasis.getInstance().getStringFromId("Pop_Up_Menu_Button_During_Dance_Controller_Close_Menu"));
	
			optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item) {
	            	
	            	// The two leave items keep the optionsMenu reference, so a later back press
	            	// reuses the same popup.
	            	if(item.getItemId() == R.id.menuitem_back_to_song_selection)
	            	{
	            		showConfirmLeavePopup(false);
	            	}
	            	else if(item.getItemId() == R.id.menuitem_leave_danceroom)
	            	{
	            		showConfirmLeavePopup(true);
	            	}
	            	else if(optionsMenu != null)
	            	{
	            		optionsMenu.dismiss();
	            		optionsMenu.setOnMenuItemClickListener(null);
	            		optionsMenu = null;
	            	}
	            	
	            	// Returning true marks every item click as handled.
	            	return true;
	            }
	        });
		}
	}
	
    private BroadcastReceiver onSongAborted = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	MSVDanceRoom.getInstance().setIsPlayingAd(false);
        	MSVSoundManager.getInstance().playSound(R.raw.ph_screen_switch01);
        	
        	// Both branches first pop to home so the pushed screen sits directly above it; for
        	// example, a controller ends with home and then song selection.
        	if(MSVDanceRoom.getInstance().isController()){
        		popToFragment("MSVHomeFragment");
        		pushFragment(SongSelectionFragment.newInstance(null));
        	}else{
        		popToFragment("MSVHomeFragment");
        		pushFragment(new MSVWaitingForControllerFragment());
        	}
        }
    };
	
	@Override
	public void onSetIsController() {
	}
	
	@Override
	public void onSetNewController(String controllerName, int controllerAvatar) {
		Log.d("onSetNewController", "MSVWaitingForTutorialFragment");
		// Control has moved, so the controller-only popup is closed and forgotten; the next back
		// press checks isController again.
		if (optionsMenu != null)
		{
			optionsMenu.dismiss();
			optionsMenu.setOnMenuItemClickListener(null);
			optionsMenu = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Onboarding gets first claim on the back key; if it consumes the press, nothing else
		// happens.
		if(MSVBaseActivity.getActivity().getMSVActionBar().checkIfOnboardingNeedsToBack()) return;
		
		{
			if(MSVDanceRoom.getInstance().isController())
			{
				// This must run before show, because optionsMenu is null until the first build.
				createOptionsMenu();
				optionsMenu.show();
			}
			else
				showConfirmLeavePopup(true);
		}
	}
	
	/**
	 * Show a popup to confirm if the user wants to leave the room
	 * @param exitRoom If true, the player will exit the room, otherwise, he'll just go
	 * back to the song selection
	 */
	private void showConfirmLeavePopup(boolean exitRoom)
	{
		// The dialog is built only once and reused until a handler clears it, unless a later call
		// asks for the other exitRoom variant, which rebuilds it.
		if (confirmDialog != null && confirmDialogExitRoom != exitRoom)
		{
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		if (confirmDialog == null)
		{
			confirmDialog = new MSVConfirmationDialog(getActivity(),"ConfirmLeave");
			confirmDialogExitRoom = exitRoom;
			
			if (exitRoom)
			{
				confirmDialog.setOnConfirmListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						//Stop the autojoin before leaving the room
						MSVDanceRoom.getInstance().setAutoJoinEnabled(false);
						MSVDanceRoom.getInstance().leaveRoom(true);
						
						// The dialog reference is cleared before the ad, so a back press during or
						// after the ad builds a fresh dialog.
						if (confirmDialog != null)
						{
							confirmDialog.dismiss();
							confirmDialog = null;
						}
						
						//Show Interstitial Ad
						MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(new MSVInterstitialAdsManager.PostAdHandler() {
							@Override
							public void onContinue()
							{
								// Navigation waits for the ad manager's continue callback instead
								// of happening right after the confirm click.
								popToFragment("MSVHomeFragment");
							}
						});
					}
				});
			}
			else
			{
				// Only this variant sets its own text; the leave-room variant keeps whatever the
				// "ConfirmLeave" dialog already holds.
				confirmDialog.setDialogText(MSVOasis.getInstance().getStringFromId("Pop_Up_Back_To_Song_Selection_Controller"));
				confirmDialog.setOnConfirmListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						MSVDanceRoom.getInstance().setIsPlayingAd(false);
						// This tells the game connection to stop the song; unlike the other
						// variant, the room stays joined.
						MSVGameConnection.getInstance().send(MSVFuncFactory.createStopSongObject());

						MSVFlurryManager.getInstance().supressScreen("RoomSelect");
						
						if (confirmDialog != null)
						{
							confirmDialog.dismiss();
							confirmDialog = null;
						}
						
						//Show Interstitial Ad
						MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(new MSVInterstitialAdsManager.PostAdHandler() {
							@Override
							public void onContinue()
							{
								popToFragment("MSVHomeFragment");
								pushFragment(SongSelectionFragment.newInstance(null));
								
							}
						});
						
					}
				});
			}
			// Cancel just closes and forgets the dialog and leaves the room state untouched.
			confirmDialog.setOnCancelListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					
					if (confirmDialog != null)
					{
						confirmDialog.dismiss();
						confirmDialog = null;
					}
				}
			});
			// The sound plays only when a dialog is built, not when an existing one is shown
			// again.
			MSVSoundManager.getInstance().playMainValidation();
		}
		
		// This is reached for both a newly built and a reused dialog.
		confirmDialog.show();	
	}
	
	@Override
	public void onRoomModeChanged(boolean bIsControllerMode) {
		// Only a switch into controller mode acts here; a switch out of it is ignored.
		if (bIsControllerMode)
		{
			// popToFragment returns false when no coach selection screen is on the stack, and then
			// one is pushed over home; for example, a stack of home then tutorial becomes home
			// then coach selection.
			if(!popToFragment("MSVCoachSelectionFragment"))
			{
				MSVFlurryManager.getInstance().supressScreen("RoomSelect");
				
				popToFragment("MSVHomeFragment");
				pushFragment(new MSVCoachSelectionFragment());
			}
		}
	}
}
