/*
 * Drives the coach-selection screen for the room's current song. On each start it reads the song
 * and category from the dance-room singleton, binds views, registers local broadcast receivers and
 * calls setupCoachSelection, which uses onboarding, unlock, controller and offer state to choose
 * which coach, purchase, preview, waiting and start controls show. The controller's start button
 * first plays a pie-ring countdown animation and then arms an auto-start handler. Pressing start,
 * the handler, or a gear "start" sends a countdown broadcast, and the "countdownStarted" receiver
 * runs the on-screen countdown, after which the controller launches the song. Purchases, favorites
 * and preview requests go out as JSON messages whose replies return through func blocks or
 * receivers, and onStop undoes onStart's setup.
 */
package com.calranor.dance.JustDance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.customviews.AutoResizeOasisTextView;
import com.calranor.dance.JustDance.customviews.CountdownView;
import com.calranor.dance.JustDance.customviews.MSVButtonLayout;
import com.calranor.dance.JustDance.customviews.MSVButtonLayoutListener;
import com.calranor.dance.JustDance.customviews.MSVButtonLayoutView;
import com.calranor.dance.JustDance.customviews.MSVCoachButton;
import com.calranor.dance.JustDance.customviews.MSVConfirmationDialog;
import com.calranor.dance.JustDance.customviews.MSVCoverView;
import com.calranor.dance.JustDance.customviews.MSVNeverDanceAloneView;
import com.calranor.dance.JustDance.customviews.MSVShopButtonView;
import com.calranor.dance.JustDance.customviews.MSVSongUnlockedDialog;
import com.calranor.dance.JustDance.customviews.MSVTintableButton;
import com.calranor.dance.JustDance.customviews.MSVUnlockAnimationView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.gear.MSVGearConnection;
import com.calranor.dance.JustDance.gear.MSVGearJsonFactory;
import com.calranor.dance.JustDance.gear.MSVGearListener;
import com.calranor.dance.JustDance.houston.MSVHoustonSecondaryStoreOffer;
import com.calranor.dance.JustDance.houston.MSVHoustonVirtualItem;
import com.calranor.dance.JustDance.network.MSVFuncBlock;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVJSONEvent;
import com.calranor.dance.JustDance.popups.MSVBaseFragment;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVInterstitialAdsManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the coach button layout's listener, for taps and for building each coach button, and as
 * the gear listener, for controller changes, room mode changes and gear events. View fields are
 * looked up in onStart, and most are nulled in onDestroyView so late callbacks can detect that the
 * view is gone.
 */
public class MSVCoachSelectionFragment extends MSVBaseFragment implements MSVButtonLayoutListener, MSVGearListener {
	/**
	 * Milliseconds the auto-start handler waits once the start button is enabled. It is also the
	 * full length of the start button's countdown animation, which is halved for single-coach
	 * songs (5000 becomes 2500).
	 */
	private static final int AUTO_START_TIMER = 5000;
	/**
	 * Alpha for playable coach buttons; locked songs show their coaches at the semi-transparent
	 * value and disabled.
	 */
	private static final float ALPHA_OPAQUE = 1.0f;
	private static final float ALPHA_SEMI_TRANSPARENT = 0.4f;
	
	/**
	 * UI states for showPurchaseButtons, compared with equals, so only these exact values select a
	 * branch.
	 */
	private final String UPSELL_GONE = "GONE";
	private final String UPSELL_VIP = "VIP";
	private final String UPSELL_COINS = "COINS";
	private final String UPSELL_SONG_PACK = "SONG_PACK";
	/**
	 * Two-slice data behind the start-button ring: slice 0 is the elapsed part and slice 1 the
	 * remainder, both in degrees, rewritten every frame by CountDownAnimation.
	 */
	private CategorySeries mSeries = new CategorySeries("");
	private DefaultRenderer mRenderer = new DefaultRenderer();
	private LinearLayout progressbarLayout;
	private GraphicalView countDownProgressBar;

	private MSVCoverView coverView;
	private TextView balanceView;
	private View coachLayout;
	private View purchaseLayout;
	private MSVButtonLayoutView coachButtons;
	private MSVButtonLayout onboardingAssistButton;
	private MSVTintableButton previewSongButton;
	private View previewLayout;
	private MSVShopButtonView shopView;
	private View vipSection;
	private View coinsSection;
	private MSVButtonLayout unlockButton;
	private AutoResizeOasisTextView unlockButtonText;
	private MSVButtonLayout buyVipButton;
	private MSVTintableButton startButton;
	private View startButtonContainer;
	private TextView vipTitle;
	private TextView coinTitle;
	private TextView waitingLabel;
	private View waitingView;
	private CountdownView countdownView;
	/**
	 * Zero-based index of the picked coach, or -1 when none is picked yet. At -1, showCoaches
	 * picks a random coach and setUseGear sends -1 instead of index + 1.
	 */
	private int chosenCoach = -1;
	/**
	 * Pending random pick from selectRandomCoach. Every manual or gear pick cancels it so a late
	 * random pick can't override the user's choice.
	 */
	private Timer timer = null;

	private MSVTrackInfo track;
	private MSVNeverDanceAloneView ndaView;

	private boolean isWebEventSender = false;
	private String currentCategoryId;
    /**
     * Pending reply handlers for the favorite toggle and the coin purchase; onDestroyView destroys
     * any that are still waiting.
     */
    private MSVFuncBlock favoritesBlock;
    private MSVFuncBlock virtualPurchaseBlock;
    /**
     * Set when onStop's delayed song launch fires while the fragment is not resumed; onStart then
     * pushes the ad-waiting fragment and clears the flag.
     */
    private boolean pendingWaitingForAdFragment;
    private ObjectAnimator glowAimation;

    private MSVConfirmationDialog confirmDialog = null;
	
	private MSVUnlockAnimationView unlockAnimationView;
	private Handler autoStartHandler;
	/**
	 * True once the auto-start handler has sent the countdown. Manual and gear starts are then
	 * ignored, and the next countdown event with a zero end time is consumed once.
	 */
	private boolean didAutoStart;
	/**
	 * Set once in onCreate; decides whether back and song-deselect return to search or to song
	 * selection.
	 */
	private boolean cameFromSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Determine if we came from SearchFragment
		FragmentManager fm = getFragmentManager();
		
		// Walks the back stack from the top, skipping entries named after this class, and looks
		// only at the first other entry. cameFromSearch is true only if that entry is the search
		// fragment's. Example: [Home, Search, Coach] yields Search, so true. With an empty stack
		// the loop never runs and the flag stays false.
		int entryCount = fm.getBackStackEntryCount();
		
		for (int i = entryCount - 1; i >= 0; --i) {
			FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
			
			String entryName = entry.getName();
			
			if (!MSVCoachSelectionFragment.class.getSimpleName().equals(entryName)) {
				cameFromSearch = SearchFragment.class.getSimpleName().equals(entryName);
				break;
			}
		}
	}
	
	/**
	 * Select sounds indexed by coach, so every coach index passed to playSound must lie in 0..5.
	 */
	private final int[] coachSounds = 
        {
		R.raw.ph_coach_select01,
		R.raw.ph_coach_select02,
		R.raw.ph_coach_select03,
		R.raw.ph_coach_select04,
		R.raw.ph_coach_select05,
		R.raw.ph_coach_select06
	    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates without attaching. Views are looked up in onStart rather than here, so they are
		// rebound on every start.
		return inflater.inflate(R.layout.activity_coach_selection, container, false);
	}
	
	@Override
	public void onDestroyView() {
		// Drops view references and detaches listeners. Async paths such as the start animation's
		// end and the random-coach timer check these fields for null before touching views.
		coverView = null;
		track = null;
		if (startButton != null) {
			startButton.clearAnimation();
			startButton.setOnClickListener(null);
			startButton = null;
		}
		if (buyVipButton != null) {
			buyVipButton.setOnClickListener(null);
			buyVipButton = null;
		}
		if (unlockButton != null) {
			unlockButton.setOnClickListener(null);
			unlockButton = null;
		}
		// Destroying pending blocks keeps purchase or favorite replies that arrive later from
		// running their callbacks.
		if (virtualPurchaseBlock != null) {
			virtualPurchaseBlock.destroyBlock();
			virtualPurchaseBlock = null;
		}
		if (favoritesBlock != null) {
			favoritesBlock.destroyBlock();
			favoritesBlock = null;
		}
		// Ends the infinite glow animator; onStart creates a new one.
		if (glowAimation != null) {
			glowAimation.end();
			glowAimation = null;
		}

		if (null != coverView)
			coverView.setOnFavoriteClickListener(null);
		
		waitingView = null;

		if (coachButtons != null)
		{
			coachButtons.setButtonListener(null);
			coachButtons = null;
		}
		waitingLabel = null;

		progressbarLayout = null;
		countDownProgressBar = null;

		super.onDestroyView();
	}
	@Override
	public void onStart() {
		super.onStart();
		// check if we need to show actionbar
		MSVBaseActivity.getActivity().getMSVActionBar().checkShowActionBar();
		
		// The song is re-read on every start. When the collection has no track for it, track is
		// null and most of the setup below is skipped.
		String currentSong = MSVDanceRoom.getInstance().getCurrentSong();
		track = MSVSongCollection.getInstance().getTrackInfo(currentSong);
		currentCategoryId = MSVDanceRoom.getInstance().getCurrentCategory();

		// Set up the views
		View view = getView();
		coverView = (MSVCoverView) view.findViewById(R.id.coach_selection_cover_view);
		coverView.setTrackInfo(track, true);
		vipSection = view.findViewById(R.id.vip_layout);
		coinsSection = view.findViewById(R.id.coins_layout);
		coachLayout = view.findViewById(R.id.layout_coach_selection);

		ndaView = (MSVNeverDanceAloneView) view.findViewById(R.id.nda_view);
		ndaView.setTrack(track);
		ndaView.setVisibility(View.INVISIBLE);
		
		coachButtons = (MSVButtonLayoutView) view.findViewById(R.id.coach_selection_buttons);
		coachButtons.setButtonListener(this);
		
		// Coach buttons are built only for a known track; -1 passes no preselected coach.
		if (track != null)
		{
		    coachButtons.setupButtons(track.getCoachCount(), -1);
		}
		
		shopView = (MSVShopButtonView) view.findViewById(R.id.shop_view);
		shopView.setOnClickListener(onBuyVip);
		shopView.setDisplayOnlyIfPurchasable(true);
		shopView.setTrack(track);
		balanceView = (TextView) view.findViewById(R.id.text_balance);
		coverView.setOnFavoriteClickListener(onUpdateFavorite);

		Typeface font = MSVViewUtility.getDefaultTypeface();
		
		startButton = (MSVTintableButton) view.findViewById(R.id.coach_start_button);
		buyVipButton = (MSVButtonLayout) view
				.findViewById(R.id.coach_buy_vip_button);
		waitingView = view.findViewById(R.id.coach_selection_waiting_layout);
		waitingLabel = (TextView) view.findViewById(R.id.coach_selection_waiting_label);
		purchaseLayout = view.findViewById(R.id.layout_purchase_texts);
		unlockButton = (MSVButtonLayout) view
				.findViewById(R.id.coach_unlock_button);
		unlockButtonText = (AutoResizeOasisTextView) view
				.findViewById(R.id.coach_unlock_button_text);
		waitingLabel.setTypeface(font);
		// Listen to touch on buy vip button
		buyVipButton.setOnClickListener(onBuyVip);
		unlockButton.setOnClickListener(onUnlockSong);
		unlockAnimationView = (MSVUnlockAnimationView) view.findViewById(R.id.unlock_animation_view);
		startButtonContainer = view.findViewById(R.id.coach_selection_start_layout);
		countdownView = (CountdownView) view.findViewById(R.id.countdown_view);
		vipTitle = (TextView) view.findViewById(R.id.text_vip_title);
		coinTitle = (TextView) view.findViewById(R.id.text_coins_title);
		
		previewLayout = view.findViewById(R.id.coach_preview_layout);
		previewSongButton = (MSVTintableButton) view.findViewById(R.id.coach_preview_song_button);
		previewSongButton.setOnClickListener(onPreviewSongClick);
		onboardingAssistButton = (MSVButtonLayout) view.findViewById(R.id.coach_onboarding_assist_button);
		onboardingAssistButton.setOnClickListener(onOnboardingAssistClick);
		
		//Animate the play button glow
		ImageView playButtonGlow = (ImageView)view.findViewById(R.id.coach_playglow);
		// Ends any previous animator before replacing it, so a restart doesn't leave two infinite
		// pulses on the glow, which fades between alpha 1 and 0.7 every 700 ms.
		if (glowAimation != null) {
			glowAimation.end();
		}
		glowAimation = ObjectAnimator.ofFloat(playButtonGlow, "alpha", 1f, 0.7f);
		glowAimation.setDuration(700);
		glowAimation.setRepeatMode(Animation.REVERSE);
		glowAimation.setRepeatCount(Animation.INFINITE);
		glowAimation.start();

		// Must run before setupCoachSelection, because setupCoachSelection and CountDownAnimation
		// both use progressbarLayout, which this call assigns.
		createCountDownBar();
		
		// Listen to events from  web
		LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(MSVApplication.getContext());

		// Every receiver registered here is unregistered in onStop. The two before the null check
		// are needed even without a track, so the screen can still leave on a deselect or an ad.
		localBroadcast.registerReceiver(onSongDeselected, new IntentFilter("songDeselected"));

		localBroadcast.registerReceiver(onAdStarted, new IntentFilter("adStarted"));
		
		if (track != null) {
			localBroadcast.registerReceiver(onUnlockSongsUpdated,
					new IntentFilter("kNotifUnlockSongsUpdated"));
			localBroadcast.registerReceiver(onMembershipStatusUpdated,
					new IntentFilter("kNotifMembershipStatusUpdated"));

			localBroadcast.registerReceiver(onSongAborted, new IntentFilter("songAborted"));
			
			localBroadcast.registerReceiver(onPreviewVideo, new IntentFilter("previewVideo"));
			
			localBroadcast.registerReceiver(onGotOnBoarded, new IntentFilter("kNotifGotBoarded"));
			
			localBroadcast.registerReceiver(onCountdownStarted, new IntentFilter("countdownStarted"));

			localBroadcast.registerReceiver(onRoomSizeChanged, new IntentFilter("roomSizeChanged"));
			
			MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
			
			// While the room plays an ad, the start button stays disabled and dimmed and shows the
			// continue text.
			if (danceRoom.isPlayingAd())
			{
				startButton.setEnabled(false);
				startButton.setAlpha(0.5f);
				startButton.setText(MSVOasis.getInstance().getStringFromId("Button_Coach_Selection_Continue_Controller"));
                MSVViewUtility.shrinkTextToSize(startButton, 120); // 120% size ensures that it won't fit.
			}
			else
			{
				startButton.setEnabled(true);
				startButton.setAlpha(1f);
			}
			
			// Sounds prepared here are released in onStop, so prepares and releases stay paired
			// across restarts.
			for (int i = 0; i < coachSounds.length; ++i)
			{
				MSVSoundManager.getInstance().prepareSound(coachSounds[i]);
			}
			
			// Setup state and it will register itself for callbacks
			setupCoachSelection();
			
			// Did we get a push while resuming?
			if (pendingWaitingForAdFragment)
			{
				pushFragment(new MSVWaitingForAdFragment());
				pendingWaitingForAdFragment = false;
			}
		}
	}
	
    /**
     * Handles the song being deselected. Both roles clear the ad flag and play the switch sound.
     * The controller returns to search or pushes a fresh song selection. A client goes back to the
     * waiting-for-controller screen, popping to it when it is on the stack, or else popping to
     * home and pushing a new one.
     */
    private BroadcastReceiver onSongDeselected = new BroadcastReceiver() {

	  @Override
	  public void onReceive(Context context, Intent intent) {
		if (MSVDanceRoom.getInstance().isController()) {
			MSVDanceRoom.getInstance().setIsPlayingAd(false);
			MSVSoundManager.getInstance().playSound(R.raw.ph_screen_switch01);
			if (cameFromSearch) {
				popToFragment(SearchFragment.class.getSimpleName());
			} else {
				pushFragment(SongSelectionFragment.newInstance(null));
			}
		} else {
			// If this was pushed by our controller while we were in the lobby we fake popping back to the original fragment
			MSVDanceRoom.getInstance().setIsPlayingAd(false);
			MSVSoundManager.getInstance().playSound(R.raw.ph_screen_switch01);

			// First pop back to the lobby original
			if (!popToFragment("MSVWaitingForControllerFragment"))
			{
				// But if it doesn't exist we push it instead.
				popToFragment("MSVHomeFragment");
				pushFragment(new MSVWaitingForControllerFragment());
			}
		}
	  }
	};
	
	/**
	 * Marks the room as playing an ad and covers this screen with the ad-waiting fragment.
	 */
	private BroadcastReceiver onAdStarted = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  MSVDanceRoom.getInstance().setIsPlayingAd(true);
			  
			  pushFragment(new MSVWaitingForAdFragment());
		  }
	};

	/**
	 * Clears the ad flag and rebuilds the stack from home: the controller goes to a new song
	 * selection and a client to the waiting screen.
	 */
	private BroadcastReceiver onSongAborted = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  MSVDanceRoom.getInstance().setIsPlayingAd(false);
		  MSVSoundManager.getInstance().playSound(R.raw.ph_screen_switch01);
		  
		  // If we're not the controller we just go back to the waiting room
		  if (MSVDanceRoom.getInstance().isController()) {
			  popToFragment("MSVHomeFragment");
			  pushFragment(SongSelectionFragment.newInstance(null));
		  } else {
			  popToFragment("MSVHomeFragment");
			  pushFragment(new MSVWaitingForControllerFragment());
		  }
	  }
	};


	/**
	 * Reply to the request sent by onPreviewSongClick. It dismisses the syncing dialog shown there
	 * and ignores replies for any other song. optString returns an empty string for a missing key,
	 * so a reply without a url opens nothing, and a missing cookie is passed on as an empty extra.
	 */
	private BroadcastReceiver onPreviewVideo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			progressDialog.dismiss();
			MSVJSONEvent jsonEvent = intent.getParcelableExtra("data");
			if (jsonEvent != null) {
				String trackId = jsonEvent.getJSONObject().optString("song");
				if (track != null && track.getSongIdent().equals(trackId)) {
					MSVFlurryManager.getInstance().previewStart(trackId);
					String previewURL = jsonEvent.getJSONObject().optString("url");
					String cookie = jsonEvent.getJSONObject().optString("cookie");
					if (previewURL != null && previewURL.length() > 0) {
						Intent previewIntent = new Intent(getActivity(), MSVPreviewSongActivity.class);
						previewIntent.putExtra("trackId", trackId);
						previewIntent.putExtra("url", previewURL);
						previewIntent.putExtra("auto_join", MSVDanceRoom.getInstance().isAutoJoinEnabled());
						if (cookie != null)
							previewIntent.putExtra("cookie", cookie);
						getActivity().startActivity(previewIntent);
					}
				}
			}
		}
	};

	/**
	 * The song counts as playable if any of these holds: membership, this song unlocked, the track
	 * free in trial, or the room out of trial mode and onboarded. track must be non-null.
	 * setupCoachSelection calls this several times, so each call re-reads the current state.
	 */
	private boolean isSongUnlocked() {
		return MSVPlayerState.getInstance().hasMembership()
				|| MSVPlayerState.getInstance().isSongIdentUnlocked(
						track.getSongIdent()) 
					|| track.isAvailableInTrial() 
					|| ( !MSVDanceRoom.getInstance().isInTrialMode() && 
					     MSVDanceRoom.getInstance().hasOnBoarded() );
	}
	
	private boolean isChallenge()
	{
		return MSVPlayerState.getInstance().hasActiveChallengesFromSongID(track.getSongIdent());
	}
	
	/**
	 * A coin unlock is offered only when unlockable songs are available and the track has a
	 * secondary offer.
	 */
	private boolean hasSecondaryOffer()
	{
		return MSVSongCollection.getInstance().isUnlockableSongsAvailable() && track.getSecondaryStoreOffer() != null;
	}
	
	private boolean hasBundleOffer()
	{
		return track.getPrimaryStoreOffer() != null;
	}

	/**
	 * Shared by the shop view and the buy-VIP button; both open the time-pass popup with the same
	 * source and type.
	 */
	private OnClickListener onBuyVip = new OnClickListener() {

		@Override
		public void onClick(View v) {
			MSVBaseActivity activity = (MSVBaseActivity)getActivity();
			activity.openTimePassPopup("NonFreeSong_Link", "VIP");
		}
	};
	
	/**
	 * Does nothing once auto-start has fired. Otherwise it disables the button and cancels the
	 * pending auto-start so the countdown isn't sent twice. The visible countdown starts only when
	 * the "countdownStarted" broadcast comes back.
	 */
	private OnClickListener onStartButtonClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!didAutoStart )
			{
				MSVSoundManager.getInstance().playMainValidation();
				startButton.setEnabled(false);
				startButton.setAlpha(0.5f);
				
				if (autoStartHandler != null)
				{
				    autoStartHandler.removeCallbacksAndMessages(null);
				    autoStartHandler = null;
				}
				
				MSVGameConnection.getInstance().send(
						MSVFuncFactory.createBroadcastCountdownObject());
			}
		}
	};

	private OnClickListener onUnlockSong = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// The button stays disabled until the reply arrives, so a double tap cannot send two
			// purchases; failure re-enables it and setupCoachSelection re-enables it on success.
			unlockButton.setEnabled(false);

			final MSVPlayerState player = MSVPlayerState.getInstance();
			// The balance and favorite state are captured before the purchase, so the coin change
			// can be computed after the dancer-card refresh and the unlock dialog knows whether
			// the song was already a favorite.
			final long previousCoins = player.getWalletBalance();
			
			List<String> favorites = MSVPlayerState.getInstance()
					.getFavorites();
			final String songIdent = track.getSongIdent();
			
			final boolean favorite = favorites != null 
					&& favorites.contains(songIdent);

			// Waits for the "virtualPurchase" reply. A reply carrying an err field re-enables the
			// button, drops the block and opens the coins time-pass popup. Otherwise it plays the
			// unlock animation, shows the unlocked dialog on the animation's repeat, logs the
			// unlock and refreshes the dancer card.
			virtualPurchaseBlock = new MSVFuncBlock("virtualPurchase", true, new MSVFuncBlock.MSVFuncBlockCallback() {
				@Override
				public void onFuncBlockCompletion(Intent intent) {
					MSVJSONEvent event = intent.getParcelableExtra("data");
					
					String error = event.getJSONObject().optString("err", "NULL");

					if (error != "NULL") {
						
						unlockButton.setEnabled(true);
						if (virtualPurchaseBlock != null)
						{
							virtualPurchaseBlock.destroyBlock();
						}

						virtualPurchaseBlock = null;
						MSVBaseActivity activity = (MSVBaseActivity)getActivity();
						activity.openTimePassPopup("Unlock_Song_Screen", "COINS");
					}
					else {
						// Show the unlock dialog from the unlock animation's repeat callback
						unlockAnimationView.startUnlockAnimation(new AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								showUnlockDialog(favorite);
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
							}
						});
						
						// Also log an event if the song was unlocked via purchase
						MSVFlurryManager.getInstance().unlockSong(songIdent, "purchase");
						
						MSVPlayerState.getInstance().updateDancerCard(new MSVPlayerState.DancerCardUpdateCallback() {
							@Override
							public void onDancerCardUpdated(boolean success) {
								long currentCoins = player.getWalletBalance();
								// Negative when coins were spent. Example: 500 before and 350
								// after gives -150, and the stored spend total grows by 150.
								long coinsChange = currentCoins - previousCoins;
								//Also save how many total coins we spent ourselves.
								MSVPreferences.getInstance().incrementLong("coins_spent_total", -coinsChange);
								MSVFlurryManager.getInstance().coinsChanged("Spend", songIdent, coinsChange, currentCoins);
								MSVFlurryManager.getInstance().favoritesChanged("PurchaseAdd", songIdent);
								//Update the UI
								setupCoachSelection();
							}
						});

						
						virtualPurchaseBlock = null;
					}
					
				}
			});
			// Uses the secondary offer's trade ID; this button only shows in the coins upsell,
			// which requires a secondary offer.
			JSONObject json = MSVFuncFactory.createVirtualPurchase(String.valueOf(track.getSecondaryStoreOffer().getTradeID()));

			MSVGameConnection.getInstance().send(json);			
		}

	};

	/**
	 * Resets every section to a base state, then derives the layout from the current room, unlock
	 * and offer state. Because of the reset, any event can safely call it again: unlock updates,
	 * controller or mode changes, onboarding and purchases all do. Afterwards it syncs the gear
	 * state and refreshes the shop view and balance. It requires track to be non-null.
	 */
	private void setupCoachSelection() {
		
		boolean skipInterstitial = false;
		// Skips the next interstitial ad when the player owns the purchase checked here and the
		// track has a bundle offer.
		if( MSVPlayerState.getInstance().hasBoughtJD2016() && hasBundleOffer() )
		{
			skipInterstitial = true;
		}
		MSVInterstitialAdsManager.getInstance().setSkipNextAd(skipInterstitial);
		// Hide views
		purchaseLayout.setVisibility(View.GONE);
		waitingView.setVisibility(View.GONE);
		coachLayout.setVisibility(View.VISIBLE);
		coachButtons.setVisibility(View.VISIBLE);
		coachButtons.setButtonListener(this);
		coachButtons.setEnabled(true);
		ViewHelper.setAlpha(coachButtons, 1.0f);
		startButton.setVisibility(View.GONE);
		startButtonContainer.setVisibility(View.GONE);
		vipSection.setVisibility(View.GONE);
		coinsSection.setVisibility(View.GONE);
		ndaView.setVisibility(View.INVISIBLE);
        unlockButton.setEnabled(true);

		MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
		
        // Onboarded players get the full coach screen; the else branch below only previews the
        // coaches.
        if (danceRoom.hasOnBoarded())  // Onboarded
		{
			onboardingAssistButton.setVisibility(View.GONE);
			
        	if (isSongUnlocked()) {

				previewLayout.setVisibility(View.GONE);
				showPurchaseButtons(UPSELL_GONE);
				showCoaches(true, true);

			} 
			else {
				startButtonContainer.setVisibility(View.GONE);
				previewLayout.setVisibility(View.VISIBLE);
				showCoaches(false, true);
				
				// Upsell priority is bundle first, then coin unlock, then VIP.
				if ( hasBundleOffer() ) {
					showPurchaseButtons(UPSELL_SONG_PACK); // Show bundle
				} else if ( hasSecondaryOffer() ) {
					showPurchaseButtons(UPSELL_COINS 	 ); // Show coins
					
					MSVHoustonSecondaryStoreOffer secondaryStoreOffer = track.getSecondaryStoreOffer();
					HashMap<String, MSVHoustonVirtualItem> virtualItems = secondaryStoreOffer.getForVirualItems();
					// Shows the amount of the first virtual item the map's iterator returns, and
					// HashMap order is unspecified, so which amount shows with several items isn't
					// fixed. An empty map makes next() throw NoSuchElementException.
					String amount = virtualItems.values().iterator().next().getAmount();
					unlockButtonText.setText( amount );
					
				} else {
					showPurchaseButtons(UPSELL_VIP); // Show VIP
				}
			}
			
			// The controller sees the NDA view only for unlocked non-challenge songs. The start
			// button is shown only outside an ad, for an unlocked song and while no countdown is
			// running, so reruns during a countdown don't restart the start animation.
			if (danceRoom.isController()) {
				if (isSongUnlocked() && !isChallenge()) {
					ndaView.setVisibility(View.VISIBLE);
				}
				progressbarLayout.setVisibility(View.VISIBLE);
				waitingView.setVisibility(View.GONE);

				// If Youre not playing an ad, song is unlocked, not in countdown
				if (!MSVDanceRoom.getInstance().isPlayingAd() && isSongUnlocked() && !countdownView.isRunning()) {
					showStartButton(true, true);
				}
				
			} else {
                // We're a client, so disable the NDA
                ndaView.setVisibility(View.INVISIBLE);
				
        		// Clients see the waiting label with the controller's name only for an unlocked
        		// song with no countdown running.
        		if (isSongUnlocked() && !countdownView.isRunning()) {
					String controllerLabel = MSVOasis.getInstance().getStringAndReplace("Coach_Selection_Waiting", "[controller name]", MSVDanceRoom.getInstance().getControllerName());
					waitingLabel.setText(controllerLabel);
					waitingView.setVisibility(View.VISIBLE);
				} else {
					waitingView.setVisibility(View.GONE);
				}
			}
			
			// Picks the screen-shown event: unlocked songs log CoachSelect, trial mode logs the
			// VIP variant, and otherwise it depends on whether any unlock offer exists.
			if (isSongUnlocked()) {
				MSVFlurryManager.getInstance().screenShown("CoachSelect");
			} else {				
				if (danceRoom.isInTrialMode()) {
					MSVFlurryManager.getInstance().screenShown("Buy_VIP_CoachSelect");
				} else {
					if (!hasBundleOffer() && !hasSecondaryOffer()) {
						MSVFlurryManager.getInstance().screenShown("CoachSelect");
					} else {
						MSVFlurryManager.getInstance().screenShown("Unlock_Song_Screen");
					}
				}
        	}
        }
		else  // Not onboarded
		{
			// Before onboarding the coaches show translucent and disabled; showCoaches(true,
			// false) makes no random pick, and no start button appears.
			previewLayout.setVisibility(View.VISIBLE);
			onboardingAssistButton.setVisibility(View.VISIBLE);
			ndaView.setVisibility(View.INVISIBLE);
			
			if (isSongUnlocked()) {

				showPurchaseButtons(UPSELL_GONE);
				showCoaches(true, false);

			} 
			else {
				showCoaches(false, false);
				
				if ( hasBundleOffer() ) {
					showPurchaseButtons(UPSELL_SONG_PACK); // Show bundle
				} else if ( hasSecondaryOffer() ) {
					showPurchaseButtons(UPSELL_COINS 	 ); // Show coins
					
					MSVHoustonSecondaryStoreOffer secondaryStoreOffer = track.getSecondaryStoreOffer();
					HashMap<String, MSVHoustonVirtualItem> virtualItems = secondaryStoreOffer.getForVirualItems();
					String amount = virtualItems.values().iterator().next().getAmount();
					unlockButtonText.setText( amount );
					
				} else {
					showPurchaseButtons(UPSELL_VIP); // Show VIP
				}
			}
			
		}
		
		// Puts the gear in a matching state. Locked songs make the controller unlock on the phone
		// while clients wait. Unlocked songs get the coach-selection state and the coach images.
		// Before onboarding it shows a plain waiting state.
		if (MSVDanceRoom.getInstance().hasOnBoarded()) {
			if (!isSongUnlocked()) {
				if(MSVDanceRoom.getInstance().isController())
				{
				   MSVGearConnection.getInstance().unlockWithPhone(this);
				} 
				else {
				   MSVGearConnection.getInstance().setState("waitingForController",MSVDanceRoom.getInstance().getControllerName(),null);
				}
			} else {
				MSVGearConnection.getInstance().setState("coachSelection", track.getCoachCount(), this);
				MSVGearJsonFactory.createButtonStateObject(
						(MSVDanceRoom.getInstance().isController()) ? "disabled"
								: "hidden");
				sendCoachesToGear();
			}
		} else {
			MSVGearConnection.getInstance().setState("waiting",1,null);
		}
		
		// Update balance
		shopView.update();
		MSVPlayerState player = MSVPlayerState.getInstance();
		balanceView.setText("" + player.getWalletBalance());
	}
	
	/**
	 * Sends one image per coach to the gear. Each low-resolution image is read into a buffer sized
	 * from the file length and Base64-encoded without line breaks. If the read fails, the coach is
	 * still sent with an empty string, so the gear gets an entry for every index.
	 */
	private void sendCoachesToGear() 
	{
		
		for (int i = 0; i < track.getCoachCount(); i++)
		{
			File file = new File(track.getLowResCoachImagePath(i));
			byte[] array = new byte[(int) file.length()];
			String coachBase64 = "";
			
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				fis.read(array);
				coachBase64 = Base64.encodeToString(array, Base64.NO_WRAP);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			MSVGearJsonFactory.createSendCoachToCoachSelectionObject(i,coachBase64);
		}
	}
	
	/**
	 * Changes only visibility and backgrounds. VIP and song pack share the single VIP section,
	 * coins shows both sections on the double background, and any other state changes nothing.
	 */
	private void showPurchaseButtons(String uiState) {

		if (uiState.equals(UPSELL_GONE)) {

			purchaseLayout.setVisibility(View.GONE);

		} else if (uiState.equals(UPSELL_VIP) || uiState.equals(UPSELL_SONG_PACK)) {
			
			purchaseLayout.setVisibility(View.VISIBLE);
			vipSection.setVisibility(View.VISIBLE);
			coinsSection.setVisibility(View.GONE);
			purchaseLayout.setBackgroundResource(0);
			

		} else if (uiState.equals(UPSELL_COINS)) {
		   
			coinTitle
					.setText(MSVOasis.getInstance().getStringFromId("Phone_Coach_UnlockCoins"));
		   
		    purchaseLayout.setBackgroundResource(R.drawable.upsell_purchasebg_double);
			purchaseLayout.setVisibility(View.VISIBLE);
		    vipSection.setVisibility(View.VISIBLE);
		    coinsSection.setVisibility(View.VISIBLE);
		    unlockButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Visible plus opaque means playable. Visible but not opaque shows disabled, semi-transparent
	 * coaches. Not visible hides the whole coach layout.
	 */
	private void showCoaches(boolean isVisible, boolean isOpaque) {
		
		if (isVisible) {

			coachLayout.setVisibility(View.VISIBLE);
			coachButtons.setVisibility(View.VISIBLE);

			if (isOpaque) {
				
				ViewHelper.setAlpha(coachButtons, ALPHA_OPAQUE);
				coachLayout.setBackgroundResource(R.drawable.upsell_purchasebg_single);
				coachButtons.setEnabled(true);
				// A random coach is picked only while none is chosen, so the user's pick survives
				// reruns of setupCoachSelection.
				if (chosenCoach == -1)
				{
				    selectRandomCoach();
				}
				else
				{
					coachButtons.highlightIndex(chosenCoach);
				}
				
			} else {
				
				ViewHelper.setAlpha(coachButtons, ALPHA_SEMI_TRANSPARENT);
				coachLayout.setBackgroundResource(0);
				coachButtons.setEnabled(false);
			}
		} 
		else {
			coachLayout.setVisibility(View.GONE);
		}

	}
	
	/**
	 * The enabled path clears the text and leaves the button disabled while CountDownAnimation
	 * fills the ring. When the animation ends with client sync complete, it shows the continue
	 * text, enables the button, hides the ring, starts the auto-start counter and tells the gear
	 * the button is enabled. Without sync it replays the same animation, waiting another full
	 * period.
	 */
	private void showStartButton(boolean isVisible, boolean isEnabled) {

		if (isVisible) {

			startButton.setVisibility(View.VISIBLE);
			startButtonContainer.setVisibility(View.VISIBLE);
			
			if (isEnabled) {
				startButton.setEnabled(true);
				startButton.setOnClickListener(onStartButtonClick);
				startButton.setText("");
				startButton.setEnabled(false);
				
				final CountDownAnimation anim = new CountDownAnimation();
				long animationTime = AUTO_START_TIMER; 
				if (track.getCoachCount() == 1) {
					animationTime = animationTime / 2;
				}
				
				anim.setDuration(animationTime);
				anim.setAnimationListener(new AnimationListener() {	
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// startButton is null after onDestroyView, so an animation ending after
						// the view is gone does nothing.
						if (startButton != null)
						{
							if (MSVGameConnection.getInstance().isClientSyncComplete())
							{
								startButton.setText(MSVOasis.getInstance().getStringFromId("Button_Coach_Selection_Continue_Controller"));
								MSVViewUtility.shrinkTextToSize(startButton, 120); // 120% size ensures that it won't fit.
								startButton.setEnabled(true);
								if (progressbarLayout != null) {
                                    progressbarLayout.setVisibility(View.GONE);
								}
								
                                startAutoStartCounter();
								MSVGearJsonFactory.createButtonStateObject("enabled");
							}
							else 
							{
								startButton.startAnimation(anim);
							}
						}
					}
				});
				startButton.startAnimation(anim);				
			} 
			else {
				startButton.setEnabled(false);
				MSVGearJsonFactory.createButtonStateObject("disabled");
			}

		} 
		else {
			startButton.setVisibility(View.GONE);
			startButtonContainer.setVisibility(View.GONE);
			MSVGearJsonFactory.createButtonStateObject("hidden");
		}
	}

	/**
	 * Sends the stored nda_disabled preference with the song, so the server learns whether ghosts
	 * are discarded.
	 */
	private void sendNDAToServer()
	{
		boolean pref = MSVPreferences.getInstance().getBoolean("nda_disabled");
		MSVGameConnection.getInstance().send(MSVFuncFactory.createDiscardGhosts(track.getSongIdent(), pref));
	}

	/**
	 * Replaces any pending timer. After 500 ms it picks an index in [0, coachCount) on the UI
	 * thread and vibrates for 500 ms. Example: 4 coaches and Math.random() 0.62 give 2.48, cast to
	 * 2. The hop to the UI thread is needed because Timer tasks run on a background thread.
	 */
	private void selectRandomCoach()
	{
		if (timer != null)
		{
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() 
		{
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// Cleared first so later picks and onStop see no timer to cancel.
						timer = null;
						if (coachButtons != null && track != null)
						{
						   coachButtons.selectIndex((int)(Math.random() * track.getCoachCount()));
						   Vibrator vibe = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
						   vibe.vibrate(500);
						}
					}
				});
			}},500);				
	}
	
	/**
	 * Cancels the pending auto-start and clears the field, so onRoomSizeChanged may arm a new one.
	 */
	private void stopAutoStartCounter() {
		if (autoStartHandler != null)
		{
			autoStartHandler.removeCallbacksAndMessages(null);
			autoStartHandler = null;
		}
	}
	/**
	 * Keeps a single pending auto-start. After 5000 ms, if the fragment is still added and resumed
	 * and this device is still the controller, it marks didAutoStart and sends the countdown. The
	 * field is cleared either way.
	 */
	private void startAutoStartCounter() {
		stopAutoStartCounter();
		autoStartHandler = new Handler();
		autoStartHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (MSVCoachSelectionFragment.this.isAdded() && isResumed()) { 
					if (MSVDanceRoom.getInstance().isController())
					{
						didAutoStart = true;
						MSVGameConnection.getInstance().send(MSVFuncFactory.createBroadcastCountdownObject());
					}
				}
				autoStartHandler = null;
			}
		}, AUTO_START_TIMER);
	}
	
	/**
	 * Undoes onStart: it cancels the random pick, releases the sounds and unregisters the
	 * receivers, then cancels any running countdown and dismisses the confirmation dialog so it
	 * doesn't outlive the fragment.
	 */
	@Override
	public void onStop() {
		super.onStop();		
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}

		for (int i = 0; i < coachSounds.length; ++i)
		{
			MSVSoundManager.getInstance().releaseSound(coachSounds[i]);
		}

		// Deregister callbacks
		LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(getActivity());
		 
		localBroadcast.unregisterReceiver(onSongDeselected);
		localBroadcast.unregisterReceiver(onAdStarted);
		localBroadcast.unregisterReceiver(onUnlockSongsUpdated);
		localBroadcast.unregisterReceiver(onMembershipStatusUpdated);
		localBroadcast.unregisterReceiver(onSongAborted);
		localBroadcast.unregisterReceiver(onPreviewVideo);
		localBroadcast.unregisterReceiver(onGotOnBoarded);
		localBroadcast.unregisterReceiver(onCountdownStarted);
		localBroadcast.unregisterReceiver(onRoomSizeChanged);
	    
		progressDialog.dismiss();
		
		countdownView.cancel();
		// If the countdown was interrupted, the launch is posted for when it would have ended.
		// Example: stopping with 2000 ms left posts the launch 2000 ms later, sent only if the
		// fragment is still added and still the controller.
		long triggerTime = countdownView.getTimeLeft();
		if (triggerTime > 0) {
			// Launch the song once the interrupted countdown would have finished
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (MSVCoachSelectionFragment.this.isAdded()) { 
						if (MSVDanceRoom.getInstance().isController())
						{
							MSVGameConnection.getInstance().send(
									MSVFuncFactory.createSongLaunchObject(track
											.getSongIdent()));
					    	if (MSVDanceRoom.getInstance().isInTrialMode())
					    	{
					 		   MSVDanceRoom.getInstance().setIsPlayingAd(true);
					 		   // If the fragment isn't resumed, the ad-waiting push is deferred to
					 		   // the next onStart through pendingWaitingForAdFragment.
					 		   if (isResumed())
					 		   {
					 			   pushFragment(new MSVWaitingForAdFragment());
					 		   } else {
					 			  pendingWaitingForAdFragment = true; 
					 		   }
                            }
						}
					}
				}
			}, triggerTime);
		}
		if (confirmDialog != null)
		{
			confirmDialog.dismiss();
			confirmDialog = null;			
		}
	}
	
	/**
	 * When this device becomes controller, it rebuilds the screen for that role and resends the
	 * NDA preference, since only the controller's choice is applied.
	 */
	@Override
	public void onSetIsController() {
		Log.i("COACH", "onSetController");
		setupCoachSelection();
		sendNDAToServer();
	}
	
	@Override
	public void onSetNewController(String name, int avatarNr) {
		Log.i("COACH", "onSetNewController");
		setupCoachSelection();
	}

	/**
	 * Refreshes only the shop view and balance; unlock state is re-evaluated by the unlock-songs
	 * receiver instead.
	 */
	private BroadcastReceiver onMembershipStatusUpdated = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("COACH", "onMembershipStatusUpdated");
			shopView.update();
			MSVPlayerState player = MSVPlayerState.getInstance();
			balanceView.setText("" + player.getWalletBalance());
		}
	};
	
	private BroadcastReceiver onUnlockSongsUpdated = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			setupCoachSelection();
		}
	};

	/**
	 * hasFavorite is captured before sending, so the request and the logged label (Remove or Add)
	 * describe the action taken, not the reply. The reply's "favorites" array replaces the stored
	 * list wholesale, and a missing array yields an empty list. The loading indicator shown here
	 * is cleared only when the reply arrives.
	 */
	private OnClickListener onUpdateFavorite = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (track != null) {

				final String songId = track.getSongIdent();
				
				final MSVPlayerState playerState = MSVPlayerState.getInstance();
				final boolean hasFavorite = playerState.hasFavorite(songId);
				coverView.showFavoriteLoading(true);
				favoritesBlock = new MSVFuncBlock(
						"favoritesUpdated", true,
						new MSVFuncBlock.MSVFuncBlockCallback() {
							@Override
							public void onFuncBlockCompletion(Intent intent) {
								MSVJSONEvent jsonEvent = (MSVJSONEvent) intent
										.getParcelableExtra("data");
								JSONArray favoritesData = jsonEvent
										.getJSONObject().optJSONArray(
												"favorites");
								List<String> favorites = new ArrayList<String>();
								if (favoritesData != null) {
									for (int i = 0, n = favoritesData.length(); i < n; i++) {
										favorites.add(favoritesData
												.optString(i));
									}
								}
								playerState.setFavorites(favorites);
								coverView.updateFavorite();
								coverView.showFavoriteLoading(false);
								
								String label = hasFavorite ? "Remove" : "Add";
								MSVFlurryManager.getInstance().favoritesChanged(label, songId);
								
								favoritesBlock = null;
							}
						});
				JSONObject json;
				if (hasFavorite) {
					json = MSVFuncFactory.createRemoveFavoriteObject(songId);
				} else {
					json = MSVFuncFactory.createAddFavoriteObject(songId);
				}
				MSVGameConnection.getInstance().send(json);
			}
		}
	};

	private OnClickListener onPreviewSongClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// The syncing dialog stays up until onPreviewVideo or onStop dismisses it.
			progressDialog.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Status_Syncing"));
			progressDialog.show();
			MSVSoundManager.getInstance().playMainValidation();
			// Send event to server
			MSVGameConnection.getInstance().send(MSVFuncFactory.createGetPreviewVideo(track.getSongIdent()));
		}
	};

	private OnClickListener onOnboardingAssistClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			MSVSoundManager.getInstance().playMainValidation();
			MSVBaseActivity.getActivity().getMSVActionBar().showOnboardingDescription();
		}
	};
	
	
	/**
	 * Only the controller acts. It tells the server to rest at this song in the current category,
	 * reselects the song with ghosts on unless nda_disabled is set, and rebuilds the screen now
	 * that onboarding enables the coaches.
	 */
	private BroadcastReceiver onGotOnBoarded = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
			if (danceRoom.isController())
			{
				MSVGameConnection.getInstance().send(
					MSVFuncFactory.createNavRestAtSong(track.getSongIdent(), 
													   currentCategoryId));
				
				boolean ndaDisabled = MSVPreferences.getInstance().getBoolean("nda_disabled");
				JSONObject jsonObject = MSVFuncFactory.createSelectSongObject(track.getSongIdent(), !ndaDisabled);
				MSVGameConnection.getInstance().send(jsonObject); 
				
				setupCoachSelection();
			}			
		}
	};
	
	
	private BroadcastReceiver onCountdownStarted = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			MSVJSONEvent jsonEvent = intent.getParcelableExtra("data");
			// optLong returns 0 when countdownEnds is missing, so such an event goes through the
			// zero-end-time rules below.
			long triggerTime = jsonEvent.getJSONObject().optLong("countdownEnds");
			
			// A zero end time right after an auto start is consumed once without starting the countdown;
			// otherwise clients ignore it.
			if (0 == triggerTime)
			{
				if (didAutoStart)
				{
					didAutoStart = false;
                    return;
				}
				else if (!MSVDanceRoom.getInstance().isController())
				{
					return;
				}
			}
            		// For the controller, a zero end time without auto-start still gets this far
            		// and starts the countdown with 0. The start or waiting area is made invisible
            		// rather than gone so the layout doesn't shift.
            		if (MSVDanceRoom.getInstance().isController())
            		{
            			startButtonContainer.setVisibility(View.INVISIBLE);
            		}
            		else
            		{
            			waitingView.setVisibility(View.INVISIBLE);
            		}
            		
            		final Vibrator vibe = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            		countdownView.setVisibility(View.VISIBLE);
                    // Vibrates for 40 ms on each tick and at the finish; only the controller
                    // launches the song when it ends.
                    countdownView.startCountdown(triggerTime, new CountdownView.OnCountdownListener() {
                		@Override
                		public void onCountdownFinished() {
                			vibe.vibrate(40);

                			if (MSVDanceRoom.getInstance().isController())
                			{
		                       doStartSong();
                			}
	                	}
                		@Override
                		public void onTick() {
                			vibe.vibrate(40);
							
						}
	                });
        		}
	};
	
	/**
	 * One player cancels the auto-start. More players arm it, but only for an unlocked song with
	 * nothing pending, so the handler is not rearmed. A missing numberOfPlayers reads as 0 and
	 * matches neither branch.
	 */
	private BroadcastReceiver onRoomSizeChanged = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			MSVJSONEvent jsonEvent = intent.getParcelableExtra("data");
			int roomSize = jsonEvent.getJSONObject().optInt("numberOfPlayers");
			
			if (roomSize == 1) {
				stopAutoStartCounter();
			}
			else if (roomSize > 1 && isSongUnlocked() &&
				    autoStartHandler == null) {
				startAutoStartCounter();
			}
		}
	};
	
	/**
	 * Launches the song. In trial mode it then marks the room as playing an ad and shows the
	 * ad-waiting screen.
	 */
	private void doStartSong()
	{
	   MSVGameConnection.getInstance().send(MSVFuncFactory.createSongLaunchObject(track.getSongIdent()));
	   if (MSVDanceRoom.getInstance().isInTrialMode())
	   {
		   MSVDanceRoom.getInstance().setIsPlayingAd(true);
		   pushFragment(new MSVWaitingForAdFragment());
       }
	}

	/**
	 * The onboarding description panel consumes back first. After onboarding, the controller goes
	 * back to song selection and a client must confirm leaving the room. Before onboarding the
	 * default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		Log.i("RIO", "backPressedCoach");
		// Pass back to onboarding description panel
		if(MSVBaseActivity.getActivity().getMSVActionBar().checkIfOnboardingNeedsToBack())
			return;
		
		// If we're the controller we should take someone to the song selection and warn them if we're leaving the room
		if (MSVDanceRoom.getInstance().hasOnBoarded()) {
			if (MSVDanceRoom.getInstance().isController()) {
				MSVSoundManager.getInstance().playBackValidation();
				backButtonClick();
			} else {
				// The dialog is built once and reused while it exists; confirm and cancel both
				// dismiss it and clear the field.
				if (confirmDialog == null) {
					confirmDialog = new MSVConfirmationDialog(getActivity(), "ConfirmLeave");
					confirmDialog.setOnConfirmListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Turns off auto-join before leaving so the player isn't put back into
							// the room, then shows an interstitial and pops to home once it
							// finishes.
							MSVDanceRoom.getInstance().setAutoJoinEnabled(false);
							MSVDanceRoom.getInstance().leaveRoom(true);
							if (confirmDialog != null) {
								confirmDialog.dismiss();
								confirmDialog = null;
							}
							// show ad an continue pressing back
							MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(new MSVInterstitialAdsManager.PostAdHandler() {
								@Override
								public void onContinue() {
									popToFragment("MSVHomeFragment");
								}
							});
						}
					});
					confirmDialog.setOnCancelListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (confirmDialog != null) {
								confirmDialog.dismiss();
								confirmDialog = null;
							}
						}
					});
					MSVSoundManager.getInstance().playMainValidation();
				}
				confirmDialog.show();
			}
		}
		else
			super.onBackPressed();
	}

	/**
	 * Cancels the random pick so it can't override this tap, then stores the index and plays that
	 * coach's sound. Only after onboarding is the choice sent to the server and the gear; the gear
	 * gets a 1-based number, as onGearEvent reads it back.
	 */
	@Override
	public void onButtonLayoutItemClick(int index) {
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		
		chosenCoach = index;
		MSVSoundManager.getInstance().playSound(coachSounds[index]);
		if (MSVDanceRoom.getInstance().hasOnBoarded())
		{
		   Log.i("BUTTON", "Sending COACH:" + Integer.toString(index));
		   MSVGameConnection.getInstance().send(MSVFuncFactory.createSelectCoachObject(index));
		   MSVGearJsonFactory.createSetCoachObject(index+1);
		}
	}

	/**
	 * Loads the full coach image asynchronously into the new button and tags it with its index.
	 */
	@Override
	public MSVCoachButton requestButton(int index) {
		MSVCoachButton btn = new MSVCoachButton(getActivity());
		// setup the button icon
		File coachImage = new File(track.getCoachImagePath(index));
		Picasso.with(getActivity()).load(coachImage).into(btn.getButton());
		btn.getButton().setTag(index);
		
		return btn;
	}
	
	/**
	 * Deselects the song on the server, then returns to search or to song selection. When no song
	 * selection is on the stack, it pops to home and pushes a new one.
	 */
	private void backButtonClick() {
		MSVDanceRoom.getInstance().setIsPlayingAd(false);
		MSVGameConnection.getInstance().send(
				MSVFuncFactory.createDeselectSongObject());
		
		if (cameFromSearch) {
			popToFragment(SearchFragment.class.getSimpleName());
		} else {
		
			if (!popToFragment("MSVSongSelectionFragment")) {
				popToFragment("MSVHomeFragment");
				pushFragment(SongSelectionFragment.newInstance(null));
			}
		
		}
	}
	
	/**
	 * On dismiss, if the song wasn't a favorite before the purchase, the cover plays the
	 * add-favorite animation. The login prompt runs only while the fragment is still added, since
	 * it needs the activity.
	 */
	private void showUnlockDialog(final boolean isFavorite) {
		MSVSongUnlockedDialog songUnlockedDialog = new MSVSongUnlockedDialog(getActivity());
		songUnlockedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (coverView != null && !isFavorite)
				{
					coverView.startAddFavoriteAnimation();
				}
				// Also make sure to ask for FB login as soon as the user has unlocked something.
				if(isAdded()) {
					MSVBaseActivity activity = (MSVBaseActivity)getActivity();
					activity.encourageFacebookLogin();
				}
			}
		});
		songUnlockedDialog.show();
	}

	/**
	 * Rebuilds the screen for the new trial or full mode and resends the NDA preference.
	 */
	@Override
	public void onRoomModeChanged(boolean isTrialUI) {
		Log.i("COACH", "onRoomModeChanged - isTrialUI: " + Boolean.toString(!isTrialUI));
		setupCoachSelection();
		sendNDAToServer();
	}

	public void setWebEventSender(boolean value) {
		isWebEventSender = value;
	}
	
	/**
	 * Maps the animation's 0..1 progress to degrees for the two ring slices; at 0.25 they become
	 * 90 and 270. It then invalidates the ChartView so the ring redraws each frame.
	 */
	private class CountDownAnimation extends Animation {
		public CountDownAnimation() {
		}
 
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			float progress = 360 * interpolatedTime;
			mSeries.set(0, "", progress);
			mSeries.set(1, "", 360 - progress);
			progressbarLayout.getChildAt(0).invalidate();
		}	
	}

	///////// BEGIN GEAR COMPATIBILITY FUNCTIONS
	@Override
	public void setUseGear(boolean enable) 
	{
		// On enable, the gear gets the whole current state again. For a locked song the controller
		// is asked to unlock on the phone and clients are told to wait. For an unlocked song it
		// sends the chosen coach (1-based, or -1 when none), the start button state or hidden for
		// clients, and every coach image.
		if (enable)
		{
			if (!isSongUnlocked()) {
				if(MSVDanceRoom.getInstance().isController())
				{
				   MSVGearConnection.getInstance().unlockWithPhone(this);
				} 
				else {
				   MSVGearConnection.getInstance().setState("waitingForController",0,null);
				}
			} else {
				if (chosenCoach == -1) {
					MSVGearJsonFactory.createSetCoachObject(chosenCoach);
				} else {
					MSVGearJsonFactory.createSetCoachObject(chosenCoach+1);
				}
				
				// Button
				if (MSVDanceRoom.getInstance().isController())
				{
					MSVGearJsonFactory.createButtonStateObject((startButton.isEnabled()) ? "enabled" : "disabled");
				}
				else
					MSVGearJsonFactory.createButtonStateObject("hidden");

				sendCoachesToGear();
			}
		}
	}

	@Override
	public void onGearEvent(JSONObject eventJObject) 
	{
		// Only coachSelection actions are handled. A nonzero coach is 1-based, so coach 3 becomes
		// chosenCoach 2 and is highlighted and sent to the server. A zero coach means the event is
		// a button press instead.
		if (eventJObject.optString("action").equalsIgnoreCase("coachSelection"))
		{
            String button = eventJObject.optString("button");
            
            if (eventJObject.optInt("coach") != 0)
            {
            	if (timer != null)
            	{
            		timer.cancel();
            		timer = null;
            	}
    			chosenCoach = eventJObject.optInt("coach")-1;
    			MSVSoundManager.getInstance().playSound(coachSounds[chosenCoach]);
    			coachButtons.highlightIndex(chosenCoach);
    			MSVGameConnection.getInstance().send(MSVFuncFactory.createSelectCoachObject(chosenCoach));
            }
            else if (!button.isEmpty())
            {
            	 // start and back both detach this listener from the gear first. start sends the
            	 // countdown unless auto-start already did, cancelling the pending handler, while
            	 // back and no take the same path as the controller's back button.
            	 if (button.equalsIgnoreCase("start"))
            	 {
            		 MSVGearConnection.getInstance().removeListener(this);
            		 if (!didAutoStart)
            		 {
						if (autoStartHandler != null)
						{
							autoStartHandler.removeCallbacksAndMessages(null);
							autoStartHandler = null;
						}
            			MSVGameConnection.getInstance().send(MSVFuncFactory.createBroadcastCountdownObject());
            		 }
            	 }
            	 else if (button.equalsIgnoreCase("back") || button.equalsIgnoreCase("no"))
            	 {
            		 MSVGearConnection.getInstance().removeListener(this); 
            		 backButtonClick();
            	 }
            	 else if (button.equalsIgnoreCase("yes"))
            	 {
            		 MSVGearConnection.getInstance().activateLookAtPhone(); 
            	 }
            }
		}
	}   
///  END GEAR COMPATIBILITY FUNCTIONS
	private void createCountDownBar(){
		// Configures the pie renderer with a start angle of 270 and no labels, legend, values,
		// panning or clicks. The series and renderers are cleared first because onStart calls this
		// on every start with the same objects. The white slice begins at 0.1 and the grey one at
		// 360; CountDownAnimation overwrites both.
		mRenderer.setStartAngle(270);
		mRenderer.setAntialiasing(true);
		mRenderer.setShowLabels(false);
		mRenderer.setShowLegend(false);
		mRenderer.setDisplayValues(false);
		mRenderer.setPanEnabled(false);
		mRenderer.setClickEnabled(false);
		mRenderer.setScale(1.25f);
		mRenderer.removeAllRenderers();
		mSeries.clear();

		SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		mSeries.add("", 0.1);
		r.setColor(Color.WHITE);
		mRenderer.addSeriesRenderer(r);

		SimpleSeriesRenderer r2 = new SimpleSeriesRenderer();
		mSeries.add("", 360);
		r2.setColor(Color.argb(128, 80, 80, 80));
		mRenderer.addSeriesRenderer(r2);

		progressbarLayout = (LinearLayout)getView().findViewById(R.id.coach_start_progress_bar);
		countDownProgressBar = ChartFactory.getPieChartView(MSVApplication.getContext(), mSeries, mRenderer);
		countDownProgressBar.setClickable(false);
		progressbarLayout.removeAllViews();
		// The chart view is wrapped in ChartView, which draws it itself, instead of being added to
		// the layout directly.
		progressbarLayout.addView(new ChartView(MSVApplication.getContext(), countDownProgressBar), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

	}
	/**
	 * Draws the pie chart into an offscreen ARGB bitmap created on the first draw with a nonzero
	 * size. It clears a central circle of radius width/3, then copies the bitmap onto the view
	 * with SRC_ATOP. Example: at 300×300 the hole is centred at (150, 150) with radius 100,
	 * leaving a ring 50 px wide at the sides.
	 */
	private class ChartView extends LinearLayout {
		private Paint mPaint;
		private GraphicalView mChartView;
		private Bitmap mOffscreenBitmap;
		private Canvas mOffscreenCanvas;

		private PorterDuffXfermode mClearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		private PorterDuffXfermode mCopyWithAlpha = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

		public ChartView(Context context, GraphicalView chartView) {
			super(context);

			mPaint = new Paint();
			// Needed because a LinearLayout skips onDraw by default.
			setWillNotDraw(false);
			mChartView = chartView;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			if (getWidth() > 0 && getHeight() > 0) {
				if (mOffscreenBitmap == null) {
					mOffscreenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
					mOffscreenCanvas = new Canvas(mOffscreenBitmap);
				}

				mChartView.draw(mOffscreenCanvas);

				mPaint.setColor(Color.WHITE);
				mPaint.setAntiAlias(true);

				// Cut out the centre to turn the pie into a ring
				mPaint.setXfermode(mClearMode);
				mOffscreenCanvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth()/3, mPaint);


				mPaint.setXfermode(mCopyWithAlpha);
				canvas.drawBitmap(mOffscreenBitmap, 0, 0, mPaint);
			}
		}
	}
}
