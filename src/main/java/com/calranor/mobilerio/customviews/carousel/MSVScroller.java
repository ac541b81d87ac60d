/*
 * Scroller driven by a viscous-fluid easing curve: input from 0 to 1 is scaled by 4, starts slowly
 * as x - (1 - e^-x) up to x = 1, then approaches 1 exponentially, and is normalized so that an
 * input of 1 gives exactly 1.
 */
package com.calranor.mobilerio.customviews.carousel;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class MSVScroller extends Scroller
{
	public  MSVScroller(Context context) 
	{
		super(context, new FlingInterpolator());
	}
	
	public static class FlingInterpolator implements Interpolator 
	{
		private float sViscousFluidScale = 4.0f;
	    private float sViscousFluidNormalize = 1;
		
		public FlingInterpolator() 
		{
			 // Called while the factor is still 1, so the raw end value is measured and its
			 // reciprocal becomes the factor.
			 sViscousFluidNormalize = 1.0f / getInterpolation(1.0f);

		}
		
		@Override
		public float getInterpolation(float input) 
		{
	        final float x = input * sViscousFluidScale;
	        float result;
	        if (x < 1.0f) 
	        {
	            result = x - (1.0f - (float)Math.exp(-x));
	        }
	        else
	        {
	        	// value reached at x == 1 (1/e)
	        	float start = 0.36787945f;
	        	// Starts at the value the first part reaches at x == 1, so the curve has no jump
	        	// there.
	        	result = start + (1.0f - start) * (1.0f - (float)Math.exp(1.0f - x));
	        }
	        return result * sViscousFluidNormalize;
		}
	}
}
