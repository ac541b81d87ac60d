/*
 * Builds the side drawer menu, with the mini dancer card, a challenge-count badge, a membership
 * star, a leave-room row and a list served by MSVSideMenuAdapter. onStart looks up the views,
 * fills them and registers four local broadcast receivers plus a dance-room onboarding listener,
 * and onStop removes all of them, so updates reach the menu only between those two calls. Each
 * receiver refreshes one part of the menu. As the drawer listener, the fragment unlocks the drawer
 * while it is open and locks it closed once it closes.
 */
package com.calranor.dance.JustDance.popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.MSVHomeFragment;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVButtonLayout;
import com.calranor.dance.JustDance.customviews.MSVChallengeIndicator;
import com.calranor.dance.JustDance.customviews.MSVConfirmationDialog;
import com.calranor.dance.JustDance.customviews.dancercard.MSVMiniDancerCardView;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.utility.MSVInterstitialAdsManager;
import com.calranor.dance.JustDance.utility.MSVOasis;

public class MSVSideMenuFragment extends MSVBaseFragment implements DrawerLayout.DrawerListener {
	
	/**
	 * Stays null until onStart runs, which is why onDrawerOpened and onChallengesUpdated test it
	 * before refreshing.
	 */
	private MSVChallengeIndicator			challengeIndicator;
	private MSVMiniDancerCardView			miniDancerCard;
	private ImageView						profileStar;
	private ImageView						profileStarOverlay;
	private ListView 						listView;
	private MSVSideMenuAdapter 				listAdapter;
	private View							leaveRoom;
	
	/**
	 * Keeps the leave-room row in step with the room after onStart has set its first state.
	 * onStart assigns leaveRoom before it adds this listener, so the field is set whenever the
	 * listener fires.
	 */
	private MSVDanceRoom.OnOnbordingListener 	mOnbordingListener = new MSVDanceRoom.OnOnbordingListener() { 
		@Override
		public void onOnboardStatusChanged(boolean isOnboard, long roomNumber) { 
			leaveRoom.setVisibility(isOnboard ? View.VISIBLE : View.GONE);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		return inflater.inflate(R.layout.fragment_side_menu_list, container, false);
	}
	
	@Override
	public void onStop(){
		
		super.onStop();
		
		// Mirrors the registrations in onStart, so a stopped menu gets no broadcasts and the next
		// onStart does not register the same receiver twice.
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onFacebookProfileChanged);
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onUpdatedDancerCard);
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onMembershipStatusUpdated);
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onChallengesUpdated);
		
		MSVDanceRoom.getInstance().removeOnOnboardingListener(mOnbordingListener);
	}
	
	@Override
	public void onStart() {
	
		super.onStart();
		
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
		broadcastManager.registerReceiver(onFacebookProfileChanged, new IntentFilter("kNotifFacebookProfileChanged"));
		broadcastManager.registerReceiver(onUpdatedDancerCard, new IntentFilter("dancercardUpdated"));
		broadcastManager.registerReceiver(onMembershipStatusUpdated, new IntentFilter("kNotifMembershipStatusUpdated"));
		broadcastManager.registerReceiver(onChallengesUpdated, new IntentFilter("kNotifChallengesUpdated"));
		
		// onCreateView always returns the inflated layout, so getView is non-null here. The views
		// are looked up again on every start.
		View v = getView();
		miniDancerCard = (MSVMiniDancerCardView) v.findViewById(R.id.side_menu_list_mini_dancercard);
		miniDancerCard.setCurrentPlayer();

		challengeIndicator = (MSVChallengeIndicator) v.findViewById(R.id.side_menu_list_challengeIndicator);
		challengeIndicator.setShouldBounce(true);
		// Must come after challengeIndicator is assigned, because updateChallengeIndicator uses it
		// without a null check.
		updateChallengeIndicator();
		
		profileStar = (ImageView) v.findViewById(R.id.side_menu_list_profile_star);
		profileStarOverlay = (ImageView) v.findViewById(R.id.side_menu_list_profile_star_overlay);
		
		MSVButtonLayout profileButton = (MSVButtonLayout) v.findViewById(R.id.side_menu_list_profile_btn);
		profileButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				MSVBaseActivity act = (MSVBaseActivity) getActivity();
				act.openDancercard();
			}
		});
		
		leaveRoom = v.findViewById(R.id.leave_danceroom);
		// A room number of 0 counts as not being in a room, so the row is hidden. After this,
		// mOnbordingListener toggles it.
		leaveRoom.setVisibility(MSVDanceRoom.getInstance().getRoomNumber() == 0 ? View.GONE : View.VISIBLE);
		leaveRoom.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				showLeaveRoomPopup();
			}
		});
		
		TextView leaveRoomTextView = (TextView)v.findViewById(R.id.leave_danceroom_button);
		String leaveRoomText = MSVOasis.getInstance().getStringFromId("Pop_Up_Menu_Button_During_Dance_Players_Leave").toUpperCase();
		leaveRoomTextView.setText(leaveRoomText);
		
		listView = (ListView) v.findViewById(R.id.side_menu_list_view);
		
		// One adapter supplies the rows and also handles their clicks. A new one is built on every
		// start.
		listAdapter = new MSVSideMenuAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(listAdapter);

		// Depends on profileStar and profileStarOverlay, assigned a few lines above.
		updateMembershipStatus();
		MSVDanceRoom.getInstance().addOnOnboardingListener(mOnbordingListener);
	}
	/**
	 * Asks for confirmation. On confirm it turns auto-join off before leaving, returns to the home
	 * screen, closes the drawer and offers an interstitial ad with no follow-up action.
	 */
	private void showLeaveRoomPopup()
	{
		final MSVConfirmationDialog confirmDialog = new  MSVConfirmationDialog(getActivity(), "ConfirmLeave");
		confirmDialog.setOnConfirmListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				confirmDialog.dismiss();

				MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
				danceRoom.setAutoJoinEnabled(false);
				danceRoom.leaveRoom(true);

				// If no MSVHomeFragment is found to pop back to, the current fragment is popped
				// and a new home fragment is pushed.
				if ( !popToFragment("MSVHomeFragment"))
				{
					popFragment();
					pushFragment(new MSVHomeFragment());
				}				

				((MSVBaseActivity) getActivity()).closeDrawerMenu();
				MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(null);
			}
		});
		
		confirmDialog.setOnCancelListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
		
		confirmDialog.show();
	}
	
	/**
	 * Looks only at the rows the ListView currently holds as child views, matching each row's tag
	 * to child by identity. Returns null if onStart has not run yet or that row is not among the
	 * children.
	 */
	public View 	getSideMenuChildView(MSVSideMenuAdapter.SideMenuChild child){
		
		View result = null;
		
		if (listView != null){
			
			int nbChildren = listView.getChildCount();
			
			for (int i = 0; i < nbChildren; i++) {
				
				View v = listView.getChildAt(i);
				
				if (child == v.getTag()) {
					
					result = v;
					break;
				}
			}
		}
		
		return (result);
	}
	
	public ListView getListView() {
		
		return (listView);
	}
	
	@Override public void onDrawerSlide(View drawerView, float slideOffset) { }
	
	@Override
	public void onDrawerOpened(View drawerView) {
		
		if (challengeIndicator != null)
			updateChallengeIndicator();
		
		// Unlocked while open so the user can drag it shut. onDrawerClosed locks it closed again,
		// so swiping cannot reopen it.
		MSVBaseActivity.getActivity().getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}
	
	@Override
	public void onDrawerClosed(View drawerView) {
		
		MSVBaseActivity.getActivity().getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override public void onDrawerStateChanged(int newState) { }
	
	/**
	 * Requires challengeIndicator to be non-null. For example, with active challenges and a total
	 * of 3, the badge shows "3" and animates. Otherwise it stops animating and turns INVISIBLE,
	 * which still keeps its space in the layout.
	 */
	private void updateChallengeIndicator() {
		
		if (MSVPlayerState.getInstance().hasActiveChallenges()) {
			
			challengeIndicator.setText(String.valueOf(MSVPlayerState.getInstance().totalChallengesCount()));
			challengeIndicator.startAnimating();
			challengeIndicator.setVisibility(View.VISIBLE);
		}
		else {
			
			challengeIndicator.stopAnimating();
			challengeIndicator.setVisibility(View.INVISIBLE);
		}
	}
	
	public void updateMembershipStatus() {
		
		MSVPlayerState player = MSVPlayerState.getInstance();
		// Either a subscription or a time pass is enough for the VIP star and glow.
		boolean isMember = (player.hasSubscription() || player.hasTimepass());
		
		if(isMember) {
			
			profileStar.setImageResource(R.drawable.mdc_star_vip);
			profileStarOverlay.setImageResource(R.drawable.mdc_star_vip_glow);
		}
		else {
			
			profileStar.setImageResource(R.drawable.mdc_star_regular);
			profileStarOverlay.setImageResource(R.drawable.mdc_star_regular_glow);
		}
	}
	
	private BroadcastReceiver onFacebookProfileChanged = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			// The Facebook row is listed only while the player has no Facebook profile. The
			// adapter is told to redraw either way.
			if (MSVPlayerState.getInstance().hasFacebookProfile())
				listAdapter.removeItem(MSVSideMenuAdapter.SideMenuChild.SMC_FACEBOOK);
			else
				listAdapter.addItem(MSVSideMenuAdapter.SideMenuChild.SMC_FACEBOOK);

			listAdapter.notifyDataSetChanged();
		}
	};
	
	private BroadcastReceiver onUpdatedDancerCard = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			miniDancerCard.setCurrentPlayer();
		}
	};
	
	private BroadcastReceiver onChallengesUpdated = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (challengeIndicator != null)
				updateChallengeIndicator();
		}
	};
	
	private BroadcastReceiver onMembershipStatusUpdated = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Guards against a broadcast arriving before onStart has assigned the star views.
			if (profileStar != null)
				updateMembershipStatus();
		}
	};
}
