/*
 * Shows a seconds countdown toward an absolute wall-clock stop time, then switches to a second
 * screen when time runs out. startCountdown stores the stop time and posts a message to a Handler.
 * Each handled message recomputes the time left, updates the digit, runs a scale pulse on the
 * heartbeat container and reschedules itself for the next whole-second boundary. cancel sets a
 * flag and drops queued messages, so no further ticks or finish callback occur. The listener gets
 * onTick after each update and onCountdownFinished when zero is reached.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.calranor.dance.JustDance.R;

public class CountdownView extends FrameLayout
{
    /**
     * The same code is used to post and to remove ticks, so cancel removes only countdown
     * messages.
     */
    private static final int          MSG                       = 1;
    /**
     * Child indices of the ViewSwitcher in countdown_layout: 0 shows the digits, and 1 is shown
     * once the countdown ends.
     */
    private static final int          VIEW_SWITCHER_COUNTDOWN    = 0;
    private static final int          VIEW_SWITCHER_STARTING_SONG = 1;
    private View                      mHeartbeatContainer;
    private TextView                  mSecondsView;
    private ViewSwitcher              mViewSwitcher;    
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the view, and ticks run on that thread.
     */
    private Handler                   mHandler                  = new Handler()
                                                                {
                                                                    @Override
                                                                    public void handleMessage(Message msg)
                                                                    {
                                                                        // A message that was already being handled when
                                                                        // cancel ran stops here, since removeMessages could
                                                                        // no longer drop it.
                                                                        if (mCancelled)
                                                                        {
                                                                            return;
                                                                        }

                                                                        final long millisLeft = getTimeLeft();

                                                                        if ( millisLeft <= 0 )
                                                                        {
                                                                            countdownFinished();
                                                                        }
                                                                        else
                                                                        {
                                                                            // Delay to the next whole second, so the digit
                                                                            // changes on a boundary. With 2350 ms left the text
                                                                            // shows ceil(2.35) = 3, and the next tick comes 350
                                                                            // ms later, when about 2000 ms remain and the text
                                                                            // shows 2.
                                                                            final long delay = millisLeft % 1000;
                                                                            final int secondsLeft = (int) Math.ceil(millisLeft / 1000.);
                                                                            mSecondsView.setText(Integer.toString(secondsLeft));
                                                                            // The pulse lasts exactly as long as the wait for
                                                                            // the next tick.
                                                                            animateCircle(delay);
                                                                            sendMessageDelayed(obtainMessage(MSG), delay);
                                                                        	
                                                                        	if (mListener != null)
                                                                        	{
                                                                        		mListener.onTick();	
                                                                        	}
                                                                        }
                                                                    }
                                                                };
    
    private OnCountdownListener mListener;
    private long                mStopTimeInFuture;
    private boolean             mCancelled;
    private boolean             mIsRunning;
    
    public CountdownView(Context context)
    {
        super(context);
        init(context);
    }

    public CountdownView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates with attachToRoot true, so this view becomes the parent of the layout's views. The
     * three lookups need those ids to be present in countdown_layout.
     */
    private void init(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.countdown_layout, this, true);
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
        mHeartbeatContainer = (View) findViewById(R.id.hearbeat_container);
        mSecondsView = (TextView) findViewById(R.id.countdown_seconds);
        mSecondsView.setTypeface(MSVViewUtility.getDefaultTypeface());        
    }

    /**
     * Only acts while running, so calling it after the finish or before any start leaves
     * mCancelled unchanged.
     */
    public final void cancel()
    {
        if (mIsRunning)
        {
            mCancelled = true;
            mIsRunning = false;
            mHandler.removeMessages(MSG);
        }
    }

    /**
     * Clamped so callers never see a negative value. Before any start the stop time is 0, so this
     * returns 0.
     */
    public long getTimeLeft()
    {
        final long millisLeft = mStopTimeInFuture - System.currentTimeMillis();

        return millisLeft <= 0 ? 0 : millisLeft;

    }

    /**
     * Takes an absolute time in the System.currentTimeMillis base, not a duration. A stop time
     * already in the past finishes synchronously, calling the listener before this returns and
     * leaving mStopTimeInFuture unchanged. Otherwise the first tick is posted without delay, so
     * the first digit appears on the next looper pass.
     */
    public void startCountdown(long stopTimeInFuture, OnCountdownListener listener)
    {
        mListener = listener;
        mIsRunning = true;
        mCancelled = false;
        
        if (stopTimeInFuture - System.currentTimeMillis() > 0)
        {
            mViewSwitcher.setDisplayedChild(VIEW_SWITCHER_COUNTDOWN);
            mStopTimeInFuture = stopTimeInFuture;
            mHandler.sendMessage(mHandler.obtainMessage(MSG));
        }
        else
        {
            countdownFinished();
        }
    }

    /**
     * Ends the run without posting another message, so no tick follows the finish callback.
     */
    private void countdownFinished()
    {
        mIsRunning = false;
        mViewSwitcher.setDisplayedChild(VIEW_SWITCHER_STARTING_SONG);
        
        if (mListener != null)
        {
            mListener.onCountdownFinished();
        }        
    }

    /**
     * Scales from duration/1000 to 0.6 around the centre. A 350 ms tick starts at 0.35 and grows
     * to 0.6, while a 999 ms tick starts near full size and shrinks. A 0 ms delay gives a
     * zero-length animation.
     */
    private void animateCircle(long duration)
    {
        float heartBeatScaleMax = (duration / 1000.f);
        float heartBeatScaleMin = 0.6f;
        final ScaleAnimation beat = new ScaleAnimation(heartBeatScaleMax, heartBeatScaleMin, heartBeatScaleMax, heartBeatScaleMin, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        beat.setDuration(duration);
        mHeartbeatContainer.startAnimation(beat);
    }
    
    public boolean isRunning()
    {
    	return mIsRunning;
    }
    
    /**
     * Callbacks arrive on the Handler's thread, or on the caller's thread when startCountdown
     * finishes at once.
     */
    public interface OnCountdownListener
    {
        void onCountdownFinished();
        void onTick();
    }
}
