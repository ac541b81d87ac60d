/*
 * Runs the home screen. On each start it rebinds the views and sets their localized text and
 * fonts, then decides whether to connect to the game server or first show the tutorial, the dancer
 * card creation popup or the Facebook sign-in popup. It starts decorative animations and listens
 * for local broadcasts about dancer card, Facebook profile, membership, song collection and
 * Chromecast failure events. As the heuristic manager's callback, it offers Chromecast dialogs
 * before the play flow goes on to room selection. The fields dialogInProgress, fromPlayButton,
 * confirmDialog and chromecastDetectedDialog carry state between clicks, dialogs and callbacks.
 * onStart registers the receivers and callback, onStop removes them, and onDestroyView drops the
 * view references.
 */
package com.calranor.mobilerio;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.chromecast.MSVChromecastDetectedDialog;
import com.calranor.mobilerio.chromecast.MSVHeuristicManager;
import com.calranor.mobilerio.chromecast.MSVHeuristicManagerCallback;
import com.calranor.mobilerio.chromecast.MSVHeuristicType;
import com.calranor.mobilerio.customviews.MSVAlertDialog;
import com.calranor.mobilerio.customviews.MSVConfirmationDialog;
import com.calranor.mobilerio.customviews.MSVGradientTextView;
import com.calranor.mobilerio.customviews.MSVTintableButton;
import com.calranor.mobilerio.customviews.MSVTintableImageButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.interfaces.MSVAvatarImageUpdate;
import com.calranor.mobilerio.network.MSVGameConnection;
import com.calranor.mobilerio.network.MSVServerConnectionManager;
import com.calranor.mobilerio.popups.MSVBaseFragment;
import com.calranor.mobilerio.popups.MSVCreateDancerCardFragment;
import com.calranor.mobilerio.popups.MSVFacebookSignInFragment;
import com.calranor.mobilerio.popups.MSVNavigationDialogFragment;
import com.calranor.mobilerio.popups.MSVNavigationDialogFragment.PopupPriority;
import com.calranor.mobilerio.popups.MSVTutorialFragment;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVPreferences;
import com.calranor.mobilerio.utility.MSVSoundManager;

import java.util.List;

/**
 * Suppresses the lint warning raised because OnTouchListeners are attached to the song list views
 * below without calling performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class MSVHomeFragment extends MSVBaseFragment implements MSVAvatarImageUpdate, MSVHeuristicManagerCallback
{
    /**
     * Set by showTutorialPopup and cleared by closeTutorialPopup; showTutorialUrl forwards only
     * while it is non-null.
     */
    private MSVTutorialFragment         tutorialFragment = null;
    private ImageView                   VIPglow;
    private ImageView                   profileImage;
    private MSVGradientTextView         profileLabel;
    private ImageView                   bling;
    private MSVGradientTextView         vipLabel;
    private RelativeLayout              songListContainer;
    private TextView                    songListBannerText;
    private MSVTintableButton           songsButton;
    private TextView                    songCountLabel;
    private MSVTintableImageButton      shopButton;
    private MSVTintableImageButton      friendsButton;
    private MSVTintableButton           playButton;
    private MSVTintableImageButton      infoButton;
    private Button                      privacyButton;
    private MSVTintableImageButton      profileButton;
    /**
     * Set once showFacebookPopup runs. On a later onStart it keeps the profile label text and
     * makes the server connection branch apply.
     */
    private boolean                     didShowFacebookPopup = false;
    /**
     * While true, play button clicks are ignored. It is cleared by setDialogInProgress, by onStop
     * when it dismisses a dialog, and by the multi-device Chromecast dialog's dismiss listener.
     */
    private boolean                     dialogInProgress = false;
    /**
     * Written by onAllSongsButtonTouch on ACTION_UP and read by onAllSongsButtonClick. The click
     * fires after the touch listener returns, so the flag reflects that same gesture.
     */
    private boolean                     validSongListClick = false;
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper. onStop
     * removes every pending runnable it holds.
     */
    private Handler                     handler = new Handler();
    /**
     * The suggested-room prompt. It is set to null by its confirm and cancel buttons, by its
     * dismiss listener and by onStop, so a non-null value means the prompt is still showing.
     */
    private MSVConfirmationDialog       confirmDialog = null;
    private MSVAlertDialog              heuristicAlertDialog;
    /**
     * True only when the heuristic search was started by the play button. It decides whether a
     * non-Chromecast result, or cancelling a Chromecast dialog, continues to handlePlayButton.
     */
    private boolean                     fromPlayButton = false;
    //Chromecast
    private MSVTintableImageButton      chromecastButton;
    /**
     * Shared by the single-device and multi-device dialogs; only one of them is held at a time.
     */
    private MSVChromecastDetectedDialog chromecastDetectedDialog = null;
    
    /**
     * The layout is not attached to the container here (false), because the fragment manager adds
     * the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_home, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebinds every view and listener on each start, not once in onCreateView. After the binding
     * it may stop early; otherwise it registers receivers and runs the popup and connection
     * decision.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onStart()
    {
        super.onStart();
        // Drops any existing Chromecast connection and then registers this fragment, so heuristic
        // callbacks reach the home screen only while it is started; onStop sets the callback back
        // to null.
        MSVHeuristicManager.getInstance().disconnectChromecast();
        MSVHeuristicManager.getInstance().setHeuristicManagerCallback(this);
        // With back enabled, onBackPressed below finishes the whole activity.
        setBackEnabled(true);
        
        MSVOasis oasis = MSVOasis.getInstance();
        // getView() is non-null here because onCreateView always returns the inflated layout.
        playButton = (MSVTintableButton) getView().findViewById(R.id.home_play_button);
        profileButton = (MSVTintableImageButton) getView().findViewById(R.id.home_profile_button);
        friendsButton = (MSVTintableImageButton) getView().findViewById(R.id.home_btn_friends);
        shopButton = (MSVTintableImageButton) getView().findViewById(R.id.home_btn_shop);
        infoButton = (MSVTintableImageButton) getView().findViewById(R.id.home_btn_info);
        chromecastButton = (MSVTintableImageButton) getView().findViewById(R.id.home_chromecast_button);
        profileImage = (ImageView) getView().findViewById(R.id.home_profile_image);
        VIPglow = (ImageView) getView().findViewById(R.id.home_profile_glow);
        Typeface font = MSVViewUtility.getDefaultTypeface();
        profileLabel = (MSVGradientTextView) getView().findViewById(R.id.home_profile_label);
        vipLabel = (MSVGradientTextView) getView().findViewById(R.id.home_vip_label);
        bling = (ImageView) getView().findViewById(R.id.image_bling);
        TextView friendsLabel = (TextView) getView().findViewById(R.id.home_label_friends);
        TextView shopLabel = (TextView) getView().findViewById(R.id.home_label_shop);
        songListContainer = (RelativeLayout) getView().findViewById(R.id.song_list_banner_container);
        //on the view itself, to handle the empty areas
        songListContainer.setOnClickListener(onAllSongsButtonClick);
        // On touch listener for finding out if we clicked a transparent pixel or not
        songListContainer.setOnTouchListener(onAllSongsButtonTouch);
        //on the sticker, for the actual button
        songsButton = (MSVTintableButton) getView().findViewById(R.id.song_list_button);
        songsButton.setTypeface(font);
        songsButton.setOnClickListener(onAllSongsButtonClick);
        // On touch listener for finding out if we clicked a transparent pixel or not
        songsButton.setOnTouchListener(onAllSongsButtonTouch);
        //cool arc text label
        TextView songTextLabel = (TextView) getView().findViewById(R.id.song_list_text_label);
        songTextLabel.setTypeface(font);
        // Every visible string comes from MSVOasis by string id; the privacy button text uses its
        // separate legal-string lookup.
        songTextLabel.setText(oasis.getStringFromId("Phone_Store_VIP_Info_Banner"));
        songListBannerText = (TextView) getView().findViewById(R.id.song_list_banner_text);
        songListBannerText.setTypeface(font);
        songListBannerText.setText(oasis.getStringFromId("Phone_NoRoom_Songlist"));
        songCountLabel = (TextView) getView().findViewById(R.id.song_list_count_label);
        songCountLabel.setTypeface(font);
        
        shopLabel.setText(oasis.getStringFromId("Phone_Home_Screen_Button_Shop"));
        friendsLabel.setText(oasis.getStringFromId("Phone_Home_Screen_Button_Friends"));
        playButton.setText(oasis.getStringFromId("Phone_Home_Screen_Button_Start"));
        vipLabel.setText(oasis.getStringFromId("Phone_Generic_Text_VIP"));
        privacyButton = (Button) getView().findViewById(R.id.privacy_button);
        privacyButton.setText(oasis.getLegalString("Link_Text"));
        privacyButton.setOnClickListener(onPrivacyButtonClick);
        
        profileLabel.setTypeface(font);
        playButton.setTypeface(font);
        friendsLabel.setTypeface(font);
        shopLabel.setTypeface(font);
        vipLabel.setTypeface(font);
        
        // Stays hidden unless updateMembershipStatus finds a subscription or time pass.
        vipLabel.setVisibility(View.INVISIBLE);
        
        // Add the button touch listener
        infoButton.setOnClickListener(onInfoButtonClick);
        shopButton.setOnClickListener(onShopButtonClick);
        friendsButton.setOnClickListener(onFriendsButtonClick);
        playButton.setOnClickListener(onPlayButtonClick);
        profileButton.setOnClickListener(onProfileButtonClick);
        
        chromecastButton.setOnClickListener(onChromecastButtonClick);
        
        // Shows the Chromecast button only when the heuristic manager already reports found
        // devices; chromecastFound and chromecastLost keep it in step later.
        updateChromeButton();

        // Allow manual entry of an IP address if not in Release mode and if server is not already set
        if (!MSVApplication.isInReleaseMode() && !MSVServerFragment.hasEnteredIp())
        {
            // Outside release mode, the server IP entry screen is pushed until an address has been
            // entered.
            MSVServerFragment serverFragment = new MSVServerFragment();
            pushFragment(serverFragment);
        }


        // Don't load this stuff unless we actually validated the server.
        if (!MSVApplication.isInReleaseMode() && !MSVServerFragment.hasEnteredIp())
        {
            // Returning here skips analytics, receiver registration, membership styling,
            // animations and the connect and popup logic. onStop still runs its unregister calls
            // for this start.
            return;
        }

        MSVFlurryManager.getInstance().screenShown("Home");
        
        final LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        // Both this call and the one in onStop return the same process-wide LocalBroadcastManager,
        // so receivers registered through the application context here are unregistered there.
        bManager.registerReceiver(onDancercardUpdated, new IntentFilter("dancercardUpdated"));
        bManager.registerReceiver(onFacebookProfileChanged, new IntentFilter("kNotifFacebookProfileChanged"));
        bManager.registerReceiver(onMembershipStatusUpdated, new IntentFilter("kNotifMembershipStatusUpdated"));
        bManager.registerReceiver(onSongCollectionReceived, new IntentFilter("kNotifReceivedSongCollection"));
        bManager.registerReceiver(onHeuristicConnectionFailed, new IntentFilter("kNotifHeuristicConnectionFailed"));
        
        final MSVBaseActivity activity = (MSVBaseActivity)getActivity();

        // Update the membership status (silver vs gold)
        updateMembershipStatus();

        final MSVPlayerState player = MSVPlayerState.getInstance();
        final boolean hasEnteredPlayerName = player.isPlayerNameSet();
        final boolean shouldConnectToFacebook = activity.hasCachedFacebookSession();
        
        // A cached Facebook session without a loaded profile is reopened now. The argument is true
        // when no player name exists yet. The server connection then waits for
        // onFacebookProfileChanged.
        if (shouldConnectToFacebook && !player.hasFacebookProfile())
        {
            activity.openFacebookSession(!hasEnteredPlayerName);
        }
        
        // Animate in the characters
        animateCharacters();

        // On the first start, keep the song list hidden until it is animated in.
        if(MSVBaseActivity.getActivity().isStarting())
        {
            MSVBaseActivity.getActivity().setIsStarting(false);
            
            songListContainer.setVisibility(View.INVISIBLE);

        //Otherwise, resetup the songlist and UI as normal        
        }else{
            String songCount = ""+MSVSongCollection.getInstance().songListCount();
            songCountLabel.setText(songCount);
            songListContainer.setVisibility(View.VISIBLE);
        }
        //animate decorations
        startRotatingBlingStar();
        startRotatingSongsSticker();

        // Are we "in" the menu?
        if(MSVBaseActivity.getActivity().getNavigationPopup() != null) {
            // Yeah? Update the name only. Otherwise skip.
            if(hasEnteredPlayerName) {
                profileLabel.setText(MSVPlayerState.getInstance().getPlayerName());

                player.fetchAvatarImage(activity, MSVHomeFragment.this);
            }
            
        } else {
            // Don't show the Tutorial popup or try to connect to Facebook or the server
            // if we're already connected.
            if(!MSVGameConnection.getInstance().isOpen()) {
                // Reset the profile label.
                if(!didShowFacebookPopup) {
                    profileLabel.setText("");
                }

                // The age check comes first, so canShowFacebookPopup runs only for players who
                // meet it. When it returns true it records the showing and advances the stored
                // state, even if a branch other than showFacebookPopup is taken below.
                final boolean canShowPopup = MSVPlayerState.doesPlayerFulFillAgeRequirement() && canShowFacebookPopup();

                // Connect when the Facebook popup was already shown, or when a name exists and
                // either a cached session exists or the popup is not due. Example: a name is set,
                // there is no cached session and the popup is not due, so (true && (false ||
                // true)) leads to a connection attempt.
                if( didShowFacebookPopup ||
                        (hasEnteredPlayerName && (shouldConnectToFacebook || !canShowPopup)) )
                {
                    // If we connect to Facebook, we won't actually connect to the server yet.
                    if(!shouldConnectToFacebook || player.hasFacebookProfile()) {
                        // Try to connect
                        MSVServerConnectionManager.getInstance().connect(progressDialog, activity);
                    }

                } else if (MSVPreferences.getInstance().getInt("appTOSAccepted") == 0) {
                    // The 500 ms delay is cancelled by onStop, so the tutorial does not appear if
                    // the fragment stops first.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showTutorialPopup(false);
                        }
                    }, 500);

                } else if(!hasEnteredPlayerName) {
                    // Reached with the terms accepted and no player name, whether or not the
                    // Facebook popup is due.
                    showCreateDancerCardPopup();

                } else if(canShowPopup) {
                    // Here a name exists and there is no cached session, so true is passed and the
                    // popup is not marked as first time.
                    showFacebookPopup(hasEnteredPlayerName);
                }
            }

            // Always update the avatar image, just in case the image changed.
            if(hasEnteredPlayerName) {
                profileLabel.setText(MSVPlayerState.getInstance().getPlayerName());

                player.fetchAvatarImage(activity, MSVHomeFragment.this);
            }
        }
    }

    private void startRotatingBlingStar() {
        // Clears any earlier rotation so repeated starts do not leave an old Animation attached.
        bling.clearAnimation();
        final Animation    blingStarRotation;
        // Start the starburst animation
        blingStarRotation = new RotateAnimation(0, 360,
                                MSVViewUtility.dpToPixels(20, MSVApplication.getContext()),
                                MSVViewUtility.dpToPixels(20, MSVApplication.getContext()));

        blingStarRotation.setRepeatCount(Animation.INFINITE);
        // One full turn takes 20 seconds; the linear interpolator keeps the speed constant, and
        // with the infinite repeat it never stops by itself.
        blingStarRotation.setDuration(20000);
        blingStarRotation.setInterpolator(new LinearInterpolator());
        // setAnimation attaches the animation without a start time, so it begins when the view is
        // next drawn.
        bling.setAnimation(blingStarRotation);
    }
    
    /**
     * Start rotate animation on songs sticker.
     */
    private void startRotatingSongsSticker() {
        // Uses a property animator on the view's rotation property, unlike the bling star, which
        // uses a view Animation.
        songsButton.clearAnimation();
        final ObjectAnimator rotationAnimation;
        rotationAnimation = ObjectAnimator.ofFloat(songsButton, "rotation", 0, 360);
        rotationAnimation.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimation.setInterpolator(new LinearInterpolator());
        // One turn every 12 seconds, repeating forever at constant speed.
        rotationAnimation.setDuration(12000);
        rotationAnimation.start();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        // A null token removes every pending runnable and message, including the delayed character
        // slides and the delayed tutorial popup.
        handler.removeCallbacksAndMessages(null);
        
        // Clean up running animations
        bling.clearAnimation();
        songsButton.clearAnimation();
        songListContainer.clearAnimation();
        
        // Stops avatar results from reaching this fragment after it stops.
        MSVPlayerState.getInstance().removeCallback(this);
        
        // Dismissing either open dialog also clears dialogInProgress, so play is not left blocked
        // when the screen starts again.
        if (confirmDialog != null)
        {
            confirmDialog.dismiss();
            confirmDialog = null;
            // Reset the dialog in progress state.
            dialogInProgress = false;
        }
        
        if (chromecastDetectedDialog != null)
        {
            chromecastDetectedDialog.dismiss();
            chromecastDetectedDialog = null;
            // Reset the dialog in progress state.
            dialogInProgress = false;
        }
        // The manager is told to stop before the callback is cleared, matching the order used in
        // onStart.
        MSVHeuristicManager.getInstance().onStop();
        MSVHeuristicManager.getInstance().setHeuristicManagerCallback(null);
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
        bManager.unregisterReceiver(onDancercardUpdated);
        bManager.unregisterReceiver(onMembershipStatusUpdated);
        bManager.unregisterReceiver(onFacebookProfileChanged);
        bManager.unregisterReceiver(onSongCollectionReceived);
        bManager.unregisterReceiver(onHeuristicConnectionFailed);
    }
    
    /**
     * Check whether the 'Log in with Facebook' popup can be shown again.
     *
     * @return true if enough time has passed since the last time the popup was shown
     * (one day, then three days, then seven days), false otherwise.
     */
    private boolean canShowFacebookPopup() {
        // Seconds in one day; every interval below is in seconds.
        final long daysToSeconds = 86400;
        final long threeDays = 3*daysToSeconds;
        final long sevenDays = 7*daysToSeconds;
        long duration = 0L;
        int state = MSVPreferences.getInstance().getInt("FacebookPopup_ShowState");
        long timestamp = MSVPreferences.getInstance().getLong("FacebookPopup_Timestamp");
        long currentTime = System.currentTimeMillis();
        
        // A stored 0 means no timestamp was ever saved. The current time becomes the reference, so
        // the first popup can appear no sooner than one day after the first check.
        if (timestamp==0.0)
        {
            timestamp = currentTime;
            MSVPreferences.getInstance().setLong("FacebookPopup_Timestamp", currentTime);
        }
        // Converts the millisecond difference to whole seconds. Example: a stamp saved 2 days ago
        // with state 1 gives 172800, which is below 259200, so nothing is shown.
        duration = ( currentTime - timestamp)/1000;
        
        boolean show = false;
        
        // Only states 0, 1 and 2 can show the popup, after 1, 3 and 7 days. After the third
        // showing the state reaches 3 and this method returns false from then on.
        if (state==0)
        {
            if (duration >= daysToSeconds)
                show = true;
        }
        else if (state==1)
        {
            if (duration >= threeDays)
                show = true;
        }
        else if (state==2)
        {
            if (duration >= sevenDays)
                show = true;
        }
        // Each showing restarts the clock and moves to the next, longer interval. Example: state 0
        // with 90000 seconds elapsed shows the popup and stores state 1, so the next one needs 3
        // days.
        if (show)
        {
            MSVPreferences.getInstance().setLong("FacebookPopup_Timestamp", currentTime);
            state++;
            MSVPreferences.getInstance().setInt("FacebookPopup_ShowState", state);
        }

        return show;
    }
    
    private void animateCharacters()
    {
        // Both figures are hidden at once and slide in later, the guy after 100 ms and the girl
        // after 300 ms.
        final ImageView guyImageView = (ImageView)getView().findViewById(R.id.home_guy);
        final ImageView girlImageView = (ImageView)getView().findViewById(R.id.home_girl);
        
        guyImageView.setVisibility(View.INVISIBLE);
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run()
            {
                // Sizes are read inside the delayed runnable, when layout has normally run; before
                // layout getWidth returns 0 and the slide would cover no distance. Example: a 300
                // by 400 image starts 300 px left and 100 px up, then moves to its place over 700
                // ms.
                final TranslateAnimation guyAnimation = new TranslateAnimation(-guyImageView.getWidth(), 0, -guyImageView.getHeight()/4, 0);
                guyAnimation.setDuration(700);
                guyImageView.startAnimation(guyAnimation);
                // Made visible only as its slide starts, so it does not appear in its final spot
                // first.
                guyImageView.setVisibility(View.VISIBLE);
            }
        },100);
        girlImageView.setVisibility(View.INVISIBLE);
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run()
            {
                // Mirrors the guy's slide, entering from the right by its own width and from a
                // quarter of its height above.
                final TranslateAnimation girlAnimation = new TranslateAnimation(girlImageView.getWidth(), 0, -girlImageView.getHeight()/4, 0);
                girlAnimation.setDuration(700);
                girlImageView.startAnimation(girlAnimation);
                girlImageView.setVisibility(View.VISIBLE);
            }
        },300);
    }

    private void animateSongsList() {
        // With zero songs nothing happens, so a list hidden on first start stays hidden.
        int songCount = MSVSongCollection.getInstance().songListCount();
        if (songCount > 0) {
            songCountLabel.setText(""+songCount);
            songListContainer.clearAnimation();
            // Slide the song list in from above
            TranslateAnimation songListAnimation = new TranslateAnimation(0, 0, -songListContainer.getHeight(), 0);
            songListAnimation.setDuration(700);
            songListAnimation.setFillAfter(true);
            songListContainer.startAnimation(songListAnimation);
            songListContainer.setVisibility(View.VISIBLE);
        }
    }
    
    public void showTutorialPopup(boolean isShownFromSettings)
    {
        // The shown-from-settings flag decides, in closeTutorialPopup, whether closing also
        // records terms acceptance and chains to the next popup.
        tutorialFragment = new MSVTutorialFragment();
        tutorialFragment.setIsShownFromSettings(isShownFromSettings);
        MSVBaseActivity.createPopupFragment(tutorialFragment, false, false, 0);
    }
    
    public void closeTutorialPopup()
    {
        // Expects a navigation popup and a tutorial to be open; both are closed before any
        // follow-up popup is created.
        MSVBaseActivity act = (MSVBaseActivity) getActivity();

        final MSVNavigationDialogFragment navFragment = act.getNavigationPopup();
        navFragment.close();
        tutorialFragment.close();
        // A tutorial opened from settings only closes. A first-run tutorial stores acceptance and
        // then shows the Facebook popup if it is due, or else the dancer card creation popup.
        if (!tutorialFragment.isShownFromSettings()) {
            //Set prefs that we accepted ToS, or we will pop up again.
            MSVPreferences.getInstance().setInt("appTOSAccepted", 1);
            // We might want to show the dancercard popup or Facebook popup after the tutorial is closed.
            if(MSVPlayerState.doesPlayerFulFillAgeRequirement() && canShowFacebookPopup()) {
                showFacebookPopup(false);
            } else {
                showCreateDancerCardPopup();
            }
        }
        // Cleared so showTutorialUrl does nothing once the tutorial is gone.
        tutorialFragment = null;
    }

    private void showCreateDancerCardPopup() {
        // Opened as a new, first-time dancer card with above-normal popup priority.
        MSVCreateDancerCardFragment frag = new MSVCreateDancerCardFragment();
        frag.setIsCreatingNewDancerCard(true);
        frag.setFirstTime(true);
        MSVBaseActivity.getActivity().createPopupFragment(frag, false, true, PopupPriority.ABOVE_NORMAL);
    }

    public void showFacebookPopup(boolean hasEnteredPlayerName)
    {
        MSVFacebookSignInFragment frag = new MSVFacebookSignInFragment();
        // First time is the inverse of hasEnteredPlayerName, so a player without a name sees the
        // first-time version.
        frag.setFirstTime(!hasEnteredPlayerName);
        final MSVNavigationDialogFragment popup = MSVBaseActivity.getActivity().createPopupFragment(frag, true, false, 20, PopupPriority.ABOVE_NORMAL);
        // Closing the popup runs the fragment's skipFacebook action.
        popup.setCloseAction(frag.skipFacebook);
        // Marks the popup as shown, so the next onStart keeps the profile label and takes the
        // connect branch.
        didShowFacebookPopup = true;
    }
    
    public void setDialogInProgress(boolean aValue)
    {
        dialogInProgress = aValue;
    }
    
    private void handlePlayButton() {
        // With a suggested room the player is asked to join it; otherwise the room screen opens
        // directly.
        if (MSVDanceRoom.getInstance().hasSuggestedRoom())
        {
            createConfirmDialog();
        } else {
            final MSVDanceRoomFragment frag = new MSVDanceRoomFragment();
            pushFragment(frag);
        }
    }
    
    private OnClickListener onAllSongsButtonClick = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Clicks do nothing until the player has a non-empty unique id, and then only if the
            // last ACTION_UP passed the hit test.
            if(MSVPlayerState.getInstance().getUniqueId().length() != 0)
            {
                if (validSongListClick == true)
                {
                    final MSVBaseActivity act = (MSVBaseActivity)getActivity();
                    act.openAllSongsPopup();
                }
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private OnTouchListener onAllSongsButtonTouch = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Only the finger-up position is tested; it is recorded as fractions of the
            // container's width and height.
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                Log.v("click", (event.getX()/songListContainer.getWidth())+","+(event.getY()/songListContainer.getHeight()));
                // A touch on the sticker always counts. On the container it counts only inside the
                // triangle where x fraction plus y fraction is at most 1 (the top-left half).
                // Example: (0.3, 0.5) sums to 0.8 and counts; (0.7, 0.6) sums to 1.3 and is
                // ignored.
                if (v == songsButton || (event.getX()/songListContainer.getWidth() + event.getY()/songListContainer.getHeight())<=1) {
                    validSongListClick = true;
                }
                else
                {
                    validSongListClick = false;
                }
            }
            // Returning false lets the view's own click handling run after this, and that handling
            // reads validSongListClick.
            return false; //this is to pass the touch down
        }
    };

    private OnClickListener onShopButtonClick = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Like the other menu buttons, does nothing while the unique id is empty; the argument
            // names the source that opened the time pass popup.
            if(MSVPlayerState.getInstance().getUniqueId().length() == 0) return;
            
            final MSVBaseActivity act = (MSVBaseActivity)getActivity();
            act.openTimePassPopup("MainScreen_Button");
        }
    };
    private OnClickListener onPrivacyButtonClick = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(MSVPlayerState.getInstance().getUniqueId().length() == 0) return;
            
            final MSVBaseActivity act = (MSVBaseActivity)getActivity();
            act.openPrivacyPopup();
        }
    };
    private OnClickListener onFriendsButtonClick = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(MSVPlayerState.getInstance().getUniqueId().length() == 0) return;
            // Plays a random validation sound before toggling the sliding friends menu.
            MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);
            toggleSlidingMenu();
            
        }
    };
    private OnClickListener onInfoButtonClick = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(MSVPlayerState.getInstance().getUniqueId().length() == 0) return;
            
            final MSVBaseActivity act = (MSVBaseActivity)getActivity();
            // Passes this fragment to the settings popup.
            act.openSettingsPopup(MSVHomeFragment.this);
        }
    };
    private OnClickListener onPlayButtonClick = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Ignored while a dialog is in progress or the unique id is empty. The answer comes
            // back through foundHeuristicWithType, where fromPlayButton decides whether the play
            // flow continues.
            if(!dialogInProgress && MSVPlayerState.getInstance().getUniqueId().length() != 0) {
                MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);
                fromPlayButton = true;
                MSVHeuristicManager.getInstance().determinedSecondScreen();
            }
        }
        
    };
    
    
    private OnClickListener     onChromecastButtonClick     = new OnClickListener()
                                                            {
        @Override
        public void onClick(View v)
        {
            // Clears fromPlayButton so that cancelling a Chromecast dialog opened afterwards does
            // not start the play flow.
            fromPlayButton = false;
            MSVBaseActivity.getActivity().showChromecastList();
        }

                                                            };

    private OnClickListener     onProfileButtonClick        = new OnClickListener()
                                                            {
        @Override
        public void onClick(View v)
        {
            if(MSVPlayerState.getInstance().getUniqueId().length() == 0) return;
            
            final MSVBaseActivity act = (MSVBaseActivity)getActivity();
            // Guarded by a non-empty unique id, like the other menu buttons.
            act.openDancercard();
        }
    };

    /** Tracks Facebook profile changes. */
    private BroadcastReceiver onFacebookProfileChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("FBProfileChanged","MSVHomeFragment");
            // Unregisters itself first, so only the first profile change after each start is
            // handled; the unregister in onStop then has nothing left to remove.
            LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(this);
            MSVHomeFragment.this.updateUI();
            
            final MSVBaseActivity baseActivity = (MSVBaseActivity) getActivity();
            
            // While a popup is open the connection is not started here; the profile label and
            // avatar are still refreshed above.
            if (baseActivity.getNavigationPopup() != null)
            {
                // A popup is open, so don't connect yet.
                Log.d("onFBProfile", "Popup is present, don't connect just yet!");
            }
            else
            {
                // Connect if we have a Facebook profile and aren't connected yet.
                final MSVPlayerState player = MSVPlayerState.getInstance();
                // Finishes the connection that onStart deferred while a cached Facebook session
                // was still loading its profile.
                if (player.hasFacebookProfile() && !MSVGameConnection.getInstance().isOpen())
                {
                    MSVServerConnectionManager.getInstance().connect(
                            MSVHomeFragment.this.progressDialog, baseActivity);
                }
            }
        }
    };
    
    /** Occurs when the membership status of the player has been updated.
     */
    private BroadcastReceiver onMembershipStatusUpdated =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only registered after the views are bound in onStart, so the view fields used by
                // updateMembershipStatus are set when this runs.
                updateMembershipStatus();
            }
        };
    
    /** Occurs when the song collection has been received from server.
     * 
     */
    private BroadcastReceiver onSongCollectionReceived =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Reveals the song list with its slide-in, and only if the collection holds at
                // least one song.
                animateSongsList();
            }
        };
    
    /** Listens for dancercard update broadcasts */
    private BroadcastReceiver onDancercardUpdated =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("onDancercardUpdated", "updateUI()");
                // Refreshes the name label and requests the avatar again.
                MSVHomeFragment.this.updateUI();
            }
        };

    /** Listens for failed chromecast connection broadcasts */
    private BroadcastReceiver   onHeuristicConnectionFailed = new BroadcastReceiver()
                                                            {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Repeated failure broadcasts while the alert is up do not stack a second alert. The
            // field is cleared only from the confirm button or in onDestroyView.
            if (heuristicAlertDialog == null)
            {
                // The error extra is only logged; the player sees a fixed localized Chromecast
                // error text.
                final String error = intent.getStringExtra("error");
                // Closes the current popup before the alert so the two do not overlap.
                MSVBaseActivity.getActivity().dismissCurrentPopup();
                Log.d("onHeuristicConnectionFailed", error);
                heuristicAlertDialog = new MSVAlertDialog(MSVBaseActivity.getActivity(), false);
                heuristicAlertDialog.setDialogText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_Error"));
                heuristicAlertDialog.setOnConfirmListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        heuristicAlertDialog.dismiss();
                        heuristicAlertDialog = null;
                    }
                });
                heuristicAlertDialog.show();
            }
        }
    };

    /**
     * Update the UI state based on the current player state.
     */
    private void updateUI()
    {
        // Needs profileLabel to be bound; it is called only from receivers that are registered
        // after binding.
        profileLabel.setText(MSVPlayerState.getInstance().getPlayerName());

        MSVPlayerState.getInstance().fetchAvatarImage(MSVBaseActivity.getActivity(), MSVHomeFragment.this);
    }

    public void showTutorialUrl(String url)
    {
        // Does nothing when no tutorial is open.
        if(tutorialFragment != null)
        {
            tutorialFragment.showUrl(url);
        }
    }

    public void hideSongList()
    {
        songListContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroyView()
    {
        // Drops view references after the view is torn down; the avatar callbacks check
        // profileImage for null for this reason.
        profileLabel = null;
        vipLabel = null;
        profileImage = null;

        // Dismisses any Chromecast error alert still showing, then clears the field in all cases.
        if (heuristicAlertDialog != null)
        {
            heuristicAlertDialog.dismiss();
        }
        heuristicAlertDialog = null;

        if(VIPglow != null)
        {
            // Leaves the glow's visibility matching the current membership before its animation is
            // cleared and the reference dropped.
            VIPglow.setVisibility(MSVPlayerState.getInstance().hasMembership() ? View.VISIBLE : View.GONE);
            VIPglow.clearAnimation();
            VIPglow = null;
        }
        
        if(bling != null)
        {
            bling.clearAnimation();
            bling = null;
        }
        
        // playButton stands for the whole group of buttons bound in onStart; if onStart never ran,
        // all of them are skipped together.
        if(playButton != null)
        {
            playButton.setOnClickListener(null);
            privacyButton.setOnClickListener(null);
            friendsButton.setOnClickListener(null);
            shopButton.setOnClickListener(null);
            infoButton.setOnClickListener(null);
            profileButton.setOnClickListener(null);
            songListContainer.setOnClickListener(null);
            songListContainer.setOnTouchListener(null);
            songsButton.setOnClickListener(null);
            songsButton.setOnTouchListener(null);
            chromecastButton.setOnClickListener(null);
            
            songsButton.clearAnimation();
            songListContainer.clearAnimation();

            playButton = null;
            privacyButton = null;
            friendsButton = null;
            shopButton = null;
            infoButton = null;
            profileButton = null;
            songListContainer = null;
            songsButton = null;
            chromecastButton = null;
        }
        
        // Called last, after the listeners and animations on the old views are released.
        super.onDestroyView();
    }
    
    /**
     * Update the membership status (determines silver vs gold).
     */
    public void updateMembershipStatus()
    {
        final MSVPlayerState player = MSVPlayerState.getInstance();
        // VIP means either a subscription or a time pass; it chooses the gold or silver look.
        final boolean hasVIP = player.hasSubscription() || player.hasTimepass();
        profileLabel.setUseGradient(hasVIP);
        profileLabel.invalidate();
        
        if(hasVIP)
        {
            vipLabel.setVisibility(View.VISIBLE);
            
            vipLabel.setUseGradient(hasVIP);
            vipLabel.invalidate();
            
            // Gold dancer card button for VIP players; the else branch uses the silver one.
            profileButton.setImageResource(R.drawable.btn_dancer_card);
            
            VIPglow.clearAnimation();
            // Pulses the glow between 10% and 70% opacity, 700 ms each way; reverse repeat makes
            // it fade back and forth indefinitely.
            final AlphaAnimation fadein = new AlphaAnimation(0.1f, 0.7f);
            fadein.setDuration(700);
            fadein.setRepeatCount(Animation.INFINITE);
            fadein.setRepeatMode(Animation.REVERSE);
            fadein.setFillAfter(false);
            fadein.setInterpolator(new AccelerateDecelerateInterpolator());
            VIPglow.startAnimation(fadein);
        }
        else
        {
            vipLabel.setVisibility(View.INVISIBLE);
            
            profileButton.setImageResource(R.drawable.btn_dancer_card_silver);

            VIPglow.clearAnimation();
            // A zero-length animation from 0 to 0 alpha kept by fillAfter makes the glow invisible
            // without changing its visibility property.
            final AlphaAnimation hide = new AlphaAnimation(0.0f, 0.0f);
            hide.setDuration(0);
            hide.setFillAfter(true);
            VIPglow.startAnimation(hide);
        }
    }
    
    @Override
    public void onAvatarImageUpdateSuccess(Bitmap bitmap)
    {
        // The avatar fetch can finish after onDestroyView has set profileImage to null, so the
        // result is dropped in that case.
        if(profileImage != null)
        {
            profileImage.setImageBitmap(bitmap);
        }
    }
    @Override
    public void onAvatarImageUpdateError(Exception exception)
    {
        if(profileImage != null)
        {
            // On failure the image is cleared rather than left with a previous avatar.
            profileImage.setImageBitmap(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the home screen finishes the whole activity.
        getActivity().finish();
    };

    @Override
    public void foundHeuristicWithType(MSVHeuristicType aType) {
        // One or many Chromecast devices lead to the matching dialog, but only if the device list
        // is non-empty at this moment. Any other type continues to the room flow, and only when
        // the search came from the play button.
        switch (aType) {
            case MSVHeuristicTypeChromeCastOneDevice:
                    // This devices variable is declared in the first case but is in scope for the
                    // whole switch, so the second case assigns it again.
                    List<RouteInfo> devices = MSVHeuristicManager.getInstance().getChromeCastManager().getDevices();
                    if (devices.size()>0)
                    {
                        createSingleChromecastDialog();
                    }
                break;
            case MSVHeuristicTypeChromeCastMultipleDevices:
                devices = MSVHeuristicManager.getInstance().getChromeCastManager().getDevices();
                if (devices.size()>0)
                {
                    createMultiChromecastDialog();
                }
                break;
            default:
                if (fromPlayButton == true) {
                    handlePlayButton();
                }
                break;
        }
        
    }

    @Override
    public void chromecastFound() {
        // Lets the activity offer its Chromecast popup and reveals the home screen's own cast
        // button.
        MSVBaseActivity.tryShowChromePopup();
        chromecastButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void chromecastLost() {
        chromecastButton.setVisibility(View.GONE);
    }

    /**
     * Does nothing here; this screen shows its own cast button through updateChromeButton,
     * chromecastFound and chromecastLost.
     */
    @Override
    protected void setChromeMenuIcon() {
        
    }
    
    public void updateChromeButton() {
        chromecastButton.setVisibility(MSVHeuristicManager.getInstance().hasFoundDevices()? View.VISIBLE: View.GONE);
    }
    
    private void createConfirmDialog()
    {
        final MSVDanceRoom room = MSVDanceRoom.getInstance();
        // The suggested room number is put into the localized template. Example: room 5 turns
        // "[roomNr]" in the Join_Empty_Room text into "5".
        final int roomNumber = room.getSuggestedRoom();
        final String roomNumberStr = String.valueOf(roomNumber);
        final String popupMessage = MSVOasis.getInstance().getStringAndReplace("Join_Empty_Room", "[roomNr]", roomNumberStr);
        confirmDialog = new MSVConfirmationDialog(MSVBaseActivity.getActivity() );
        confirmDialog.setDialogText(popupMessage);
        confirmDialog.setOnConfirmListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                // The null check is needed because the dismiss listener below may already have
                // cleared the field.
                if (confirmDialog != null)
                {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                }
                // The room number captured when the dialog was built is joined, even though
                // confirmDialog is now null.
                room.tryJoiningRoom(String.valueOf(roomNumberStr));
            }
        });
        confirmDialog.setOnCancelListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (confirmDialog != null)
                {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                }

                // Declining the suggested room opens the room screen instead.
                MSVDanceRoomFragment frag = new MSVDanceRoomFragment();
                pushFragment(frag);
            }
        });
        // Clears the field however the dialog closes, including closings outside its buttons.
        confirmDialog.setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface aDialog)
            {
                confirmDialog = null;
            }
        });
        confirmDialog.show();
    }
    private void createSingleChromecastDialog()
    {
        // Uses the first device in the manager's list; foundHeuristicWithType calls this only
        // after checking the list is non-empty.
        final RouteInfo info = MSVHeuristicManager.getInstance().getChromeCastManager().getDevices().get(0);
        chromecastDetectedDialog = new MSVChromecastDetectedDialog(MSVBaseActivity.getActivity(), false );
        chromecastDetectedDialog.setDeviceText(info.getName(),info.getDescription());
        chromecastDetectedDialog.setOnConfirmListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (chromecastDetectedDialog != null)
                {
                    chromecastDetectedDialog.dismiss();
                    chromecastDetectedDialog = null;
                }
                // Shows the connecting dialog before the connection request starts.
                MSVBaseActivity.showChromecastConnectingDialog();
                // Connects to the device captured when the dialog was built, the one shown in the text.
                MSVHeuristicManager.getInstance().getChromeCastManager().connectDevice(info);
            }
        });
        chromecastDetectedDialog.setOnCancelListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (chromecastDetectedDialog != null)
                {
                    chromecastDetectedDialog.dismiss();
                    chromecastDetectedDialog = null;
                }
                // Cancelling continues to room selection only when the search was started by the
                // play button.
                if (fromPlayButton == true)
                    handlePlayButton();
            }
        });
        chromecastDetectedDialog.setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface aDialog)
            {
                chromecastDetectedDialog = null;
            }
        });
        chromecastDetectedDialog.show();
    }

    private void createMultiChromecastDialog()
    {
        // The true argument builds the many-devices variant, which has no single device text.
        chromecastDetectedDialog = new MSVChromecastDetectedDialog(MSVBaseActivity.getActivity(), true );
        chromecastDetectedDialog.setOnConfirmListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (chromecastDetectedDialog != null)
                {
                    chromecastDetectedDialog.dismiss();
                    chromecastDetectedDialog = null;
                }
                // Confirming opens the activity's Chromecast list so the player can choose a
                // device.
                MSVBaseActivity.getActivity().showChromecastList();
            }
        });
        chromecastDetectedDialog.setOnCancelListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (chromecastDetectedDialog != null)
                {
                    chromecastDetectedDialog.dismiss();
                    chromecastDetectedDialog = null;
                }
                // As in the single-device dialog, cancel goes on to room selection only for a
                // play-button search.
                if (fromPlayButton == true)
                    handlePlayButton();
            }
        });
        chromecastDetectedDialog.setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface aDialog)
            {
                chromecastDetectedDialog = null;
                // Unlike the single-device dialog, this dismissal also clears dialogInProgress so
                // the play button responds again.
                setDialogInProgress(false);
            }
        });
        chromecastDetectedDialog.show();
    }
}
