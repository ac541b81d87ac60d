/*
 * Darkens the button's background and image with a translucent black filter while a finger is
 * down, and shrinks the view through a Rebound spring. On release or cancel it clears the filters
 * and springs the scale back to full size. All three constructors share init, which creates the
 * spring and attaches the listener that turns each spring value into the view's X and Y scale. A
 * local pressed flag keeps the press and release paths paired.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.nineoldandroids.view.ViewHelper;

public class MSVTintableImageButton extends ImageView
{
	/**
	 * Tracks whether this class's own pressed look is applied; it is separate from the View
	 * selected state returned by isSelected().
	 */
	private boolean isSelected;
	private boolean upAnimationRunning;
	private boolean downAnimationRunning;
	private Spring spring;
    private SpringListener springListener = new SimpleSpringListener() 
    {
    	@Override
    	public void onSpringUpdate(Spring spring) 
    	{
    		float value = (float) spring.getCurrentValue();
    		// Spring value 0 gives full size and the pressed end value 0.5 gives 1 - 0.5 * 0.5 =
    		// 0.75, so the button shrinks to three quarters of its size while held.
    		float scale = 1f - (value * 0.5f);
    		ViewHelper.setScaleX(MSVTintableImageButton.this, scale);
    		ViewHelper.setScaleY(MSVTintableImageButton.this, scale);
    	}
    };
	
	public MSVTintableImageButton(Context context)
	{
		super(context);
		init();
	}
	
	public MSVTintableImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public MSVTintableImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public void disableScaleAnimation()
	{
		// Detaches the scaling listener, so the spring still moves on touch but the view's scale
		// no longer changes.
		spring.removeAllListeners();
	}
	
	private void init()
	{
		isSelected = false;
	    SpringSystem springSystem = SpringSystem.create();
	    spring = springSystem.createSpring();
	    spring.setSpringConfig(new SpringConfig(40, 4));
	    spring.addListener(springListener);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		// A press is ignored when the pressed look is already on or the View is in its selected
		// state, so a second DOWN does not reapply the filter.
		if ((action == MotionEvent.ACTION_DOWN) && (isSelected == false) && (isSelected() == false))
		{
			setSelectedState();
			spring.setEndValue(0.5);
			isSelected = true;
		}
		else if (((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) && (isSelected == true))
		{
			// Both UP and CANCEL restore the look, so a gesture taken over by a parent still
			// clears the filter and regrows the button.
			setNormalState();
			spring.setEndValue(0);
			isSelected = false;
		}
		
		// Always passes the event on, so click handling in ImageView still runs.
		return super.onTouchEvent(event);
	}
	
	private void setSelectedState()
	{	
		Drawable buttonBackground = this.getBackground();
		if(buttonBackground != null)
		{
			// mutate() gives this view its own drawable state so the filter does not darken other
			// views that load the same resource; SRC_ATOP paints the translucent black only over
			// the drawable's existing pixels.
			buttonBackground.mutate().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
		}
		
		Drawable buttonDrawable = this.getDrawable();
		if(buttonDrawable != null)
		{
			buttonDrawable.mutate().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
		}
	}

	private void setNormalState()
	{
		Drawable buttonBackground = this.getBackground();
		if(buttonBackground != null)
		{
			buttonBackground.clearColorFilter();
		}
		
		Drawable buttonDrawable = this.getDrawable();
		if(buttonDrawable != null)
		{
			buttonDrawable.clearColorFilter();
		}
		
		if(buttonBackground != null)
		{
			buttonBackground.clearColorFilter();
		}
	}
}
