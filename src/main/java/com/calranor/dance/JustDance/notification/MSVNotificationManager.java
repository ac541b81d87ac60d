/*
 * Shows in-app notifications as overlay windows one at a time, with later ones waiting in a
 * first-in first-out queue. One shared instance is created on first use and holds the window
 * manager from the application context. showNotification builds each view on the UI thread. When
 * the visible view finishes fading out it sends a local broadcast, and the registered receiver
 * removes that window and shows the next queued view. Notifications advance only after onStart
 * registers the receiver; onStop unregisters it and discards every view.
 */
package com.calranor.dance.JustDance.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.WindowManager;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.ArrayList;
import java.util.List;

public class MSVNotificationManager {

	/**
	 * Action of the local broadcast that a notification view sends once its fade-out ends.
	 */
	public static final String NOTIF_NOTIFICATION_REMOVE = "msvNotificationRemove";

	private static MSVNotificationManager sInstance;

	/**
	 * Views created while another is on screen; they are not added to the window manager until
	 * dequeued.
	 */
	private List <MSVNotificationView> mQueue = new ArrayList<MSVNotificationView> (5);
	private Context mApplicationContext;
	private WindowManager mWindowManager;
	/**
	 * The view currently attached to the window manager, or null; showNotification queues new
	 * views only while this is non-null.
	 */
	private MSVNotificationView mCurrentView;

	/**
	 * Runs when the shown view has faded out: removes its window, then shows the oldest queued
	 * view, if any.
	 */
	private BroadcastReceiver onNotificationRemove = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			stopNotification( mCurrentView );
			mCurrentView = null;

			if (mQueue.size() > 0) {
				mCurrentView = mQueue.get(0);
				showView(mCurrentView);
				mQueue.remove(0);
			}
		}
	};

	private MSVNotificationManager() {
		mApplicationContext = MSVApplication.getContext();
		mWindowManager = (WindowManager) mApplicationContext.getSystemService(Context.WINDOW_SERVICE);
	}

	public static MSVNotificationManager getInstance() {
		if (sInstance == null) {
			sInstance = new MSVNotificationManager();
		}
		return sInstance;
	}

    public void onStart() {
    	// Registered with the local broadcast manager, so only broadcasts sent through it in this
    	// process advance the queue.
    	LocalBroadcastManager.getInstance( mApplicationContext ).registerReceiver(onNotificationRemove,
        		new IntentFilter( NOTIF_NOTIFICATION_REMOVE ) );
    }
    public void onStop() {
        LocalBroadcastManager.getInstance( mApplicationContext ).unregisterReceiver(onNotificationRemove);
        stopAllNotifications();
    }

    public void showNotification(final String title, final String description, final int iconId)
    {
    	// Notification views are created and shown on the UI thread.
         MSVBaseActivity.getActivity().runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 final MSVNotificationView view = new MSVNotificationView(mWindowManager);
                 view.createView(mApplicationContext, title, description, iconId);
                 if (mCurrentView == null) {
                     showView(view);
                 } else {
                     mQueue.add(view);
                 }
             }
         });
    }

    private void showView(MSVNotificationView aNotificationView)
    {
    	// The overlay takes no focus and does not block touches outside itself. It starts fully
    	// transparent so the view's fade-in can raise its alpha.
    	WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
 				WindowManager.LayoutParams.WRAP_CONTENT,
 				WindowManager.LayoutParams.TYPE_TOAST,
 				WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN |
 				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
 				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
 				PixelFormat.TRANSLUCENT );

 		params.gravity = Gravity.TOP | Gravity.RIGHT;
 		params.alpha = 0;

        // The view must be attached before show(), because each fade step reads and updates its
        // window layout params.
        mWindowManager.addView( aNotificationView.getView(), params );
        aNotificationView.show();
        mCurrentView = aNotificationView;
    }

    /**
     * Removes the window of mCurrentView, not of the argument, then clears the argument's view
     * state. Queued views were never added, and stopAllNotifications clears mCurrentView first so
     * that only their state is cleared.
     */
    private void stopNotification(MSVNotificationView aNotificationView) {
	    if (aNotificationView  == null)
	    	return;
	    if ( mCurrentView != null ) {
	    	mWindowManager.removeViewImmediate( mCurrentView .getView() );
	    }
	    aNotificationView .removeView();
    }

    public void stopAllNotifications()
    {
    	stopNotification( mCurrentView );
    	mCurrentView = null;

    	if (mQueue != null) {
    		MSVNotificationView view;
    		for(int j=0; j<mQueue.size(); j++) {
    			view = mQueue.get(j);
    			stopNotification( view );
    		}

    		mQueue.clear();
    	}

        // Frees the sound each notification plays when its fade-in starts.
        MSVSoundManager.getInstance().releaseSound(R.raw.notification_received);
    }
}
