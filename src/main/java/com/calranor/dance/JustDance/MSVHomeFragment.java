/*
 * Drives the home screen: each onStart finds and decorates the views, starts idle animations,
 * registers local broadcast receivers and, unless a navigation popup is open, picks the
 * terms/tutorial popup, the create-dancer-card popup, the Facebook sign-in popup or a direct
 * server connection. The song-collection broadcast marks the server as ready:
 * didEstablishConnectionToServer refreshes the profile, turns queued challenges into
 * notifications, then shows the free-trial popup or the dynamic startup pages. A play press
 * reaches determinedSecondScreen, whose answer returns through foundHeuristicWithType as a cast
 * dialog or a find-room request that the "suggestedRoom" broadcast completes. onStop tears down
 * what onStart set up.
 */
package com.calranor.dance.JustDance;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.media.MediaRouter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.calranor.dance.JustDance.challenge.MSVChallenge;
import com.calranor.dance.JustDance.chromecast.MSVChromeCastManager;
import com.calranor.dance.JustDance.chromecast.MSVChromecastDetectedDialog;
import com.calranor.dance.JustDance.chromecast.MSVHeuristicManager;
import com.calranor.dance.JustDance.chromecast.MSVHeuristicManagerCallback;
import com.calranor.dance.JustDance.chromecast.MSVHeuristicType;
import com.calranor.dance.JustDance.customviews.AutoResizeOasisTextView;
import com.calranor.dance.JustDance.customviews.MSVAlertDialog;
import com.calranor.dance.JustDance.customviews.MSVButtonLayout;
import com.calranor.dance.JustDance.customviews.MSVChallengeIndicator;
import com.calranor.dance.JustDance.customviews.MSVConfirmationDialog;
import com.calranor.dance.JustDance.customviews.MSVDynamicStartupDialog;
import com.calranor.dance.JustDance.customviews.MSVGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVTintableImageButton;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.dynamicpages.DynamicStartupManager;
import com.calranor.dance.JustDance.dynamicpages.DynamicStartupPage;
import com.calranor.dance.JustDance.gear.MSVGearConnection;
import com.calranor.dance.JustDance.interfaces.FreeTrialPopupClosedCallback;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.interfaces.MSVBooleanResultHandler;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVHttpClient;
import com.calranor.dance.JustDance.network.MSVPushManager;
import com.calranor.dance.JustDance.network.MSVServerConnectionManager;
import com.calranor.dance.JustDance.notification.MSVNotificationManager;
import com.calranor.dance.JustDance.popups.FreeTrialPopupFragment;
import com.calranor.dance.JustDance.popups.MSVBaseFragment;
import com.calranor.dance.JustDance.popups.MSVCreateDancerCardFragment;
import com.calranor.dance.JustDance.popups.MSVFacebookSignInFragment;
import com.calranor.dance.JustDance.popups.MSVNavigationDialogFragment;
import com.calranor.dance.JustDance.popups.MSVTutorialFragment;
import com.calranor.dance.JustDance.utility.FreeTrialManager;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVCountryFlagCollection;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The heuristic and free-trial callbacks are pointed at this fragment in onStart and set back to
 * null in onStop, so their methods here are only called while the fragment is started. The avatar
 * callback is handed over through fetchAvatarImage(this) in updatePlayerAvatarAndName.
 */
@SuppressLint("ClickableViewAccessibility")
public class MSVHomeFragment extends MSVBaseFragment
	implements MSVAvatarImageUpdate, MSVHeuristicManagerCallback,
			   FreeTrialPopupClosedCallback
{

	/**
	 * Tag for the warnings and errors logged by the dynamic startup page request.
	 */
	private static final String TAG = MSVHomeFragment.class.getName();

	private ImageView dcStar;
	private ImageView profileImage;
	private ImageView songsMedallionImage;
	private ImageView profileButtonOverlay;
	private ImageView flagImage;
	private ImageView vipImage;
	private MSVGradientTextView profileLabel;
	private MSVGradientTextView levelLabel;
	private AutoResizeOasisTextView privacyButton;
	/**
	 * Set by showTutorialPopup and read by didCloseTutorial and showTutorialUrl; null whenever no
	 * tutorial has been opened or the last one has been closed.
	 */
	private MSVTutorialFragment tutorialFragment = null;
	/**
	 * Set once by requestDynamicStartupPages and never reset, so the pages are requested at most
	 * once per fragment instance, across any number of stops and starts.
	 */
	private boolean didRequestDynamicStartupPages;
	/**
	 * Set by showFacebookPopup; later onStart calls then keep the profile label text and skip the
	 * onboarding popups, going straight to the connect branch.
	 */
	private boolean didShowFacebookPopup = false;
	/**
	 * Carries the delayed character slide-ins and the delayed tutorial popup; onStop removes
	 * everything posted to it, so none of these run after the fragment has stopped.
	 */
	private Handler handler = new Handler();
	/**
	 * Created in onStart and cancelled in onStop. Its task runs on the timer's own thread, which
	 * is why the gear calls are moved onto the UI thread.
	 */
	private Timer sendDelayedTimer;
	/**
	 * Non-null while the heuristic failure alert is on screen; the failure receiver shows nothing
	 * new while it is set, so repeated failures never stack alerts.
	 */
	private MSVAlertDialog heuristicAlertDialog;
	private MSVConfirmationDialog confirmDialog = null;
	/**
	 * True after a play press and false after the cast button is tapped; cancelling a cast dialog,
	 * or a non-cast heuristic result, continues into handlePlayButton only when it is true.
	 */
	private boolean fromPlayButton = false;
	/**
	 * The single open cast-device dialog; cleared by its confirm, cancel and dismiss handlers and
	 * dismissed in onStop.
	 */
	private MSVChromecastDetectedDialog chromecastDetectedDialog = null;
	/**
	 * Makes the gear unbindService call happen once per start; onStop resets it so the next start
	 * unbinds again.
	 */
	private boolean hasUnbindGear = false;
	private TextView songCountLabel;
	/**
	 * Per fragment instance, so the initial free-trial popup is shown at most once while this
	 * fragment lives, however often the song collection arrives.
	 */
	private boolean didShowFreeTrialPopupForTheSession = false;
	/**
	 * Infinite alpha pulse on the play button glow, started in onStart and ended and dropped in
	 * onStop, so each start builds a fresh one.
	 */
	private ObjectAnimator glowAimation;
	private MSVButtonLayout playButton, profileButton;
	private MSVTintableImageButton infoButton, chromecastButton;
	private MSVChallengeIndicator challengeIndicator;
	private ImageView VIPglow;

	/**
	 * The view is only inflated here; every lookup and listener is set up in onStart, so it is
	 * redone each time the fragment becomes visible again.
	 */
	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.activity_home, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Loads the stored free-trial state once, when the fragment is created, before onStart
		// registers for free-trial callbacks and the server flow calls showInitialFreeTrialPopup.
		FreeTrialManager.getInstance().loadInfoFromPreferences();
	}

	/**
	 * Rebuilds the home screen on every start: view lookups, placeholder images, animations and
	 * listeners first, then the release/debug gate, receivers, the Facebook session, and finally
	 * the choice between onboarding popups and connecting to the server.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onStart()
	{
		super.onStart();

		// The host must be an MSVBaseActivity; the cast fails otherwise.
		MSVBaseActivity activity = (MSVBaseActivity) getActivity();

		// The action bar stays hidden until onboarding is done; onResume repeats this check and
		// onStop shows the bar again.
		if (!MSVDanceRoom.getInstance().hasOnBoarded())
		{
			activity.setActionBarVisible(false);
		}

		// Registering here and clearing in onStop confines heuristic and free-trial callbacks to
		// the started period.
		MSVHeuristicManager.getInstance().setHeuristicManagerCallback(this);
		FreeTrialManager.getInstance().setFreeTrialCallback(this);
		MSVDanceRoom.getInstance().stopJoinRoomTimer();

		MSVOasis oasis = MSVOasis.getInstance();

		playButton = (MSVButtonLayout) getView().findViewById(R.id.home_play_button);
		profileButton = (MSVButtonLayout) getView().findViewById(R.id.home_btn_profile);
		challengeIndicator = (MSVChallengeIndicator) getView().findViewById(R.id.home_challenge);
		infoButton = (MSVTintableImageButton) getView().findViewById(R.id.home_btn_info);
		chromecastButton = (MSVTintableImageButton) getView().findViewById(R.id.home_chromecast_button);
		dcStar = (ImageView) getView().findViewById(R.id.home_dc_star); // not a button
		profileImage = (ImageView) getView().findViewById(R.id.home_profile_image); // not a button

		// Circular placeholder avatar, shown until fetchAvatarImage delivers the player's image to
		// onAvatarImageUpdateSuccess.
		Bitmap circularUnknownFriend =
			MSVFacebookProfile.circularBitmap(
				BitmapFactory.decodeResource(getResources(), R.drawable.unknown_friend));
		profileImage.setImageBitmap(circularUnknownFriend);

		flagImage = (ImageView) getView().findViewById(R.id.home_flag_image); // not a button
		// Placeholder flag, replaced in updatePlayerAvatarAndName only when a bitmap exists for
		// the player's country.
		flagImage.setImageResource(R.drawable.flag_zz);

		profileButtonOverlay =
			(ImageView) getView().findViewById(R.id.home_btn_profile_overlay); // not a button
		vipImage = (ImageView) getView().findViewById(R.id.home_vip_image);
		// Hidden until updateMembershipStatus finds a subscription or time pass.
		vipImage.setVisibility(View.INVISIBLE);

		Typeface font = MSVViewUtility.getDefaultTypeface();

		profileLabel = (MSVGradientTextView) getView().findViewById(R.id.home_label_profile);
		levelLabel = (MSVGradientTextView) getView().findViewById(R.id.home_label_level);
		songCountLabel = (TextView) getView().findViewById(R.id.home_songs_nr_label);
		TextView songLabel = (TextView) getView().findViewById(R.id.home_songs_label);
		ImageView playButtonGlow = (ImageView) getView().findViewById(R.id.home_play_glow);

		// Fades from full alpha to 0.7 over 700 ms and reverses forever, so one full pulse takes
		// 1400 ms.
		glowAimation = ObjectAnimator.ofFloat(playButtonGlow, "alpha", 1f, 0.7f);
		glowAimation.setDuration(700);
		glowAimation.setRepeatMode(ValueAnimator.REVERSE);
		glowAimation.setRepeatCount(ValueAnimator.INFINITE);
		glowAimation.start();

		// Shows whatever the collection holds right now; didEstablishConnectionToServer sets the
		// count again once the song collection broadcast arrives.
		int songListCount = MSVSongCollection.getInstance().songListCount();
		songCountLabel.setText(String.valueOf(songListCount));
		songLabel.setText(oasis.getStringFromId("Phone_Store_VIP_Info_Banner"));
		// Placeholder level until updatePlayerAvatarAndName writes the player's global level.
		levelLabel.setText("1");

		// Set the legal notice text and bind to click handler
		privacyButton = (AutoResizeOasisTextView) getView().findViewById(R.id.privacy_button);
		privacyButton.setText(oasis.getLegalString("Link_Text"));
		privacyButton.setOnClickListener(onPrivacyButtonClick);
		privacyButton.setTypeface(font);

		profileLabel.setTypeface(font);
		levelLabel.setTypeface(font);
		songCountLabel.setTypeface(font);
		songLabel.setTypeface(font);

		songsMedallionImage = (ImageView) getView().findViewById(R.id.home_songs_medallion);
		// The rotation runs until onStop clears it and is restarted on the next start.
		Animation rotation =
			AnimationUtils.loadAnimation(MSVBaseActivity.getActivity().getApplicationContext(),
										 R.anim.rotate_songs_medallion);

		songsMedallionImage.startAnimation(rotation);

		// Privacy, info, play and profile clicks do nothing until the player has a non-empty
		// unique id; the cast button is not gated.
		infoButton.setOnClickListener(onInfoButtonClick);
		playButton.setOnClickListener(onPlayButtonClick);
		profileButton.setOnClickListener(onProfileButtonClick);
		chromecastButton.setOnClickListener(onChromecastButtonClick);

		Log.d("chromecast", "updateChromecastButton called");
		// Sets the cast button from devices already found; chromecastFound and chromecastLost keep
		// it current afterwards.
		updateChromecastButton();
		updateChallengeIndicatorStatus();

		// A non-release build without entered connection details opens the server setup screen;
		// the next condition is its exact opposite, so in that case receivers, Facebook and
		// connection handling are all skipped for this start.
		if (!MSVApplication.isInReleaseMode() &&
			!MSVServerFragment.hasEnteredConnectionDetails())
		{
			MSVServerFragment serverFragment = new MSVServerFragment();
			pushFragment(serverFragment);
		}

		if (MSVApplication.isInReleaseMode() || MSVServerFragment.hasEnteredConnectionDetails())
		{
			LocalBroadcastManager broadcastManager =
				LocalBroadcastManager.getInstance(MSVApplication.getContext());
			// Seven receivers are registered on every start and onStop unregisters the same seven;
			// the Facebook profile receiver also unregisters itself after its first broadcast.
			broadcastManager.registerReceiver(onDancercardUpdated,
											  new IntentFilter("dancercardUpdated"));
			broadcastManager.registerReceiver(onMembershipStatusUpdated,
											  new IntentFilter("kNotifMembershipStatusUpdated"));
			broadcastManager.registerReceiver(onSongCollectionReceived,
											  new IntentFilter("kNotifReceivedSongCollection"));
			broadcastManager.registerReceiver(onHeuristicConnectionFailed,
											  new IntentFilter("kNotifHeuristicConnectionFailed"));
			broadcastManager.registerReceiver(onFacebookUserProfileReceived,
											  new IntentFilter("kNotifFacebookProfileChanged"));
			broadcastManager.registerReceiver(onSuggestedRoom,
											  new IntentFilter("suggestedRoom"));
			broadcastManager.registerReceiver(onChallengesUpdated,
											  new IntentFilter("kNotifChallengesUpdated"));

			// Applies the current membership state now; later changes arrive through
			// onMembershipStatusUpdated.
			updateMembershipStatus();

			final MSVPlayerState player = MSVPlayerState.getInstance();
			final boolean hasEnteredPlayerName = player.isPlayerNameSet();
			// A cached Facebook session means a sign-in can be restored without showing the
			// sign-in popup.
			final boolean shouldConnectToFacebook = activity.hasCachedFacebookSession();

			// If we're not logged into FB but have an active session, connect.
			if (shouldConnectToFacebook && !player.hasFacebookProfile())
			{

				// Passes true when no player name has been entered yet; the resulting profile
				// change is handled by onFacebookUserProfileReceived.
				activity.openFacebookSession(!hasEnteredPlayerName);

			}

			animateCharacters();

			// With a navigation popup already open no onboarding popup is stacked on top; only a
			// player with a name gets a profile refresh and a connection.
			if (MSVBaseActivity.getActivity().getNavigationPopup() != null)
			{

				if (hasEnteredPlayerName)
				{

					updatePlayerAvatarAndName();

					if (!MSVGameConnection.getInstance().isOpen())
					{

						MSVServerConnectionManager.getInstance().connect(progressDialog, activity);

					}

				}

			} else
			{

				// The onboarding decision is only made while the game connection is closed; with
				// an open connection only the profile refresh and the gear timer below run.
				if (!MSVGameConnection.getInstance().isOpen())
				{

					// Do not clear the Facebook name if we're returning from the Facebook popup
					if (!didShowFacebookPopup)
					{
						profileLabel.setText("");
					}

					// The && short-circuits, so canShowFacebookPopup, which records a used window
					// in preferences whenever it returns true, is only called when the age
					// requirement holds.
					boolean inYourFacebook =
						MSVPlayerState.doesPlayerFulFillAgeRequirement() && canShowFacebookPopup();

					// Onboarding runs when no Facebook popup has been shown by this fragment and
					// either the name is missing or there is no cached session and a Facebook
					// window is open. Example: name set, no cached session, window open gives the
					// Facebook popup; name set and a cached session goes to the connect branch
					// instead.
					if (!didShowFacebookPopup &&
						(!hasEnteredPlayerName || (!shouldConnectToFacebook && inYourFacebook)))
					{

						// A zero "appTOSAccepted" means the terms have not been accepted; the
						// tutorial with its age page is shown first, and didCloseTutorial sets the
						// value to 1 before opening the dancer card popup.
						if (MSVPreferences.getInstance().getInt("appTOSAccepted") == 0)
						{

							// Posted on the field handler with a 500 ms delay, so stopping within
							// that time cancels the popup.
							handler.postDelayed(new Runnable() {
												public void run()
												{

													showTutorialPopup(true, false);

												}
							}, 500);

						} else
						{

							// Copied into a final local so the anonymous Runnable below can
							// capture it.
							final boolean canShowFacebook = inYourFacebook;
							// Posted on a new Handler rather than the field, so the
							// removeCallbacksAndMessages call in onStop does not cancel this
							// runnable.
							new Handler().post(new Runnable() {
											   @Override
                                               public void run()
                                               {

                                                   // A missing name always leads to dancer card
                                                   // creation first; the Facebook popup is only reached
                                                   // for a named player, and it is asked to connect to
                                                   // the server itself.
                                                   if (!hasEnteredPlayerName)
                                                   {

													showCreateDancerCardPopup();

												   } else if (canShowFacebook)
                                                   {

                                                       showFacebookPopup(hasEnteredPlayerName,
                                                                         true);

                                                   }

                                               }
							});

						}
					} else
					{
						// Skips connecting only when a cached session exists but no profile is
						// loaded yet; onFacebookUserProfileReceived makes the connection once the
						// profile arrives.
						if (!shouldConnectToFacebook || player.hasFacebookProfile())
						{

							MSVServerConnectionManager.getInstance().connect(progressDialog,
																			 activity);

						}

					}

				}

				// Refreshes name, avatar, level and flag from stored player state whatever
				// happened above.
				if (hasEnteredPlayerName)
				{
					updatePlayerAvatarAndName();
				}

				// Runs 100 ms after start: records the home screen view for analytics, then does
				// the gear calls on the UI thread; onStop cancels it if the fragment stops first.
				sendDelayedTimer = new Timer();
				sendDelayedTimer.schedule(
					new TimerTask() {
						@Override
						public void run()
						{

							MSVFlurryManager.getInstance().screenShown("Home");
							MSVBaseActivity.getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run()
									{
										// Only, if unbindService hasnt been called yet,
										// should we make the call
										if (!hasUnbindGear)
										{
											// Marked before the call so a later run in this same
											// start skips the unbind.
											hasUnbindGear = true;
											MSVGearConnection.getInstance().unbindService();
										}

										// Preview mode is started on every run, whether or not
										// unbind happened just now.
										MSVGearConnection.getInstance().startPreviewMode();
									}
							});

						}
					},
					100); // delay
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Re-enables the button a play press disabled, so the player can press again on return to
		// this screen.
		playButton.setEnabled(true);

		if (!MSVDanceRoom.getInstance().hasOnBoarded())
		{

			((MSVBaseActivity) getActivity()).setActionBarVisible(false);

		}

	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Cancel, purge and null so the 100 ms task cannot fire after stop and onStart can create
		// a fresh timer.
		if (sendDelayedTimer != null)
		{
			sendDelayedTimer.cancel();
			sendDelayedTimer.purge();
			sendDelayedTimer = null;
		}

		songsMedallionImage.clearAnimation();
		challengeIndicator.stopAnimating();

		// Ended and dropped here; onStart builds a new animator, so no reference to the old one
		// survives.
		if (glowAimation != null)
		{
			glowAimation.end();
			glowAimation = null;
		}

		((MSVBaseActivity) getActivity()).setActionBarVisible(true);
		// Removes the pending character slide-ins and the delayed tutorial popup posted on this
		// handler.
		handler.removeCallbacksAndMessages(null);
		// Detaches this fragment from MSVPlayerState, which updatePlayerAvatarAndName hands it to
		// through fetchAvatarImage.
		MSVPlayerState.getInstance().removeCallback(this);

		if (confirmDialog != null)
		{

			confirmDialog.dismiss();
			confirmDialog = null;

		}

		// Closes a cast dialog left open so its handlers cannot act on a stopped fragment.
		if (chromecastDetectedDialog != null)
		{

			chromecastDetectedDialog.dismiss();
			chromecastDetectedDialog = null;

		}

		// The manager's onStop runs before its callback is cleared.
		MSVHeuristicManager.getInstance().onStop();
		MSVHeuristicManager.getInstance().setHeuristicManagerCallback(null);
		FreeTrialManager.getInstance().setFreeTrialCallback(null);
		// Lets the gear unbind happen again on the next start.
		hasUnbindGear = false;

		// LocalBroadcastManager.getInstance returns one process-wide instance for any context, so
		// this is the manager the receivers were registered with. Unregistering a receiver it does
		// not hold, such as the self-unregistered Facebook receiver, does nothing.
		LocalBroadcastManager broadcastManager =
			LocalBroadcastManager.getInstance(getActivity());

		// Unregister receiver

		broadcastManager.unregisterReceiver(onDancercardUpdated);
		broadcastManager.unregisterReceiver(onMembershipStatusUpdated);
		broadcastManager.unregisterReceiver(onFacebookUserProfileReceived);
		broadcastManager.unregisterReceiver(onSongCollectionReceived);
		broadcastManager.unregisterReceiver(onHeuristicConnectionFailed);
		broadcastManager.unregisterReceiver(onSuggestedRoom);
		broadcastManager.unregisterReceiver(onChallengesUpdated);
	}

	// The Facebook popup may be shown at most three times: after one day,
	// then three days, then one week since it was last allowed
	private boolean canShowFacebookPopup()
	{
		// Limits are in seconds because duration below is converted from milliseconds. Example:
		// state 0, timestamp stored 90,000 s ago: 90,000 >= 86,400, so the method returns true,
		// saves now as the timestamp and moves to state 1, which then needs 259,200 s. From state
		// 3 on no branch matches and it returns false.
		final long day = 24 * 60 * 60;
		final long dayX3 = day * 3;
		final long week = day * 7;

		// Both keys are read as stored; a missing timestamp is handled by the zero check below.
		int fbShowState = MSVPreferences.getInstance().getInt("FacebookPopup_ShowState");
		long startTime = MSVPreferences.getInstance().getLong("FacebookPopup_Timestamp");
		long now = System.currentTimeMillis();

		// First time
		if (startTime == 0)
		{
			// The first call only starts the clock: duration becomes 0, so the first show comes a
			// full day after the first check.
			startTime = now;
			MSVPreferences.getInstance().setLong("FacebookPopup_Timestamp", now);
		}

		// Integer division drops the milliseconds, so 86,399,999 ms counts as 86,399 s and does
		// not yet reach a day.
		long duration = (now - startTime) / 1000;

		boolean canShow = false;

		if (fbShowState == 0 && duration >= day)
		{
			canShow = true;
		}
		else if (fbShowState == 1 && duration >= dayX3)
		{
			canShow = true;
		}
		else if (fbShowState == 2 && duration >= week)
		{
			canShow = true;
		}

		// A true result is recorded at once, so each allowed window is used by one call only.
		if (canShow)
		{
			MSVPreferences.getInstance().setLong("FacebookPopup_Timestamp", now);

			fbShowState++;
			MSVPreferences.getInstance().setInt("FacebookPopup_ShowState", fbShowState);
		}

		return canShow;
	}

	/**
	 * Hides both characters, then slides the guy in from the left after 100 ms and the girl in
	 * from the right after 300 ms, each over 700 ms. Sizes are read inside the runnables, after
	 * the delay, not when posting.
	 */
	private void animateCharacters()
	{
		final ImageView guyImageView = (ImageView) getView().findViewById(R.id.home_guy);
		final ImageView girlImageView = (ImageView) getView().findViewById(R.id.home_girl);

		guyImageView.setVisibility(View.INVISIBLE);

		handler.postDelayed(new Runnable() {
							public void run()
							{

								// Starts one width to the left and a quarter height up. Example: a
								// 200×400 px view starts 200 px left and 100 px up and ends in
								// place.
								Animation slideInFromLeft =
									new TranslateAnimation(-guyImageView.getWidth(), 0, -guyImageView.getHeight() / 4, 0);
								slideInFromLeft.setDuration(700);
								guyImageView.startAnimation(slideInFromLeft);
								// Made visible in the same step as the animation starts, so the
								// view appears already at its offscreen start.
								guyImageView.setVisibility(View.VISIBLE);

							}
		}, 100);

		girlImageView.setVisibility(View.INVISIBLE);

		handler.postDelayed(new Runnable() {
							public void run()
							{

								// Mirrors the guy's slide: positive width starts the girl one
								// width to the right.
								Animation slideInFromLeft =
									new TranslateAnimation(girlImageView.getWidth(), 0, -girlImageView.getHeight() / 4, 0);
								slideInFromLeft.setDuration(700);
								girlImageView.startAnimation(slideInFromLeft);
								girlImageView.setVisibility(View.VISIBLE);

							}
		}, 300);
	}

	/**
	 * Shows a system notification for at most the first three new challenges, logs each one, then
	 * clears and saves the whole queue. Example: five new challenges give three notifications and
	 * all five are cleared.
	 */
	private void processNewChallengesQueue()
	{
		int received = 0;

		MSVPlayerState playerState = MSVPlayerState.getInstance();
		List<MSVChallenge> challenges = playerState.getAllNewChallenges();

		for (int i = 0; i < challenges.size(); i++)
		{
			// Indices 3 and up are skipped but stay in the list until the clear below.
			final int kMaxChallenges = 3;

			if (i >= kMaxChallenges)
			{

				continue;

			}

			MSVChallenge challenge = challenges.get(i);
			// The track is looked up by the challenge's song id for the song name in the message
			// text.
			MSVTrackInfo track = MSVSongCollection.getInstance().getTrackInfo(challenge.getSongId());

			String title;
			String message;
			Integer icon;
			String notifType;

			// An uncompleted challenge is one someone sent the player; only these count towards
			// the received total.
			if (!challenge.isCompleted())
			{// new challenge !!!

				title = MSVOasis.getInstance().getStringFromId("New_Challenge_Notif");
				message = MSVOasis.getInstance().getStringAndReplace("Chall_Notif_New",
																	 "[PLAYER]",
																	 challenge.getOtherProfile().getPlayerName());
				message = message.replace("[SONG]", track.getSongName());
				icon = R.drawable.icon_friends;

				notifType = "Challenge_Received";
				++received;

			} else
			{// new completed challenge

				// Higher score wins and a tie goes to the receiver. Example: 900 against 900 with
				// amIChallenger true is a loss; the same tie as receiver is a win; 850 against 900
				// is always a loss.
				int playerScore = challenge.getOwnScore();
				int opponentScore = challenge.getOtherScore();
				boolean didWin = false;

				if (playerScore >= opponentScore)
				{

					if (playerScore > opponentScore)
					{// definitely won

						didWin = true;

					} else
					{

						// it was a tie, the receiver wins

						if (!challenge.amIChallenger())
						{

							didWin = true; // we are the receiver so we won

						} else
						{

							didWin = false; // we are the challenger and only tied

						}
					}
				}

				if (didWin)
				{

					title = MSVOasis.getInstance().getStringFromId("Chall_Won");
					message = MSVOasis.getInstance().getStringFromId("Chall_Result_Won");
					message = message.replace("[Player name]",
											  challenge.getOtherProfile().getPlayerName());
					message = message.replace("[Song Name]", track.getSongName());

					icon = R.drawable.dancercardchallenges_iconwin;

					notifType = "Challenge_Won";

				} else
				{

					title = MSVOasis.getInstance().getStringFromId("Chall_Lost");
					message = MSVOasis.getInstance().getStringFromId("Chall_Result_Lost");
					message = message.replace("[Player name]",
											  challenge.getOtherProfile().getPlayerName());
					message = message.replace("[Song Name]", track.getSongName());

					icon = R.drawable.dancercardchallenges_iconlose;

					notifType = "Challenge_Lose";

				}
			}

			// Each handled challenge, received or finished, also gets one push analytics entry
			// below.
			MSVNotificationManager.getInstance().showNotification(title, message, icon);

			MSVFlurryManager.getInstance().receivePush(notifType, "Client", "Challenge", "Automatic");

		}

		// One received-challenge analytics event per call, however many challenges arrived.
		if (received > 0)
		{

			MSVFlurryManager.getInstance().receivedChallenge();

		}

		// Clearing then saving ids keeps the same challenges from being notified again on the next
		// pass.
		playerState.clearAllNewChallenges();
		playerState.saveChallengeIds();
	}

	/**
	 * Called from the song collection broadcast: registers for push with the player's public id,
	 * refreshes the cast button, challenge badge, profile and song count, notifies queued
	 * challenges, then shows the free-trial popup or, only when that is not shown, requests the
	 * dynamic startup pages.
	 */
	private void didEstablishConnectionToServer()
	{
		Log.d("Called", "connectionestablished");

		MSVBaseActivity activity = (MSVBaseActivity) getActivity();
		MSVPushManager pushManager = activity.getPushManager();
		pushManager.registerPushAccessWithHouston(MSVPlayerState.getInstance().getPublicID());
		Log.d("chromecast", "updateChromecastfromdidestablicsh");
		updateChromecastButton();
		updateChallengeIndicatorStatus();
		processNewChallengesQueue();

		updatePlayerAvatarAndName();

		int songListCount = MSVSongCollection.getInstance().songListCount();
		songCountLabel.setText(String.valueOf(songListCount));

		if (FreeTrialManager.getInstance().isChromecastDetected())
		{
			Log.d("LOL", "LOL");
		}

		// The free-trial popup and the dynamic startup pages never open together on one pass.
		if (!showInitialFreeTrialPopup())
		{
			requestDynamicStartupPages();
		}
	}

	/**
	 * Returns true only when the initial free-trial popup was created by this call. Device
	 * presence is handed to the manager first; when the trial is enabled the session count is
	 * updated whether or not the popup shows, and when disabled the count is removed.
	 */
	public boolean showInitialFreeTrialPopup()
	{
		FreeTrialManager.getInstance().setChromecastStatus(MSVHeuristicManager.getInstance().hasFoundDevices());

		if (FreeTrialManager.getInstance().isFreeTrialEnabled())
		{
			FreeTrialManager.getInstance().setFreeTrialEligibilityCriteria();

			// Show, if eligible and not shown in current session yet
			boolean popupShown = false;

			// Requires both this instance's once-per-session flag and the manager's eligibility
			// check.
			if (!didShowFreeTrialPopupForTheSession &&
				FreeTrialManager.getInstance().canShowInitialFreeTrialPopup())
			{

				MSVBaseActivity activity = (MSVBaseActivity) getActivity();
				MSVBaseActivity.createPopupFragment(new FreeTrialPopupFragment(), true, true, 0);

				MSVFlurryManager.getInstance().setFreeTrialPopupPosition("HomeScreen");

				// Marks the popup active; OnPlayClickedResume acts only while this flag is set and
				// clears it.
				FreeTrialManager.getInstance().setInitialPopupActive(true);
				didShowFreeTrialPopupForTheSession = true;

				FreeTrialManager.getInstance().updateIniPopupSessionCount();

				popupShown = true;
			} else
			{
				FreeTrialManager.getInstance().updateIniPopupSessionCount();
				popupShown = false;
			}

			return popupShown;
		} else
		{
			FreeTrialManager.getInstance().removeIniSessionCount();
			return false;
		}

	}

	/**
	 * Requests the pages once per instance with the screen width. Each page whose id is missing
	 * from the comma-separated "dynamic_startup_pages" preference shows the shared dialog and
	 * loads its image; only a loaded bitmap adds the image and appends the id, so a failed
	 * download leaves the page to be offered again next time.
	 */
	public void requestDynamicStartupPages()
	{
		if (!didRequestDynamicStartupPages)
		{
			didRequestDynamicStartupPages = true;

			int width = getActivity().getWindowManager().getDefaultDisplay()
						.getWidth();

			DynamicStartupManager.get().requestDynamicStartupPages(width, new DynamicStartupManager.OnDynamicPagesListener() {

				   @Override
				   public void onDynamicPages(final List<DynamicStartupPage> dynamicPages)
				   {
					   // An empty page list shows nothing.
					   if (!dynamicPages.isEmpty())
					   {
						   final MSVHttpClient httpClient = MSVHttpClient.getInstance();
						   final ImageLoader imageLoader = httpClient.getImageLoader();
						   final MSVPreferences prefs = MSVPreferences.getInstance();
						   String displayedPages =
								   prefs.getString("dynamic_startup_pages");
						   Log.d("DDialog Shown", displayedPages);

						   final MSVDynamicStartupDialog dialog =
								   new MSVDynamicStartupDialog(getActivity());

						   for (final DynamicStartupPage page : dynamicPages)
						   {
							   // Ids are matched as whole items of the split list, so an id of "1"
							   // is not taken as seen when only "12" is stored.
							   if (!Arrays.asList(displayedPages.split(",")).contains(page.getId()))
							   {
								   MSVFlurryManager.getInstance().receivePush("Dynamyic_Startup", "Server", "Update", "Automatic");

								   // The same dialog object is shown for every unseen page and
								   // collects each page's image.
								   dialog.show();
								   Log.d("DDialog Shown", "in game news");
								   imageLoader.get(page.getImageUrl(),
										   new ImageLoader.ImageListener() {

												   @Override
												   public void onResponse(
														 ImageLoader.ImageContainer response,
														 boolean isImmediate)
												   {
													   // Volley's image listener can report an immediate
													   // response with no bitmap before the download
													   // finishes, so only a non-null bitmap is used.
													   Bitmap bitmap = response.getBitmap();
													   if (bitmap != null)
													   {
														   dialog.addImage(bitmap);

														   // Read again instead of reusing the outer value, so
														   // ids appended by earlier responses are kept.
														   // Example: stored "a", pages b and c finish in turn:
														   // "a,b" then "a,b,c".
														   String displayedPages =
																   prefs.getString("dynamic_startup_pages");

														   if (!Arrays.asList(displayedPages.split(",")).contains(page.getId()))
														   {
															   // The comma is only added between ids: an empty
															   // value becomes "c", not ",c".
															   if (!displayedPages.isEmpty())
															   {
																   displayedPages += ",";
															   }
															   displayedPages += page.getId();
															   prefs.setString("dynamic_startup_pages", displayedPages);
															   prefs.commit();

															   MSVFlurryManager.getInstance().screenShown("DynamycStartup_" + page.getId());
														   }
													   }
												   }

												   @Override
												   public void onErrorResponse(
														   VolleyError error)
												   {
													   Log.w(TAG,
															   "Error when downloading image for dynamic startup: " +
																error.getMessage());
													   Log.w(TAG, error.getCause() + "");
												   }
											   });

							   }

						   }
					   }

				   }

				   @Override
				   public void onError(Throwable cause, String localizedMessage)
				   {
					   Log.e(TAG, "DynamicPages returned error: " + localizedMessage);
				   }
			});
		}
	}

	/**
	 * The first flag sets whether the age and terms page is included; didCloseTutorial reads it
	 * back to decide whether to record acceptance and open the dancer card popup.
	 */
	public void showTutorialPopup(boolean isIncludeAgePage,
								  boolean isActivateSettingsOnExit)
	{
		tutorialFragment = new MSVTutorialFragment();

		tutorialFragment.setIsShownFromSettings(isIncludeAgePage, isActivateSettingsOnExit);

		MSVFlurryManager.getInstance().eulaScreenShown("Displayed", "");
		MSVBaseActivity.createPopupFragment(tutorialFragment, false, false, 0);
	}

	/**
	 * Expects an open tutorial and a navigation popup; both are closed first. Accepting an
	 * age-page tutorial saves "appTOSAccepted" as 1, so later starts go to the other onboarding
	 * branch, and then opens the dancer card creation.
	 */
	public void didCloseTutorial()
	{
		MSVBaseActivity act = (MSVBaseActivity) getActivity();
		MSVNavigationDialogFragment navFragment = act.getNavigationPopup();
		navFragment.close();
		tutorialFragment.close();

		if (tutorialFragment.isIncludeAgePage())
		{

			MSVPreferences.getInstance().setInt("appTOSAccepted", 1);

			MSVFlurryManager.getInstance().eulaScreenShown("Accepted", "");

			showCreateDancerCardPopup();
		}

		// Cleared so showTutorialUrl does nothing after the tutorial is gone.
		tutorialFragment = null;
	}

	/**
	 * Opens the privacy popup only once the player has a unique id.
	 */
	private View.OnClickListener onPrivacyButtonClick = new View.OnClickListener() {
													 @Override
                                                     public void onClick(View v)
                                                     {

                                                         if (!MSVPlayerState.getInstance()
												  .getUniqueId().isEmpty())
                                                         {

                                                             MSVBaseActivity act =
												  (MSVBaseActivity) getActivity();
                                                             act.openPrivacyPopup();

                                                         }

                                                     }
	};

	/**
	 * Opens the settings popup only once the player has a unique id.
	 */
	private View.OnClickListener onInfoButtonClick = new View.OnClickListener() {
													@Override
                                                    public void onClick(View v)
                                                    {

                                                        if (!MSVPlayerState.getInstance()
												 .getUniqueId().isEmpty())
                                                        {

                                                            MSVBaseActivity act =
												 (MSVBaseActivity) getActivity();
                                                            act.openSettingsPopup();

                                                        }

                                                    }
	};

	/**
	 * Plays the confirm sound, disables the button against repeat presses and marks the flow as
	 * started from play. With track offers ready the second-screen check starts at once; otherwise
	 * store data is fetched first and a failed fetch re-enables the button. The check's result
	 * arrives in foundHeuristicWithType.
	 */
	private View.OnClickListener onPlayButtonClick = new View.OnClickListener() {
													@Override
                                                    public void onClick(View v)
                                                    {

                                                        if (!MSVPlayerState.getInstance()
												 .getUniqueId().isEmpty())
                                                        {

                                                            MSVSoundManager.getInstance().playMainValidation();
                                                            playButton.setEnabled(false);
                                                            fromPlayButton = true;

                                                            MSVSongCollection songCollection =
												 MSVSongCollection.getInstance();

                                                            if (songCollection.isTrackOffersSetup())
                                                            {
                                                                MSVHeuristicManager
													.getInstance().determinedSecondScreen();
                                                            } else
                                                            {
                                                                MSVServerConnectionManager.getInstance()
													.fetchSecondaryStoreData(new MSVBooleanResultHandler() {

													   @Override
													   public void onOperationComplete(boolean succeeded)
													   {
														   if (succeeded)
														   {
															   MSVHeuristicManager.getInstance()
																  .determinedSecondScreen();
														   } else
														   {
															   playButton.setEnabled(true);
														   }
													   }
                                                            });
                                                            }

                                                        }

                                                    }
	};

	/**
	 * Lets the heuristic failure receiver give back a button a play press disabled.
	 */
	public void resetPlayButton()
	{
		playButton.setEnabled(true);
	}

	/**
	 * Runs the play flow only if the initial free-trial popup was marked active, clearing the flag
	 * first so a second call does nothing. Unlike the play button listener it does not check the
	 * unique id.
	 */
	@Override
	public void OnPlayClickedResume()
	{
		if (FreeTrialManager.getInstance().isIniPopupActive())
		{
			FreeTrialManager.getInstance().setInitialPopupActive(false);
			MSVSoundManager.getInstance().playMainValidation();
			playButton.setEnabled(false);
			fromPlayButton = true;

			MSVSongCollection songCollection =
				MSVSongCollection.getInstance();

			if (songCollection.isTrackOffersSetup())
			{
				MSVHeuristicManager.getInstance().determinedSecondScreen();
			} else
			{
				MSVServerConnectionManager.getInstance().fetchSecondaryStoreData(new MSVBooleanResultHandler() {
					@Override
					public void onOperationComplete(boolean succeeded)
					{
						if (succeeded)
						{
							MSVHeuristicManager.getInstance().determinedSecondScreen();
						} else
						{
							playButton.setEnabled(true);
						}
					}
				});
			}
		}

	}

	/**
	 * Shows the syncing progress and sends the find-room request; the "suggestedRoom" receiver
	 * dismisses the progress and opens the dance room.
	 */
	private void handlePlayButton()
	{
		progressDialog.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Status_Syncing"));
		progressDialog.show();

		MSVGameConnection.getInstance().send(MSVFuncFactory.createFindRoom());
	}

	/**
	 * Both null checks matter: profileImage is cleared in onDestroyView and the fetch can finish
	 * after that.
	 */
	@Override
	public void onAvatarImageUpdateSuccess(Bitmap map)
	{

		if (profileImage != null && map != null)
		{

			profileImage.setImageBitmap(map);

		}

	}

	/**
	 * Errors are ignored; the circular placeholder stays in place.
	 */
	@Override
	public void onAvatarImageUpdateError(Exception e)
	{

	}

	/**
	 * Back on the home screen finishes the whole activity.
	 */
	@Override
	public void onBackPressed()
	{
		getActivity().finish();
	}

	/**
	 * Opens the dancer card only once the player has a unique id.
	 */
	private View.OnClickListener onProfileButtonClick = new View.OnClickListener() {
													   @Override
                                                       public void onClick(View v)
                                                       {

                                                           if (!MSVPlayerState.getInstance()
												   .getUniqueId().isEmpty())
                                                           {

                                                               MSVBaseActivity act =
												(MSVBaseActivity) getActivity();
                                                               act.openDancercard();

                                                           }

                                                       }
	};

	/**
	 * Clears the play flag, so cancelling a cast dialog reached from here does not go on to a
	 * find-room request.
	 */
	private View.OnClickListener onChromecastButtonClick = new View.OnClickListener() {
														  @Override
                                                          public void onClick(View v)
                                                          {
                                                              fromPlayButton = false;
                                                              MSVBaseActivity.getActivity()
											 .showChromecastList();
                                                          }
	};

	/**
	 * A subscription or a time pass makes the player a member; members get the gradient profile
	 * label, the VIP star and glow and the visible VIP badge, others the regular ones with the
	 * badge hidden.
	 */
	public void updateMembershipStatus()
	{
		MSVPlayerState player = MSVPlayerState.getInstance();
		boolean isMember = false;

		if (player.hasSubscription() || player.hasTimepass())
		{

			isMember = true;

		}

		if (isMember)
		{
			profileLabel.setUseGradient(true);
		} else
		{
			profileLabel.setUseGradient(false);
		}

		// Forces a redraw so the label picks up the gradient change.
		profileLabel.invalidate();

		if (isMember)
		{
			dcStar.setImageResource(R.drawable.mdc_star_vip);
			profileButtonOverlay.setImageResource(R.drawable.mdc_star_vip_glow);

			vipImage.setVisibility(View.VISIBLE);

		} else
		{
			dcStar.setImageResource(R.drawable.mdc_star_regular);
			profileButtonOverlay.setImageResource(R.drawable.mdc_star_regular_glow);

			vipImage.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Refreshes the header when the dancer card changes.
	 */
	private BroadcastReceiver onDancercardUpdated = new BroadcastReceiver() {

			  @Override
              public void onReceive(Context context, Intent intent)
              {
                  Log.d("onDancercardUpdated", "updateUI()");
                  updatePlayerAvatarAndName();
              }
	};

	/**
	 * Sets name and level from stored player state and starts an avatar fetch that reports to
	 * onAvatarImageUpdateSuccess. The flag is only replaced when a bitmap is found for the
	 * country, otherwise the current flag stays.
	 */
	private void updatePlayerAvatarAndName()
	{

		MSVPlayerState playerState = MSVPlayerState.getInstance();

		profileLabel.setText(playerState.getPlayerName());
		playerState.fetchAvatarImage(this);
		levelLabel.setText(String.valueOf(playerState.getGlobalLevel()));

		// Set the country flag
		MSVCountryFlagCollection countryFlagCollection = MSVCountryFlagCollection.get();

		Bitmap flagBitmap = countryFlagCollection.getBitmapFromCountry(playerState.getCountry());

		if (flagBitmap != null)
		{

			flagImage.setImageBitmap(flagBitmap);

		}

	}

	/**
	 * Forwards the url to the open tutorial; with no tutorial it does nothing.
	 */
	public void showTutorialUrl(String url)
	{
		if (tutorialFragment != null)
		{
			tutorialFragment.showUrl(url);
		}
	}

	private BroadcastReceiver onMembershipStatusUpdated = new BroadcastReceiver() {

			  @Override
              public void onReceive(Context context, Intent intent)
              {

                  updateMembershipStatus();

              }
	};

	/**
	 * Arrival of the song collection is what this fragment treats as the server connection being
	 * established.
	 */
	private BroadcastReceiver onSongCollectionReceived = new BroadcastReceiver() {

			  @Override
              public void onReceive(Context context, Intent intent)
              {

                  didEstablishConnectionToServer();

              }
	};

	/**
	 * Shows one error alert for a failed second-screen connection: closes the current popup, shows
	 * the alert and re-enables the play button. While the alert is up later failures are ignored;
	 * its confirm clears the field so the next failure can alert again.
	 */
	private BroadcastReceiver onHeuristicConnectionFailed = new BroadcastReceiver() {

			  @Override
              public void onReceive(Context context, Intent intent)
              {

                  if (heuristicAlertDialog == null)
                  {

                      String error = intent.getStringExtra("error");

                      MSVBaseActivity.getActivity().dismissCurrentPopup();

                      Log.d("onHeuristicConnectionFailed", error);

                      heuristicAlertDialog =
					 new MSVAlertDialog(MSVBaseActivity.getActivity(), false);
                      heuristicAlertDialog.setDialogText(MSVOasis.getInstance()
						.getStringFromId("Phone_Chromecast_Error"));
                      heuristicAlertDialog.setOnConfirmListener(new View.OnClickListener() {
							   @Override
                               public void onClick(View v)
                               {

                                   if (heuristicAlertDialog != null)
                                   {

                                       heuristicAlertDialog.dismiss();
                                       heuristicAlertDialog = null;

                                   }

                               }
                      });
                      heuristicAlertDialog.show();

                      resetPlayButton();
                  }

              }
	};

	/**
	 * Marks the sign-in as first-time when no name exists and, if asked, lets it connect to the
	 * server itself. The close action is the fragment's skipFacebook, and the flag set here makes
	 * later starts skip onboarding popups.
	 */
	public void showFacebookPopup(boolean hasEnteredPlayerName, final boolean connectToServer)
	{
		MSVFacebookSignInFragment frag = new MSVFacebookSignInFragment();
		frag.setFirstTime(!hasEnteredPlayerName);
		if (connectToServer)
		{
			frag.enableConnectToServer();
		}

		MSVNavigationDialogFragment popup =
			MSVBaseActivity.getActivity().createPopupFragment(frag, true, false,
													20,
													MSVNavigationDialogFragment.PopupPriority.ABOVE_NORMAL);

		popup.setCloseAction(frag.skipFacebook);
		didShowFacebookPopup = true;

	}
	/**
	 * Opens the dancer card creation popup in first-time creation mode.
	 */
	private void showCreateDancerCardPopup()
	{
		MSVCreateDancerCardFragment frag = new MSVCreateDancerCardFragment();
		frag.setIsCreatingNewDancerCard(true);
		frag.setFirstTime(true);

		MSVBaseActivity.getActivity().createPopupFragment(frag,
												false,
												true,
												MSVNavigationDialogFragment.PopupPriority.ABOVE_NORMAL, true);
	}

	// Updates the profile and connects to the server once the Facebook profile has changed
	private BroadcastReceiver onFacebookUserProfileReceived = new BroadcastReceiver() {

			  // Unregisters itself first, so only the first profile change per start is handled;
			  // onStart registers it again. Nothing happens unless the connection is open or a
			  // profile exists; with a navigation popup open it connects whenever the connection
			  // is closed, otherwise only when the player has a Facebook profile.
			  @Override
              public void onReceive(Context context, Intent intent)
              {

                  Log.d("FBProfileChanged", "MSVHomeFragment");

                  LocalBroadcastManager.getInstance(MSVApplication.getContext())
			.unregisterReceiver(this);

                  MSVPlayerState player = MSVPlayerState.getInstance();

                  if (MSVGameConnection.getInstance().isOpen() ||
				  (player.getFacebookProfile() != null))
                  {

                      updatePlayerAvatarAndName();

                      MSVBaseActivity baseActivity = (MSVBaseActivity) getActivity();

                      if (baseActivity.getNavigationPopup() != null)
                      {

                          Log.d("onFBProfile", "Popup is present, don't connect just yet!");

                          if (!MSVGameConnection.getInstance().isOpen())
                          {

                              MSVServerConnectionManager.getInstance().connect(progressDialog,
												   baseActivity);

                          }

                      } else if (player.hasFacebookProfile())
                      {

                          if (!MSVGameConnection.getInstance().isOpen())
                          {

                              MSVServerConnectionManager.getInstance().connect(progressDialog,
												baseActivity);

                          }

                      }

                  }

              }
	};

	/**
	 * Clears view references and click listeners so the detached views are not held; the dismissed
	 * alert is cleared as the comment below says.
	 */
	@Override
	public void onDestroyView()
	{
		profileLabel = null;
		profileImage = null;

		// Dismissed and cleared so a later failure broadcast can show a new alert.
		if (heuristicAlertDialog != null)
		{
			heuristicAlertDialog.dismiss();
			heuristicAlertDialog = null;
		}

		if (VIPglow != null)
		{
			VIPglow.setVisibility(MSVPlayerState.getInstance().hasMembership() ? View.VISIBLE : View.GONE);
			VIPglow.clearAnimation();
			VIPglow = null;
		}

		// Only playButton is checked; the other four are found and set together with it in
		// onStart.
		if (playButton != null)
		{
			playButton.setOnClickListener(null);
			privacyButton.setOnClickListener(null);
			infoButton.setOnClickListener(null);
			profileButton.setOnClickListener(null);
			chromecastButton.setOnClickListener(null);

			playButton = null;
			privacyButton = null;
			infoButton = null;
			profileButton = null;
			chromecastButton = null;
		}
		super.onDestroyView();
	}

	/**
	 * Ends the find-room wait: hides the progress and goes to the dance room.
	 */
	private BroadcastReceiver onSuggestedRoom = new BroadcastReceiver() {

			  @Override
              public void onReceive(Context context, Intent intent)
              {

                  progressDialog.dismiss();

                  MSVBaseActivity.getActivity().gotoDanceRoom(null);

              }

	};

	/**
	 * Answer to the second-screen check. Cast results show the one-device or multi-device dialog,
	 * but only if the manager currently lists devices; any other result continues to find-room,
	 * and only when the check came from the play flow.
	 */
	@Override
	public void foundHeuristicWithType(MSVHeuristicType type)
	{
		switch (type)
		{

		case MSVHeuristicTypeChromeCastOneDevice:
		{

			List<MediaRouter.RouteInfo> devices =
					MSVHeuristicManager.getInstance().getChromeCastManager()
					.getDevices();

			if (devices.size() > 0)
			{

				createSingleChromecastDialog();

			}

		}
		break;

		case MSVHeuristicTypeChromeCastMultipleDevices:
		{

			List<MediaRouter.RouteInfo> devices =
					MSVHeuristicManager.getInstance().getChromeCastManager()
					.getDevices();

			if (devices.size() > 0)
			{

				createMultiChromecastDialog();

			}

		}
		break;

		default:
		{

			if (fromPlayButton)
			{
				handlePlayButton();
			}

		}
		break;

		}

	}

	/**
	 * Shows the cast popup through the activity and the button here.
	 */
	@Override
	public void chromecastFound()
	{

		MSVBaseActivity.tryShowChromePopup();
		chromecastButton.setVisibility(View.VISIBLE);
	}

	/**
	 * INVISIBLE keeps the button's layout space, so the header does not shift.
	 */
	@Override
	public void chromecastLost()
	{
		chromecastButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Mirrors whether the heuristic manager has found devices at the moment of the call.
	 */
	public void updateChromecastButton()
	{

		boolean isVisible =
			MSVHeuristicManager.getInstance().hasFoundDevices();

		chromecastButton.setVisibility((isVisible ? View.VISIBLE : View.INVISIBLE));

	}

	/**
	 * Takes the first listed device, so the list must be non-empty, as foundHeuristicWithType
	 * checks. Confirm dismisses and connects to that device when Play services pass; cancel
	 * dismisses and continues the play flow if it started it; any dismissal clears the field.
	 */
	private void createSingleChromecastDialog()
	{

		final MediaRouter.RouteInfo info =
				MSVHeuristicManager.getInstance().getChromeCastManager()
				.getDevices().get(0);

		chromecastDetectedDialog =
			new MSVChromecastDetectedDialog(MSVBaseActivity.getActivity(), false);
		chromecastDetectedDialog.setDeviceText(info.getName(), info.getDescription());
		chromecastDetectedDialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (chromecastDetectedDialog != null)
				{
					chromecastDetectedDialog.dismiss();
					chromecastDetectedDialog = null;
				}

				// Connects to the device captured when the dialog was built, the one shown in the text.
				if (MSVChromeCastManager.checkGooglePlayServices())
				{
					MSVBaseActivity.showChromecastConnectingDialog();
					MSVHeuristicManager.getInstance().getChromeCastManager().connectDevice(info);
				}
			}
		});
		chromecastDetectedDialog.setOnCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (chromecastDetectedDialog != null)
				{
					chromecastDetectedDialog.dismiss();
					chromecastDetectedDialog = null;
				}

				if (fromPlayButton)
				{

					handlePlayButton();

				}
			}
		});
		chromecastDetectedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				chromecastDetectedDialog = null;
			}
		});
		chromecastDetectedDialog.show();
	}

	/**
	 * Same handling as the single-device dialog, except that confirm opens the activity's full
	 * device list instead of connecting.
	 */
	private void createMultiChromecastDialog()
	{
		chromecastDetectedDialog =
			new MSVChromecastDetectedDialog(MSVBaseActivity.getActivity(), true);
		chromecastDetectedDialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (chromecastDetectedDialog != null)
				{
					chromecastDetectedDialog.dismiss();
					chromecastDetectedDialog = null;
				}

				MSVBaseActivity.getActivity().showChromecastList();
			}
		});
		chromecastDetectedDialog.setOnCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (chromecastDetectedDialog != null)
				{
					chromecastDetectedDialog.dismiss();
					chromecastDetectedDialog = null;
				}

				if (fromPlayButton)
				{

					handlePlayButton();

				}
			}
		});
		chromecastDetectedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				chromecastDetectedDialog = null;
			}
		});
		chromecastDetectedDialog.show();
	}

	/**
	 * Intentionally left empty, so no cast menu icon is set here.
	 */
	@Override
	protected void setChromeMenuIcon()
	{

	}

	/**
	 * Updates the challenge badge whenever the challenge lists change.
	 */
	private BroadcastReceiver onChallengesUpdated = new BroadcastReceiver() {

			  @Override
              public void onReceive(Context context, Intent intent)
              {
                  updateChallengeIndicatorStatus();
              }
      	};

	/**
	 * With active challenges the badge is set to alpha 0, shows the total of all lists, fades in
	 * over 500 ms and starts animating at the end. Example: lists of sizes 2 and 1 show "3".
	 * Without challenges it stops animating, jumps to alpha 0 and runs a 500 ms fade to 0 that
	 * stops animating again.
	 */
	private void updateChallengeIndicatorStatus()
	{

		challengeIndicator.setShouldBounce(true);

		if (!MSVPlayerState.getInstance().hasActiveChallenges())
		{

			challengeIndicator.stopAnimating();
			ViewHelper.setAlpha(challengeIndicator, 0);

		}

		if (MSVPlayerState.getInstance().hasActiveChallenges())
		{

			ViewHelper.setAlpha(challengeIndicator, 0);

			int count = 0;

			Collection<List<MSVChallenge>> activeChallenges =
				MSVPlayerState.getInstance().getActiveChallengesList();

			for (List<MSVChallenge> challenges : activeChallenges)
			{

				count += challenges.size();

			}

			challengeIndicator.setText(String.valueOf(count));

			// A single target value animates from the current alpha, which was just set to 0.
			ObjectAnimator animator =
				ObjectAnimator.ofFloat(challengeIndicator, "alpha", 1.0f);
			animator.addListener(new Animator.AnimatorListener() {

										 @Override
									     public void onAnimationStart(Animator animation)
									     {

									     }

										 @Override
									     public void onAnimationRepeat(Animator animation)
									     {

									     }

										 @Override
									     public void onAnimationEnd(Animator animation)
									     {

									         challengeIndicator.startAnimating();

									     }

										 @Override
									     public void onAnimationCancel(Animator animation)
									     {

									     }
									});

			animator.setDuration(500).start();

		} else
		{

			ObjectAnimator animator =
				ObjectAnimator.ofFloat(challengeIndicator, "alpha", 0f);
			animator.addListener(new Animator.AnimatorListener() {

										 @Override
									     public void onAnimationStart(Animator animation)
									     {

									     }

										 @Override
									     public void onAnimationRepeat(Animator animation)
									     {

									     }

										 @Override
									     public void onAnimationEnd(Animator animation)
									     {
									    		challengeIndicator.stopAnimating();
									     }

										 @Override
									     public void onAnimationCancel(Animator animation)
									     {

									     }
									});

			animator.setDuration(500).start();

		}

	}

}
