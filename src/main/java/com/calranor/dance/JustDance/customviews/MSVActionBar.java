/*
 * Slides a custom action bar in and out and, through an embedded onboarding view, walks the user
 * through joining a dance room. A three-value state decides what show() displays, what a tap on
 * the faded background does and which back presses are consumed. While attached, the bar listens
 * for two local broadcasts: one moves it to the onboarded panel, and the other returns the state
 * to joining. show() and hide() animate the root's translationY between 0 and -65 dp.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ObjectAnimator;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.SearchFragment;
import com.calranor.dance.JustDance.customviews.onboarding.MSVOnboardingView;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVActionBar extends RelativeLayout
{
	private View actionBarRoot;
	private View roomNumberLayout;
	private View actionBG;
	private View fadedBG;
	
	//Animation that slides the action bar out of view
	private ObjectAnimator hideAnim;
	private Context context;
	/**
	 * Set only by show and hide; show does nothing while it is true.
	 */
	private boolean isShowing;
	/**
	 * One-shot flag, set by showSkipOnboardingAnimation and cleared at the end of show.
	 */
	private boolean skipOnboardingAnimation;
	private MSVActionBarState currentState;
	private MSVOnboardingView onBoardingView;

	/**
	 * ON_BOARDED makes show() display the room number layout instead of the onboarding view. JOIN
	 * and PREVIEW select the faded-background and back behaviors below.
	 */
	public enum MSVActionBarState
	{
		ABS_JOIN_STATE,
		ABS_PREVIEW_STATE,
		ABS_ON_BOARDED_STATE,
	};
	
	/**
	 * Broadcast actions handled by the receivers that onAttachedToWindow registers.
	 */
	public static final String NOTIF_ON_BOARDING_JOINING_ROOM = "on_boarding_join_room";
	public static final String NOTIF_RESET_ON_BOARDING        = "reset_on_boarding";
	
	public MSVActionBar(Context aContext)
	{
		super(aContext);
		isShowing = false;
		currentState = MSVActionBarState.ABS_JOIN_STATE;
		context = aContext;
		// In the layout editor init is skipped, so all view fields stay null there.
		if (!isInEditMode())
			init(context);
	}

	public MSVActionBar(Context aContext, AttributeSet attrs)
	{
		super(aContext, attrs);
		isShowing = false;
		currentState = MSVActionBarState.ABS_JOIN_STATE;
		context = aContext;
		if (!isInEditMode())
			init(context);
	}
	
	public MSVActionBarState getActionBarState()
	{
		return currentState;
	}
	
	/**
	 * Changes only the state; nothing on screen updates until show or a handler reads it.
	 */
	public void resetOnBoarding()
	{
		currentState = MSVActionBarState.ABS_JOIN_STATE;
	}
	
	private void init(Context context)
	{
		View.inflate(context, R.layout.actionbar_custom_view, this);
		//Get Onboarding View from inside the action bar view
		onBoardingView = (MSVOnboardingView) findViewById(R.id.actionbar_onboarding);
		//Object responsible for animating the entire action bar
		actionBarRoot = findViewById(R.id.actionbar_base_layout);
		//Root of the room number layouts
		roomNumberLayout = findViewById(R.id.actionbar_room_layout);
		//Action Bar BG view
		actionBG = findViewById(R.id.actionbar_bg);
		//Visibility editing for onboarding actionbar
		roomNumberLayout.setVisibility(View.INVISIBLE);
		actionBG.setVisibility(View.INVISIBLE);
		//Sub elements of the room number layout
		
		onBoardingView.setRoomNumberLayout(roomNumberLayout, findViewById(R.id.actionbar_menu), findViewById(R.id.actionbar_search_button), findViewById(R.id.actionbar_back_button));
		//Faded background view, responsible for deadening background and hidding search/menu buttons of takes focus
		fadedBG = findViewById(R.id.actionbar_faded_bg);
		fadedBG.setVisibility(View.GONE);
		fadedBG.setOnClickListener(new OnClickListener()
		{ 			
			@Override
			public void onClick(View v)
			{
				// In ON_BOARDED state a tap here does nothing, and the faded background stays
				// visible.
				if(currentState == MSVActionBarState.ABS_JOIN_STATE)
				{
					onBoardingView.showSmall(false);
					onBoardingView.fadeUpPanel(0, false);
					hideFadeBG();
				}
				else if (currentState == MSVActionBarState.ABS_PREVIEW_STATE)
				{
					onBoardingView.showActionBar(false, 0);
					hideFadeBG();
				}

			}
		});
		
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (isInEditMode())
			return;
		// The application context's manager is used, so registration here and unregistration in
		// onDetachedFromWindow reach the same instance.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        broadcastManager.registerReceiver(onJoiningRoom, new IntentFilter(NOTIF_ON_BOARDING_JOINING_ROOM));
        broadcastManager.registerReceiver(onResetOnboarding, new IntentFilter(NOTIF_RESET_ON_BOARDING));
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		if (!isInEditMode())
		{
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
			broadcastManager.unregisterReceiver(onJoiningRoom);
			broadcastManager.unregisterReceiver(onResetOnboarding);
		}
		super.onDetachedFromWindow();
	}
	
	/*
		Slides the action bar up out of view and hides the faded background.
	*/
	public void hide()
	{
		isShowing = false;
		onBoardingView.showActionBar(true, 0);
		hideFadeBG();
		// Slides up by 65 dp over 300 ms. show() ends this animator if it is still running.
		hideAnim = ObjectAnimator.ofFloat(actionBarRoot, "translationY",MSVViewUtility.dpToPixels(-65, context));
        hideAnim.setDuration(300);
        hideAnim.start();
	}
	
	/**
	 * Returns true when the back press was consumed. In JOIN state, panel 1 or 2 collapses back to
	 * panel 0. PREVIEW with panel 1, or panel 2 in any other state, hides the onboarding bar.
	 * Panel 3 is consumed with no change. Anything else returns false and plays no sound.
	 */
	public boolean checkIfOnboardingNeedsToBack()
	{
		boolean returnBool = false;
		
		int index = onBoardingView.getCurrentIndex();
		
		if(currentState == MSVActionBarState.ABS_JOIN_STATE && (index == 1 || index == 2) )
		{
			onBoardingView.showSmall(false);
			onBoardingView.transitionToPanel(0);
	
			hideFadeBG();
			returnBool = true;
			MSVSoundManager.getInstance().playBackValidation();
		}
		//If they are on the room join or here's a room screen, hide the entire actionbar
		else if((currentState == MSVActionBarState.ABS_PREVIEW_STATE && index == 1) || ((index == 2 )))
		{
			onBoardingView.showActionBar(false, 0);
			hideFadeBG();
			returnBool = true;
			MSVSoundManager.getInstance().playBackValidation();
		}
		//If they are on the join now screen do nothing
		else if(index == 3)
		{
			returnBool = true;
		}
		return returnBool;
	}
	
	public boolean isShowing()
	{
		return isShowing;
	}
	
	public void show()
	{
		// Calling this while already shown does nothing, and a pending skip flag stays set.
		if (isShowing == false)
        {
			int showDuration = 300;
            isShowing = true;

            //Once on boarded, show the room number view instead of the onboarding view
            MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
            if (currentState == MSVActionBarState.ABS_ON_BOARDED_STATE)
            {
                onBoardingView.setVisibility(View.GONE);
                roomNumberLayout.setVisibility(View.VISIBLE);
                actionBG.setVisibility(View.VISIBLE);
            }
            else
            {
                onBoardingView.setVisibility(View.VISIBLE);
                roomNumberLayout.setVisibility(View.INVISIBLE);
                // Not yet onboarded: shows the join panel, animated unless skipped, forces the
                // state to JOIN and uses a 150 ms slide.
                if (!danceRoom.hasOnBoarded())
                {
                    if (skipOnboardingAnimation == false)
                    {
                        onBoardingView.showSmall(true);
                        onBoardingView.fadeUpPanel(0, true);
                    }
                    currentState = MSVActionBarState.ABS_JOIN_STATE;
                    actionBG.setVisibility(View.INVISIBLE);

                    // Shorter slide-in while the join panel is shown
                    showDuration = 150;
                }
                else
                {
                    // Onboarded but the state is not yet updated: jumps to panel 3 with the faded
                    // background and records ON_BOARDED, so the next show takes the first branch.
                    showFadeBG();
                    if (skipOnboardingAnimation == false)
                    {
                        onBoardingView.showSmall(false);
                    }
                    onBoardingView.transitionToPanel(3);
                    currentState = MSVActionBarState.ABS_ON_BOARDED_STATE;
                    actionBG.setVisibility(View.VISIBLE);
                }
            }
            
            // A running slide-out is jumped to its end first, so two animators never drive
            // translationY at once. The slide-in then starts from -65 dp.
            if (hideAnim != null && hideAnim.isRunning())
            {
                hideAnim.end();
            }
            
            ObjectAnimator showAnim = ObjectAnimator.ofFloat(actionBarRoot, "translationY", 0);
            showAnim.setDuration(showDuration);
            showAnim.start();
            
            skipOnboardingAnimation = false;
        }
	}
	
	/*****	*	NOTIF HANDLERS	* ******/
	private BroadcastReceiver onJoiningRoom = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        // When the search screen is in front, the bar is shown at once without the onboarding
	        // animations. show() sets isShowing, so the check below sees it.
	        if (MSVBaseActivity.getCurrentFragment() instanceof SearchFragment)
	        {
	            showSkipOnboardingAnimation();
	        }
	        
	        // Only updates a visible bar; a hidden bar is left as it is until show() runs.
	        if(isShowing && currentState != MSVActionBarState.ABS_ON_BOARDED_STATE)
            {
                //switch to the on boarded panel
                onBoardingView.showSmall(false);
                onBoardingView.transitionToPanel(3);
                currentState = MSVActionBarState.ABS_ON_BOARDED_STATE;
                actionBG.setVisibility(View.VISIBLE);
            }
	    }
	};
	
    //Reset the onboarding to the join state
	private BroadcastReceiver onResetOnboarding = new BroadcastReceiver()
	{
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
		    // Only the state is reset; the panels on screen stay until show or another handler
		    // changes them.
		    currentState = MSVActionBarState.ABS_JOIN_STATE;
	    }
	};
	
	public void showSkipOnboardingAnimation()
	{
		skipOnboardingAnimation = true;
		show();
	}
	
	public void hideFadeBG()
	{
		fadedBG.setVisibility(View.GONE);
	}
	
	public void showFadeBG()
	{
		fadedBG.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the visible bar to the small join panel when the room reports it is not onboarded.
	 * Does nothing while the bar is hidden.
	 */
	public void checkShowJoinView()
	{
		if(MSVDanceRoom.getInstance().hasOnBoarded() == false && isShowing )
		{
			onBoardingView.showSmall(false);
			onBoardingView.fadeUpPanel(0, false);
			currentState = MSVActionBarState.ABS_JOIN_STATE;	
			hideFadeBG();
		}
	}
	
	/**
	 * Expands onboarding to panel 1 and dims the background. In JOIN state, a tap on that
	 * background then collapses it again.
	 */
	public void showOnboardingDescription()
	{
		onBoardingView.showExpanded();
		onBoardingView.fadeUpPanel(1, false);
		showFadeBG();
	}
	
	public void checkShowActionBar()
	{
		// Moves to PREVIEW only when not onboarded. Repeated calls while already in PREVIEW do
		// nothing.
		if(currentState != MSVActionBarState.ABS_PREVIEW_STATE && MSVDanceRoom.getInstance().hasOnBoarded() == false)
        {
            onBoardingView.showActionBar(false, 0);
			currentState = MSVActionBarState.ABS_PREVIEW_STATE;		
        }
	}
}
