/*
 * A vertical score bar with five stars. setScore maps a score linearly onto a 210dp bar, resizes
 * the bar, moves the level marker to its top, then awards one star per 2000 points. Each star
 * animates only once, and a sound plays when the star count changes on a first-time update.
 * Initialisation is skipped in the layout editor.
 */
package com.calranor.mobilerio.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVDanceFragment;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVSoundManager;

import java.util.ArrayList;
import java.util.List;

public class MSVRaceTrack extends RelativeLayout {
	private ImageView racetrack;
	private ImageView racetrackLevel;
	private int height;
	private int currentStars;
	/**
	 * Index i holds star i+1, filled in order by baseInit.
	 */
	private List<MSVStarContainer> starViews = new ArrayList<MSVStarContainer>();
	
	private static final int STAR_COUNT = 5;
	
	private class MSVStarContainer {
		public ImageView star;
		public ImageView divider;
		/**
		 * Prevents a star from re-animating on later score updates; nothing here resets it.
		 */
		public boolean wasAwarded = false;
		
		public MSVStarContainer(View star, View divider) {
			this.star = (ImageView)star;
			this.divider = (ImageView)divider;
		}
	}

	public MSVRaceTrack(Context context) {
		super(context);

		if (!isInEditMode())
			baseInit();
	}

	public MSVRaceTrack(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (!isInEditMode())
			baseInit();
	}

	public void baseInit() {
		LayoutInflater.from(getContext()).inflate(R.layout.racetrack_layout, this, true);
		
		// The scale target is this fixed height, not the bar's measured height.
		height = MSVViewUtility.dpToPixels(210, getContext());

		this.racetrack = (ImageView) this.findViewById(R.id.racetrack_bar);
		this.racetrackLevel = (ImageView) this.findViewById(R.id.racetrack_level);
		
		starViews.add(new MSVStarContainer((ImageView) this.findViewById(R.id.racetrack_star_1), (ImageView) this.findViewById(R.id.racetrack_divider_1)));
		starViews.add(new MSVStarContainer((ImageView) this.findViewById(R.id.racetrack_star_2), (ImageView) this.findViewById(R.id.racetrack_divider_2)));
		starViews.add(new MSVStarContainer((ImageView) this.findViewById(R.id.racetrack_star_3), (ImageView) this.findViewById(R.id.racetrack_divider_3)));
		starViews.add(new MSVStarContainer((ImageView) this.findViewById(R.id.racetrack_star_4), (ImageView) this.findViewById(R.id.racetrack_divider_4)));
		starViews.add(new MSVStarContainer((ImageView) this.findViewById(R.id.racetrack_star_5), (ImageView) this.findViewById(R.id.racetrack_divider_5)));

		racetrack.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * This score fills the full 210dp. scale is not clamped, so higher scores make the bar taller.
	 */
	private static final int MAX_SCORE = 13333;

	public void setScore(int score, boolean firstTime) {
		// For example, a score of 6666 gives about half of the height.
		float scaledScore = this.scale(score, 0, MAX_SCORE, 0, this.height);

		Log.i("RIO", "Scaled score: " + scaledScore);
		Log.i("RIO", "Height: " + this.racetrack.getHeight());

		ViewGroup.LayoutParams layoutParams = this.racetrack.getLayoutParams();
		layoutParams.height = (int) scaledScore;
		this.racetrack.setLayoutParams(layoutParams);

		if (!this.racetrackLevel.isShown()) {
			this.racetrackLevel.setVisibility(View.VISIBLE);
		}

		RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) this.racetrackLevel.getLayoutParams();
		// The bottom margin puts the marker at the bar's top, 2dp lower.
		layoutParams2.setMargins(0, 0, 0, (int) scaledScore - MSVViewUtility.dpToPixels(2, MSVApplication.getContext()));
		this.racetrackLevel.setLayoutParams(layoutParams2);
		this.racetrackLevel.requestLayout();
		
		setStars(score, firstTime);
	}
	
	private void setStars(int score, boolean firstTime) {

		// Integer division already floors, so 7999 gives 3 stars and 10000 or more is capped at 5.
		// A negative score gives a negative count and awards nothing.
		int stars = (int)Math.floor(score / 2000);
		if (stars > STAR_COUNT) {
			stars = STAR_COUNT;
		}
		
		if (stars > 0) {
			for(int i = 0; i < stars; i++) {
				MSVStarContainer container = starViews.get(i);

				if (!container.wasAwarded) {
					container.star.setImageResource(R.drawable.star_on);
		            Animation animation2 = AnimationUtils.loadAnimation(MSVApplication.getContext(), R.anim.scale_zero_to_one);
		            animation2.reset();
		            container.star.clearAnimation();
		            container.star.startAnimation(animation2);
		            container.divider.setVisibility(VISIBLE);
		            
		            container.wasAwarded = true;
				}
			}
			
			// The sound receives the current count, so crossing several thresholds at once plays
			// only the highest star's sound.
			if (firstTime && stars != currentStars) {
				playSoundForStar(stars);
			}
		}
		
		currentStars = stars;
	}
	
	private float scale(float value, float src_min, float src_max, float dst_min, float dst_max) {
		return (((value - src_min) / (src_max - src_min)) * (dst_max - dst_min)) + dst_min;
	}
	
	public void playSoundForStar(int star)
	{
		// star is 1-based, so it indexes starSounds at star-1.
		MSVSoundManager.getInstance().playSound(MSVDanceFragment.starSounds[star-1]);
	}

	public void playGoldMoveSound()
	{
		MSVSoundManager.getInstance().playSound(R.raw.hud_gold_move01);
	}
}
