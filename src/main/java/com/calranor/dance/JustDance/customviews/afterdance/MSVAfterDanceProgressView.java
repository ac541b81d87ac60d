/*
 * Draws an after-dance XP bar with a level badge, then animates the bar from a start fraction to
 * an end fraction, with one level-up animation for each level crossed. setSongLevels reads the
 * first and last XP entries, derives both fractions and the number of level-ups, and posts a draw
 * of the static start state. startGainingXp then runs a bounce-animated fill of the sub-progress
 * bar. When a pass reaches a full bar, the level-up animation runs; its end resets the bar and
 * starts the next pass. Once no level-ups remain, a looping idle animation starts, and window
 * attach/detach pauses and resumes that loop.
 */
package com.calranor.dance.JustDance.customviews.afterdance;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.FloatEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;
import com.nineoldandroids.view.ViewHelper;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVAfterDanceData.MSVAfterDanceXP;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.ArrayList;
import java.util.List;

public class MSVAfterDanceProgressView extends RelativeLayout {

	/**
	 * Called without a null check from animation listeners, so it must be set before
	 * startGainingXp runs.
	 */
	private AfterDanceProgressCallback myCallaback ;
	
	private ImageView imageSongLevel;
	
	private View imageBackgroundView;
	/**
	 * imageProgressView keeps the static start fraction; imageSubProgressView is the one the XP
	 * animator resizes on every frame.
	 */
	private ImageView imageProgressView;
	private ImageView imageSubProgressView;
	
	/**
	 * Full-bar width in pixels, set once in init from 185 through dpToPixels.
	 */
	private int maxWidth;
	
	private ArrayList<MSVAfterDanceXP> scoreSXDatas;
	private MSVAfterDanceXP startData;
	private MSVAfterDanceXP endData;
	/**
	 * Level boundaries still to cross: it starts as end level minus start level and drops by one
	 * each time the level-up animation ends.
	 */
	private int willLevelUpCount = 0;
	
	private Context myContext;
	
	/**
	 * Fractions of a full bar, derived in setSongLevels; 1f means full.
	 */
	private float startPercentage = 0;
	private float endPercentage = 0;
	
	/**
	 * Read by setProgress to decide whether the badge offset is reserved, so it must be updated
	 * before any width is set.
	 */
	private int currentLevel=0;

	/**
	 * Written by the XP ObjectAnimator through setCurrentXpPercentage and read in its end listener
	 * to detect a full bar.
	 */
	private float currentXpPercentage = 0;
	
	/**
	 * Holds only the most recent gauge sound handle returned by the sound manager; it is stopped
	 * once no level-ups remain.
	 */
	private int xpGaugeID= -1;
	
	private AnimatorSet myLevelUpAnimation;
	private AnimatorSet myLevelUpIdleAnimation;
	/**
	 * Set by the idle loop's cancel listener and cleared on its start; it keeps the end listener
	 * from restarting a cancelled loop.
	 */
	private boolean idleAnimationCancelled = false;
	/**
	 * Records whether the idle loop was running at detach, so that attach can resume it.
	 */
	private boolean idleRestartOnAttach = false;
	
	
	
	public MSVAfterDanceProgressView(Context context) {
		super(context);
		myContext = context;
		init(context);
	}
	
	public MSVAfterDanceProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myContext = context;
		init(context);
	}
	
	/**
	 * ObjectAnimator finds this setter by the property name "currentXpPercentage", so its name and
	 * public access must stay as they are.
	 */
	public void setCurrentXpPercentage(float percentage) {
		currentXpPercentage = percentage;
	}
	
	public float getCurrentXpPercentage() {
		return currentXpPercentage;
	}

	public void setGainXpCompleteCallback(AfterDanceProgressCallback aCallback)
	{
		myCallaback = aCallback;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (idleRestartOnAttach)
		{
			idleRestartOnAttach = false;
			myLevelUpIdleAnimation.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Read isRunning before cancel, because after cancel the set no longer reports running.
		idleRestartOnAttach = myLevelUpIdleAnimation.isRunning();
		// An Animator cancel reports onAnimationCancel before onAnimationEnd, so
		// idleAnimationCancelled is already true when the end listener checks it, and the loop
		// stays stopped.
		myLevelUpIdleAnimation.cancel();
		super.onDetachedFromWindow();
	}
	
	private void init(Context context)
	{
		inflate(context, R.layout.afterdance_progress_layout, this);
		
		imageSongLevel = (ImageView) findViewById(R.id.image_song_level);
		imageSongLevel.setVisibility(View.INVISIBLE);
		
		imageBackgroundView = findViewById(R.id.image_bar_bkg);
		imageProgressView = (ImageView) findViewById(R.id.image_bar_progression);
		imageSubProgressView = (ImageView) findViewById(R.id.image_bar_sub_progression);
		
		maxWidth = MSVViewUtility.dpToPixels(185, myContext);
		
		// Both animation sets are built once here and reused for every level-up and every idle
		// cycle.
		createLeveUpAnimation();
		createLevelUpIdleAnimations(context);
		
	}
	
	private void createLeveUpAnimation()
	{
		final View levelLayout = findViewById(R.id.song_level_layout);
		final ImageView levelFlash = (ImageView) findViewById(R.id.image_level_flash);
		
		AnimatorSet levelUpScaleUp = createAnimatorSetXYFloat(levelLayout, "scale", 1, 1.3f);
		
		
		ValueAnimator levelFlashAlphaUp = ObjectAnimator.ofFloat(levelFlash, "alpha", 0.0f,  1f);
		levelFlashAlphaUp.setEvaluator(new FloatEvaluator());
		levelFlashAlphaUp.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				levelFlash.setVisibility(View.VISIBLE);
				levelFlash.setBackgroundColor(Color.argb(255, 255, 255, 255));
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		
		AnimatorSet scaleUpAnimatorSet = new AnimatorSet();
		scaleUpAnimatorSet.playTogether(levelUpScaleUp, levelFlashAlphaUp);
		// A set's duration overrides its children's, so the scale and flash both take 100 ms here.
		scaleUpAnimatorSet.setDuration(100);
		
		AnimatorSet levelUpScaleDown = createAnimatorSetXYFloat(levelLayout, "scale", 1.3f, 1f);
		
		ValueAnimator levelFlashAlphaDown = ObjectAnimator.ofFloat(levelFlash, "alpha", 1.0f,  0f);
		levelFlashAlphaDown.setEvaluator(new FloatEvaluator());
		levelFlashAlphaDown.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				levelFlash.setVisibility(View.INVISIBLE);
				
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		
		AnimatorSet scaleDownAnimatorSet = new AnimatorSet();
		scaleDownAnimatorSet.playTogether(levelUpScaleDown, levelFlashAlphaDown);
		// Scale back to 1 and fade the white flash over 500 ms; the flash is hidden when the fade
		// ends.
		scaleDownAnimatorSet.setDuration(500);
		
		myLevelUpAnimation = new AnimatorSet();
		// Quick 100 ms grow and flash, then a 500 ms settle; the end listener on this whole
		// sequence drives the multi-level loop.
		myLevelUpAnimation.playSequentially(scaleUpAnimatorSet, scaleDownAnimatorSet);
		myLevelUpAnimation.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				


				// Example with start level 2, end level 4 and endPercentage 0.3: the first pass
				// fills to 1.0, and this runs with a count of 2 and moves it to 1. The second pass
				// again fills to 1.0 and moves the count to 0. The third pass then stops at 0.3
				// and reports progress complete.
				if (willLevelUpCount > 0)
				{
					// The next pass starts from an empty bar, so the static start fraction from
					// the earlier level is cleared as well.
					setProgress(imageProgressView, 0);
					setProgress(imageSubProgressView, 0);
					
					
					willLevelUpCount--;
					// While the count is still above zero, animateProgressBar targets 1.0 and
					// ignores endPercentage.
					animateProgressBar(0, endPercentage);
					
					if (willLevelUpCount == 0)
					{
						// The idle loop starts together with the final partial pass, not after it.
						myLevelUpIdleAnimation.start();
					}
					
					// true reports that a level-up animation ended with another pass started.
					myCallaback.onGainXpCompleteCallback(true);
				}
				else
				{
					myCallaback.onGainXpCompleteCallback(false);
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		
	}
	
	private void createLevelUpIdleAnimations(Context context)
	{
		final ImageView levelFlash = (ImageView) findViewById(R.id.image_level_flash);
		final ImageView swooshImage = (ImageView) findViewById(R.id.image_level_swoosh);
		
		final ImageView blingLeft = (ImageView) findViewById(R.id.afterdance_progress_bling1);
		final ImageView blingRight = (ImageView) findViewById(R.id.afterdance_progress_bling2);
		
		// The -45 rotation plus equal X and Y translation makes the swoosh travel diagonally.
		ViewHelper.setRotation(swooshImage, -45);
		// Moves the tilted swoosh diagonally across the level badge
		AnimatorSet swooshRotateAnimatorSet = createAnimatorSetXYFloat(swooshImage, "translation", 0, MSVViewUtility.dpToPixels(80, context));
		swooshRotateAnimatorSet.setDuration(1000);
		
		swooshRotateAnimatorSet.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				swooshImage.setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				swooshImage.setVisibility(View.INVISIBLE);
				
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		
		ValueAnimator swooshOpactiyDown = ObjectAnimator.ofFloat(swooshImage, "alpha", 1.0f,  0.2f);
		swooshOpactiyDown.setEvaluator(new FloatEvaluator());
		swooshOpactiyDown.setDuration(1000);
		
		AnimatorSet swooshAnimatorSet = new AnimatorSet();
		swooshAnimatorSet.playTogether(swooshRotateAnimatorSet, swooshOpactiyDown);
		
		// Yellow flash up to 0.4 alpha over 1 s, then back to 0 over 500 ms.
		ValueAnimator levelFlashAlphaDown = ObjectAnimator.ofFloat(levelFlash, "alpha", 0.0f,  0.4f);
		levelFlashAlphaDown.setEvaluator(new FloatEvaluator());
		levelFlashAlphaDown.setDuration(1000);
		levelFlashAlphaDown.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				levelFlash.setVisibility(View.VISIBLE);
				levelFlash.setBackgroundColor(Color.parseColor("#ffff00"));
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		
		ValueAnimator levelFlashAlphaUp = ObjectAnimator.ofFloat(levelFlash, "alpha", 0.4f,  0.0f);
		levelFlashAlphaUp.setEvaluator(new FloatEvaluator());
		levelFlashAlphaUp.setDuration(500);
		levelFlashAlphaUp.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				levelFlash.setVisibility(View.INVISIBLE);
				
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		
		
		AnimatorSet blink1 = new AnimatorSet();
		// blink1 and blink2 are built from the same two animator objects.
		blink1.playSequentially(levelFlashAlphaDown, levelFlashAlphaUp);
		
		AnimatorSet blink2 = new AnimatorSet();
		blink2.playSequentially(levelFlashAlphaDown, levelFlashAlphaUp);
		
		AnimatorSet blingAnim1 = createBlingAnimation(blingLeft);
		AnimatorSet blingAnim2 = createBlingAnimation(blingRight);
		
		myLevelUpIdleAnimation = new AnimatorSet();
		// One cycle: left bling, flash, right bling, flash, swoosh.
		myLevelUpIdleAnimation.playSequentially(blingAnim1,blink1,blingAnim2,blink2,swooshAnimatorSet);
		// Loops the idle animation
		myLevelUpIdleAnimation.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				// Each start, including the restart from the end listener, clears the cancel flag.
				idleAnimationCancelled = false;
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// A natural end restarts the whole sequence at once; only a cancel breaks the
				// loop.
				if (!idleAnimationCancelled)
				{
					myLevelUpIdleAnimation.start();
				}
				
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				idleAnimationCancelled = true;
			}
		});
		
	}
	
	private AnimatorSet createBlingAnimation(final View aView)
	{
		ValueAnimator blingAlphaUp = ObjectAnimator.ofFloat(aView, "alpha", 0.0f,  1f);
		blingAlphaUp.setEvaluator(new FloatEvaluator());
		blingAlphaUp.setDuration(200);
		blingAlphaUp.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				aView.setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		
		
		ValueAnimator rotateBling = ObjectAnimator.ofFloat(aView, "rotation", 0.0f,  90);
		rotateBling.setEvaluator(new FloatEvaluator());
		rotateBling.setDuration(500);
		
		ValueAnimator blingAlphaDown = ObjectAnimator.ofFloat(aView, "alpha", 1f,  0);
		blingAlphaDown.setEvaluator(new FloatEvaluator());
		// A 300 ms delay plus 200 ms fade ends exactly with the 500 ms rotation.
		blingAlphaDown.setStartDelay(300);
		blingAlphaDown.setDuration(200);
		blingAlphaDown.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				aView.setVisibility(View.INVISIBLE);
				
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		
		AnimatorSet blingRotateAnimationSet = new AnimatorSet();
		blingRotateAnimationSet.playTogether(rotateBling , blingAlphaDown);
		
		AnimatorSet blingAnimation = new AnimatorSet();
		// Fade in over 200 ms, then rotate 90 degrees while fading out, about 700 ms in total.
		blingAnimation.playSequentially(blingAlphaUp, blingRotateAnimationSet);
		
		return blingAnimation;
	}
	
	/**
	 * The property names are built by suffixing X and Y, so "scale" animates scaleX and scaleY and
	 * "translation" animates translationX and translationY. No duration is set here, so the parent
	 * set's duration or the default applies.
	 */
	private AnimatorSet createAnimatorSetXYFloat(View aView, String aVariable, float startValue, float endValue)
	{
		ValueAnimator scaleUpAnimationX = ObjectAnimator.ofFloat(aView, aVariable + "X", startValue,  endValue);
		scaleUpAnimationX.setEvaluator(new FloatEvaluator());
		
		ValueAnimator scaleUpAnimationY = ObjectAnimator.ofFloat(aView, aVariable + "Y", startValue,  endValue);
		scaleUpAnimationX.setEvaluator(new FloatEvaluator());
		
		AnimatorSet scaleUpAnimationSet = new AnimatorSet();
		scaleUpAnimationSet.playTogether(scaleUpAnimationX, scaleUpAnimationY);
		
		return scaleUpAnimationSet;
	}

	public void setSongLevels(List<MSVAfterDanceXP> scoreXPDatas)
	{
		scoreSXDatas = new ArrayList<MSVAfterDanceXP>();
		if (scoreXPDatas != null)
		{
			scoreSXDatas.addAll(scoreXPDatas);
			// Only the first and last entries are used; entries between them are copied but not
			// read.
			startData = scoreXPDatas.get(0);
			endData = scoreXPDatas.get(scoreXPDatas.size() -1);
			
			// For example, a start level of 2 and an end level of 4 give 2 level-ups.
			willLevelUpCount = endData.getEndLevel() - startData.getStartLevel();
			
			// XP is measured from the bottom of the bracket, so the fraction is (startXP - from) /
			// (to - from). For example, a 100–200 bracket with 150 XP gives 0.5.
			int normalizedTotalXp = startData.getStartToBracket()-startData.getStartFromBracket();
			int normalizedStartXp = startData.getStartXP() - startData.getStartFromBracket();
			
			if (startData.getStartLevel() == 6 && endData.getEndLevel() == 6 && endData.getEndXP() >= endData.getEndToBracket())
			{
				// Already maxed out at the last level: full bar
				startPercentage = 1f;
			}
			else
			{
				startPercentage = (float)(normalizedStartXp) / normalizedTotalXp;
			}
			// Same normalisation for the end: XP within the last entry's end bracket.
			int normalizedEndScore = endData.getEndToBracket()-endData.getEndFromBracket();
			int normalizedScore2 = endData.getEndXP() - endData.getEndFromBracket();
			
			if (endData.getEndLevel() == 6 && endData.getEndXP() >= endData.getEndToBracket())
			{
				// Ends maxed out at the last level: full bar
				endPercentage = 1f;
			}
			else
			{
				endPercentage = (float) normalizedScore2 / normalizedEndScore;
			}
			
			// Posting defers the first draw until the view's message queue runs, after inflation
			// and attachment.
			this.post(new Runnable() {
				
				@Override
				public void run() {
					startXpProgress();
				}
			});
			
		}
	}
	
	/**
	 * setSongLevels must have run first, because this uses its fractions and the end listener
	 * reads endData.
	 */
	public void startGainingXp()
	{
		animateProgressBar(startPercentage,endPercentage);
	}
	
	private void startXpProgress()
	{
		// The level must be set before setProgress, because the width formula depends on
		// currentLevel.
		setSongLevel(startData.getStartLevel());
		setProgress(imageProgressView, startPercentage);
		
		// setProgress only edits layout params, so a layout pass is requested here to apply the
		// new width.
		requestLayout();
		invalidate();
	}

	private void animateProgressBar(float startValue, float endValue)
	{
	
		int duration = 1000;
		float percentage = endValue;
		 // With a level-up pending, the bar fills to 1.0 and the end listener starts the level-up
		 // animation.
		 if (willLevelUpCount > 0)
		 {
			 percentage = 1.0f;
		 }
		 
		// A gauge sound starts on every pass.
		xpGaugeID = MSVSoundManager.getInstance().playSound(R.raw.ph_scorerecap_xpgauge);
		
		// Animates this view's own currentXpPercentage property by name through its public setter.
		ValueAnimator xpAnimator = ObjectAnimator.ofFloat(this,
				"currentXpPercentage", startValue, percentage);
		xpAnimator.setEvaluator(new FloatEvaluator());
		// The bounce can overshoot momentarily, but the end value is the target.
		xpAnimator.setInterpolator(new BounceInterpolator());
		
		xpAnimator.addUpdateListener(new AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				
				// Each frame resizes the sub-progress bar to the animated fraction and requests a
				// layout.
				setProgress(imageSubProgressView, (Float) valueAnimator.getAnimatedValue());
				requestLayout();
				invalidate();
			}
		});
		
		xpAnimator.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				
				 // Gauge sound and completion report happen only on the final pass.
				 if (willLevelUpCount == 0)
				 {
					 MSVSoundManager.getInstance().stopSound(xpGaugeID);
					 // A full bar at level 6 skips this report; the full-bar branch below handles
					 // it.
					 if (currentXpPercentage < 1.0f || endData.getEndLevel() != 6)
					 {
						 myCallaback.onProgressCompleteCallback();
					 }
				 }
				
				 // On reaching a full bar the badge jumps straight to the final level, not the
				 // next one. At level 6 with no level-up pending there is no level-up sound or
				 // animation, only the completion callback.
				 if (currentXpPercentage >= 1.0f && endData.getEndLevel() <= 6)
				 {
					 setSongLevel(endData.getEndLevel());
					 
					 if (endData.getEndLevel() < 6 || willLevelUpCount > 0)
					 {
						 MSVSoundManager.getInstance().playSound(R.raw.ph_scorerecap_levelup);
						 myLevelUpAnimation.start();
					 }
					 else
					 {
						 myCallaback.onProgressCompleteCallback();
					 }
					 
				 }
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		
		// The difference is taken from endValue, not the capped target. So a level-up pass from
		// 0.50 with endValue 0.52 still gets 300 ms.
		float diff = endValue - startValue;
		if (diff < 0.05)
		{
			duration = 300;
		}
		
		xpAnimator.setDuration(duration);
		xpAnimator.start();
		
	}
	
	
	private void setProgress(View aView, float percentage)
	{
		// With no level badge, the width is linear: 0.5 of 370 px gives 185.
		int progressBarWidth = (int) (maxWidth * percentage);
		if (currentLevel > 0)
		{
			int offset = MSVViewUtility.dpToPixels(18, myContext);
			int width = maxWidth - offset;
			
			// With a badge, the offset is always kept. For example, maxWidth 370 and offset 36
			// give (334 × 0.5) + 36 = 203 at 0.5, and 36 at 0.
			progressBarWidth =   (int) (width * percentage) +  offset;
		}
		
		// Editing the params in place takes effect only on the next layout, which the callers
		// request.
		aView.getLayoutParams().width = progressBarWidth;
		// Pivot at the left edge keeps the bar anchored to its start.
		ViewHelper.setPivotX(aView, 0f);
		aView.invalidate();
	}
	
	private void setSongLevel(int level)
	{
		currentLevel = level;
		// 0 hides the badge, and 1 to 5 pick their own drawables. Any other value, including 6,
		// negatives or larger values, shows the max-level drawable.
		switch (level) {
		
		case 0:
		{
			imageSongLevel.setVisibility(View.INVISIBLE);
		}
			break;
			
		case 1:
		{
			imageSongLevel.setVisibility(View.VISIBLE);
			imageSongLevel.setImageResource(R.drawable.song_level_1);
		}
			break;
		case 2:
		{
			imageSongLevel.setVisibility(View.VISIBLE);
			imageSongLevel.setImageResource(R.drawable.song_level_2);
		}
			break;
		case 3:
		{
			imageSongLevel.setVisibility(View.VISIBLE);
			imageSongLevel.setImageResource(R.drawable.song_level_3);
		}
			break;
		case 4:
		{
			imageSongLevel.setVisibility(View.VISIBLE);
			imageSongLevel.setImageResource(R.drawable.song_level_4);
		}
			break;
		case 5:
		{
			imageSongLevel.setVisibility(View.VISIBLE);
			imageSongLevel.setImageResource(R.drawable.song_level_5);
		}
			break;
		default:
			imageSongLevel.setVisibility(View.VISIBLE);
			imageSongLevel.setImageResource(R.drawable.song_level_6_max);
			break;
		}
	}


	
	/********************************************************************************************************************/
	/*                                                                                                                  */
	/*                                                   INTERFACE                                                      */
	/*                                                                                                                  */
	/********************************************************************************************************************/

	
	public interface AfterDanceProgressCallback 
	{
		/**
		 * Sent when the final pass ends below a full bar or below level 6, or when a full bar at
		 * level 6 needs no level-up animation.
		 */
		public void onProgressCompleteCallback();
		
		/**
		 * Sent after each level-up animation: true if another pass was started, false if none
		 * remained.
		 */
		public void onGainXpCompleteCallback(boolean endOfAnimationOfMultipleLevel);
	}
	
}
