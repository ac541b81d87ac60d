/*
 * Hands each animation frame to a callback: the constructor fixes the duration at 250 ms, and
 * applyTransformation passes the interpolated time and Transformation to whichever
 * AnimationUpdateTransformation was set.
 */
package com.calranor.dance.JustDance.customviews;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MSVResizeAnimationListView extends Animation
{

	public interface AnimationUpdateTransformation
	{
		void onUpdateTransformation(float interpolatedTime, Transformation t);
	}

	AnimationUpdateTransformation mAnimationUpdateTransformation;

	public MSVResizeAnimationListView()
	{
		setDuration(250);
	}

	public void setAnimationUpdateTransformation(AnimationUpdateTransformation anAnimationUpdateTransformation)
	{
		mAnimationUpdateTransformation = anAnimationUpdateTransformation;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		// With no callback set, the animation still runs its 250 ms but changes nothing.
		if (mAnimationUpdateTransformation != null)
		{
			mAnimationUpdateTransformation.onUpdateTransformation(interpolatedTime, t);
		}
	}
}
