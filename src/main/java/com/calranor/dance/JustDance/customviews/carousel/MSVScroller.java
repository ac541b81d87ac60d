/*
 * Scroller whose animation follows a viscous-fluid curve, with a steep exponential start easing
 * into exponential decay, scaled so the curve ends exactly at 1.
 */
package com.calranor.dance.JustDance.customviews.carousel;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class MSVScroller extends Scroller {
	public MSVScroller(Context context) {
		super(context, new FlingInterpolator());
	}

	public static class FlingInterpolator implements Interpolator {
		/**
		 * Stretches the 0 to 1 input onto 0 to 4 before the curve is applied.
		 */
		private float sViscousFluidScale = 4.0f;
		private float sViscousFluidNormalize = 1;

		public FlingInterpolator() {
			// At this point the normalizer is still 1, so this divides by the raw end value.
			sViscousFluidNormalize = 1.0f / getInterpolation(1f);
		}

		@Override
		public float getInterpolation(float input) {
			float interpolated;
			input *= sViscousFluidScale;
			if (input < 1.0f) {
				interpolated = input - (1.0f - (float) Math.exp(-input));
			} else {
				// Value of the first branch at input 1, keeping the two pieces continuous.
				float start = 0.36787945f;
				interpolated = start + (1.0f - start) * (1.0f - (float) Math.exp(1.0f - input));
			}
			return interpolated * sViscousFluidNormalize;
		}
	}

}
