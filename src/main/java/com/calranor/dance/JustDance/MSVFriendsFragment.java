/*
 * Shows a drawer panel listing the player's friends and recent players, lets the player pick some
 * of them to challenge, and offers Facebook sign-in when no Facebook profile is present. onStart
 * looks up the views, builds the progress animations, the list adapter and the Rebound springs,
 * and opening the drawer calls ShowList to reset the selection and load data through
 * fetchFriendsList. The adapter reports taps through didSelectProfile, which keeps selectedFriends
 * and slides the send frame in or out. The send button broadcasts the chosen ids, waits on a
 * "createChallenge" block, shows a check mark and closes the drawer a second later. onDrawerClosed
 * undoes what ShowList set up, and onDestroyView releases what onStart built.
 */
package com.calranor.dance.JustDance;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.applidium.headerlistview.HeaderListView;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.nineoldandroids.view.ViewHelper;
import com.calranor.dance.JustDance.customviews.AutoResizeTextView;
import com.calranor.dance.JustDance.customviews.AutoResizeTintableButton;
import com.calranor.dance.JustDance.customviews.MSVButtonLayout;
import com.calranor.dance.JustDance.customviews.MSVProgressBarAnimation;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.network.MSVFuncBlock;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.popups.MSVBaseFragment;
import com.calranor.dance.JustDance.popups.MSVFacebookSignInFragment;
import com.calranor.dance.JustDance.popups.MSVNavigationDialogFragment;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MSVFriendsFragment extends MSVBaseFragment  implements DrawerLayout.DrawerListener {

	private HeaderListView listView = null;
	private MSVFriendsListAdapter listAdapter;
	private MSVButtonLayout sendButton;
	private AutoResizeTextView sendButtonTextView;
	private AutoResizeTintableButton loginButton;
	private ProgressBar progressIndicator;
	private ProgressBar sendProgressIndicator;
	private ImageView sendCompleted;
	private MSVProgressBarAnimation progressbarAnimation;
	private MSVProgressBarAnimation sendProgressbarAnimation;
	private MSVFuncBlock facebookBlock;
	private MSVFuncBlock challengeBlock;
	private SpringSystem springSystem;
	private Spring vsSpring;
	private Spring fbSpring;
	private Spring sendCompleteSpring;
	private FrameLayout fbFrame;
	private FrameLayout vsFrame;
	private Timer dismissTimer;
	/**
	 * Stored by setIsInChallengeMode and passed to the adapter on the next ShowList;
	 * onDrawerClosed sets it back to false.
	 */
	private Boolean isInChallengeMode = false;
	/**
	 * True while the send frame is slid in; didSelectProfile uses it so the slide only runs when
	 * the selection goes from empty to non-empty or back.
	 */
	private boolean showingSendView = false;

	/**
	 * Selected profiles keyed by unique id. ShowList creates it and onDrawerClosed sets it to
	 * null, so didSelectProfile and the send click assume ShowList has run since the last close.
	 */
	private HashMap <String, MSVDancerCardProfile> selectedFriends;
	
	
	/**
	 * Margins in dp, converted with dpToPixels: 0 puts a frame in place, and the negative values
	 * push the Facebook frame above its top edge or the send frame below its bottom edge.
	 */
	final int SHOW_FRAME = 0;
	final int HIDE_FB_FRAME = -123;
	final int HIDE_VS_FRAME = -106;
	/**
	 * Set when ShowList is called before onStart has found the views, so onStart can run ShowList
	 * later.
	 */
	private boolean showList = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_friends_list, container, false);
		return v;
	}
	
	@Override
	public void onDestroyView() 
	{
		// Releases in roughly the reverse order onStart built things; each field is nulled so the
		// next onStart creates it again.
		if (listAdapter != null)
		{
			listAdapter.release();
			listAdapter = null;
		}
		if (listView != null)
		{
			listView.setAdapter(null);
			listView = null;
		}
		
		if (vsSpring != null)
		{
			vsSpring.removeAllListeners();
			vsSpring.destroy();
			vsSpring = null;
		}
		
		if (fbSpring != null)
		{
			fbSpring.removeAllListeners();
			fbSpring.destroy();
			fbSpring = null;
		}
		
		if (sendCompleteSpring != null)
		{
			sendCompleteSpring.removeAllListeners();
			sendCompleteSpring.destroy();
			sendCompleteSpring=null;
		}
		
		// Nulling the system makes the guarded block in onStart build a new system and three new
		// springs.
		if (springSystem != null)
		{
			springSystem.removeAllListeners();
			springSystem = null;
		}
		
		if (selectedFriends != null)
		{
			selectedFriends.clear();
			selectedFriends = null;
		}
		
		if (progressbarAnimation != null)
		{
			progressbarAnimation.clear();
			progressbarAnimation = null;
		}
		
		if (sendButton != null)
		{
			sendButton.setOnClickListener(null);
			sendButton = null;
		}
		
		super.onDestroyView();
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		
		// Views are looked up in onStart rather than onCreateView, so the fields stay null until
		// the fragment starts; ShowList checks listView for that reason.
		listView = (HeaderListView)getView().findViewById(R.id.friends_list_view);
		fbFrame = (FrameLayout)getView().findViewById(R.id.friends_list_item_fb_frame);
		vsFrame = (FrameLayout)getView().findViewById(R.id.friends_list_item_send_vs_frame);
		sendButton = (MSVButtonLayout)getView().findViewById(R.id.friends_list_item_send_button);
		sendButtonTextView = (AutoResizeTextView)getView().findViewById(R.id.friends_list_item_send_text);
		loginButton = (AutoResizeTintableButton)getView().findViewById(R.id.friends_list_item_login_button);
		progressIndicator = (ProgressBar)getView().findViewById(R.id.friends_list_loading_progress);
		progressIndicator.setVisibility(View.GONE);
		sendProgressIndicator = (ProgressBar)getView().findViewById(R.id.friends_list_send_progress);
		sendProgressIndicator.setVisibility(View.GONE);
		sendCompleted = (ImageView)getView().findViewById(R.id.friends_list_send_check);
        AutoResizeTextView faceboockDesc = (AutoResizeTextView)getView().findViewById(R.id.friends_list_item_fb_desc);

        // Each animation sweeps its bar from 0 to 100 every 200 ms and repeats forever; cancel()
        // keeps it idle until startNow() is called.
        progressbarAnimation = new MSVProgressBarAnimation(progressIndicator, 0, 100);
        progressbarAnimation.setDuration(200);
        progressbarAnimation.setRepeatCount(Animation.INFINITE);
        progressbarAnimation.cancel();

        sendProgressbarAnimation = new MSVProgressBarAnimation(sendProgressIndicator, 0, 100);
        sendProgressbarAnimation.setDuration(200);
        sendProgressbarAnimation.setRepeatCount(Animation.INFINITE);
        sendProgressbarAnimation.cancel();

        Typeface font = MSVViewUtility.getDefaultTypeface();
        faceboockDesc.setTypeface(font);
        sendButtonTextView.setTypeface(font);
        loginButton.setTypeface(font);
		
		sendButtonTextView.setMinTextSize(15);

		MSVOasis oasis = MSVOasis.getInstance();
		loginButton.setText(oasis.getStringFromId("FB_SignIn_Button"));
		sendButtonTextView.setText(oasis.getStringFromId("Chall_Send"));
        faceboockDesc.setText(oasis.getStringFromId("Friends_List_Login_With_Facebook"));

        MSVFlurryManager.getInstance().screenShown("FriendsTab");
		
		// Send flow: disable the button, show the spinner, replace any earlier challenge block,
		// then broadcast the selected ids.
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				MSVSoundManager.getInstance().playMainValidation();
				
				sendButton.setEnabled(false);
				startSendProgressIndicator();
				
				// Only one challenge block is kept, so an earlier one is destroyed first.
				if (challengeBlock != null)
				{
					challengeBlock.destroyBlock();
					challengeBlock = null;
				}
				// The block is set up before the broadcast goes out. On completion it schedules
				// the drawer close, swaps the spinner for the check mark and drops its own
				// reference.
				challengeBlock = new MSVFuncBlock("createChallenge", true, 
						new MSVFuncBlock.MSVFuncBlockCallback(){

					@Override
					public void onFuncBlockCompletion(Intent data) {
						dismissTimer();
						stopProgressIndicator(true);
						challengeBlock = null;
					}});
				
				Intent intent = new Intent("kNotifDidChallengePlayers");
				// Passes the ids as a String[] sized to the map, e.g. two selected friends give an
				// array of length 2 in the "data" extra.
				String[] data = selectedFriends.keySet().toArray(new String[selectedFriends.size()]);
				intent.putExtra("data", data);
		        
		         LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(intent);
			}
		});
		
		loginButton.setOnClickListener(loginWithFacebook);
        // The adapter is created only when missing, which after onDestroyView happens again on the
        // next onStart.
        if (listAdapter == null)
        {
            listAdapter = new MSVFriendsListAdapter(getActivity(), this, listView);
            listView.setAdapter(listAdapter);
        }
        // Springs are created only with a new system. vsSpring and fbSpring use the default
        // config, while sendCompleteSpring uses tension 40 and friction 4 for a bouncy scale-in.
        if (springSystem == null)
        {
	    springSystem = SpringSystem.create();
	    vsSpring = springSystem.createSpring();
	    vsSpring.addListener(moveVSFrame);
	    fbSpring = springSystem.createSpring();
	    fbSpring.addListener(moveFBFrame);
        sendCompleteSpring = springSystem.createSpring();
        sendCompleteSpring.setSpringConfig(new SpringConfig(40, 4));
        sendCompleteSpring.addListener(scaleSendComplete);
        }
		
		// Handles a ShowList call that arrived before the views existed.
		if(showList)
		{
			showList = false;
			ShowList();
		}
	}
	
	/**
	 * Resets the panel each time the drawer opens: scrolls to the top, re-enables sending, starts
	 * a new empty selection, and listens for friends-list updates until onDrawerClosed unregisters
	 * the receiver.
	 */
	void ShowList()
	{
		if(listView == null)
		{
			showList = true;
			/* View not created yet; the list is shown once onStart runs */
		}
		else
		{
			listView.getListView().setSelection(0);
			sendButton.setEnabled(true);
			selectedFriends = new HashMap <String, MSVDancerCardProfile>();
			LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(friendsListUpdated,
			      new IntentFilter("kNotifFriendsListUpdated"));
			
			listAdapter.setIsInChallengeMode(isInChallengeMode);
			
			// With a Facebook profile the login frame is hidden and new Facebook friends are
			// synced; without one it is placed in view. Both cases set the margin without
			// animation.
			if(MSVPlayerState.getInstance().getFacebookProfile() != null)
			{
				setFBFrameMarginBottom(false, false);
				addNewFacebookFriends();
			}
			else
			{
				setFBFrameMarginBottom(true, false);
			}
			
			// The send frame always starts hidden; didSelectProfile slides it in once something is
			// selected.
			setVSFrameMarginBottom(false, false);
			fetchFriendsList();
		}
	}
	
	
	/**
	 * Applies the spring's current value to both scale axes of the check mark, so it grows from
	 * the 0.1 set in stopProgressIndicator to 1.
	 */
	private SpringListener scaleSendComplete = new SimpleSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
          float value = (float) spring.getCurrentValue();
          ViewHelper.setScaleX(sendCompleted, value);
          ViewHelper.setScaleY(sendCompleted, value);
        }
      };
      
	/**
	 * Replaces the button label with the spinner. getCompoundDrawables returns left, top, right
	 * and bottom, so index 0 is the left icon, hidden here with alpha 0.
	 */
	private void startSendProgressIndicator()
	{
		sendProgressIndicator.setVisibility(View.VISIBLE);
		sendProgressIndicator.setAnimation(sendProgressbarAnimation);
		sendProgressbarAnimation.startNow();
		sendButton.setEnabled(false);
	    sendButtonTextView.setText("");
	    Drawable [] drawables = sendButtonTextView.getCompoundDrawables();
	    drawables[0].setAlpha(0);
	}

	/**
	 * With isStop true the send is done: the check mark appears and sendCompleteSpring scales it
	 * from 0.1 to 1. With false the button returns to its label, full-alpha icon and hidden check
	 * mark.
	 */
	private void stopProgressIndicator(boolean isStop)
	{
	    sendProgressbarAnimation.cancel();
	    sendProgressIndicator.setVisibility(View.GONE);
	    sendProgressIndicator.setAnimation(null);
	    if(isStop)
	    {
	        sendCompleted.setVisibility(View.VISIBLE);
	        sendCompleteSpring.setCurrentValue(0.1f);
	        sendCompleteSpring.setEndValue(1);
	    }
	    else
	    {
	      sendCompleted.setEnabled(true);
	      sendCompleted.setVisibility(View.GONE);
	      Drawable [] drawables = sendButtonTextView.getCompoundDrawables();
	      drawables[0].setAlpha(255);
	      sendButtonTextView.setText(MSVOasis.getInstance().getStringFromId("Chall_Send"));
	    }
	}
	
	/**
	 * Converts each spring value from dp to pixels and uses it as the Facebook frame's top margin,
	 * e.g. a value of -123 moves the frame 123 dp up.
	 */
	private SimpleSpringListener moveFBFrame = new SimpleSpringListener() {
	    @Override
	    public void onSpringUpdate(Spring spring) {
	      int newMargin = (int)spring.getCurrentValue();
	      newMargin = MSVViewUtility.dpToPixels(newMargin, getActivity());
	      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fbFrame.getLayoutParams();
	      layoutParams.setMargins(0, newMargin, 0, 0);
	      fbFrame.setLayoutParams(layoutParams);
	    }
	  };
	  
	/**
	 * Same as moveFBFrame but sets the send frame's bottom margin, so -106 moves it 106 dp down.
	 */
	private SimpleSpringListener moveVSFrame = new SimpleSpringListener() {
	    @Override
	    public void onSpringUpdate(Spring spring) {
	      int newMargin = (int)spring.getCurrentValue();
	      newMargin = MSVViewUtility.dpToPixels(newMargin, getActivity());
	      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vsFrame.getLayoutParams();
	      layoutParams.setMargins(0, 0, 0, newMargin);
	      vsFrame.setLayoutParams(layoutParams);
	    }
	  };

	/**
	 * Called by the adapter after a profile's selection flag changes; the flag decides whether the
	 * id is added or removed, and adding the same id twice only replaces the entry.
	 */
	public void didSelectProfile(MSVDancerCardProfile profile)
	{
		if(profile.getIsSelected())
		{
			selectedFriends.put(profile.getUniqueId(), profile);
		}
		else
		{
			selectedFriends.remove(profile.getUniqueId());
		}
		
		// Only changes of size across zero move the frame, e.g. 0 to 1 slides it in and 1 to 0
		// slides it out; 1 to 2 changes nothing.
		if(!showingSendView && selectedFriends.size()>0)
		{
			showingSendView = true;
			setVSFrameMarginBottom(true, true);
		}
		else if(showingSendView && selectedFriends.size()==0)
		{
			// Restores the button's label and icon before hiding the frame, in case a previous
			// send left the check mark showing.
			stopProgressIndicator(false);
			showingSendView = false;
			setVSFrameMarginBottom(false, true);
		}
	}
	
	public void setIsInChallengeMode(boolean isChallengeMode)
	{
		isInChallengeMode = isChallengeMode;
	}

	/**
	 * Shows the loading spinner, clears the adapter and asks for friends, then recent players; the
	 * adapter is reloaded only after both have arrived.
	 */
	private void fetchFriendsList()
	{
        if (listAdapter == null)
            return;
        progressIndicator.setVisibility(View.VISIBLE);
        progressIndicator.setAnimation(progressbarAnimation);
        progressbarAnimation.startNow();

        listAdapter.clearData();
		MSVPlayerState.getInstance().requestFriends(
			new MSVPlayerState.MSVRequestFriendsCompletionCallback() {

				@Override
				public void onRequestFriendsCompletion(HashMap<String, MSVDancerCardProfile> friends) {

                    // A null adapter means the view was destroyed while waiting, so only the
                    // spinner is stopped and recent players are not requested.
                    if (listAdapter == null)
                    {
                        MSVBaseActivity.getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (progressbarAnimation != null)
                                    progressbarAnimation.cancel();
                                progressIndicator.setAnimation(null);
                                progressIndicator.setVisibility(View.GONE);
                            }
                        });

                    }
                    else
                    {
                        // A null friends map keeps the cleared list; recent players are still
                        // requested.
                        if (friends != null)
                            listAdapter.setFriendsListData(friends);

                        MSVPlayerState.getInstance().requestRecentPlayers(new MSVPlayerState.MSVRequestRecentPlayersCompletionCallback() {
                            @Override
                            public void onRequestRecentPlayersCompletion(List<MSVDancerCardProfile> recentPlayers) {
                                // The spinner is stopped through runOnUiThread because the
                                // callback may not arrive on the UI thread.
                                MSVBaseActivity.getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (progressbarAnimation != null)
                                            progressbarAnimation.cancel();
                                        progressIndicator.setAnimation(null);
                                        progressIndicator.setVisibility(View.GONE);
                                    }
                                });

                                // Checked again because onDestroyView can null the adapter between
                                // the two requests.
                                if (listAdapter != null) {
                                    listAdapter.setRecentPlayersListData(recentPlayers);
                                    listAdapter.reloadData();
                                }
                            }
                        });
                    }
				}
			
		});
	}


	/**
	 * Registered in ShowList on "kNotifFriendsListUpdated" and unregistered in onDrawerClosed;
	 * each broadcast reloads the whole list.
	 */
	private BroadcastReceiver friendsListUpdated = new BroadcastReceiver()
	{

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        fetchFriendsList();
	    }
	};
	
	/**
	 * Syncs Facebook friends with the game server: a "friendsAdded" block waits for the server's
	 * reply, then saves the friend ids and reloads the list.
	 */
	private void addNewFacebookFriends()
	{
		if(facebookBlock != null)
		{
			facebookBlock.destroyBlock();
			facebookBlock = null;
		}
		facebookBlock = new MSVFuncBlock("friendsAdded", true, 
			new MSVFuncBlock.MSVFuncBlockCallback(){

			@Override
			public void onFuncBlockCompletion(Intent data)
			{
				MSVPlayerState.getInstance().getFacebookProfile().saveFriendIds();
				fetchFriendsList();
				facebookBlock =  null;
			}
		
		});
		
		MSVPlayerState.getInstance().getFacebookProfile().requestNewFacebookFriends(new MSVFacebookProfile.FBRequestFriendsCallback() {
			
			@Override
			public void onFacebookGetFriendsSuccess(List<String> friends) {
				// Sends the add request only for a non-empty list, so no reply is expected when
				// there is nothing new. Errors are ignored and the list stays as ShowList loaded
				// it.
				if(friends.size() != 0) {
					MSVGameConnection.getInstance().send(MSVFuncFactory.createAddFacebookFriends(friends));
				}
				
			}
			
			@Override
			public void onFacebookGetFriendsError(String errorDescription) {
				
			}
		});
	}
	
	/**
	 * show=true moves the Facebook frame from -123 dp to 0 and show=false from 0 to -123 dp. With
	 * animate=false the end value is applied at once, e.g. show=false sets a top margin of
	 * dpToPixels(-123).
	 */
	private void setFBFrameMarginBottom(boolean show, boolean animate)
	{
		int startValue = SHOW_FRAME;
		int endValue = HIDE_FB_FRAME;
		if(show)
		{
			startValue = HIDE_FB_FRAME;
			endValue = SHOW_FRAME;
		}
		if(animate)
		{
			fbSpring.addListener(moveFBFrame);
		    fbSpring.setCurrentValue(startValue, false);
		    fbSpring.setEndValue(endValue);
		}
		else
		{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fbFrame.getLayoutParams();
			layoutParams.setMargins(0, MSVViewUtility.dpToPixels(endValue, getActivity()), 0, 0);
			fbFrame.setLayoutParams(layoutParams);
		}
	}
	
	/**
	 * Same scheme as setFBFrameMarginBottom for the send frame, using -106 dp on the bottom
	 * margin.
	 */
	private void setVSFrameMarginBottom(boolean show, boolean animate)
	{
		int startValue = SHOW_FRAME;
		int endValue = HIDE_VS_FRAME;
		if(show)
		{
			startValue = HIDE_VS_FRAME;
			endValue = SHOW_FRAME;
		}
		if(animate)
		{
			vsSpring.addListener(moveVSFrame);
			vsSpring.setCurrentValue(startValue, false);
			vsSpring.setEndValue(endValue);
		}
		else
		{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vsFrame.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, MSVViewUtility.dpToPixels(endValue, getActivity()));
			vsFrame.setLayoutParams(layoutParams);
		}	
	}


	/**
	 * Opens the Facebook sign-in popup with forceSkip set, above popups of normal priority.
	 */
	private void performFacebookLogin()
	{
		MSVFacebookSignInFragment frag = new MSVFacebookSignInFragment();
		frag.setForceSkip(true);

		MSVBaseActivity.getActivity().createPopupFragment(frag, true, false, 20, MSVNavigationDialogFragment.PopupPriority.ABOVE_NORMAL);
	}
	
	@Override
	protected void setChromeMenuIcon()
	{
	}
	
	/**
	 * Replaces any pending timer, then closes the drawer 1000 ms after a successful send. Timer
	 * runs its task on its own thread, so the close is posted back with runOnUiThread.
	 */
	private void dismissTimer()
	{
		if (dismissTimer != null)
		{
			dismissTimer.cancel();
	        dismissTimer.purge();
	        dismissTimer = null;
		}
		dismissTimer = new Timer();
		 dismissTimer.schedule(new TimerTask() {			
			 @Override
			 public void run() {
				 MSVBaseActivity.getActivity().runOnUiThread(new Runnable() {
						
					 @Override
					 public void run() {
						 MSVBaseActivity.getActivity().closeDrawerMenu();
					 }
				 });
			 }
		 }, 1000);
	}
	
	private View.OnClickListener loginWithFacebook = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) 
		{
			MSVSoundManager.getInstance().playMainValidation();
			
        	// Players under the age requirement get a dialog with an OK button instead of the
        	// sign-in popup.
        	if(!(MSVPlayerState.doesPlayerFulFillAgeRequirement()))
        	{
        		new AlertDialog.Builder(getActivity())
            	   .setMessage(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_Unavailable"))
            	   .setNeutralButton(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_OK"), null)
            	   .show();
        	}
        	else
        	{
        		performFacebookLogin();
        	}
			
		}
	};
	
	public void onDrawerSlide (View drawerView, float slideOffset){ /*Do nothing. Needed for DrawerListener interface*/ }
    /**
     * Loads the list each time the drawer opens and unlocks the drawer so it can be swiped shut.
     */
    public void onDrawerOpened(View drawerView) 
    {
    	ShowList();
    	
	    MSVBaseActivity.getActivity().getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
  	}
	    
    /**
     * Locks the drawer closed so it cannot be swiped open, then resets everything ShowList and the
     * send flow set up: pending ShowList, receiver, adapter data, selection, both func blocks and
     * the dismiss timer.
     */
    public void onDrawerClosed (View drawerView) 
    {
		MSVBaseActivity.getActivity().getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		showList = false;
		stopProgressIndicator(false);
	  
	  	LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(friendsListUpdated);
	  	if (listAdapter != null)
	  		listAdapter.clear(true);
    	showingSendView = false;
    	isInChallengeMode = false;
    	if (selectedFriends != null)
    	{
			selectedFriends.clear();
        	selectedFriends = null;
    	}
    	
        if (facebookBlock != null)
        {
        	facebookBlock.destroyBlock();
        	facebookBlock = null;
        }
        
        if (challengeBlock != null)
        {
        	challengeBlock.destroyBlock();
        	challengeBlock = null;
        }
        
        if (dismissTimer != null)
		{
			dismissTimer.cancel();
	        dismissTimer.purge();
	        dismissTimer = null;
		}
    }
	    
    public void onDrawerStateChanged (int newState){ /*Do nothing. Needed for DrawerListener interface*/ }   
}
