/*
 * Shows one player's results after a dance: song and artist labels, total score, position, a star
 * rating revealed one star at a time, the coach image and a horizontal leaderboard fed by
 * MSVScoreResultsAdapter. The setters must fill the fields before onStart, which builds every view
 * from them, wires the buttons and registers two local broadcast receivers. onStop unregisters
 * those receivers and cancels pending star reveals, and onDestroyView then drops the adapter and
 * views and stops the day-marker animation loop. The first onStart after a dance also records a
 * challenge day through MSVCokeChallengeManager. It then picks at most one popup: a new-avatar
 * popup, the challenge popup or the video share dialog.
 */
package com.calranor.mobilerio;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVConfirmationDialog;
import com.calranor.mobilerio.customviews.MSVGradientTextView;
import com.calranor.mobilerio.customviews.MSVTintableButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.customviews.carousel.MSVScoreResultsAdapter;
import com.calranor.mobilerio.data.MSVCokeChallengeManager;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.data.MSVFacebookProfile;
import com.calranor.mobilerio.data.MSVPlayerScoreResult;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.data.MSVRateApp;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.network.MSVFuncFactory;
import com.calranor.mobilerio.network.MSVGameConnection;
import com.calranor.mobilerio.network.MSVJSONEvent;
import com.calranor.mobilerio.network.MSVServerConnectionManager;
import com.calranor.mobilerio.popups.MSVBaseFragment;
import com.calranor.mobilerio.popups.MSVCokeChallengeFragment;
import com.calranor.mobilerio.popups.MSVHighscoreCompareFragment;
import com.calranor.mobilerio.popups.MSVNewAvatarFragment;
import com.calranor.mobilerio.utility.MSVAvatarCollection;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVSoundManager;

import it.sephiroth.android.library.widget.HListView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onStart reads trackInfo, scoreResults, totalScore and the three indices without null or range
 * checks, so the caller must run every setter before the fragment starts.
 */
public class MSVScoreResultsFragment extends MSVBaseFragment {
    private MSVTrackInfo trackInfo;
    private int coachNumber;
    private List<MSVPlayerScoreResult> scoreResults;
    private int totalScore;
    private MSVScoreResultsAdapter scoreResultsAdapter;
    /**
     * startIndex, playerIndex and numPlayers go unchanged to the adapter; playerIndex is
     * zero-based, as the position label adds one to it.
     */
    private int startIndex;
    private int playerIndex;
    private int numPlayers;
    private MSVTintableButton continueButton;
    private MSVTintableButton compareButton;
    private MSVTintableButton shareButton;
    private MSVTintableButton cokeButton;

    private MSVConfirmationDialog confirmDialog = null;
    private HListView listView;

    /**
     * Holds the seven challenge day markers only while the challenge row is shown; the animation
     * callbacks treat null here as the signal to stop looping.
     */
    private View[] days = null;

    /**
     * Cleared in onDestroyView so the addAnimation1/addAnimation2 ping-pong ends instead of
     * restarting on views that are gone.
     */
    private boolean animate = true;

    /**
     * True only until the end of the first onStart, so a later restart of this fragment, such as
     * after a popup closes, does not register another challenge day.
     */
    private boolean afterDance = true;

    /**
     * Star reveals are posted here with delays; onStop removes every pending callback so none runs
     * after the fragment stops.
     */
    private Handler handler = new Handler();

    /**
     * Receives live leaderboard updates on the "scorePage" action while the fragment is started;
     * it is registered after the adapter exists and unregistered before onDestroyView nulls it, so
     * scoreResultsAdapter is set whenever this runs.
     */
    private BroadcastReceiver onScorePage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MSVJSONEvent ev = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
            JSONArray resultArray = null;
            int scoreIndex = 0;
            try {
                resultArray = ev.getJSONObject().getJSONArray("players");
                scoreIndex = ev.getJSONObject().getInt("scoreIndex");
                // The room's player count is taken from the size of the incoming "players" array
                // before the adapter is given the new results and scoreIndex; a missing key skips
                // both and only logs the exception.
                MSVDanceRoom.getInstance().setCurrentAmountOfPlayers(resultArray.length());
                scoreResultsAdapter.onNewScoreResults(scoreIndex, resultArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    // Handle a song being picked by a controller
    private BroadcastReceiver onNavRest =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A message without a "song" key leaves the room's current song unchanged and only
            // logs the exception.
            MSVJSONEvent ev = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
            String id = null;
            try {
                id = ev.getJSONObject().getString("song");
                MSVDanceRoom.getInstance().setCurrentSong(id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Routes the player onward, and the route depends on whether this device is the room's
     * controller.
     */
    private View.OnClickListener onContinue = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
            MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);

            // A non-controller returns to an existing waiting screen when popToFragment finds one.
            // Otherwise it unwinds to the dance room, or failing that to home, and then pushes a
            // fresh MSVWaitingForControllerFragment on top.
            if (!danceRoom.isController()) {
                if (!popToFragment(MSVWaitingForControllerFragment.class.getSimpleName())) {
                    if (!popToFragment(MSVDanceRoomFragment.class.getSimpleName()))
                        popToFragment(MSVHomeFragment.class.getSimpleName());

                    pushFragment(new MSVWaitingForControllerFragment());
                }
            } else {
                // The controller path suppresses the "RoomSelect" screen report before pushing the
                // song picker.
                MSVFlurryManager.getInstance().supressScreen("RoomSelect");
                pushFragment(new MSVPickNewSongFragment());
            }
            // Runs on both paths, after navigation has been queued.
            MSVRateApp.tryShowDialog();
        }
    };

    /**
     * Opens the highscore comparison popup for the current track.
     */
    private View.OnClickListener compare = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MSVHighscoreCompareFragment fragment = new MSVHighscoreCompareFragment();
            fragment.setTrack(trackInfo);
            MSVBaseActivity.createPopupFragment(fragment, true, false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_score_results, container, false);
    }

    /**
     * Runs after onStop, so receivers and delayed runnables are already gone; this releases the
     * adapter and views and stops the animation loop.
     */
    @Override
    public void onDestroyView() {
        scoreResultsAdapter = null;

        if (listView != null)
        {
            listView.setAdapter(null);
            listView = null;
        }

        // Setting animate false and days null together makes both animation-end listeners skip
        // their restart.
        animate = false;

        // clearAnimation cancels the running set on each marker before the array is dropped.
        if (days != null)
        {
            for (int i = 0; i < days.length; i++)
                days[i].clearAnimation();
            days = null;
        }


        // Clear touch listeners so we stop getting callbacks
        if (continueButton != null) {
            // Only continueButton is tested, because onStart assigns all four buttons together.
            continueButton.setOnClickListener(null);
            compareButton.setOnClickListener(null);
            shareButton.setOnClickListener(null);
            cokeButton.setOnClickListener(null);

            continueButton = null;
            compareButton = null;
            shareButton = null;
            cokeButton = null;


        }

        // The base class is called last, after this fragment's own references are released.
        super.onDestroyView();
    }

    /**
     * Called on every start, so a fresh adapter and fresh listeners are created each time, and the
     * receivers registered here are matched by onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        setBackEnabled(true);

        // The adapter gets the current score list and indices; later broadcasts update it through
        // onNewScoreResults.
        scoreResultsAdapter = new MSVScoreResultsAdapter(getActivity(), scoreResults, startIndex, playerIndex, numPlayers);

        listView = (HListView)getView().findViewById(R.id.score_results_leaderboard);

        // The selection sits one row before the player so the player is not at the very edge:
        // playerIndex 4 selects row 3, and playerIndex 0 gives max(-1, 0) = 0.
        listView.setAdapter(scoreResultsAdapter);
        // Make sure the player is visible in the list.
        listView.setSelection(Math.max(playerIndex - 1, 0));

        Typeface font = MSVViewUtility.getDefaultTypeface();
        TextView artistLabel = (TextView)getView().findViewById(R.id.score_results_artist_label);
        TextView songLabel = (TextView)getView().findViewById(R.id.score_results_song_label);
        MSVGradientTextView scoreLabel = (MSVGradientTextView)getView().findViewById(R.id.score_results_score_label);
        MSVGradientTextView positionLabel = (MSVGradientTextView)getView().findViewById(R.id.score_results_position_label);
        ImageView coachImage = (ImageView)getView().findViewById(R.id.score_results_coach);
        final ImageView starsImage = (ImageView)getView().findViewById(R.id.score_results_stars);
        continueButton = (MSVTintableButton)getView().findViewById(R.id.score_results_continue_button);
        compareButton = (MSVTintableButton)getView().findViewById(R.id.score_results_compare_btn);
        shareButton = (MSVTintableButton)getView().findViewById(R.id.score_results_fb_btn);
        cokeButton = (MSVTintableButton)getView().findViewById(R.id.coke_button);

        // Tapping the challenge button always opens the challenge popup, whether or not the
        // challenge row is visible.
        cokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Create coke challenge popup
                MSVCokeChallengeFragment cokeFragment = new MSVCokeChallengeFragment();
                MSVBaseActivity.createPopupFragment(cokeFragment, false, false);
            }
        });

        continueButton.setOnClickListener(onContinue);

        compareButton.setOnClickListener(compare);

        artistLabel.setTypeface(font);
        songLabel.setTypeface(font);
        scoreLabel.setTypeface(font);
        positionLabel.setTypeface(font);
        shareButton.setTypeface(font);
        continueButton.setTypeface(font);
        compareButton.setTypeface(font);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs the age check to pass; otherwise a dialog with localized text is
                // shown, and its neutral button has no listener, so it only closes.
                if (MSVPlayerState.doesPlayerFulFillAgeRequirement())
                    shareToFacebook(String.format(Locale.ENGLISH, "%d", totalScore));
                else
                    new AlertDialog.Builder(getActivity()).setMessage(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_Unavailable")).setNeutralButton(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_OK"), null).show();
            }
        });

        songLabel.setText(trackInfo.getSongName());
        artistLabel.setText(trackInfo.getSongArtist());
        scoreLabel.setText(String.format("%d", totalScore));
        // For playerIndex 2 the "[number]" placeholder becomes "3"; the label is hidden, but keeps
        // its space, when there is only one player.
        positionLabel.setText(MSVOasis.getInstance().getStringAndReplace("Phone_Generic_Text_Position", "[number]", Integer.toString(playerIndex + 1)));
        positionLabel.setVisibility(numPlayers > 1 ? View.VISIBLE : View.INVISIBLE);

        shareButton.setText(MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_Share"));
        continueButton.setText(MSVOasis.getInstance().getStringFromId("After_Dance_Button_Continue_Controller"));
        compareButton.setText(MSVOasis.getInstance().getStringFromId("After_Dance_Compare"));
        starsImage.setVisibility(View.INVISIBLE);

        // Shrinks the share button text to fit the given size, since the localized label length
        // varies.
        MSVViewUtility.shrinkTextToSize(shareButton, 84);

        DisplayMetrics displayMetrics = MSVBaseActivity.getActivity().getResources().getDisplayMetrics();
        int width;
        // On screens narrower than 330 pixels, both title labels are set to the screen width minus
        // 100 dp; for example, a 320-pixel screen gets 320 minus dpToPixels(100). Any exception is
        // swallowed, and the labels keep their layout widths.
        try
        {
            Class<?> c = DisplayMetrics.class;
            Field f = c.getField("widthPixels");
            width = f.getInt(displayMetrics);
            if (width < 330)
            {
                Context cont = MSVBaseActivity.getActivity().getApplicationContext();
                ViewGroup.LayoutParams param = artistLabel.getLayoutParams();
                param.width = width - MSVViewUtility.dpToPixels(100, cont);
                artistLabel.setLayoutParams(param);

                param = songLabel.getLayoutParams();
                param.width = width - MSVViewUtility.dpToPixels(100, cont);
                songLabel.setLayoutParams(param);
            }
        }
        catch (Exception e) { }


        // One star per full 2000 points, capped at five: 7350 gives 3, and 12000 gives 6, capped
        // to 5. A score under 2000 gives 0, so the stars image stays invisible.
        int stars = Math.min((int)Math.floor(totalScore / 2000), 5);
        for (int i = 1; i <= stars; i++) {

            final int starCount = i;
            // Star i is shown at i × 500 ms by swapping in the drawable named "stars" + i, so a
            // 3-star result shows stars1, stars2 and stars3 at 500, 1000 and 1500 ms. Only the
            // first reveal makes the image visible.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String starName = "stars" + String.valueOf(starCount);
                    int id = getResources().getIdentifier(starName, "drawable", getActivity().getApplicationInfo().packageName);

                    starsImage.setImageResource(id);
                    if (starCount == 1)
                        starsImage.setVisibility(View.VISIBLE);
                }
            }, i * 500);

        }

        coachImage.setImageDrawable(trackInfo.coachDrawable(coachNumber));

        // Score and position labels get the same gradient and a zero-offset shadow of radius 2.
        scoreLabel.setGradient(new int[] {0xFFFFFFE5, 0xFFFEDF80});
        scoreLabel.setUseGradient(true);
        scoreLabel.setShadowOffset(0.0f, 0.0f);
        scoreLabel.setShadowRadius(2.0f);
        scoreLabel.setUseShadow(true);

        positionLabel.setGradient(new int[] {0xFFFFFFE5, 0xFFFEDF80});
        positionLabel.setUseGradient(true);
        positionLabel.setShadowOffset(0.0f, 0.0f);
        positionLabel.setShadowRadius(2.0f);
        positionLabel.setUseShadow(true);

        // Both counters run on every onStart, not just the first one after a dance.
        MSVFlurryManager.getInstance().incrementConsecutiveDays();
        MSVFlurryManager.getInstance().screenShown("Score");

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());

        // Registered here and unregistered in onStop, so updates are only handled while the
        // fragment is started.
        lbm.registerReceiver(onScorePage, new IntentFilter("scorePage"));

        lbm.registerReceiver(onNavRest, new IntentFilter("navRest"));

        // newDay triggers the marker animation, showPopup requests the challenge popup, and
        // showVideoShare turns false whenever another popup is shown instead.
        boolean newDay = false;
        boolean showPopup = false;
        boolean showVideoShare = true;
        // The day is only counted on the first start after a dance, and only while the challenge
        // is running and not yet complete.
        if(afterDance && MSVCokeChallengeManager.isChallegeActive() && !MSVCokeChallengeManager.hasChallengeCriteriaBeenMet())
        {
            // A progress of zero before registering means this is the challenge's first day, so
            // the popup is shown.
            showPopup = MSVCokeChallengeManager.getChallengeProgress() == 0;;
            // registerDay reporting true means a new day was recorded, which marks newDay; if that
            // day completes the challenge, the unlock is sent to the game and the popup is forced
            // on.
            if (MSVCokeChallengeManager.registerDay()) {
                newDay = true;

                if (MSVCokeChallengeManager.hasChallengeCriteriaBeenMet()) {
                    // Unlock COKE dance in song menu
                    MSVGameConnection.getInstance().send(MSVFuncFactory.createUnlockCoke());

                    MSVFlurryManager.getInstance().unlockSong(MSVSongCollection.getInstance().getUnlockableCokeSong());
                    showPopup = true;
                }
            }
        }
        // Cleared so any later onStart of this same fragment skips the challenge registration
        // above.
        afterDance = false;

        // A newly unlocked avatar takes priority. Its popup is told whether to show the challenge
        // popup afterwards, and both local popup flags are cleared so nothing else opens now.
        if (MSVAvatarCollection.getInstance().unlockAvatar(trackInfo.getAvatarNumber(), true)) {
            MSVNewAvatarFragment frag = new MSVNewAvatarFragment();
            frag.setTrackInfo(trackInfo);
            frag.setShowCokeAfter(showPopup);
            MSVBaseActivity.createPopupFragment(frag, false, false);
            MSVFlurryManager.getInstance().unlockAvatar(Integer.toString(trackInfo.getAvatarNumber()));
            showVideoShare = false;
            showPopup = false;
        }

        // Reached only when no avatar popup claimed the screen.
        if (showPopup)
        {
            showVideoShare = false;
            //Create coke challenge popup
            MSVCokeChallengeFragment cokeFragment = new MSVCokeChallengeFragment();
            MSVBaseActivity.createPopupFragment(cokeFragment, false, false);
        }

        // The progress row appears only while the challenge is still incomplete, so it is hidden
        // right after the day that completes it.
        if (MSVCokeChallengeManager.isChallegeActive() && !MSVCokeChallengeManager.hasChallengeCriteriaBeenMet())
        {
            getView().findViewById(R.id.coke_holder).setVisibility(View.VISIBLE);
            final int day = MSVCokeChallengeManager.getChallengeProgress();
            final TextView cokeHeader = (TextView)getView().findViewById(R.id.coke_day_header);
            final TextView cokeLabel = (TextView)getView().findViewById(R.id.coke_day_label);
            cokeHeader.setTypeface(font);
            cokeLabel.setTypeface(font);
            cokeHeader.setText(MSVOasis.getInstance().getStringFromId("Phone_Coke_Challenge_PopUp_Day"));
            cokeLabel.setText(Integer.toString(day));

            // The seven marker views are kept in a field so the animation callbacks and
            // onDestroyView can reach them.
            days = new View[7];

            days[0] = getView().findViewById(R.id.coke_day1);
            days[1] = getView().findViewById(R.id.coke_day2);
            days[2] = getView().findViewById(R.id.coke_day3);
            days[3] = getView().findViewById(R.id.coke_day4);
            days[4] = getView().findViewById(R.id.coke_day5);
            days[5] = getView().findViewById(R.id.coke_day6);
            days[6] = getView().findViewById(R.id.coke_day7);

            int i;

            // The first `day` markers are shown, and they are animated only when this start
            // recorded a new day; with day 3, markers 0–2 animate and 3–6 are set GONE.
            for (i = 0; i < day; i++)
            {
                days[i].setVisibility(View.VISIBLE);

                if (newDay)
                    addAnimation1(i, day);
            }

            for (i = day; i < days.length; i++)
                days[i].setVisibility(View.GONE);
        }
        else
            getView().findViewById(R.id.coke_holder).setVisibility(View.GONE);

        if (showVideoShare)
            MSVBaseActivity.getActivity().showVideoShareDialog();
    }

    /**
     * First phase of an endless loop per marker. The set multiplies its two alphas, so with day 3
     * and i 1 the marker stays transparent until 500 ms, fades in by 1000 ms, holds, and fades out
     * from 1500 to 2000 ms. Markers therefore appear one after another and then all vanish
     * together.
     */
    private void addAnimation1(final int i, int day)
    {
        AnimationSet set = new AnimationSet(false);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The loop continues into the hold phase unless the view was destroyed, reading
                // the current progress again each round.
                if (animate && days != null)
                    addAnimation2(i, MSVCokeChallengeManager.getChallengeProgress());
            }
        });
        // This fade-out starts at day × 500 ms for every marker, which is after the last marker's
        // fade-in begins, since i < day.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
        alphaAnimation.setDuration(500L);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setStartOffset(day * 500);
        set.addAnimation(alphaAnimation);

        AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.0F, 1.0F);
        alphaAnimation1.setDuration(500L);
        alphaAnimation1.setFillBefore(true);
        alphaAnimation1.setFillAfter(true);
        alphaAnimation1.setInterpolator(new AccelerateInterpolator());
        alphaAnimation1.setStartOffset(i * 500);
        set.addAnimation(alphaAnimation1);

        days[i].clearAnimation();
        days[i].startAnimation(set);
    }

    /**
     * Second phase: the marker fades in over the first 500 ms and then holds fully visible. When
     * it ends, addAnimation1 runs again, so the cycle repeats until the view is destroyed.
     */
    private void addAnimation2(final int i, int day)
    {
        AnimationSet finalSet = new AnimationSet(false);
        finalSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animate && days != null)
                    addAnimation1(i, MSVCokeChallengeManager.getChallengeProgress());
            }
        });
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(1.0F, 1.0F);
        // The hold lasts (4 + day) × 500 ms after a 500 ms offset; with day 3 that is 3500 ms, so
        // the phase ends at 4000 ms.
        alphaAnimation2.setDuration((4 + day) * 500);
        alphaAnimation2.setFillAfter(true);
        alphaAnimation2.setInterpolator(new DecelerateInterpolator());
        alphaAnimation2.setStartOffset(500L);
        finalSet.addAnimation(alphaAnimation2);

        AlphaAnimation alphaAnimation3 = new AlphaAnimation(0.0F, 1.0F);
        alphaAnimation3.setDuration(500L);
        alphaAnimation3.setFillBefore(true);
        alphaAnimation3.setFillAfter(true);
        alphaAnimation3.setInterpolator(new AccelerateInterpolator());
        finalSet.addAnimation(alphaAnimation3);

        days[i].clearAnimation();
        days[i].startAnimation(finalSet);
    }

    /**
     * Undoes onStart's registrations; it must run before onDestroyView clears the adapter that the
     * receivers use.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Removing all callbacks with a null token cancels every star reveal still pending, since
        // those runnables call getResources and getActivity.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());

        lbm.unregisterReceiver(onScorePage);
        lbm.unregisterReceiver(onNavRest);

        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Queues and shows the video share dialog with the player's result for the current song.
     * @param score result of session that should be shared
     */
    private void shareToFacebook(String score){
        // Builds the payload for the video share dialog. On a JSONException nothing is queued or
        // shown, and the exception is only logged.
        JSONObject args = new JSONObject();
        try {
            args.put("name", MSVPlayerState.getInstance().getPlayerName());
            // The avatar field holds a profile image URL when the player has a linked profile
            // avatar, and the avatar number as a string otherwise.
            args.put("avatar", MSVPlayerState.getInstance().hasFacebookAvatar() ?
                                    MSVFacebookProfile.profileImageUrl(MSVPlayerState.getInstance().getUniqueId()) :
                                    String.valueOf(MSVPlayerState.getInstance().getAvatarNumber()));
            args.put("songIdent", trackInfo.getSongIdent());
            args.put("totalScore", String.valueOf(totalScore));
            args.put("songName", trackInfo.getSongName());
            String cover = MSVTrackInfo.imageFromSongIdent(trackInfo.getSongIdent());
            String url = "%s/songs/%s/assets/web/%s_small.jpg";
            // The thumbnail path joins the CDN base, the song ident and the cover name derived
            // from that ident into the small web image path.
            args.put("publicThumbUrl", String.format(Locale.ENGLISH, url, MSVServerConnectionManager.getInstance().getCdn(), trackInfo.getSongIdent(), cover));

            // The dialog is queued first and then shown, so the payload is in place before it is
            // displayed.
            MSVBaseActivity.getActivity().queueVideoShareDialog(args);
            MSVBaseActivity.getActivity().showVideoShareDialog();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back tells the game to continue before navigating locally.
     */
    @Override
    public void onBackPressed() {
        MSVGameConnection.getInstance().send(MSVFuncFactory.createNavContinueObject());

        // If a song selection screen is on the stack, the fragment returns to it. Otherwise it
        // unwinds to the dance room, or failing that to home, and pushes a new
        // MSVSongSelectionFragment.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!popToFragment(MSVSongSelectionFragment.class.getSimpleName())){
                    if (!popToFragment(MSVDanceRoomFragment.class.getSimpleName()))
                        popToFragment(MSVHomeFragment.class.getSimpleName());
                    pushFragment(new MSVSongSelectionFragment());
                }
            }
        });
    }

    public void setScoreResults(List<MSVPlayerScoreResult> scoreResults) {
        this.scoreResults = scoreResults;
    }

    /**
     * The coach number selects which coach drawable onStart shows from the track.
     */
    public void setTrackInfo(MSVTrackInfo trackInfo, int coachNumber) {
        this.trackInfo = trackInfo;
        this.coachNumber = coachNumber;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setPlayerIndex(int playerIndex) {
        this.playerIndex = playerIndex;
    }

    public void setNumPlayers(int numPlayers) {
        this.numPlayers = numPlayers;
    }
}
