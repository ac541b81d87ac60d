/*
 * Draws a vertical score gauge whose bar height and level marker follow a score, and lights up to
 * five stars with dividers as score thresholds are passed. The constructors inflate the racetrack
 * layout and collect the five star/divider pairs. setColor picks one of four color pairs and
 * retints the bar, its cap and the dividers. setScore maps the score linearly onto a fixed 210 dp
 * height, resizes the bar, lifts the level marker by the same amount, then hands off to setStars,
 * which animates newly earned stars and can play a sound tied to the star count.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVDanceFragment;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the drawing of the racetrack and its associated actions.
 */

public class MSVRaceTrack extends RelativeLayout
{
	/**
	 * Must match the number of star/divider pairs added in baseInit, because setStars indexes
	 * mStarViews up to this count.
	 */
	private static final int STAR_COUNT = 5;
	/**
	 * Score that fills the bar to mHeight; scores are mapped linearly from 0..MAX_SCORE onto
	 * 0..mHeight.
	 */
	private static final int MAX_SCORE = 13333;

	private int mHeight;

	/**
	 * Star count from the previous setScore call, compared against the new count to decide whether
	 * a sound plays.
	 */
	private int mCurrentStars;

	private ImageView mRacetrack;
	private ImageView mRacetrackLevel;

	private List<MSVStarContainer> mStarViews;

	private RacetrackColors mRacetrackColor = RacetrackColors.PURPLE;

	public MSVRaceTrack(Context context)
	{
		super(context);

		// Created before baseInit runs, because baseInit appends the star containers to it.
		mStarViews = new ArrayList<MSVStarContainer>();

		// In a layout editor, inflation and color setup are skipped, so the child view fields stay
		// null.
		if (!isInEditMode())
		{
			baseInit();
		}
	}

	public MSVRaceTrack(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mStarViews = new ArrayList<MSVStarContainer>();

		if (!isInEditMode())
		{
			baseInit();
		}
	}

	public void baseInit()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.racetrack_layout, this, true);

		// Full bar height in pixels, fixed at 210 dp rather than taken from the measured view
		// height.
		mHeight = MSVViewUtility.dpToPixels(210, getContext());

		mRacetrack = (ImageView)findViewById(R.id.racetrack_bar);
		mRacetrackLevel = (ImageView)findViewById(R.id.racetrack_level);

		// Order matters: index i holds the star earned at (i + 1) * 2000 points.
		mStarViews.add(new MSVStarContainer(findViewById(R.id.racetrack_star_1), findViewById(R.id.racetrack_divider_1)));
		mStarViews.add(new MSVStarContainer(findViewById(R.id.racetrack_star_2), findViewById(R.id.racetrack_divider_2)));
		mStarViews.add(new MSVStarContainer(findViewById(R.id.racetrack_star_3), findViewById(R.id.racetrack_divider_3)));
		mStarViews.add(new MSVStarContainer(findViewById(R.id.racetrack_star_4), findViewById(R.id.racetrack_divider_4)));
		mStarViews.add(new MSVStarContainer(findViewById(R.id.racetrack_star_5), findViewById(R.id.racetrack_divider_5)));

		applyRacetrackColors();
	}

	private void applyRacetrackColors()
	{
		// create a layer drawable
		LayerDrawable layers = (LayerDrawable)getResources().getDrawable(R.drawable.bar_cap);
		// layer to tint
		Drawable barCapDrawable = layers.findDrawableByLayerId(R.id.bar_cap_gradient);
		// set the tint
		DrawableCompat.setTintMode(barCapDrawable, PorterDuff.Mode.SRC_IN);
		// SRC_IN keeps the gradient layer's own shape and alpha but replaces its color with the
		// racetrack color.
		DrawableCompat.setTint(barCapDrawable, mRacetrackColor.getRacetrackColor());

		mRacetrackLevel.setImageDrawable(layers);
		mRacetrack.setBackgroundColor(mRacetrackColor.getRacetrackColor());
		for(MSVStarContainer starContainer : mStarViews)
		{
			starContainer.divider.setBackgroundColor(mRacetrackColor.getDividerColor());
		}
	}

	public void setColor(String colorName)
	{
		if (colorName != null)
		{
			switch(colorName)
			{
				case "blue":
				{
					mRacetrackColor = RacetrackColors.BLUE;
					break;
				}
				case "red":
				{
					mRacetrackColor = RacetrackColors.RED;
					break;
				}
				case "green":
				{
					mRacetrackColor = RacetrackColors.GREEN;
					break;
				}
				case "purple":
				{
					mRacetrackColor = RacetrackColors.PURPLE;
					break;
				}
			}

			// Runs even for an unrecognized name, re-applying whichever color was already set.
			applyRacetrackColors();
		}
	}

	// animateChange determines whether progression sounds are played while setting the stars
	public void setScore(int score, boolean animateChange)
	{
		// Example: with a 630 px height, a score of 6666 maps to 6666 / 13333 * 630, about 315 px,
		// which is truncated to int below.
		float scaledScore = scale(score, 0, MAX_SCORE, 0, mHeight);

		Log.i("RIO", "Scaled score: " + scaledScore);
		Log.i("RIO", "Height: " + mRacetrack.getHeight());

		ViewGroup.LayoutParams racetrackParams = mRacetrack.getLayoutParams();
		racetrackParams.height = (int)scaledScore;
		mRacetrack.setLayoutParams(racetrackParams);

		if (!mRacetrackLevel.isShown())
		{
			mRacetrackLevel.setVisibility(View.VISIBLE);
		}

		RelativeLayout.LayoutParams raceTrackLevelParams = (RelativeLayout.LayoutParams)mRacetrackLevel.getLayoutParams();
		// A bottom margin equal to the bar height keeps the level cap sitting on top of the bar.
		raceTrackLevelParams.setMargins(0, 0, 0, (int)scaledScore);
		mRacetrackLevel.setLayoutParams(raceTrackLevelParams);
		mRacetrackLevel.requestLayout();

		setStars(score, animateChange);
	}

	// Award one star per 2000 points, up to STAR_COUNT stars.
	private void setStars(int score, boolean animateChange)
	{
		// score / 2000 is already integer division, so floor changes nothing: 9500 gives 4 stars,
		// while 13333 gives 6, which is capped to 5 below.
		int numStars = (int)Math.floor(score / 2000);

		if (numStars > STAR_COUNT)
		{
			numStars = STAR_COUNT;
		}

		if (numStars > 0)
		{
			for(int i = 0; i < numStars; ++i)
			{
				MSVStarContainer starContainer = mStarViews.get(i);

				// Stars are only ever switched on, so a later lower score leaves earlier stars
				// lit.
				if (starContainer.wasAwarded == false)
				{
					starContainer.star.setImageResource(R.drawable.star_on);

					Animation scale = AnimationUtils.loadAnimation(MSVApplication.getContext(), R.anim.scale_zero_to_one);
					scale.reset();
					starContainer.star.clearAnimation();
					starContainer.star.startAnimation(scale);

					starContainer.divider.setVisibility(View.VISIBLE);
					starContainer.wasAwarded = true;
				}
			}

			// numStars is at least 1 here, so the starCount - 1 index in playSoundForStar is never
			// negative; a sound plays whenever the count differs from the last call.
			if (animateChange && numStars != mCurrentStars)
			{
				playSoundForStar(numStars);
			}
		}
		mCurrentStars = numStars;

	}

	// used to scale between target in min and max to target out min and max
	private float scale(float value, float srcMin, float srcMax, float dstMin, float dstMax)
	{
		// The fraction (value - srcMin) / (srcMax - srcMin) is stretched onto the destination
		// range; srcMax must differ from srcMin.
		return (value - srcMin)/(srcMax - srcMin)*(dstMax - dstMin)+dstMin;
	}

	// Plays sounds associated with going to 1 star, etc
	public void playSoundForStar(int starCount)
	{
		// starCount is 1-based, so one star plays starSounds[0].
		MSVSoundManager.getInstance().playSound(MSVDanceFragment.starSounds[starCount-1]);
	}

	public void playGoldMoveSound()
	{
		MSVSoundManager.getInstance().playSound(R.raw.hud_gold_move01);
	}

	private enum RacetrackColors
	{
		// racetrack             // divider
		BLUE(0xFF2CEAFE, 0xFF10D5EA),
		RED(0xFFE71145, 0xFFFC3C6B),
		GREEN(0xFFB8FD5A, 0xFFA3EE3C),
		PURPLE(0xFFAB21D4,0xFFC742EE);

		private int mRacetrackColor;
		private int mDividerColor;

		RacetrackColors(int racetrackColor, int dividerColor)
		{
			mRacetrackColor = racetrackColor;
			mDividerColor = dividerColor;
		}

		public int getRacetrackColor()
		{
			return mRacetrackColor;
		}

		public int getDividerColor()
		{
			return mDividerColor;
		}
	}

	private class MSVStarContainer
	{
		public ImageView star;
		public View divider;
		/**
		 * Set once a star is lit, so later score updates do not replay its animation.
		 */
		public boolean wasAwarded = false;

		public MSVStarContainer(View starView, View dividerView)
		{
			star = (ImageView)starView;
			divider = dividerView;
		}
	}
}
