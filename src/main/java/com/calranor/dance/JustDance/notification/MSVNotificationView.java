/*
 * Builds one notification view and animates it: a fade-in, three seconds fully visible, then a
 * fade-out. Runnables posted to Handlers on the calling thread's looper drive every step.
 * createView must run first, and the view must be added to a window before show(), since each step
 * sets the window alpha through its layout params. A click while fully visible skips the rest of
 * the wait and starts the fade-out. When the fade-out ends, a broadcast asks the manager to remove
 * the window, and removeView then cancels pending callbacks and drops references.
 */
package com.calranor.dance.JustDance.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVNotificationView {

	WindowManager.LayoutParams myLayoutParams;
	WindowManager mWindowManager;
	
	Runnable myDelayRunnable;
	Runnable myFadeRunnable;

	private Context myContext;
	private View myView;
	/**
	 * A new Handler is made for every post, so this points at the one holding the pending callback
	 * that removeView must cancel; each runnable clears it before acting.
	 */
	Handler myFadeHandler;
	
	/**
	 * Set when the fade-in completes; with myIsRemoving it limits clicks to the fully visible
	 * phase.
	 */
	boolean myIsDelaying = false;
	boolean myIsRemoving = false;
	boolean myIsFadeIn = false;
	/**
	 * -1 until the first step of a fade, which records the real start time.
	 */
	long myStartTime = 0;
	
	public MSVNotificationView( WindowManager aWindowManager )
	{
		mWindowManager = aWindowManager;
	}
	
	public void createView ( Context context, final String title, final String description, final int icon )
	{
		myContext = context;
		
		createView ( title, description, icon );
		
		myView.setOnClickListener ( new View.OnClickListener() {
				@Override
				public void onClick ( View view ) {
					// Clicks during fade-in, fade-out or after removal are ignored.
					if(myView != null && myIsDelaying && !myIsRemoving) {
						if(myFadeHandler != null) {
							myFadeHandler.removeCallbacks(myDelayRunnable);
							myFadeHandler = null;
				        }
				        
				        startFade(false);
				        
				        myView.setOnClickListener(null);
					}
				}
			} );

		myFadeRunnable = new Runnable() {
	        public void run() {
	        	if(myFadeHandler != null) {
	        		myFadeHandler.removeCallbacks(myFadeRunnable);
	        		myFadeHandler = null;
	        	}
	        	
	        	fadeHandler();
	        }
	    };
		    
	    myDelayRunnable = new Runnable() {
	        public void run() {
	        	if(myFadeHandler != null) {
	        		myFadeHandler.removeCallbacks(myDelayRunnable);
	        		myFadeHandler = null;
	        	}
	        		        	
	        	startFade(false);
	        }
	    };
	}

	/**
	 * Called by the manager. It cancels pending steps so no runnable touches the cleared view
	 * afterwards.
	 */
	public void removeView()
	{
		myView.setOnClickListener ( null );
		
		myView = null;
		myContext = null;
		
		if(myFadeHandler != null) {
			myFadeHandler.removeCallbacks(myDelayRunnable);
			myFadeHandler.removeCallbacks(myFadeRunnable);
			myFadeHandler = null;
		}
		
		myDelayRunnable = null;
		myFadeRunnable = null;
	}
	
	public View getView() {
		return myView;
	}
	
	public void show() {
		startFade(true);
	}
	
	/**
	 * Starts a fade after a short first delay: 100 ms for fade-in, 25 ms for fade-out. Handler()
	 * binds to the current thread's looper, so this must run on a looper thread such as the UI
	 * thread.
	 */
	public void startFade(boolean aIsFadeIn)
	{
		myIsRemoving = !aIsFadeIn;
		myIsFadeIn = aIsFadeIn;
		myLayoutParams = (WindowManager.LayoutParams)myView.getLayoutParams();
		myStartTime = -1;
		myFadeHandler = new Handler();
		myFadeHandler.postDelayed(myFadeRunnable, aIsFadeIn?100:25);
	}
	
	/**
	 * One animation step: alpha is the elapsed share of 300 ms, reversed for fade-out. Example:
	 * 150 ms into a fade-in gives 0.5, and 310 ms into a fade-out gives about -0.03, which ends
	 * it.
	 */
	public void fadeHandler()
	{
		if ( myStartTime == -1 ) {
			myStartTime = System.currentTimeMillis();
			// Play sound only for fade in.
			if (myIsFadeIn) {
				MSVSoundManager.getInstance().playSound(R.raw.notification_received);
			}
		}

		long timeNow = System.currentTimeMillis();
		// Fade lasts 300 ms.
		float alpha = (float)(timeNow - myStartTime ) / 300.0f;

		alpha *= 1.0f;

		if( myIsFadeIn == false ) {
			alpha = 1 - alpha;
		}

		// Only a fade-out can go below zero. No further step is posted, and the manager's receiver
		// finishes the removal.
		if ( alpha < 0 ) {
			LocalBroadcastManager.getInstance( myContext ).sendBroadcast(new Intent(MSVNotificationManager.NOTIF_NOTIFICATION_REMOVE));
		}
		else if ( alpha > 1 ) {
			alpha = 1;
			// set final alpha
			myLayoutParams.alpha = alpha;
			mWindowManager.updateViewLayout( myView, myLayoutParams );
			
			myIsDelaying = true;
			myFadeHandler = new Handler();
			// Keep the notification visible for 3 seconds before fading out.
			myFadeHandler.postDelayed(myDelayRunnable, 3000);
		}
		else {
			// Alpha of exactly 0 or 1 lands here and takes one more 25 ms step.
			myLayoutParams.alpha = alpha; 
			mWindowManager.updateViewLayout( myView, myLayoutParams );
			myFadeHandler = new Handler();
			myFadeHandler.postDelayed(myFadeRunnable, 25);
		}
	}
	
	/**
	 * Uses myContext, so the public createView sets it before calling this.
	 */
	private void createView(String title, String description, int icon) 
	{
		// Wrap the notification in a FrameLayout.
		FrameLayout fameLayout = new FrameLayout(myContext);
		// Load the view from XML file, add it into the framelayout.
		View notifView = LayoutInflater.from(myContext).inflate(R.layout.notification_layout, null);
		notifView.bringToFront();
		
		Typeface font = MSVViewUtility.getDefaultTypeface();

		TextView desc = (TextView) notifView.findViewById(R.id.notification_desc);
		desc.setTypeface(font);
		desc.setText(description);

		TextView titleView = (TextView) notifView.findViewById(R.id.notification_title);
		titleView.setTypeface(font);
		titleView.setText(title);

		ImageView iconView = (ImageView) notifView.findViewById(R.id.notification_icon);
		
		// icon is loaded as a resource id.
		Picasso.with(MSVApplication.getContext()).load(icon).into(iconView);

		fameLayout.addView(notifView);

		myView = fameLayout;
	}
}
