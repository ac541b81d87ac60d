/*
 * Drives the screen where a dance-room player picks a coach for the room's current song before it
 * launches. onStart rebinds the views and builds a pie-chart countdown ring. It registers the
 * song-deselected and ad-started receivers and prepares the coach sounds. It then shows one of
 * three layouts: the controller's countdown-and-start layout, the waiting-for-controller layout,
 * or the buy-VIP layout for songs not open in trial. Coach taps and the start button send select
 * and launch messages over the game connection. onStop cancels the pending random pick, releases
 * the sounds, unregisters the receivers and dismisses dialogs, and onDestroyView drops the view
 * references.
 */
package com.calranor.mobilerio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVButtonLayoutListener;
import com.calranor.mobilerio.customviews.MSVButtonLayoutView;
import com.calranor.mobilerio.customviews.MSVCoachButton;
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

import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class MSVCoachSelectionFragment extends MSVBaseFragment implements MSVButtonLayoutListener
{
	/**
	 * Two-slice series behind the countdown ring: slice 0 is the elapsed part and slice 1 the
	 * rest, and CountDownAnimation rewrites both every frame.
	 */
	private CategorySeries mSeries = new CategorySeries("");
	/**
	 * Kept across onStart calls; createCountDownBar removes its series renderers before adding
	 * two, so repeated starts never pile up slices.
	 */
	private DefaultRenderer mRenderer = new DefaultRenderer();
	private MSVCoverView coverView;
	private MSVButtonLayoutView coachButtons;
	private MSVTrackInfo track;
	private LinearLayout countDownLayout;
	private GraphicalView countDownProgressBar; 
	private MSVTintableButton startButton;
	private MSVTintableButton buyVipButton;
	private View waitingView;
	private TextView waitingLabel;
    private TextView buyVipTextView;
	/**
	 * -1 means no coach picked yet, so onStart rolls a random one; otherwise the kept index is
	 * re-highlighted, and onDestroyView leaves it untouched so it survives a view rebuild.
	 */
	private int chosenCoach = -1;
	/**
	 * Non-null only while a random pick is scheduled; cleared when it fires or is cancelled.
	 */
	private Timer timer = null;
	/**
	 * True while the buy-VIP layout is shown; the controller callbacks skip their UI updates while
	 * it is set.
	 */
	private boolean isInTrialMode = false;
	/**
	 * When true, the start button stays disabled and an adStarted broadcast moves this device to
	 * the waiting-for-ad screen.
	 */
	private boolean isWebEventSender = false;
	private MSVConfirmationDialog confirmDialog = null;

	/**
	 * Indexed by coach button index, so a tap can play a sound only for indexes 0 to 5.
	 */
	private final int[] coachSounds =
	{
		R.raw.ph_coach_select01, R.raw.ph_coach_select02, R.raw.ph_coach_select03,
		R.raw.ph_coach_select04, R.raw.ph_coach_select05, R.raw.ph_coach_select06,
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.activity_coach_selection, container, false);
	}
	
	/**
	 * Detaches listeners and nulls view fields so late callbacks, such as the countdown end
	 * handler that checks startButton and countDownLayout for null, find nothing to touch.
	 */
	@Override
     public void onDestroyView() 
	{
		coverView = null;
		track = null;
		
		if (startButton != null)
		{
			startButton.clearAnimation();
			startButton.setOnClickListener(null);
			startButton = null;
		}
		
        if (buyVipButton != null)
        {
            buyVipButton.setOnClickListener(null);
            buyVipButton = null;
        }
		
		waitingView = null;
		
		if (coachButtons != null)
		{
			coachButtons.setButtonListener(null);
			coachButtons = null;
		}
		
		buyVipTextView= null;
		
		waitingLabel = null;
		countDownLayout = null;
		countDownProgressBar = null;
		
		 super.onDestroyView();
	 }
	
    /**
     * Rebinds everything each time the fragment becomes visible; all steps after the receiver
     * registration need the track, so an unknown song leaves no coach buttons and an unconfigured
     * start button.
     */
    @Override
	public void onStart()
	{
		super.onStart();

		setBackEnabled(true);
		
		String songName = MSVDanceRoom.getInstance().getCurrentSong();
		
		track = MSVSongCollection.getInstance().getTrackInfo(songName);
		
		coverView = (MSVCoverView)getView().findViewById(R.id.coach_selection_cover_view);
		coverView.setTrackInfo(track, true);
		
        coachButtons = (MSVButtonLayoutView)getView().findViewById(R.id.coach_selection_buttons);
        coachButtons.setButtonListener(this);
		
		if (track != null) 
		{
			// One button per coach, each built by requestButton.
			coachButtons.addButtons(track.getCoachCount(), -1);
		}
		
		Typeface font = MSVViewUtility.getDefaultTypeface();
		
		startButton = (MSVTintableButton)getView().findViewById(R.id.coach_start_button);
        buyVipButton = (MSVTintableButton)getView().findViewById(R.id.coach_buy_vip_button);
		waitingView = (View)getView().findViewById(R.id.coach_selection_waiting_layout);
		waitingLabel = (TextView)getView().findViewById(R.id.coach_selection_waiting_label);
        buyVipTextView = (TextView)getView().findViewById(R.id.coach_selection_buy_vip_label);
		
		waitingLabel.setTypeface(font);
		startButton.setTypeface(font);
        buyVipButton.setTypeface(font);
        buyVipTextView.setTypeface(font);

		buyVipButton.setOnClickListener(onBuyVip);
		
		// Needs getView, since it looks up the progress layout, and resets the series to its
		// starting split.
		createCountDownBar();
		
		// Paired with the unregister calls in onStop, so both receivers act only while the
		// fragment is started.
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onSongDeselected, new IntentFilter("songDeselected"));
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onAdStarted, new IntentFilter("adStarted"));
		
		if (track != null)
		{
			// While an ad plays, the start button shows disabled at half opacity; a zero-length
			// AlphaAnimation with fill-after holds that alpha.
			if (MSVDanceRoom.getInstance().isPlayingAd())
			{
				startButton.setEnabled(false);
				
				AlphaAnimation anim = new AlphaAnimation(0.5f, 0.5f);
				anim.setDuration(0);
				anim.setFillAfter(true);
				startButton.startAnimation(anim);
				
				startButton.setText(MSVOasis.getInstance().getStringFromId("Button_Coach_Selection_Continue_Controller"));
				MSVViewUtility.shrinkTextToSize(startButton, 120);
			}
			else
			{
				startButton.setEnabled(true);
				
				// Full-opacity animation replaces any dimming left on the button from an earlier
				// start.
				AlphaAnimation anim = new AlphaAnimation(1.0f, 1.0f);
				anim.setDuration(0);
				anim.setFillAfter(true);
				startButton.startAnimation(anim);
			}
			
			for (int i=0; i<coachSounds.length; i++)
			{
				MSVSoundManager.getInstance().prepareSound(coachSounds[i]);
			}
			
			activateControllerUI(MSVDanceRoom.getInstance().isController());
	
           // Trial room plus a song not open in trial gives the buy-VIP layout;
           // activateControllerUI above changes nothing in this case.
           if (MSVDanceRoom.getInstance().isInTrialMode() && !(track.isAvailableInTrial()))
           {
             		showTrialUI(true);
            }
           else
           {
           	 MSVFlurryManager.getInstance().screenShown("CoachSelect");
           	 
			  // A coach picked before the view was rebuilt is restored instead of re-rolled.
			  if (this.chosenCoach == -1)
			  {
				  selectRandomCoach();
			  }
			  else
			  {
				coachButtons.highlightIndex(chosenCoach);
			 }
           }
		}		
	}
	
	/**
	 * Any earlier pending pick is cancelled so only one fires, 500 ms later. Math.random() times
	 * the coach count, truncated, gives 0 to count-1; with 3 coaches, 0.72 becomes 2.16 and then
	 * index 2.
	 */
	private void selectRandomCoach()
	{
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		
		 timer.schedule
		 (
			 new TimerTask()
			 {
				@Override
				public void run()
				{
					// The TimerTask runs on the timer's own thread, so the view work is posted to
					// the UI thread.
					getActivity().runOnUiThread
					(
						new Runnable()
						{
							public void run()
							{
								// Clearing the field here marks that no pick is pending any more.
								timer = null;
								coachButtons.selectIndex((int)(Math.random() * track.getCoachCount()));
								Vibrator v = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
								v.vibrate(500);
							}
						}
					);
				}
			}, 500
		 );
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Stops a pending random pick from reaching views after the fragment has stopped.
		if (timer != null)
		{
            timer.cancel();
            timer = null;
		}
		
		for (int i=0; i<coachSounds.length; i++)
		{
			MSVSoundManager.getInstance().releaseSound(coachSounds[i]);
		}
		
		// LocalBroadcastManager is a process-wide singleton, so the activity context here reaches
		// the same instance that the application context registered with.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onSongDeselected);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onAdStarted);
        
	 	 progressDialog.dismiss();
	 	
	 	 if (confirmDialog != null)
	 	 {
	 		confirmDialog.dismiss();
	 		confirmDialog = null;
	 	 }
	}
	
    /**
     * Ignored while the buy-VIP layout is up so that layout is not replaced.
     */
    @Override
	public void onSetIsController()
	{
		if (isInTrialMode == false)
		{
			activateControllerUI(true);
		}
	}
	
    @Override	
	public void onSetNewController(String controllerName, int avatarId)
	{
		if (isInTrialMode == false)
		{
			activateControllerUI(false);
		}
	}
	
	/**
	 * Three cases: the controller that is not a web sender gets the countdown and start button, a
	 * web sender gets a disabled button, and anyone else gets the waiting label with the
	 * controller's name. Returns without changes for a trial room with a song not open in trial.
	 */
	private void activateControllerUI(boolean isController)
	{
        if (!MSVDanceRoom.getInstance().isInTrialMode() || track.isAvailableInTrial())
        {
			if (isController && (isWebEventSender == false))
			{	
				// During an ad the controller keeps the dimmed button set in onStart, and no
				// countdown runs.
				if(!MSVDanceRoom.getInstance().isPlayingAd()) {
					startButton.setOnClickListener(onStartButtonClick);
					startButton.setText("");
					startButton.setEnabled(false);
	
					CountDownAnimation anim = new CountDownAnimation();
					
					// The countdown lasts 5000 ms, halved to 2500 ms when the song offers only one
					// coach.
					long durationMs = 5000;
					if (track.getCoachCount() == 1)
					{
						durationMs /= 2;
					}
					
					anim.setDuration(durationMs);
					anim.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation) {}
							
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation)
						{
							// The animation can end after onDestroyView cleared these fields; the
							// checks keep it off released views.
							if (startButton != null && countDownLayout != null)
							{
								startButton.setText(MSVOasis.getInstance().getStringFromId("Button_Coach_Selection_Continue_Controller"));
								MSVViewUtility.shrinkTextToSize(startButton, 120);
								startButton.setEnabled(true);
								countDownLayout.setVisibility(View.GONE);
							}
						}
					});
					// Starting this on startButton replaces any alpha animation already on it; its
					// end handler is what enables the button.
					startButton.startAnimation(anim);
				}
				
			}
			else if (isWebEventSender)
			{
				startButton.setEnabled(false);
			}
			else
			{
				startButton.setOnClickListener(null);
				
				// The "[controller name]" placeholder in the localized text is replaced by the
				// current controller's name.
				String labelText = MSVOasis.getInstance().getStringAndReplace("Coach_Selection_Waiting", "[controller name]", MSVDanceRoom.getInstance().getControllerName());
				waitingLabel.setText(labelText);
			}
	
			// The ring shows only for an active controller with no ad and no web sender; INVISIBLE
			// rather than GONE keeps its space in the layout.
			countDownLayout.setVisibility((isController && !MSVDanceRoom.getInstance().isPlayingAd() && !isWebEventSender ) ? View.VISIBLE : View.INVISIBLE);
			startButton.setVisibility(isController ? View.VISIBLE : View.INVISIBLE);
			waitingView.setVisibility(isController ? View.GONE : View.VISIBLE);
        }
	}
	
	/**
	 * Cancelling first stops the scheduled random pick from overriding the user's choice; the
	 * index is then kept, voiced and sent to the game.
	 */
	@Override
	public void onButtonLayoutItemClick(int itemIndex)
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		
		chosenCoach = itemIndex;
		
		MSVSoundManager.getInstance().playSound(coachSounds[itemIndex]);

		Log.i("BUTTON", "Sending COACH:" + Integer.toString(itemIndex));
	    MSVGameConnection.getInstance().send(MSVFuncFactory.createSelectCoachObject(itemIndex));
	}

	/**
	 * Called by the button layout for each index passed to addButtons; the tag carries the index
	 * on the inner button.
	 */
	@Override
	public MSVCoachButton requestButton(int buttonIndex)
	{
		MSVCoachButton btn = new MSVCoachButton(getActivity());
		
		Drawable coachDrawable = track.coachDrawable(buttonIndex);
		
		btn.getButton().setTag(buttonIndex);
		btn.getButton().setImageDrawable(coachDrawable);
		
		return btn;
	}
	
	/**
	 * The controller deselects the song on the game and goes back to song selection. Other players
	 * get a leave-room confirmation instead, built once and reused until one of its buttons
	 * dismisses it.
	 */
	@Override
	public void onBackPressed()
	{
		Log.i("RIO", "backPressedCoach");
		
		if (MSVDanceRoom.getInstance().isController())
		{
			MSVSoundManager.getInstance().playSound(R.raw.ph_screen_switch01);
			MSVDanceRoom.getInstance().setIsPlayingAd(false);
			MSVGameConnection.getInstance().send(MSVFuncFactory.createDeselectSongObject());
			
			// popToFragment returns false when the named fragment is not on the stack; the
			// fallback pops to the dance room or home and pushes a fresh song selection.
			if (popToFragment("MSVSongSelectionFragment") == false)
			{
				if (popToFragment("MSVDanceRoomFragment") == false)
				{
					popToFragment("MSVHomeFragment");
				}
					
				pushFragment(new MSVSongSelectionFragment());
			}
		}
		else
		{
			// The sound plays only when the dialog is first built; later presses just show it
			// again.
			if (confirmDialog == null)
			{
		    	confirmDialog = new MSVConfirmationDialog(getActivity());
		    	confirmDialog.setOnConfirmListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Leaves the room before dismissing the dialog and returning home.
						MSVDanceRoom.getInstance().leaveRoom(true);

				    	if (confirmDialog != null)
				    	{
				    		confirmDialog.dismiss();
				    		confirmDialog = null;
				    	}
				    	
						popToFragment("MSVHomeFragment");
					}
				});
				
		    	confirmDialog.setOnCancelListener(new View.OnClickListener()
				{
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
		    	
		    	MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);
			}
		    
		    confirmDialog.show();
		}
	}
	
	/**
	 * Both roles clear the ad flag and play the switch sound. The controller lands on a fresh song
	 * selection over the dance room or home. Others return to the waiting-for-controller screen,
	 * and a new one is pushed only when none is on the stack.
	 */
	private BroadcastReceiver onSongDeselected = new BroadcastReceiver()
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {
			if (MSVDanceRoom.getInstance().isController())
			{
				MSVDanceRoom.getInstance().setIsPlayingAd(false);
				
				MSVSoundManager.getInstance().playSound(R.raw.ph_screen_switch01);
				
	            if (popToFragment("MSVDanceRoomFragment") == false)
	            {
	            	popToFragment("MSVHomeFragment");
	            }
	            
				pushFragment(new MSVSongSelectionFragment());
			}
			else
			{
				MSVDanceRoom.getInstance().setIsPlayingAd(false);
				
				MSVSoundManager.getInstance().playSound(R.raw.ph_screen_switch01);
				
				if (popToFragment("MSVWaitingForControllerFragment") == false)
				{
		            if (popToFragment("MSVDanceRoomFragment") == false)
		            {
		            	popToFragment("MSVHomeFragment");
		            }
		            
			    	pushFragment(new MSVWaitingForControllerFragment());
				}
			}
        }
	};	
	
	/**
	 * Only a web event sender follows the ad start; other devices ignore this broadcast.
	 */
	private BroadcastReceiver onAdStarted = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (isWebEventSender)
			{
				MSVDanceRoom.getInstance().setIsPlayingAd(true);
				pushFragment(new MSVWaitingForAdFragment());
			}
		}
	};	
	
	/**
	 * Sends the launch for the track's song ident; in a trial room it also flags an ad and shows
	 * the waiting-for-ad screen. The button is then disabled and dimmed so it can't send a second
	 * launch.
	 */
	private View.OnClickListener onStartButtonClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
            MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);
                
			MSVGameConnection.getInstance().send(MSVFuncFactory.createSongLaunchObject(track.getSongIdent()));

			if (MSVDanceRoom.getInstance().isInTrialMode())
			{
				// Show waiting for ad	
			  	MSVDanceRoom.getInstance().setIsPlayingAd(true);
				pushFragment(new MSVWaitingForAdFragment());
			}
			
			startButton.setEnabled(false);
			
			AlphaAnimation anim = new AlphaAnimation(0.5f, 0.5f);
			anim.setDuration(0);
			anim.setFillAfter(true);
			startButton.startAnimation(anim);			
		}
	};
    
     /**
      * Opens the time-pass popup with "NonFreeSong_Link" as its source id.
      */
     private View.OnClickListener onBuyVip = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
           ((MSVBaseActivity)getActivity()).openTimePassPopup("NonFreeSong_Link");
        }
    };
	
	/**
	 * Switches between the buy-VIP layout and normal selection and records the flag that gates the
	 * controller callbacks. clearAnimation drops any countdown or dimming. Leaving trial enables
	 * the button with its continue label at once, with no countdown, and rolls a random coach.
	 */
	private void showTrialUI(boolean showTrialUI)
	{
		isInTrialMode = showTrialUI;
		
		startButton.clearAnimation();
		
		buyVipButton.setVisibility(showTrialUI ? View.VISIBLE : View.GONE);
        buyVipTextView.setVisibility(showTrialUI ? View.VISIBLE : View.GONE);
		startButton.setVisibility((!showTrialUI && MSVDanceRoom.getInstance().isController()) ? View.VISIBLE : View.GONE);
		waitingView.setVisibility((!showTrialUI && !MSVDanceRoom.getInstance().isController()) ? View.VISIBLE : View.GONE);
	
		coachButtons.setVisibility(showTrialUI ? View.GONE : View.VISIBLE);		
		
		countDownLayout.setVisibility(View.GONE);
		
		if (showTrialUI)
		{
			buyVipButton.setText(MSVOasis.getInstance().getStringFromId("Phone_Store_GetVIP"));
            buyVipTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Store_BuyVIP"));
		}
		else
		{
			String labelText = MSVOasis.getInstance().getStringAndReplace("Coach_Selection_Waiting", "[controller name]", MSVDanceRoom.getInstance().getControllerName());
			waitingLabel.setText(labelText);

			startButton.setText(MSVOasis.getInstance().getStringFromId("Button_Coach_Selection_Continue_Controller"));
			MSVViewUtility.shrinkTextToSize(startButton, 120);
			startButton.setEnabled(true);
			
			selectRandomCoach();
		}
		
		MSVFlurryManager.getInstance().screenShown(showTrialUI ? "Buy_VIP_CoachSelect" : "CoachSelect");
	}
	
	/**
	 * When the incoming mode equals the stored flag, showTrialUI gets the opposite value; for
	 * example true while the flag is true switches to the normal layout. A differing value leaves
	 * the layout alone, and the controller UI is reapplied either way.
	 */
	@Override
	public void onRoomModeChanged(boolean newTrialMode)
	{
		if (newTrialMode == isInTrialMode)
		{
			showTrialUI(!newTrialMode);
		}
		
		activateControllerUI(MSVDanceRoom.getInstance().isController());
	}

	/**
	 * Only the controller reacts, and only when the current track is the unlockable song and it
	 * has just become locked; it then deselects and goes back like a back press.
	 */
	@Override
	public void onUpdateCokeUnlock(boolean isNowUnlocked)
	{
		if (MSVDanceRoom.getInstance().isController() && !isNowUnlocked && track.getSongIdent().equals(MSVSongCollection.getInstance().getUnlockableCokeSong()))
		{
			MSVSoundManager.getInstance().playSound(R.raw.ph_screen_switch01);
			
			MSVDanceRoom.getInstance().setIsPlayingAd(false);
			MSVGameConnection.getInstance().send(MSVFuncFactory.createDeselectSongObject());
			
			if (popToFragment("MSVSongSelectionFragment") == false)
			{
				if (popToFragment("MSVDanceRoomFragment") == false)
				{
					popToFragment("MSVHomeFragment");
				}
					
				pushFragment(new MSVSongSelectionFragment());
			}
		}
	}
	
	/**
	 * Read by activateControllerUI during onStart, so setting it before the fragment starts
	 * decides the first button state.
	 */
	public void setWebEventSender(boolean isWebEventSender)
	{
		this.isWebEventSender = isWebEventSender;
	}


//////////// COUNT DOWN BAR
	
	// This is the actual View class
	// We need this additional view to be able to clear away the inner circle on the PieChart
	private class ChartView extends LinearLayout
	{
		/**
		 * The chart view is never attached to the layout; it is only drawn into the offscreen
		 * bitmap below.
		 */
		private GraphicalView mChartView;
		private Bitmap mOffscreenBitmap;
		private Canvas mOffscreenCanvas;
	    private PorterDuffXfermode mClearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	    private PorterDuffXfermode mCopyWithAlpha = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
		private Paint mPaint;
		
		
		public ChartView(Context context, GraphicalView chartView)
		{
			super(context);
			
            mPaint = new Paint();
			
	        // LinearLayout skips onDraw by default, so drawing must be switched on for the ring to
	        // appear.
	        setWillNotDraw(false);
	        
	        // Get the PieChartView which will be "drawn" on the offscreen canvas
			mChartView = chartView;
		}
		
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			
			// Bitmap.createBitmap throws on a zero size, so drawing waits until layout has given
			// the view a size.
			if (getWidth() <= 0 || getHeight() <= 0)
			{
				return;
			}
			
			// Prepare the offscreen canvas and bitmap
			if (mOffscreenBitmap == null)
			{
				// Create new bitmap and canvas based on the size of the parent view
				mOffscreenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				// Bitmap and canvas are made once, at the first laid-out size, and reused on every
				// later draw.
				mOffscreenCanvas = new Canvas(mOffscreenBitmap);
	        }
			
			// Simply let the pie chart draw itself on the offscreen canvas
			mChartView.draw(mOffscreenCanvas);
	        
			// Clear circle in the chart. First prepare the Paint according to inner circle color (white)
	        mPaint.setColor(Color.WHITE);
	        // The clear circle is centred with a radius of a third of the width; a 300x300 view
	        // loses a 100 px circle at (150,150), leaving a ring.
	        mPaint.setAntiAlias(true);
	        
	        // Set the PorterDuffXfermode to clear all pixels
	        mPaint.setXfermode(mClearMode);
	        
	        // Simply draw a circle to punch away all pixels
	        mOffscreenCanvas.drawCircle(getWidth()/2, getHeight()/2, getWidth()/3, mPaint);
	        // After the CLEAR punch, the same paint copies the bitmap using SRC_ATOP.
	        mPaint.setXfermode(mCopyWithAlpha);
	        
	        // Now finally draw the result onto the actual view canvas
	        canvas.drawBitmap(mOffscreenBitmap, 0, 0, mPaint);
		}
	}
	
	/**
	 * Builds the pie chart used as count down bar and adds it to the count down layout
	 */
	private void createCountDownBar()
	{
		// Prepare renderer
		mRenderer.setStartAngle(270);
		mRenderer.setAntialiasing(true);
		mRenderer.setShowLabels(false);
		mRenderer.setShowLegend(false);
		mRenderer.setDisplayValues(false);
		mRenderer.setPanEnabled(false);
		mRenderer.setClickEnabled(false);
		mRenderer.setScale((float) 1.25);
		// Removing renderers here keeps exactly two, matching the two values added below, even
		// when onStart runs again.
		mRenderer.removeAllRenderers();
       
		// Add first progress indicator fragment
		mSeries.clear();
		
		SimpleSeriesRenderer mActualPart = new SimpleSeriesRenderer();
		// The elapsed slice starts at 0.1 against 360, so the ring begins almost entirely in the
		// rest color.
		mSeries.add("", 0.1);
        mActualPart.setColor(Color.WHITE);
        mRenderer.addSeriesRenderer(mActualPart);
        
        // Add second progress indicator fragment
        SimpleSeriesRenderer mRestPart = new SimpleSeriesRenderer();
		mSeries.add("", 360);
		// The remaining part is half-transparent grey; the elapsed part is white.
		mRestPart.setColor(Color.argb(128, 80, 80, 80));
        mRenderer.addSeriesRenderer(mRestPart);
        
		countDownLayout = (LinearLayout)getView().findViewById(R.id.coach_start_progress_bar);
		// Built with the application context; the GraphicalView is only wrapped by ChartView, not
		// shown itself.
		countDownProgressBar = ChartFactory.getPieChartView(MSVApplication.getContext(), mSeries, mRenderer);
		countDownProgressBar.setClickable(false);
		// Clearing first keeps a rebuilt ring from stacking on top of the previous one.
		countDownLayout.removeAllViews();
		countDownLayout.addView(new ChartView(MSVApplication.getContext(), countDownProgressBar), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * CountdownAnimation subclass 
	 */
	private class CountDownAnimation extends Animation
	{
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			super.applyTransformation(interpolatedTime, t);

			// Maps progress 0 to 1 onto degrees with both slices summing to 360; at 0.25 the
			// elapsed slice is 90 and the rest 270.
			float mSeconds = 360 * interpolatedTime;
			
			mSeries.set(0, "", mSeconds);
    		mSeries.set(1, "", 360 - mSeconds);

    		// Child 0 is the ChartView added in createCountDownBar; invalidating it redraws the
    		// updated pie into the bitmap.
    		countDownLayout.getChildAt(0).invalidate();
		}
	}

}
