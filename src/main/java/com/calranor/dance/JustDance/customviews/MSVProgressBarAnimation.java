package com.calranor.dance.JustDance.customviews;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Animates a progress bar's progress from one value to another over the animation's duration.
 */
public class MSVProgressBarAnimation extends Animation {
	private ProgressBar progressBar;
	private final float from;
	private final float to;

	public MSVProgressBarAnimation(ProgressBar progressBar, float from, float to) {
		this.progressBar = progressBar;
		this.from = from;
		this.to = to;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (progressBar != null) {
			progressBar.setProgress((int) (from + (to - from) * interpolatedTime));
		}
	}

	/**
	 * Stops the animation and lets go of the progress bar, which is not updated any more.
	 */
	public void clear() {
		cancel();
		progressBar = null;
	}
}
