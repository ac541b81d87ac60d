/*
 * Shows the result of a two-player dance challenge: the player and an opponent side by side, each
 * with avatar, flag, level, name, a score that counts up and up to five stars, plus a crown over
 * the winner. On construction, init inflates the layout and blanks or hides every element. When
 * the player state holds after-dance data and a next challenge, init calls refresh, which fills in
 * both profiles and builds one root AnimatorSet that reveals everything in four stages. startPanel
 * plays that set and stopPanel cancels it. Listeners check the shared isCanceled flag before they
 * play sounds or change views at the end of an animation.
 */
package com.calranor.dance.JustDance.customviews.afterdance;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.FloatEvaluator;
import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.challenge.MSVChallenge;
import com.calranor.dance.JustDance.customviews.MSVGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVOasisTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVAfterDanceData;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.utility.MSVCountryFlagCollection;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Each create helper below also puts its views into their hidden or shrunken starting state when
 * it is called, not when its animation starts. So building the root animation in refresh changes
 * what the layout shows right away.
 */
public class MSVAfterDancePanelChallengeView extends MSVAfterDancePanelView  {
	
	private MSVOasisTextView  titleView;
	private TextView 		  scorePlayerView;
	private TextView 		  scoreOpponentView;
	private View 			  crownPlayerView;
	private View 			  glowPlayerView;
	private ImageView 		  imagePlayerView;
	private ImageView 		  countryPlayerFlagView;
	private ImageView		  countryOpponentFlagView;
	private TextView 		  globalPlayerLevelView;
	private View			  vipPlayerView;
	private MSVGradientTextView namePlayerView;
	private View 			  crownOpponentView;
	private View 			  glowOpponentView;
	private ImageView 		  imageOpponentView;
	private TextView 		  globalOpponentLevelView;
	private View			  vipOpponentView;
	private MSVGradientTextView nameOpponentView;
	/**
	 * Holds star1 to star5 in that order. createStarsAnimationSet reads indexes 0 to 4, so each
	 * list needs all five views.
	 */
	private ArrayList<ImageView> starsPlayer = new ArrayList<ImageView>(5);
	private ArrayList<ImageView> starsOpponent = new ArrayList<ImageView>(5);
	
	/**
	 * Written by every blink animator in createStarAnimation through setStarAlpha, and read back
	 * in that animator's update listener to tint the star. All stars on both sides share this one
	 * field.
	 */
	private int starAlpha = 0;	
	/**
	 * Set frame by frame by the counter animator through setPlayerScoreCount, then copied into
	 * scorePlayerView by the update listener. opponentScoreCount works the same way for the
	 * opponent's label.
	 */
	private int playerScoreCount = 0;
	private int opponentScoreCount = 0;
	
	/**
	 * Stream handle returned by playSound when the player counter starts. It is kept so that the
	 * counter's end listener can stop that same gauge sound.
	 */
	private int scoreSoundID;
	
	/**
	 * Set by stopPanel. Cancelling an Animator calls onAnimationCancel and then onAnimationEnd, so
	 * the end listeners test this flag to skip sounds, glows and label updates after a stop.
	 */
	private boolean isCanceled = false;
	/**
	 * Only refresh() assigns this, and init() calls refresh() only when after-dance data and a
	 * challenge both exist. Otherwise it stays null, and startPanel() and stopPanel() skip it.
	 */
	AnimatorSet myRootAnimation;
	/**
	 * Kept for the dp-to-pixel conversions used by the slide animations.
	 */
	private Context myContext;

	
	public void destroyView() {
		
	}
	
	/**
	 * The flag is set before cancel() so that the end callbacks fired by the cancel already see
	 * it.
	 */
	public void stopPanel() {
		isCanceled = true;
		if (myRootAnimation != null)
			myRootAnimation.cancel();
	}

	public MSVAfterDancePanelChallengeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		myContext = context;
		init(context);

	}
	
	public MSVAfterDancePanelChallengeView(Context context) {
		super(context);
		myContext = context;
		init(context);
		
	}
	
	private void init(Context context) {
		// The cast lookups below depend on these ids in afterdance_panel_challenge. A missing id
		// gives null, and the next call on it throws.
		inflate(context, R.layout.afterdance_panel_challenge, this);
		
		titleView = (MSVOasisTextView) findViewById(R.id.text_title);
		titleView.setText("");
		
		glowPlayerView = findViewById(R.id.image_player_glow);
		glowPlayerView.setVisibility(View.GONE);
		
		crownPlayerView = findViewById(R.id.image_crown_player);
		crownPlayerView.setVisibility(View.INVISIBLE);
		
		imagePlayerView = (ImageView) findViewById(R.id.dancercard_icon_player);
		// A circular unknown_friend placeholder shows until the avatar fetch in refresh reports
		// success.
		imagePlayerView.setImageBitmap(MSVFacebookProfile.circularBitmap(BitmapFactory
					.decodeResource(getResources(), R.drawable.unknown_friend)));
		
		countryPlayerFlagView = (ImageView) findViewById(R.id.country_flag_player);
		globalPlayerLevelView = (TextView) findViewById(R.id.global_level_player);
		globalPlayerLevelView.setText("");
		vipPlayerView = findViewById(R.id.image_vip_player);
		vipPlayerView.setVisibility(View.INVISIBLE);
		
		namePlayerView = (MSVGradientTextView) findViewById(R.id.dancercard_name_player);
		namePlayerView.setText("");
		scorePlayerView = (TextView) findViewById(R.id.text_score_player);
		scorePlayerView.setText("");
		starsPlayer.add((ImageView)findViewById(R.id.afterdance_player_star1));
		starsPlayer.add((ImageView)findViewById(R.id.afterdance_player_star2));
		starsPlayer.add((ImageView)findViewById(R.id.afterdance_player_star3));
		starsPlayer.add((ImageView)findViewById(R.id.afterdance_player_star4));
		starsPlayer.add((ImageView)findViewById(R.id.afterdance_player_star5));
		
		for (ImageView tempView: starsPlayer) {
			tempView.setVisibility(View.INVISIBLE);
		}
		
		glowOpponentView = findViewById(R.id.image_opponent_glow);
		glowOpponentView.setVisibility(View.GONE);
		
		crownOpponentView = findViewById(R.id.image_crown_opponent);
		crownOpponentView.setVisibility(View.INVISIBLE);
		
		imageOpponentView = (ImageView) findViewById(R.id.dancercard_icon_opponent);
		imageOpponentView.setImageBitmap(MSVFacebookProfile.circularBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.unknown_friend)));
		
		countryOpponentFlagView = (ImageView) findViewById(R.id.country_flag_opponent);
		globalOpponentLevelView = (TextView) findViewById(R.id.global_level_opponent);
		globalOpponentLevelView.setText("");
		
		vipOpponentView = findViewById(R.id.image_vip_opponent);
		vipOpponentView.setVisibility(View.INVISIBLE);
		
		nameOpponentView = (MSVGradientTextView) findViewById(R.id.dancercard_name_opponent);
		nameOpponentView.setText("");
		scoreOpponentView = (TextView) findViewById(R.id.text_score_opponent);
		scoreOpponentView.setText("");
		starsOpponent.add((ImageView)findViewById(R.id.afterdance_opponent_star1));
		starsOpponent.add((ImageView)findViewById(R.id.afterdance_opponent_star2));
		starsOpponent.add((ImageView)findViewById(R.id.afterdance_opponent_star3));
		starsOpponent.add((ImageView)findViewById(R.id.afterdance_opponent_star4));
		starsOpponent.add((ImageView)findViewById(R.id.afterdance_opponent_star5));
		
		for (ImageView tempView: starsOpponent) {
			tempView.setVisibility(View.INVISIBLE);
		}
		// In the layout editor there is no player state, so the preview keeps the blank views. At
		// runtime the panel animates only if both the data and a challenge exist.
		if (!isInEditMode()){
			MSVAfterDanceData myAfterDanceData = MSVPlayerState.getInstance().getAfterDance();
			if (myAfterDanceData != null){
				MSVChallenge myNextChallenge = myAfterDanceData.pullNextChallenge();
				if (myAfterDanceData != null && myNextChallenge != null)
					refresh(myAfterDanceData,myNextChallenge);
			}
		}

		
	}
	
	/**
	 * Fills both sides and chains the stage animations into myRootAnimation. It relies on init
	 * having already found every view. Nothing becomes visible here except the VIP badge, the
	 * flags and the avatars; the animations reveal the rest.
	 */
	private void refresh(MSVAfterDanceData aData, MSVChallenge aChallenge) {
		
		MSVPlayerState.getInstance();
		
		final MSVPlayerState myPlayer = MSVPlayerState.getInstance();
		// On success the fetched bitmap replaces the placeholder. On error the callback does
		// nothing, so the placeholder stays.
		myPlayer.fetchAvatarImage(new MSVAvatarImageUpdate() {	
			@Override
			public void onAvatarImageUpdateSuccess(Bitmap bitmap) {
				imagePlayerView.setImageBitmap(bitmap);	
			}
			@Override
			public void onAvatarImageUpdateError(Exception e) {
			}
		});
		
		boolean myPlayerUseSpecialColor = false;
		// A subscription or a time pass gives the player the gradient name and the VIP badge.
		if (myPlayer.hasSubscription() || myPlayer.hasTimepass())
			myPlayerUseSpecialColor = true;
		// The same value drives the counting label and the number of stars.
		int myPlayerStarCount = aData.getPanels().getScaledScore();
		AnimatorSet titleAnimation;
		int myOpponentStarCount = aChallenge.getOtherScore();
		// A tie counts as a win. For example, 6000 against 6000 shows Chall_Won and drops the
		// player's crown. The losing side's crown stays invisible.
		if(myPlayerStarCount >= myOpponentStarCount){
			titleView.setOasisTextId("Chall_Won");
			crownOpponentView.setVisibility(View.INVISIBLE);
			titleAnimation = createCrownTransitionIn(crownPlayerView, glowPlayerView, R.raw.ph_challenger_crownwin);
		}
		else{
			titleView.setOasisTextId("Chall_Lost");
			crownPlayerView.setVisibility(View.INVISIBLE);
			titleAnimation = createCrownTransitionIn(crownOpponentView, glowOpponentView, R.raw.ph_challenger_crownloose);
		}

		
		Typeface myFont = MSVViewUtility.getDefaultTypeface();
		namePlayerView.setTypeface(myFont);
		namePlayerView.setText(myPlayer.getPlayerName());
		namePlayerView.setUseGradient(myPlayerUseSpecialColor);
		vipPlayerView.setVisibility(myPlayerUseSpecialColor? View.VISIBLE : View.INVISIBLE);
		globalPlayerLevelView.setText( ""+aData.getGlobalLevel());
		scorePlayerView.setText(String.format("%d", 0));
		scorePlayerView.setTypeface(MSVViewUtility.getDefaultTypeface());
		
		MSVCountryFlagCollection myCountryCollection = MSVCountryFlagCollection.get();
		Bitmap myFlagBitmap = myCountryCollection.getBitmapFromCountry(myPlayer.getCountry());
		// When the country has no bitmap, the flag view keeps whatever image the layout gives it.
		if (myFlagBitmap != null)
			countryPlayerFlagView.setImageBitmap(myFlagBitmap);
		
		
		final MSVDancerCardProfile myOpponent = aChallenge.getOtherProfile();
		myOpponent.fetchAvatarImage(new MSVAvatarImageUpdate() {	
			@Override
			public void onAvatarImageUpdateSuccess(Bitmap bitmap) {
				imageOpponentView.setImageBitmap(bitmap);	
			}
			@Override
			public void onAvatarImageUpdateError(Exception e) {
			}
		});
		// Nothing changes this value, so the opponent's name stays without gradient, the
		// opponent's VIP badge stays hidden, and the badge is never added to the opponent's reveal
		// list below.
		boolean myOpponentUseSpecialColor = false;
		
		nameOpponentView.setTypeface(myFont);
		nameOpponentView.setText(myOpponent.getPlayerName());
		nameOpponentView.setUseGradient(myOpponentUseSpecialColor);
		vipOpponentView.setVisibility(myOpponentUseSpecialColor? View.VISIBLE : View.INVISIBLE);
		globalOpponentLevelView.setText( "" + myOpponent.getGlobalLevel());
		scoreOpponentView.setText(String.format("%d", 0));
		scoreOpponentView.setTypeface(MSVViewUtility.getDefaultTypeface());
		
		Bitmap myOpponentFlagBitmap = myCountryCollection.getBitmapFromCountry(myOpponent.getCountry());
		if (myOpponentFlagBitmap != null)
			countryOpponentFlagView.setImageBitmap(myOpponentFlagBitmap);
		
		
		ArrayList<View> myPlayerProfileViews = new ArrayList<View>();
		myPlayerProfileViews.add(countryPlayerFlagView);
		myPlayerProfileViews.add(imagePlayerView);                          
		myPlayerProfileViews.add(globalPlayerLevelView);                    
		myPlayerProfileViews.add(namePlayerView);
		// The flag overlay is found by id and slides in with the flag, so the two stay aligned
		// during the animation.
		myPlayerProfileViews.add(findViewById(R.id.country_flag_player_overlay));
		// The VIP view is added only when it should show. Every view in the list is made visible
		// when its slide starts, so adding it here would reveal it.
		if (myPlayerUseSpecialColor) 
			myPlayerProfileViews.add(vipPlayerView);
		
		ArrayList<View> myOpponentProfileViews = new ArrayList<View>();
		myOpponentProfileViews.add(countryOpponentFlagView);
		myOpponentProfileViews.add(imageOpponentView);
		myOpponentProfileViews.add(globalOpponentLevelView);
		myOpponentProfileViews.add(nameOpponentView);
		myOpponentProfileViews.add(findViewById(R.id.country_flag_opponent_overlay));
		if (myOpponentUseSpecialColor) 
			myOpponentProfileViews.add(vipOpponentView);

		// The player's views start 200 dp to the left and the opponent's 200 dp to the right. Both
		// slide back to a translation of 0.
		AnimatorSet playerProfileAnim = createProfileTransitionIn(myPlayerProfileViews, -200);
		AnimatorSet opponentProfileAnim = createProfileTransitionIn(myOpponentProfileViews, 200);
		
		AnimatorSet myVsTransitionAnim = createVsTransition(findViewById(R.id.afterdance_vs));
		
		AnimatorSet scoreFadeUpAnimation = createFadeUpScoreLabel(scorePlayerView, scoreOpponentView );
		
		AnimatorSet starsPlayerAnimation = createStarsAnimationSet(starsPlayer, myPlayerStarCount, true, R.id.image_stars_bkg_player);
		AnimatorSet starsOpponentAnimation = createStarsAnimationSet(starsOpponent, myOpponentStarCount, false, R.id.image_stars_bkg_opponent);
		
		// Counters and stars run together after a 500 ms pause. The counter set is always present,
		// so this set is never empty.
		AnimatorSet gainStarsScoreAnimation = new AnimatorSet();
		{
			ArrayList<Animator> myAnimatorArray = new ArrayList<Animator>();
			myAnimatorArray.add(createCounterScoreLabel(myPlayerStarCount, myOpponentStarCount));
			// createStarsAnimationSet returns null when a score earns no stars, and a null entry
			// here would break the set.
			if (starsPlayerAnimation != null)
				myAnimatorArray.add(starsPlayerAnimation);
			if (starsOpponentAnimation != null)
				myAnimatorArray.add(starsOpponentAnimation);
			gainStarsScoreAnimation.playTogether(myAnimatorArray);
			gainStarsScoreAnimation.setStartDelay(500);
		}
		
		// The 500 ms start delay holds the blank panel briefly before both profiles and the VS
		// badge pop in at the same time.
		AnimatorSet appearPlayersAnimation = new AnimatorSet();
		{
			ArrayList<Animator> myAnimatorArray = new ArrayList<Animator>();
			myAnimatorArray.add(opponentProfileAnim);
			myAnimatorArray.add(playerProfileAnim);
			myAnimatorArray.add(myVsTransitionAnim);
			appearPlayersAnimation.playTogether(myAnimatorArray);
			appearPlayersAnimation.setStartDelay(500);
		}
		
		// playSequentially starts each stage only after the previous one ends. Stage one takes
		// about 1100 ms (500 delay, then 100 delay plus 500 of profile slides), the fade takes 300
		// ms, the counters take at least 1500 ms, and the crown takes about 900 ms.
		ArrayList<Animator> mySequentialAnimations = new ArrayList<Animator>();
		mySequentialAnimations.add(appearPlayersAnimation);
		mySequentialAnimations.add(scoreFadeUpAnimation);
		mySequentialAnimations.add(gainStarsScoreAnimation);
		mySequentialAnimations.add(titleAnimation);
		myRootAnimation = new AnimatorSet();
		myRootAnimation.playSequentially(mySequentialAnimations);
	}
    
	/**
	 * The entering sound plays even when refresh never ran and there is nothing to animate.
	 */
	public void startPanel() {
		MSVSoundManager.getInstance().playSound(R.raw.ph_scorerecap_entering);
		if (myRootAnimation != null)
			myRootAnimation.start();
	}
	
	/**
	 * Animates the two int properties by name, so ObjectAnimator calls setPlayerScoreCount and
	 * setOpponentScoreCount on this view every frame. With aPlayerScore 7450, the label runs 0, 1,
	 * 2 and on up to 7450 in one second.
	 */
	private AnimatorSet createCounterScoreLabel(int aPlayerScore, int aOpponentScore) {
		// player
		ValueAnimator myPlayerCountAnimation = ObjectAnimator.ofInt(this, "playerScoreCount", 0, aPlayerScore);
		myPlayerCountAnimation.setEvaluator(new IntEvaluator());
		myPlayerCountAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {		
			@Override
			public void onAnimationUpdate(ValueAnimator arg0) {
				// The animator sets the field before it calls the update listeners, so this line
				// shows the current frame's value.
				scorePlayerView.setText(String.valueOf(playerScoreCount));
			}
		});
		myPlayerCountAnimation.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				// Only the player counter controls the gauge sound. Both counters get the same
				// duration from the set, so this one sound covers both.
				scoreSoundID = MSVSoundManager.getInstance().playSound(R.raw.ph_scorerecap_scoregauge); 
			}
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			@Override
			public void onAnimationEnd(Animator arg0) {
				// The final value is written again so that the last frame always shows the exact
				// target. A cancel skips this and leaves the value where it stopped.
				if (!isCanceled) {
					scorePlayerView.setText(String.valueOf(playerScoreCount));
				}
				// This runs even after a cancel, so the gauge sound is stopped either way.
				MSVSoundManager.getInstance().stopSound(scoreSoundID);
			}
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		
		// opponent
		ValueAnimator myOpponentCountAnimation = ObjectAnimator.ofInt(this, "opponentScoreCount", 0, aOpponentScore);
		myOpponentCountAnimation.setEvaluator(new IntEvaluator());
		myOpponentCountAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {		
			@Override
			public void onAnimationUpdate(ValueAnimator arg0) {
				scoreOpponentView.setText(String.valueOf(opponentScoreCount));
			}
		});
		myOpponentCountAnimation.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				
			}
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			@Override
			public void onAnimationEnd(Animator arg0) {
				if (!isCanceled) {
					scoreOpponentView.setText(String.valueOf(opponentScoreCount));
				}
			}
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		AnimatorSet myAnimator = new AnimatorSet();
		myAnimator.playTogether(myPlayerCountAnimation, myOpponentCountAnimation);
		// An AnimatorSet duration overrides the durations of its children, so both counters run
		// for exactly 1000 ms.
		myAnimator.setDuration(1000);
		return myAnimator;
	}
	
	/**
	 * Fades both score labels from alpha 0 to 1 in 300 ms. The labels stay invisible until the
	 * fade starts, so the "0" set in refresh doesn't flash early.
	 */
	private AnimatorSet createFadeUpScoreLabel(final View aPlayerView, final View aOpponentView ) {
		
		aPlayerView.setVisibility(View.INVISIBLE);
		aOpponentView.setVisibility(View.INVISIBLE);
		
		ValueAnimator myPlayerAlphaAnimation = ObjectAnimator.ofFloat(aPlayerView, "alpha", 0, 1);
		myPlayerAlphaAnimation.setEvaluator(new FloatEvaluator());
        
		ValueAnimator myOpponentAlphaAnimation = ObjectAnimator.ofFloat(aOpponentView, "alpha", 0, 1);
		myOpponentAlphaAnimation.setEvaluator(new FloatEvaluator());
    	
		AnimatorSet myReturnAnimation = new AnimatorSet();  
		myReturnAnimation.playTogether(myPlayerAlphaAnimation, myOpponentAlphaAnimation);
		myReturnAnimation.setDuration(300);
		
        myReturnAnimation.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				// Visibility is switched on at the start of the set. This is after the sequential
				// parent has waited for stage one, not when the set is built.
				aPlayerView.setVisibility(View.VISIBLE);
				aOpponentView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		});
        
		return myReturnAnimation;
	}
	
	
	/**
	 * Builds the winner stage: the crown drops in with a bounce, and at the same time the title
	 * scales up. It then lights the glow when the crown lands, using the given sound.
	 */
	private AnimatorSet createCrownTransitionIn( final View aCrownView, final View aGlowView, final int crownSoundId){
		// The title is hidden and shrunk to 1% here, before the text set in refresh can be seen,
		// so it first appears through its own scale animation.
		titleView.setVisibility(View.INVISIBLE);
		ViewHelper.setScaleX(titleView, 0.01f);
		ViewHelper.setScaleY(titleView, 0.01f);
		aCrownView.setVisibility(View.INVISIBLE);
		// The crown falls from 200 dp above its layout spot down to 0, starting 300 ms into the
		// stage.
		ValueAnimator myTransitionAnimation = ObjectAnimator.ofFloat(aCrownView, "translationY",
				(float) MSVViewUtility.dpToPixels(-200, myContext), 0);
		myTransitionAnimation.setDuration(500);
		myTransitionAnimation.setStartDelay(300);
		
		myTransitionAnimation.setEvaluator(new FloatEvaluator());
		myTransitionAnimation.setInterpolator(new BounceInterpolator());
		myTransitionAnimation.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
				aCrownView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				// A cancelled panel ends here without the crown sound or the glow.
				if (isCanceled)
					return;
				MSVSoundManager.getInstance().playSound(crownSoundId);
				
				aGlowView.setVisibility(View.VISIBLE);
				// This fade is started on its own and is not part of myRootAnimation. The glow
				// view was set GONE in init and becomes visible just above.
				ObjectAnimator aUpAlphaAnim = ObjectAnimator.ofFloat(aGlowView, "alpha", 0, 1);
				aUpAlphaAnim.setDuration(300);
				aUpAlphaAnim.start();
				
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		// The title scales from 0 to 1 on both axes, 400 ms into the stage, so it lands about 100
		// ms after the crown starts falling.
		ValueAnimator titleScaleYAnimation = ObjectAnimator.ofFloat(titleView, "scaleY", 0, 1);
		titleScaleYAnimation.setEvaluator(new FloatEvaluator());
		
		ValueAnimator titleScaleXAnimation = ObjectAnimator.ofFloat(titleView, "scaleX", 0, 1);
		titleScaleXAnimation.setEvaluator(new FloatEvaluator());
		
		AnimatorSet titleScaleAnimationSet = new AnimatorSet();
		titleScaleAnimationSet.playTogether(titleScaleYAnimation, titleScaleXAnimation);
		titleScaleAnimationSet.setDuration(500);
		titleScaleAnimationSet.setStartDelay(400);
		titleScaleAnimationSet.setInterpolator(new BounceInterpolator());
		titleScaleAnimationSet.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
				titleView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		
		AnimatorSet returnAnimation = new AnimatorSet();
		returnAnimation.playTogether(myTransitionAnimation, titleScaleAnimationSet);
		return returnAnimation;
	}
	
	
	/**
	 * Pops the VS badge in with a bounce in 500 ms as part of stage one. Its sound plays once the
	 * pop ends.
	 */
	private AnimatorSet createVsTransition(final View aView ){
		
		aView.setVisibility(View.INVISIBLE);
		// Until the start, the badge is hidden at 10% size. The animation then starts its scale
		// from 0.
		ViewHelper.setScaleX(aView, 0.1f);
		ViewHelper.setScaleY(aView, 0.1f);
		
        ValueAnimator titleScaleYAnimation = ObjectAnimator.ofFloat(aView, "scaleY", 0, 1);
        titleScaleYAnimation.setEvaluator(new FloatEvaluator());
        
        ValueAnimator titleScaleXAnimation = ObjectAnimator.ofFloat(aView, "scaleX", 0, 1);
        titleScaleXAnimation.setEvaluator(new FloatEvaluator());
    	
		final int startSound = R.raw.ph_challenger_vsappears;
		AnimatorSet myScaleAnimation = new AnimatorSet();
		myScaleAnimation.playTogether(titleScaleYAnimation, titleScaleXAnimation);
		myScaleAnimation.setDuration(500);
		myScaleAnimation.setInterpolator(new BounceInterpolator());
        
		myScaleAnimation.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				aView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				// The VS sound plays when the badge finishes growing, unless the panel was
				// stopped.
				if (!isCanceled) {
					MSVSoundManager.getInstance().playSound(startSound);
				}
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		});
		return myScaleAnimation;
	}
	
	/**
	 * Slides each view horizontally from aStartX dp back to its layout position. All the slides
	 * start together after 100 ms and run 500 ms with a bounce.
	 */
	private AnimatorSet createProfileTransitionIn(ArrayList<View> aViewList, int aStartX){
		List<Animator> myAnimatorList = new ArrayList<Animator>();

		for (final View tempView : aViewList)
		{
			// Each view stays hidden until its own slide starts, so nothing shows at the offset
			// position before it moves.
			tempView.setVisibility(View.INVISIBLE);
			ValueAnimator myTransitionAnimation = ObjectAnimator.ofFloat(tempView, "translationX",
					(float) MSVViewUtility.dpToPixels(aStartX, myContext), 0);
			myTransitionAnimation.setDuration(500);
			myTransitionAnimation.setStartDelay(100);
			myTransitionAnimation.setEvaluator(new FloatEvaluator());
			myTransitionAnimation.setInterpolator(new BounceInterpolator());
			myTransitionAnimation.addListener(new AnimatorListener() {
				@Override
				public void onAnimationStart(Animator arg0) {
					tempView.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animator arg0) {
					
				}
				@Override
				public void onAnimationEnd(Animator arg0) {
					
				}
				@Override
				public void onAnimationCancel(Animator arg0) {
					
				}
			});
			myAnimatorList.add(myTransitionAnimation);
		}
		
		AnimatorSet returnAnimation = new AnimatorSet();
		returnAnimation.playTogether(myAnimatorList);
		return returnAnimation;
	}
	
	/**
	 * Returns the flight of the earned stars on one side, or null when the side earns none. When
	 * the last star lands, it lights the background glow under the stars.
	 */
	private AnimatorSet createStarsAnimationSet(ArrayList<ImageView> someStars, int aScore, final boolean fromLeft, int starsBG){
		final ImageView starsBGView = (ImageView) findViewById(starsBG);
		// Each 2000 points earns one star, capped at five. For example, 7450 / 2000 = 3 stars,
		// 12000 gives 6 and is capped to 5, and anything under 2000 gives 0.
		int myStarsCount = (int)Math.min(Math.floor(aScore / 2000), 5);
		ImageView aStar1 = someStars.get(0);
		ImageView aStar2 = someStars.get(1);
		ImageView aStar3 = someStars.get(2);
		ImageView aStar4 = someStars.get(3);
		ImageView aStar5 = someStars.get(4);
    	boolean startAnimtor = true;
		AnimatorSet returnAnimation = new AnimatorSet();
    	
		// Each count uses its own set of dp offsets and lands the stars in its own order, for
		// example star2 at +21, star3 at 0 and star1 at -22 for three stars. The mini-star sounds
		// rise 01, 02 and onward in landing order.
		switch (myStarsCount) {
		case 1:
			returnAnimation.playSequentially(createStarAnimation(aStar1, 100, 0, R.raw.ph_scorerecap_ministar01, fromLeft));
			break;
			case 2:
				returnAnimation.playSequentially( 
						createStarAnimation(aStar2, 100, 11, R.raw.ph_scorerecap_ministar01, fromLeft),
						createStarAnimation(aStar1, 100, -11, R.raw.ph_scorerecap_ministar02, fromLeft)
						);
			break;
			case 3:
				returnAnimation.playSequentially( 
						createStarAnimation(aStar2, 100, 21, R.raw.ph_scorerecap_ministar01, fromLeft),
						createStarAnimation(aStar3, 100, 0, R.raw.ph_scorerecap_ministar02, fromLeft),
						createStarAnimation(aStar1, 100, -22, R.raw.ph_scorerecap_ministar03, fromLeft)
						);
			break;
			case 4:
				returnAnimation.playSequentially(
						createStarAnimation(aStar2, 100, 33, R.raw.ph_scorerecap_ministar01, fromLeft),
						createStarAnimation(aStar4, 100, 12, R.raw.ph_scorerecap_ministar02, fromLeft),
						createStarAnimation(aStar3, 100, -12, R.raw.ph_scorerecap_ministar03, fromLeft),
						createStarAnimation(aStar1, 100, -33, R.raw.ph_scorerecap_ministar04, fromLeft)
						);
			break;
			case 5:
				returnAnimation.playSequentially(
						createStarAnimation(aStar2, 100, 40, R.raw.ph_scorerecap_ministar01, fromLeft),
						createStarAnimation(aStar4, 100, 22, R.raw.ph_scorerecap_ministar02, fromLeft),
						createStarAnimation(aStar5, 100, 0, R.raw.ph_scorerecap_ministar03, fromLeft),
						createStarAnimation(aStar3, 100, -24, R.raw.ph_scorerecap_ministar04, fromLeft),
						createStarAnimation(aStar1, 100, -42, R.raw.ph_scorerecap_ministar05, fromLeft)
						);
			break;
			// Zero stars or a negative count ends up here. All stars stay hidden and the method
			// returns null instead of an empty set.
			default:
				for (View aView : someStars){
					aView.setVisibility(View.INVISIBLE);
				}
				startAnimtor = false;
			break;
		}
		if (startAnimtor){
			returnAnimation.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator arg0){
		
				}	
				@Override
				public void onAnimationRepeat(Animator arg0){
		
				}		
				@Override
				public void onAnimationEnd(Animator arg0){
					// The glow fade below is started on its own, after the last star has landed,
					// and is not part of the parent set.
					starsBGView.setBackgroundResource(R.drawable.stars_bg_glow) ;
					ObjectAnimator aUpAlphaAnim = ObjectAnimator.ofFloat(starsBGView, "alpha", 0, 1);
					aUpAlphaAnim.setDuration(300);
					aUpAlphaAnim.start();
				}			
				@Override
				public void onAnimationCancel(Animator arg0){
				}
			});
		}
		else
			returnAnimation = null;
		return returnAnimation;
	}
	
	/**
	 * Builds one star: it slides in for the given duration to xOffSet dp, then rotates upright
	 * while its background blinks white. fromLeft picks the side it enters from and whether it
	 * plays sound.
	 */
	private AnimatorSet createStarAnimation(final ImageView aStarView, long duration,
											int xOffSet, final int aSoundIndex, final boolean fromLeft){

		// The star starts tilted by -45 degrees. The rotation stage turns it back to 0.
		ViewHelper.setRotation(aStarView, -45);
		
		int startX;
		AnimatorSet returnAnimation = new AnimatorSet();
		ValueAnimator starAnimator;

    	// The star starts 200 dp further out than its target. With xOffSet 21 and fromLeft, it
    	// moves from -221 dp to +21 dp; on the opponent side it moves from 221 dp to 21 dp.
    	startX =  xOffSet + 200;
    	if (fromLeft)
    		startX = -startX;
		
		starAnimator = ObjectAnimator.ofFloat(aStarView, "translationX", 
				(float) MSVViewUtility.dpToPixels(startX, myContext), 
				(float) MSVViewUtility.dpToPixels(xOffSet, myContext));
		starAnimator.setEvaluator(new FloatEvaluator());
		starAnimator.setDuration(duration);
		
		starAnimator.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				aStarView.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator arg0) {			
			}	
			@Override
			public void onAnimationEnd(Animator arg0) {
			}			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		
		/* rotationAnim */
		ValueAnimator rotationAnimator = ObjectAnimator.ofFloat(aStarView, "rotation", -45, 0);
		rotationAnimator.setEvaluator(new FloatEvaluator());
		rotationAnimator.setDuration(100);
		
		/* blinkAnim */
		ValueAnimator blinkAnimator = ObjectAnimator.ofInt(this, "starAlpha", 0, 255);
		blinkAnimator.setEvaluator(new IntEvaluator());
		blinkAnimator.setDuration(50);
		blinkAnimator.setRepeatMode(ObjectAnimator.REVERSE);
		blinkAnimator.setRepeatCount(1);
		blinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				Drawable myDrawable = aStarView.getBackground();
				// SRC_ATOP with white at starAlpha brightens only the star's own pixels. This
				// requires the star view to have a background drawable, or getBackground() gives
				// null.
				myDrawable.setColorFilter(Color.argb(starAlpha, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
			}
		});
		blinkAnimator.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
				
				// Only the player's stars play the mini-star sounds. The opponent's stars fly in
				// at the same time without sound.
				if (fromLeft)
					MSVSoundManager.getInstance().playSound(aSoundIndex);
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				// The tint is cleared once the blink finishes, so the star keeps its normal
				// colours.
				if (!isCanceled) {
					(aStarView.getBackground()).clearColorFilter();
				}
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		
		AnimatorSet rotAnimSet = new AnimatorSet();
		rotAnimSet.playTogether(rotationAnimator, blinkAnimator);
		
		// The slide comes first. Rotation and blink start only after the star has reached its
		// offset.
		returnAnimation.playSequentially(starAnimator, rotAnimSet);
		return returnAnimation;
	}
	
	
	// Properties below are driven by name through ObjectAnimator
	public void setPlayerScoreCount( int newValue) {
		playerScoreCount = newValue;
	}
	
	public int getPlayerScoreCount() {
		return playerScoreCount;
	}
	
	public void setOpponentScoreCount( int newValue) {
		opponentScoreCount = newValue;
	}
	
	public int getOpponentScoreCount() {
		return opponentScoreCount;
	}
	
	
	/**
	 * createStarAnimation's blink animator calls this through ObjectAnimator on each frame.
	 */
	public void setStarAlpha( int newValue) {
		starAlpha = newValue;
	}
	
	public int getStarAlpha() {
		return starAlpha;
	}
}
