/*
 * Shows the after-dance recap for the current track: artist, song and cover, a score that counts
 * up, up to five stars that fly in, and level-up rewards that flip in over the cover. The view is
 * built from a layout in init, which reads the after-dance data from the player-state singleton
 * and calls refresh, and refresh then starts all the chained animations. The score counter runs
 * for one second after a one-second delay, then the flash label pulses, and the end of that pulse
 * starts counterAndStarCompleted. When that set ends and the panel was not stopped, the challenge
 * and share buttons bounce in, and their end starts XP gain in the progress view. The progress
 * view's callbacks drive the reward flips, using the myRewards and myRewardType fields, and
 * finally notify the registered completion callback.
 */
package com.calranor.dance.JustDance.customviews.afterdance;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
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
import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.AutoResizeTextView;
import com.calranor.dance.JustDance.customviews.MSVAutoResizeGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVTintableButton;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.customviews.afterdance.MSVAfterDanceProgressView.AfterDanceProgressCallback;
import com.calranor.dance.JustDance.customviews.carousel.MSVCarouselItemView;
import com.calranor.dance.JustDance.customviews.carousel.MSVCarouselItemView.CarouselTransformation;
import com.calranor.dance.JustDance.data.MSVAfterDanceData;
import com.calranor.dance.JustDance.data.MSVAfterDanceData.MSVAfterDanceReward;
import com.calranor.dance.JustDance.data.MSVAfterDanceData.MSVAfterDanceXP;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * After dance panel showing the song, the counted score, the earned stars and the level up rewards.
 */
public class MSVAfterDancePanelSongView extends MSVAfterDancePanelView
{

	// /////////////////////////////////////////////
	//
	// interface
	//
	// /////////////////////////////////////////////

	
	public interface AfterDanceAnimationCompleteCallback
	{
		/**
		 * Called from the progress view's onProgressCompleteCallback, after the XP gain and any
		 * reward flips are done.
		 */
		public void onAfterDanceAnimationComplete();
	}
	
	/**
	 * Invoked without a check once the progress view reports completion, so a callback is expected
	 * to be set before that happens.
	 */
	private AfterDanceAnimationCompleteCallback myCallback;
	
	/**
	 * Set this if the caller wishes to be notified when the after dance animations complete
	 */
	public void setAfterDanceAnimationCompleteCallback(AfterDanceAnimationCompleteCallback aCallback)
	{
		myCallback = aCallback;
	}
	
	
	/**
	 * ObjectAnimator sets the "starAlpha" property by calling this method through reflection, so
	 * its name must stay as it is; the tint update listeners then read the field to build the
	 * white color filter for the stars.
	 */
	public void setStarAlpha(int aValue)
	{
		starAlpha = aValue;
	}
	
	public int getStarAlpha()
	{
		return starAlpha;
	}
	
	/**
	 * Target of the "scoreCounter" ObjectAnimator in createCounterAnimation; the counter's update
	 * listener copies the value into scoreLabel on each frame.
	 */
	public void setScoreCounter(int aValue)
	{
		scoreCounter = aValue;
	}
	
	public int getScoreCounter()
	{
		return scoreCounter;
	}
	
	
	
	
	
	
	
	
	// /////////////////////////////////////////////
	//
	// members
	//
	// /////////////////////////////////////////////

		
	private Context myContext;

	private View starsBackground;
	private ArrayList<ImageView> myStars;

	private View rewardLayout;

	private ImageView imageCoverView;

	private ImageView imageAvatarView;

	private TextView textRewardView;
	private TextView rewardCoinView;
	
	private TextView textArtistView;
	private TextView textSongView;
	
	private MSVAutoResizeGradientTextView scoreLabel;
	private AutoResizeTextView flashScoreLabel;
	
	/**
	 * Assigned in refreshStars after the counter animation has already started, and started by the
	 * flash animation's end listener. The counter's one-second delay plus one-second run means the
	 * field is set well before that listener fires.
	 */
	private AnimatorSet counterAndStarCompleted;
	
	private int scoreCounter;
	
	/**
	 * Set by stopPanel and checked only when counterAndStarCompleted ends, so it keeps the buttons
	 * from appearing but stops no animation that is already running.
	 */
	private boolean isCanceled = false;
	
	
	private MSVAfterDanceProgressView progressView;
	
	private MSVTintableButton btnChallenge;
	private MSVTintableButton btnFacebook;
	
	private Timer timer;
	
	private MSVCarouselItemView.CarouselTransformation transformation;

	/**
	 * Consumed from the front: each level-up reported by the progress view shows and removes the
	 * element at index 0.
	 */
	private List<MSVAfterDanceReward> myRewards;
	
	/**
	 * Written by the level-up callback and read by rewardFlipIn's listeners, which choose the
	 * avatar or coin views and the matching sound.
	 */
	private String myRewardType;
	
	/**
	 * Shared by the per-star appear tint and the all-star completion tint; each goes 0 to 255 and
	 * back to 0.
	 */
	private int starAlpha = 0;
	
	
	/**
	 * Plays the validation sound, then asks the activity to switch the sliding menu to challenge
	 * mode, show the friends list and open the drawer.
	 */
	private View.OnClickListener onChallengeClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MSVSoundManager.getInstance().playMainValidation();
			MSVAfterDanceData afterDance = MSVPlayerState.getInstance().getAfterDance();
			afterDance.getTrackInfo();
			afterDance.getGhostData();
			MSVBaseActivity.getActivity().slidingMenuChallenge();
			MSVBaseActivity.getActivity().showFriendsList();
			MSVBaseActivity.getActivity().openDrawerMenu();
		}
	};

	/**
	 * Holds the handle returned when the score gauge sound starts, so that sound can be stopped
	 * when the counter ends; it is -1 until then.
	 */
	int scoreSoundID = -1;

	/**
	 * Both constructors store the context, because createStarAnimation later needs it for
	 * dp-to-pixel conversion, and both then run the same init.
	 */
	public MSVAfterDancePanelSongView(Context context)
	{
		super(context);
		myContext = context;
		init(context);
	}

	public MSVAfterDancePanelSongView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		myContext = context;
		init(context);
	}

	

	/**
	 * Removes the button click listeners and cancels the timer.
	 */
	@Override
	public void destroyView()
	{
		if (btnChallenge != null)
		{
			btnChallenge.setOnClickListener(null);
			btnChallenge = null;
		}
		
		if (btnFacebook != null)
		{
			btnFacebook.setOnClickListener(null);
			btnFacebook = null;
		}
		
		// Cancels the Timer created in init.
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}

	}

	/**
	 * Marks the panel as canceled so the buttons animation is not started anymore.
	 */
	@Override
	public void stopPanel()
	{	
		// Only sets the flag; running animations keep going, and only the button bounce-in that
		// would follow counterAndStarCompleted is skipped.
		isCanceled = true;
	}

	/**
	 * Inflates the layout, looks up the child views, resets them to empty or hidden, and starts
	 * the background rotations. It then calls refresh, but only at runtime and only when
	 * after-dance data with track info exists.
	 */
	private void init(final Context context)
	{

		// inflate the view
		View.inflate(context, R.layout.afterdance_panel_song, this);

		timer = new Timer();

		// The transformation is built once here and reused by createDrawableForTrack for the cover
		// thumbnail, with sizes of 150 by 137 dp.
		transformation = new CarouselTransformation(MSVViewUtility.dpToPixels(150, context),
				MSVViewUtility.dpToPixels(137, context));
		
		// get background star view
		starsBackground = (View) findViewById(R.id.layout_stars);

		// refreshStars and the completion animations use indexes 0 to 4 of this list, so all five
		// stars must be added in this order.
		myStars = new ArrayList<ImageView>(5);
		// get the star views
		
		myStars.add((ImageView) findViewById(R.id.afterdance_star1));
		myStars.add((ImageView) findViewById(R.id.afterdance_star2));
		myStars.add((ImageView) findViewById(R.id.afterdance_star3));
		myStars.add((ImageView) findViewById(R.id.afterdance_star4));
		myStars.add((ImageView) findViewById(R.id.afterdance_star5));
		
		// Stars stay gone until their fly-in animation starts and makes each one visible.
		for (View star : myStars)
		{
			star.setVisibility(GONE);
		}
		
		// Each rotating background pivots around half of this size, so for example 320 dp on a 2x
		// screen is 640 px with a 320 px pivot.
		int size = MSVViewUtility.dpToPixels(320, context);

		View starBkg1 = (View) findViewById(R.id.image_star_bkg_1);
		starBkg1.startAnimation(createRotateAnimation(size));

		View starBkg2 = (View) findViewById(R.id.image_star_bkg_2);
		starBkg2.startAnimation(createRotateAnimation(size));

		View starBkg3 = (View) findViewById(R.id.image_star_bkg_3);
		starBkg3.startAnimation(createRotateAnimation(size));
		
		textArtistView = (TextView) findViewById(R.id.text_artist);
		textArtistView.setText("");
		
		textSongView = (TextView) findViewById(R.id.text_song);
		textSongView.setText("");
		
		imageCoverView = (ImageView) findViewById(R.id.image_cover);
		imageCoverView.setImageBitmap(null);

		rewardLayout = (View) findViewById(R.id.afterdance_reward_layout);
		rewardLayout.setVisibility(View.INVISIBLE);
		
		imageAvatarView = (ImageView) findViewById(R.id.image_avatar);
		// The reward children are mirrored with rotationY 180 because rewardLayout itself is
		// flipped to 180 degrees when shown, so the two rotations cancel out and the content reads
		// normally.
		ViewHelper.setRotationY(imageAvatarView, 180);
		imageAvatarView.setVisibility(View.INVISIBLE);
		
		textRewardView = (TextView) findViewById(R.id.afterdance_text_reward);
		ViewHelper.setRotationY(textRewardView, 180);
		textRewardView.setVisibility(View.INVISIBLE);
		
		rewardCoinView = (TextView) findViewById(R.id.afterdance_coin);
		ViewHelper.setRotationY(rewardCoinView, 180);
		rewardCoinView.setVisibility(View.INVISIBLE);
		
		scoreLabel = (MSVAutoResizeGradientTextView) findViewById(R.id.text_score);
		scoreLabel.setText("");
		
		flashScoreLabel = (AutoResizeTextView) findViewById(R.id.text_score_flash);
		flashScoreLabel.setText("");

		progressView = (MSVAfterDanceProgressView) findViewById(R.id.progress_view);
		
		btnChallenge = (MSVTintableButton) findViewById(R.id.btn_challenge);
		btnChallenge.setOnClickListener(onChallengeClicked);
		// A player who hot-joined the room gets a disabled challenge button.
		if(MSVDanceRoom.getInstance().didHotJoin()) 
		{
			btnChallenge.setEnabled(false);
		}
		
		btnFacebook = (MSVTintableButton) findViewById(R.id.btn_facebook);
		btnFacebook.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The share flow is offered only when the player meets the age requirement;
				// otherwise a localized alert with a single neutral button is shown.
				if(MSVPlayerState.doesPlayerFulFillAgeRequirement())
				{
					MSVSoundManager.getInstance().playMainValidation();
					MSVAfterDanceData afterDance = MSVPlayerState.getInstance().getAfterDance();
					// Locale.ENGLISH keeps the score in ASCII digits whatever the device locale
					// is.
					shareToFacebook(String.format(Locale.ENGLISH ,"%d",afterDance.getPanels().getScaledScore() ));
				}
				else
				{
					new AlertDialog.Builder(context)
					.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_Unavailable"))
					.setNeutralButton(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_OK"), null)
					.show();
				}
			}
		});
		
		// Both buttons start almost fully shrunk and stay invisible until createFBVSAnimation
		// scales them up.
		ViewHelper.setScaleX(btnChallenge, 0.1f);
		ViewHelper.setScaleY(btnChallenge, 0.1f);
		ViewHelper.setScaleX(btnFacebook, 0.1f);
		ViewHelper.setScaleY(btnFacebook, 0.1f);
		
		if (!isInEditMode())
		{
			MSVAfterDanceData afterDanceData = MSVPlayerState.getInstance().getAfterDance();
			if (afterDanceData != null)
			{
				MSVTrackInfo trackInfo = afterDanceData.getTrackInfo();
				if ((afterDanceData != null) && (trackInfo != null))
				{
					refresh(afterDanceData, trackInfo);
				}
			}
		}

	}

	/**
	 * Builds the JSON payload for the video share dialog, queues it on the activity and then shows
	 * the dialog; a JSONException is only logged, so no dialog is shown in that case.
	 */
	private void shareToFacebook(String score)
	{
		
		try
		{
		JSONObject videoInfo = new JSONObject();
			
			MSVAfterDanceData afterDance = MSVPlayerState.getInstance().getAfterDance();
			MSVTrackInfo trackInfo = afterDance.getTrackInfo();
			
			videoInfo.put("name",MSVPlayerState.getInstance().getPlayerName());
			// Sends the Facebook profile image URL when the player has a Facebook avatar;
			// otherwise it sends the in-game avatar number as a string.
			videoInfo.put("avatar", MSVPlayerState.getInstance().hasFacebookAvatar() ? MSVFacebookProfile.profileImageUrl(MSVPlayerState.getInstance().getFacebookProfile().getProfileId()) : String.valueOf(MSVPlayerState.getInstance().getAvatarNumber()));
			videoInfo.put("songIdent", trackInfo.getSongIdent());
			videoInfo.put("totalScore", score);
			videoInfo.put("songName", trackInfo.getSongName());
			// The thumbnail URL is the track base URL, then "/assets/web/", then the image name
			// derived from the song ident, with "_small.jpg" appended.
			String thumbUrl = String.format("%s/assets/web/%s_small.jpg", trackInfo.getBaseUrl(), MSVTrackInfo.getImageNameFromSongIdent(trackInfo.getSongIdent()));
			videoInfo.put("publicThumbUrl", thumbUrl);
			MSVBaseActivity.getActivity().queueVideoShareDialog(videoInfo);
			MSVBaseActivity.getActivity().showVideoShareDialog();
		
		}
		catch(JSONException e)
		{
			Log.e("Error",e+"");
		}
		
	}
	
	
	/**
	 * Fills the panel with the track, score, song level progress and rewards, then starts the star animations.
	 * 
	 * @param afterDanceData
	 */
	private void refresh(final MSVAfterDanceData afterDanceData, final MSVTrackInfo trackInfo)
	{

		// artist and song name
		textArtistView.setText(trackInfo.getSongArtist());
		// Fills in the static content, sets up the progress view data and rewards, and hands the
		// star count to refreshStars, which starts every animation.
		textSongView.setText(trackInfo.getSongName());
		
		// cover
		createDrawableForTrack(trackInfo, imageCoverView);
		
		scoreLabel.setText("0");
		
		scoreLabel.setGradient(new int[]{0xFFFFFFe5, 0xFFFEDF80});
		scoreLabel.setUseGradient(true);
		scoreLabel.setShadowOffset(0, 0);
		scoreLabel.setShadowRadius(2);
		scoreLabel.setUseShadow(true);
		scoreLabel.setTypeface(MSVViewUtility.getDefaultTypeface());
		
		flashScoreLabel.setTypeface(MSVViewUtility.getDefaultTypeface());
		
		// build the song level progress data
		List<MSVAfterDanceData.MSVAfterDanceXP> scoreXPDatas = afterDanceData.getPanels().getScoreXPDatas();
		// When the panels carry no XP entries, one entry is built with identical before and after
		// level, XP and bracket values and a trailing 0, so the progress view still has a level to
		// show.
		if( scoreXPDatas != null && scoreXPDatas.size() > 0)
		{
			progressView.setSongLevels(scoreXPDatas);
		}
		else
		{
			int previousSongLevel = afterDanceData.getSongLevel();

			int previousXP = afterDanceData.getSongXP();
			int previousXPStart = afterDanceData.getSongLevelStartBracket();
			int previousXPEnd = afterDanceData.getSongLevelEndBracket();
			scoreXPDatas= new ArrayList<MSVAfterDanceXP>(1);
			scoreXPDatas.add(new MSVAfterDanceXP( "unknown", 
				previousSongLevel, previousXP, previousXPStart, previousXPEnd, 
				previousSongLevel, previousXP, previousXPStart, previousXPEnd, 0 
				));
			
			progressView.setSongLevels(scoreXPDatas);
		}
		
		// set reward
		
		myRewards = afterDanceData.getRewards();
		// A null reward list becomes empty, so the level-up callback can call size() on it.
		if(myRewards == null) 
		{
			myRewards = new ArrayList<MSVAfterDanceData.MSVAfterDanceReward>();
		}
		
		// One star per full 2000 points, capped at five: a scaled score of 7999 gives 3 stars and
		// 12000 gives 6, which is capped to 5. A score below 2000 gives 0 and falls to the default
		// case, which shows no stars.
		int starCount = (int) Math.floor(afterDanceData.getPanels().getScaledScore() / 2000);
		starCount = Math.min(starCount, 5);
		refreshStars(starCount);
		
	}

	/**
	 * Picks the stars and their horizontal offsets for the given count and plays them in sequence.
	 * It then starts the counter, prepares the cover flip and builds counterAndStarCompleted,
	 * which plays after the counter flash.
	 */
	private void refreshStars(int currantStarCount)
	{
		
		ImageView star1 = myStars.get(0);
		ImageView star2 = myStars.get(1);
		ImageView star3 = myStars.get(2);
		ImageView star4 = myStars.get(3);
		ImageView star5 = myStars.get(4);
		
		boolean startAnimtor = true;
			
		AnimatorSet starSet = new AnimatorSet();
		
		// Passed to createStarAnimation, which does not use it.
		int gap = 10;		
		boolean playstar = true;
		
		// Offsets are in dp and symmetric around zero. Stars fly in from the left in order from
		// the rightmost slot to the leftmost, and every star plays its own numbered chime when it
		// lands.
		switch (currantStarCount)
		{
		case 1:
			starSet.playSequentially(
					
					createStarAnimation(star1, 100, 0, gap, playstar, R.raw.ph_scorerecap_ministar01)
					);
			break;
		case 2:
			starSet.playSequentially(
					
					createStarAnimation(star2, 100, 15, gap, playstar, R.raw.ph_scorerecap_ministar01),
					createStarAnimation(star1, 100, -15, gap, false, R.raw.ph_scorerecap_ministar02)
					);
			break;
		case 3:
			starSet.playSequentially(
					
					createStarAnimation(star2, 100, 30, gap, playstar, R.raw.ph_scorerecap_ministar01),
					createStarAnimation(star3, 100, 0, gap, false, R.raw.ph_scorerecap_ministar02),
					createStarAnimation(star1, 100, -30, gap, false, R.raw.ph_scorerecap_ministar03)
					);
			break;
		case 4:
			starSet.playSequentially(
					
					createStarAnimation(star2, 100, 50, gap, playstar, R.raw.ph_scorerecap_ministar01),
					createStarAnimation(star4, 100, 17, gap, false, R.raw.ph_scorerecap_ministar02),
					createStarAnimation(star3, 100, -17, gap, false, R.raw.ph_scorerecap_ministar03),
					createStarAnimation(star1, 100, -50, gap, false, R.raw.ph_scorerecap_ministar04)
					);
			break;
			
		case 5:
			starSet.playSequentially(
					
					createStarAnimation(star2, 100, 70, gap, playstar, R.raw.ph_scorerecap_ministar01),
					createStarAnimation(star4, 100, 38, gap, false, R.raw.ph_scorerecap_ministar02),
					createStarAnimation(star5, 100, 0, gap, false, R.raw.ph_scorerecap_ministar03),
					createStarAnimation(star3, 100, -38, gap, false, R.raw.ph_scorerecap_ministar04),
					createStarAnimation(star1, 100, -70, gap, false, R.raw.ph_scorerecap_ministar05)
					);
			break;
		// Any count outside 1 to 5 hides all stars and skips the star set, so only the counter
		// pulse goes into the completion set.
		default:
			for (View star : myStars) {
				star.setVisibility(GONE);
			}
			startAnimtor = false;
			break;
		}
		
		// The counter animation is started inside this call, before counterAndStarCompleted
		// exists, which works only because of the counter's start delay.
		createCounterAnimation();		
		createFlipAnimation();
		
		List<Animator> allAnimations = new ArrayList<Animator>();
		
		if(startAnimtor)
		{
			// Each star takes 200 ms, that is 100 ms of travel and then 100 ms of rotation and
			// tint. Five stars therefore end about 2 s after start, which matches the counter's 1
			// s delay plus 1 s count.
			starSet.setStartDelay(1000);
			AnimatorSet starCompleted = createStarCompleted();
			allAnimations.add(starCompleted);
		
			// When the last star lands, the glowing star background fades in over 300 ms.
			starSet.addListener(new AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}
				
	            @Override
	            public void onAnimationEnd(Animator animation)
	            {
	            	starsBackground.setVisibility(View.VISIBLE);
	            	ObjectAnimator alphaUp = ObjectAnimator.ofFloat(starsBackground, "alpha", 0, 1);
	            	alphaUp.setDuration(300);
	            	alphaUp.start();
				}
				
				@Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
                });
			
			starSet.start();	
		}
		
		
		AnimatorSet startCounterCompleted = createCounterCompleted();
		allAnimations.add(startCounterCompleted);
		
		//show the fb and challange button
		final AnimatorSet FBVSAnimation = createFBVSAnimation();
		// Plays the star pulse, when stars are shown, together with the counter pulse; its end is
		// the point where the buttons bounce in.
		counterAndStarCompleted = new AnimatorSet();
		
		counterAndStarCompleted.playTogether(allAnimations);
		counterAndStarCompleted.addListener(new Animator.AnimatorListener()
		{

			@Override
            public void onAnimationRepeat(Animator animator) {}

			@Override
            public void onAnimationCancel(Animator animator) {}

			@Override
            public void onAnimationStart(Animator animator) {}

			@Override
            public void onAnimationEnd(Animator animator)
            {
				// stopPanel sets this flag, so a stopped panel never shows the buttons and never
				// starts XP gain.
				if(!isCanceled)
				{
					FBVSAnimation.start();
				}
			}
		});
	}

	/**
	 * Scales both buttons from 0 to 1 with a bounce over 500 ms. They are made visible, with a
	 * sound, only when the set starts, and the set's end triggers XP gain.
	 */
	private AnimatorSet createFBVSAnimation()
	{
		btnChallenge.setVisibility(View.INVISIBLE);
		btnFacebook.setVisibility(View.INVISIBLE);
        
        // A fifth argument of 1 is the RESTART mode value, so no repeat count is set and the scale
        // plays once from 0 to 1.
        AnimatorSet challengeAnimation = createAnimatorSetXYFloat(btnChallenge,"scale", 0, 1, 1);
        AnimatorSet fbAnimation = createAnimatorSetXYFloat(btnFacebook,"scale", 0, 1, 1);
        
        challengeAnimation.setInterpolator(new BounceInterpolator());
        fbAnimation.setInterpolator(new BounceInterpolator());
        
        challengeAnimation.setDuration(500);
        fbAnimation.setDuration(500);
        fbAnimation.setStartDelay(10);
        
        AnimatorSet FBVSAnimation = new AnimatorSet();
        FBVSAnimation.playTogether(challengeAnimation, fbAnimation);
        
        FBVSAnimation.addListener(new Animator.AnimatorListener()
		{
			@Override
            public void onAnimationRepeat(Animator animator) {}
			
			@Override
            public void onAnimationCancel(Animator animator) {}
			
			@Override
            public void onAnimationStart(Animator animator) 
			{
				btnChallenge.setVisibility(View.VISIBLE);
				btnFacebook.setVisibility(View.VISIBLE);
				MSVSoundManager.getInstance().playSound(R.raw.ph_scorerecap_vsfbbuttonappear);
			}
			
			@Override
            public void onAnimationEnd(Animator animator)
            {
				// XP gain begins only after the buttons are in, and its callbacks, set in
				// createFlipAnimation, run the reward flips and the final completion notice.
				progressView.startGainingXp();
			}
		});
        
        return FBVSAnimation;
	}

	
	/**
	 * Builds the pulse that follows the counter. Both score labels scale 1.0 to 1.2 and back while
	 * the flash label fades in and out over 100 ms each way, and the flash label is hidden again
	 * when the fade ends.
	 */
	private AnimatorSet createCounterCompleted()
	{
		
		AnimatorSet animatorSet = new AnimatorSet();
		
		// Passing REVERSE makes createAnimatorSetXYFloat repeat once, so the scale goes up and
		// back in 200 ms in total.
		AnimatorSet scaleAnimation = createAnimatorSetXYFloat(flashScoreLabel, "scale", 1.0f, 1.2f, ValueAnimator.REVERSE);
		scaleAnimation.setDuration(100);
		scaleAnimation.addListener(
				new AnimatorListener() {
				@Override
                public void onAnimationStart(Animator animation)
                {
					flashScoreLabel.setVisibility(VISIBLE);
				}
				@Override
                public void onAnimationEnd(Animator animation) 
				{
					
				}
				@Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
                });
		
		AnimatorSet scaleCounterAnimation = createAnimatorSetXYFloat(scoreLabel, "scale", 1.0f, 1.2f, ValueAnimator.REVERSE);
		scaleCounterAnimation.setDuration(100);
		
		//Alphafade Animation;
		ValueAnimator duplicatAlphaAnimator = ObjectAnimator.ofFloat(flashScoreLabel, "alpha",  0, 1);
		duplicatAlphaAnimator.setEvaluator(new FloatEvaluator());
		duplicatAlphaAnimator.setDuration(100);
		duplicatAlphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        duplicatAlphaAnimator.setRepeatCount(1);
        
        duplicatAlphaAnimator.addListener(new AnimatorListener() {
			@Override
            public void onAnimationStart(Animator animation)
            {
			}
			@Override
            public void onAnimationEnd(Animator animation)
            {
				
				// Hides the flash copy so only the gradient score label remains visible.
				flashScoreLabel.setVisibility(INVISIBLE);
			}
			@Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
            });
        
        animatorSet.playTogether(scaleAnimation, scaleCounterAnimation, duplicatAlphaAnimator);
        
		return animatorSet;
	}
	
	private AnimatorSet createStarCompleted()
	{
		//scale up each star view and flash its tint, then return to normal
		List<Animator> allAnimations = new ArrayList<Animator>();
		AnimatorSet animatorSet = new AnimatorSet();
		
		// All five stars pulse, including those hidden in the current count, because the loop
		// covers the whole list.
		for (final ImageView star : myStars)
		{
			AnimatorSet scaleStarAnimation = createAnimatorSetXYFloat(star, "scale", 1.0f, 1.2f, ValueAnimator.REVERSE);
			scaleStarAnimation.setDuration(100);
			allAnimations.add(scaleStarAnimation);
		}

		//Alphafade Animation;
		
		ValueAnimator tintAnimator = ObjectAnimator.ofInt(this, "starAlpha", 0,255);
		
		tintAnimator.setEvaluator(new IntEvaluator());
		tintAnimator.setDuration(100);
		tintAnimator.setRepeatMode(ValueAnimator.REVERSE);
		tintAnimator.setRepeatCount(1);

		// Unlike the per-star tint, this listener applies the current starAlpha to every star's
		// background on each frame.
		tintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
				for(ImageView star : myStars)
				{
					// SRC_ATOP with white at the animated alpha brightens only the star's opaque
					// pixels, giving a flash at 255 that fades back to the normal image.
					star.getBackground().setColorFilter(Color.argb(starAlpha, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
				}
			}
		});

		tintAnimator.addListener(new AnimatorListener() {
			@Override
            public void onAnimationStart(Animator animation)
            {
			}
			@Override
            public void onAnimationEnd(Animator animation)
            {
				for(ImageView star : myStars)
				{
					star.getBackground().clearColorFilter();
				}
			}
			@Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
            });
		allAnimations.add(tintAnimator);
        
        animatorSet.playTogether(allAnimations);
        
		return animatorSet;	
	}
	
	
	/**
	 * Builds a pair of animators for the property name with "X" and "Y" appended, for example
	 * "scale" gives scaleX and scaleY, and plays them together.
	 */
	private AnimatorSet createAnimatorSetXYFloat(View view, String property, float valueFrom, float valueTo, int repeatCount)
	{
		ValueAnimator aniamalXFloat = ObjectAnimator.ofFloat(view, property+"X", valueFrom, valueTo);
		aniamalXFloat.setEvaluator(new FloatEvaluator());
		
		ValueAnimator aniamalYFloat = ObjectAnimator.ofFloat(view, property+"Y", valueFrom, valueTo);
		aniamalYFloat.setEvaluator(new FloatEvaluator());
		
		// The fifth argument is used as the repeat mode; only when it equals REVERSE is a repeat
		// count of 1 added, so the value goes from valueFrom to valueTo and back.
		aniamalXFloat.setRepeatMode(repeatCount);
		aniamalYFloat.setRepeatMode(repeatCount);
		
		if(repeatCount == ValueAnimator.REVERSE)
		{
			aniamalYFloat.setRepeatCount(1);
			aniamalXFloat.setRepeatCount(1);
		}
		
		AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(aniamalXFloat, aniamalYFloat);
        
        return animatorSet;
	}
	
	
	/**
	 * Builds one star's entrance. The star slides in from the left, then rotates upright while a
	 * white tint flashes, and the tint resets the background filter when it ends.
	 */
	private AnimatorSet createStarAnimation(
			final ImageView star, long duration, final int xStarPos, int randomGap, final boolean playSound, final int starSoundId)
	{
		
		// The star is tilted at once so that it enters at -45 degrees; the rotation step later
		// brings it back to 0.
		ViewHelper.setRotation(star, -45);
		
		//star translationX start
		AnimatorSet starSet = new AnimatorSet();
		// The start is 200 dp further left than the mirrored target. For an offset of 30 the star
		// moves from -230 dp to 30 dp, and for 0 it moves from -200 dp to 0.
		ValueAnimator translationXFloat = ObjectAnimator.ofFloat(star, "translationX",
				MSVViewUtility.dpToPixels(-(xStarPos + 200), myContext),
				MSVViewUtility.dpToPixels((xStarPos), myContext));
		translationXFloat.setEvaluator(new FloatEvaluator());
		translationXFloat.setDuration(duration);
		translationXFloat.addListener(new AnimatorListener() {
			@Override
            public void onAnimationStart(Animator animation)
            {
				star.setVisibility(VISIBLE);
				
				// Only the first star in each sequence plays the first-star sound, on top of its
				// own chime.
				if(playSound)
				{
					MSVSoundManager.getInstance().playSound(R.raw.ph_scorerecap_1ststarappears);
				}
				
			}
			@Override
            public void onAnimationEnd(Animator animation) {}
			@Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
            });
		
		//star rotation end
		ValueAnimator rotationXFloat = ObjectAnimator.ofFloat(star, "rotation", -45,0);
		rotationXFloat.setEvaluator(new FloatEvaluator());
		rotationXFloat.setDuration(100);
		
		//star alpha tint animation 
		ValueAnimator tintAnimator = ObjectAnimator.ofInt(this, "starAlpha", 0,255);
		// The per-star tint goes to 255 and back in 50 ms each way, which matches the 100 ms
		// rotation that runs alongside it.
		tintAnimator.setEvaluator(new IntEvaluator());
		tintAnimator.setDuration(50);
		tintAnimator.setRepeatMode(ValueAnimator.REVERSE);
		tintAnimator.setRepeatCount(1);
		
		tintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
				star.getBackground().setColorFilter(Color.argb(starAlpha, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
			}
		});
		
        tintAnimator.addListener(new AnimatorListener() {
			@Override
            public void onAnimationStart(Animator animation)
            {
				// The chime plays as the star lands, at the start of its rotation step rather than
				// its slide.
				MSVSoundManager.getInstance().playSound(starSoundId);
			}
			@Override
            public void onAnimationEnd(Animator animation)
            {
				star.getBackground().clearColorFilter();
			}
			@Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
            });
        
        AnimatorSet rotateSet = new AnimatorSet();
        rotateSet.playTogether(rotationXFloat, tintAnimator);
        
        // The slide runs first and the rotation with tint second, so each star takes 200 ms.
        starSet.playSequentially(translationXFloat, rotateSet);
		
		return starSet;
		
	}
	
	
	/**
	 * Creates and starts at once a one-second count from 0 to the scaled score after a one-second
	 * delay, followed by a quick flash of the score copy whose end starts counterAndStarCompleted.
	 */
	private void createCounterAnimation()
	{
		
		// The target is read again from the player state rather than taken from refresh's
		// arguments, so the after-dance data must still be present when this runs.
		ValueAnimator counterAnimation = ObjectAnimator.ofInt(this, "scoreCounter",0, MSVPlayerState.getInstance().getAfterDance().getPanels().getScaledScore());
		
		counterAnimation.setEvaluator(new IntEvaluator());
		counterAnimation.setDuration(1000);
		
		// The flash label stays hidden until its fade starts, so only the counting label shows
		// during the count.
		flashScoreLabel.setVisibility(INVISIBLE);
		
		//Alphafade Animation;
		ValueAnimator duplicatAlphaAnimator = ObjectAnimator.ofFloat(flashScoreLabel, "alpha",  0, 1);
		duplicatAlphaAnimator.setEvaluator(new FloatEvaluator());
		duplicatAlphaAnimator.setDuration(50);
		duplicatAlphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        duplicatAlphaAnimator.setRepeatCount(1);
        
        
        
        duplicatAlphaAnimator.addListener(new AnimatorListener() {
			@Override
            public void onAnimationStart(Animator animation)
            {
				MSVSoundManager.getInstance().playSound(R.raw.ph_scorerecap_flashscore);
				flashScoreLabel.setVisibility(VISIBLE);
			}
			@Override
            public void onAnimationEnd(Animator animation)
            { 
				// This is the only place counterAndStarCompleted is started, so the star and
				// counter pulses, the buttons and XP gain all depend on this flash finishing.
				counterAndStarCompleted.start();
			}
			@Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
            });
        
        counterAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
				
					// The text is updated on every frame from the field that the animator has just
					// set through setScoreCounter.
					scoreLabel.setText(String.valueOf(scoreCounter));
				
			}
		});
		
	
        counterAnimation.addListener(new AnimatorListener() {
			@Override
            public void onAnimationStart(Animator animation)
            {
				// The gauge sound loops or runs while counting, and its handle is kept in
				// scoreSoundID so it can be stopped at the end.
				scoreSoundID = MSVSoundManager.getInstance().playSound(R.raw.ph_scorerecap_scoregauge);
			}
			@Override
            public void onAnimationEnd(Animator animation)
            {
				scoreLabel.setText(String.valueOf(scoreCounter));
				flashScoreLabel.setText(String.valueOf(scoreCounter));
				
				// Stops the gauge sound at the final value, which has also been copied into the
				// flash label for the pulse that follows.
				MSVSoundManager.getInstance().stopSound(scoreSoundID);
				
           }
			@Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
            });
        
        // This delay gives the time for refreshStars to create counterAndStarCompleted before the
        // flash listener needs it.
        counterAnimation.setStartDelay(1000);
		
		AnimatorSet counterAndFlashAnimation = new AnimatorSet();
		counterAndFlashAnimation.playSequentially(counterAnimation, duplicatAlphaAnimator);
		// Starting here means the counter begins as soon as refreshStars calls this method,
		// independent of whether any stars are shown.
		counterAndFlashAnimation.start();
		
	}
	
	/**
	 * Prepares two flips for level-ups and registers them with the progress view. The cover can
	 * flip out to the reward, or the current reward can flip out and back in with the next one.
	 */
	private void createFlipAnimation()
	{
		//1.flip the cover, changing from visibility visible to invisible when half way though.
		ValueAnimator coverFlipOut = ObjectAnimator.ofFloat(imageCoverView, "rotationY", 0.0f, 90.0f);
		coverFlipOut.setEvaluator(new FloatEvaluator());
		coverFlipOut.setDuration(250);

		coverFlipOut.addListener(new Animator.AnimatorListener()
		{

			@Override
            public void onAnimationRepeat(Animator animator)
            {
            }

			@Override
            public void onAnimationCancel(Animator animator)
            {
            }

			@Override
            public void onAnimationStart(Animator animator) {}

			@Override
            public void onAnimationEnd(Animator animator)
            {
				// At 90 degrees the cover is edge-on, so hiding it here makes the change
				// invisible; it also marks the cover as gone for the level-up callback.
				imageCoverView.setVisibility(View.INVISIBLE);
			}
		});

		//2.swap the previous reward out, 180 to 270
		ObjectAnimator rewardFlipOut = ObjectAnimator.ofFloat(rewardLayout, "rotationY", 180.0f, 270.0f);
		// Turns the reward layout from its shown angle of 180 to edge-on at 270, so it can be
		// swapped before rewardFlipIn brings it back from 90.
		rewardFlipOut.setDuration(250);
		
		

		//3.Set Reward. swap in, 90 to 180
		ValueAnimator rewardFlipIn = ObjectAnimator.ofFloat(rewardLayout, "rotationY", 90.0f, 180.0f);
		rewardFlipIn.setEvaluator(new FloatEvaluator());
		rewardFlipIn.setDuration(250);

		rewardFlipIn.addListener(new Animator.AnimatorListener()
		{
			@Override
            public void onAnimationRepeat(Animator animator) {}

			@Override
            public void onAnimationCancel(Animator animator) {}

			@Override
            public void onAnimationStart(Animator animator)
            {
				// Runs when the reward side starts turning in from edge-on, so the views switch
				// while they cannot be seen.
				rewardLayout.setVisibility(View.VISIBLE);

					
				// The type was set by the level-up callback 250 ms earlier, during the flip-out,
				// so the views here match the reward being shown.
				if ("avatar".equals(myRewardType))
				{
					rewardCoinView.setVisibility(View.INVISIBLE);
					imageAvatarView.setVisibility(View.VISIBLE);
					textRewardView.setText(MSVOasis.getInstance().getStringFromId("After_Dance_Avatar_Unlocked"));
					textRewardView.setVisibility(View.VISIBLE);
				}
				else
				{
					imageAvatarView.setVisibility(View.INVISIBLE);
					rewardCoinView.setVisibility(View.VISIBLE);
					textRewardView.setText(MSVOasis.getInstance().getStringFromId("After_Dance_Level_Up"));
					textRewardView.setVisibility(View.VISIBLE);
				}
			}

			@Override
            public void onAnimationEnd(Animator animator)
			{
				if ("avatar".equals(myRewardType))
				{
					MSVSoundManager.getInstance().playSound(R.raw.ph_scorerecap_unlockavatar);
				}
				else
				{
					MSVSoundManager.getInstance().playSound(R.raw.ph_scorerecap_unlockgold);
				}
			}
		});
		
		// First level-up: the cover turns 0 to 90 degrees, then the reward turns 90 to 180
		// degrees.
		final AnimatorSet flipCover = new AnimatorSet();
		flipCover.playSequentially(coverFlipOut, rewardFlipIn);

		// Later level-ups: the current reward turns 180 to 270 degrees, then it turns in again
		// from 90 to 180 with the new contents.
		final AnimatorSet flipReward = new AnimatorSet();
		flipReward.playSequentially(rewardFlipOut, rewardFlipIn);
		
		progressView.setGainXpCompleteCallback(new AfterDanceProgressCallback() {
			
			@Override
			public void onProgressCompleteCallback()
			{
				// Final step of the whole panel sequence, reached after XP gain finishes.
				myCallback.onAfterDanceAnimationComplete();
			}
			
			@Override
			public void onGainXpCompleteCallback(boolean leveledUp) {
				// A level-up with no rewards left changes nothing. Each level-up with a reward
				// flips once and consumes exactly one reward.
				if ( leveledUp && myRewards.size() > 0 )
				{
				//animate flip from cover to levelUp reward 
				if(imageCoverView.getVisibility() == VISIBLE)
				{
					flipCover.start();
				}
				else
				{
					flipReward.start();
				}

				// The flip starts before these fields are set, but its start listener only runs
				// after the 250 ms flip-out, by which time the avatar bitmap or coin text and
				// myRewardType are in place.
				MSVAfterDanceReward reward = myRewards.get(0);
				
				String reason = reward.getReason();
				String value = reward.getType();//type can be coins or avatar
				int rewardValue = reward.getValue();
				
				//only level up rewards are shown
				if( reason.equals("levelUp"))
				{
					//levelled then get the reward and record it for the sound effect
					if ( value.equals("avatar") )
					{
						imageAvatarView.setImageBitmap(MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(rewardValue));
						myRewardType = "avatar";
					}
					else if (value.equals("coins"))
					{
						rewardCoinView.setText(String.valueOf(reward.getValue()));
						myRewardType = "coins";
					}
				}
					
				// The reward is removed even when its reason is not "levelUp", so such entries are
				// skipped without changing the shown reward.
				myRewards.remove(0);
				}
			}
		});
	}
	
	
	/**
	 * @return random rotational speed animation 
	 */
	private Animation createRotateAnimation(int size)
	{
		// A random start angle and duration keep the three star backgrounds from rotating in step.
		int angle = (int) (Math.random() * 360);
		// One full turn from the random angle, pivoting at the center of a square of the given
		// size in pixels.
		RotateAnimation animate = new RotateAnimation(angle, angle + 360f, size >> 1, size >> 1);
		animate.setInterpolator(new LinearInterpolator());
		// A full turn takes between 30 and 150 seconds, at constant speed because of the linear
		// interpolator, and repeats forever.
		animate.setDuration((long) (30000 + (Math.random() * 120000)));
		animate.setFillBefore(true);
		animate.setFillAfter(true);
		animate.setRepeatCount(Animation.INFINITE);
		return animate;
	}
	
	
	/* *********************************************************
	 * 
	 * 
	 * Image and Animation Utility
	 * 
	 * 
	 ***********************************************************/


	/**
	 * Loads the track thumbnail into the image view using the carousel transformation.
	 */
	void createDrawableForTrack(MSVTrackInfo trackInfo, final ImageView imageView)
	{
		// Loads the local thumbnail file asynchronously through Picasso and applies the shared
		// carousel transformation before it is shown.
		File imagePath = new File(trackInfo.getThumbImagePath());
		Picasso picasso = Picasso.with(imageView.getContext());
		picasso.load(imagePath)
				.transform(transformation)
				.into(imageView);
	}
	
	
	

}
