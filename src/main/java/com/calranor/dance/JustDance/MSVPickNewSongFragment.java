/*
 * Builds and runs the end-of-dance screen that suggests up to three songs in a center, left and
 * right slot, with continue and replay buttons beside them. On each start, filterSongs rebuilds
 * the shared songs list, then the slots and challenge badges are painted from it, local broadcast
 * receivers are registered, and the after-dance state is either sent to the gear connection or
 * left for the gear listener callback to send later. Every way out of the screen first goes
 * through either a free-trial popup followed by a 100 ms delayed action, or the interstitial ad
 * manager's continue callback. After that it sends navigation messages over the game connection
 * and pops or pushes fragments on the UI thread. Index order in songs is fixed: 0 is center, 1 is
 * left, 2 is right, and onStop undoes what onStart registered.
 */
package com.calranor.dance.JustDance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.challenge.MSVChallenge;
import com.calranor.dance.JustDance.customviews.MSVChallengeIndicator;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVCategoryTracks;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.gear.MSVGearConnection;
import com.calranor.dance.JustDance.gear.MSVGearListener;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.popups.FreeTrialPopupFragment;
import com.calranor.dance.JustDance.popups.MSVBaseFragment;
import com.calranor.dance.JustDance.utility.FreeTrialManager;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVInterstitialAdsManager;
import com.calranor.dance.JustDance.utility.MSVPreferences;
import com.calranor.dance.JustDance.utility.MSVSoundManager;
import com.calranor.dance.JustDance.utility.MSVThumbImageTransformation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own gear listener, so setUseGear and onGearEvent reach it only between the
 * setListener calls in onStart and removeListener in onStop.
 */
public class MSVPickNewSongFragment extends MSVBaseFragment implements MSVGearListener {

    private static int PICK_NEW_SONG_DUET = 2;
    private static int PICK_NEW_SONG_QUARTET = 4;

    private MSVChallengeIndicator challengeCenter;
    private MSVChallengeIndicator challengeLeft;
    private MSVChallengeIndicator challengeRight;

    /**
     * Shared by the challenge, favorite and category draws in filterSongs, so each start can show
     * a different set of suggestions.
     */
    private Random rand = new Random();
    /**
     * Ordered suggestions read by the slot click handlers, the badge updates and the duplicate
     * check; rebuilt by filterSongs and set to null in onDestroyView, which is why the click
     * handlers test for null.
     */
    private List<MSVPickSongData> songs = new ArrayList<MSVPickSongData>();
    /**
     * Ensures the after-dance state goes to the gear only once per start; cleared in onStop and
     * when the gear is switched off so it is sent again on the next start or re-enable.
     */
    private boolean hasSentToGear = false;

    /**
     * Pairs a track with the category id passed to playSong, which is either a real category id or
     * the "CHALLENGES" or "FAVORITES" label set in filterSongs.
     */
    public static class MSVPickSongData {
        private final String categoryID;
        private final MSVTrackInfo trackInfo;
        public MSVPickSongData(String aCategoryID, MSVTrackInfo aSong) {
            categoryID = aCategoryID;
            trackInfo = aSong;
        }

        public String getCategoryID() { return categoryID; }
        public MSVTrackInfo getTrackInfo() { return trackInfo; }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are only inflated here; lookups, listeners and contents are bound in onStart, so
        // they are refreshed on every start.
        return inflater.inflate(R.layout.fragment_pick_new_song, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Hidden while this screen is shown; onStop makes it visible again.
        MSVBaseActivity.getActivity().setActionBarVisible(false);

        // Both receivers must stay paired with the unregister calls in onStop, or a stopped
        // fragment would keep receiving broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMembershipStatusUpdated, new IntentFilter("kNotifMembershipStatusUpdated"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onChallengesUpdated, new IntentFilter("kNotifChallengesUpdated"));

        MSVFlurryManager.getInstance().screenShown("KeepDancing");

        // Three cases: if the gear is already in the after-dance state, nothing is resent and only
        // its button events are awaited; if a gear is connected, the state is sent now; otherwise
        // the listener waits for setUseGear(true) to send it.
        if (MSVGearConnection.getInstance().getCurrentState().equalsIgnoreCase("afterDance")) {
            hasSentToGear = true;
            MSVGearConnection.getInstance().setListener(this);
        } else {
            if (MSVGearConnection.getInstance().isGearConnected()) {
                setGearState();
                hasSentToGear = true;
            } else {
                MSVGearConnection.getInstance().setListener(this);
                hasSentToGear = false;
            }
        }

        View view = getView();

        View layoutCenter = view.findViewById(R.id.layout_center);

        layoutCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MSVSoundManager.getInstance().playMainValidation();
                // The center slot plays songs[0], so at least one suggestion must exist before a
                // tap does anything.
                if (songs != null && songs.size() > 0) {
                    MSVPickSongData data =  songs.get(0);
                    MSVFlurryManager.getInstance().setFreeTrialPopupPosition("Map_EndScreen_SuggestedSongs");
                    playSong(data.getCategoryID(), data.getTrackInfo().getSongIdent());
                }
            }
        });

        ImageView imageCenter = (ImageView) view.findViewById(R.id.image_center);
        TextView titleSongCenter = (TextView)view.findViewById(R.id.text_song_title_center);
        TextView titleArtistCenter = (TextView)view.findViewById(R.id.text_artist_center);
        challengeCenter = (MSVChallengeIndicator)view.findViewById(R.id.pick_new_challenge_center);

        View layoutLeft = view.findViewById(R.id.layout_left);

        layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MSVSoundManager.getInstance().playMainValidation();
                // The left slot maps to index 1 and needs at least two suggestions.
                if (songs != null && songs.size() > 1) {
                    MSVPickSongData data =  songs.get(1);
                    MSVFlurryManager.getInstance().setFreeTrialPopupPosition("Map_EndScreen_SuggestedSongs");
                    playSong(data.getCategoryID(), data.getTrackInfo().getSongIdent());
                }
            }
        });

        ImageView imageLeft = (ImageView) view.findViewById(R.id.image_left);
        TextView titleSongLeft = (TextView)view.findViewById(R.id.text_song_title_left);
        TextView titleArtistLeft = (TextView)view.findViewById(R.id.text_artist_left);
        challengeLeft = (MSVChallengeIndicator)view.findViewById(R.id.pick_new_challenge_left);

        View layoutRight = view.findViewById(R.id.layout_right);

        layoutRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MSVSoundManager.getInstance().playMainValidation();
                // The right slot maps to index 2 and needs all three suggestions.
                if (songs != null && songs.size() > 2) {
                    MSVPickSongData data =  songs.get(2);
                    MSVFlurryManager.getInstance().setFreeTrialPopupPosition("Map_EndScreen_SuggestedSongs");
                    playSong(data.getCategoryID(), data.getTrackInfo().getSongIdent());
                }
            }
        });

        ImageView imageRight = (ImageView) view.findViewById(R.id.image_right);
        TextView titleSongRight = (TextView)view.findViewById(R.id.text_song_title_right);
        TextView titleArtistRight = (TextView)view.findViewById(R.id.text_artist_right);
        challengeRight = (MSVChallengeIndicator)view.findViewById(R.id.pick_new_challenge_right);

        View btnContinue = view.findViewById(R.id.btn_continue);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the free-trial popup may be shown, it is opened and the continue steps run
                // 100 ms later. Otherwise the ad manager decides whether to show an ad and then
                // calls onContinue.
                if (FreeTrialManager.getInstance().isFreeTrialEnabled() && FreeTrialManager.getInstance().canShowMapsPlayedFreeTrialPopup()) {
                    MSVBaseActivity activity = (MSVBaseActivity) getActivity();
                    activity.createPopupFragment(new FreeTrialPopupFragment(), true, true, 0);
                    MSVFlurryManager.getInstance().setFreeTrialPopupPosition("Map_EndScreen_Continue");
                    // The Handler is created in a click callback on the UI thread, so the delayed
                    // runnable also runs there, and the nested runOnUiThread executes at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MSVSoundManager.getInstance().playBackValidation();
                            MSVGameConnection.getInstance().send(MSVFuncFactory.createNavContinueObject());
                            MSVBaseActivity.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // When popping back to song selection fails, the stack is
                                    // reset to home and a fresh song selection is pushed on top.
                                    if (!popToFragment("MSVSongSelectionFragment")) {
                                        popToFragment("MSVHomeFragment");
                                        pushFragment(SongSelectionFragment.newInstance(null));
                                    }
                                }
                            });
                        }
                    }, 100);
                } else {
                    MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(new MSVInterstitialAdsManager.PostAdHandler() {
                        @Override
                        public void onContinue() {
                            MSVSoundManager.getInstance().playBackValidation();
                            MSVGameConnection.getInstance().send(MSVFuncFactory.createNavContinueObject());
                            MSVBaseActivity.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!popToFragment("MSVSongSelectionFragment")) {
                                        popToFragment("MSVHomeFragment");
                                        pushFragment(SongSelectionFragment.newInstance(null));
                                    }
                                }
                            });
                        }
                    });
                }

            }
        });

        View btnReplay = view.findViewById(R.id.btn_replay);

        btnReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MSVFlurryManager.getInstance().setFreeTrialPopupPosition("Map_EndScreen_PlayAgain");
                MSVSoundManager.getInstance().playMainValidation();
                // Replay takes the song and category of the dance just finished from the dance
                // room and sends them through the same playSong path as a suggestion tap.
                String currentSong = MSVDanceRoom.getInstance().getCurrentSong();
                playSong(MSVDanceRoom.getInstance().getCurrentCategory(), currentSong);
            }
        });

        // Must run before the badge update and the slot painting below, since both read the list
        // it rebuilds.
        filterSongs();
        updateChallengeIndicators();

        // With no suggestions nothing is painted, and all three slots keep their inflated
        // contents.
        if (songs.size() > 0) {
            Context context = MSVApplication.getContext();
            MSVPlayerState.getInstance();

            // Sizes are given in dp and converted for this screen's density: the center image is
            // 118 dp square with 5 dp corners, and the side images are 74 dp with 2 dp corners.
            int borderRadiusCenter = MSVViewUtility.dpToPixels(5, context);
            int borderRadiusLeftRight = MSVViewUtility.dpToPixels(2, context);
            int imageSizeCenter = MSVViewUtility.dpToPixels(118, context);
            int imageSizeLeftRight = MSVViewUtility.dpToPixels(74, context);

            MSVTrackInfo trackCenter = songs.get(0).getTrackInfo();
            // Picasso loads the thumbnail from a local file, rounds its corners through the
            // transformation and scales it into a square of the computed size.
            Picasso.with(context).load(new File(trackCenter.getThumbImagePath())).transform(new MSVThumbImageTransformation().setRadius(borderRadiusCenter)).resize(imageSizeCenter, imageSizeCenter).into(imageCenter);

            titleArtistCenter.setText(trackCenter.getSongArtist());
            titleSongCenter.setText(trackCenter.getSongName());

            // Missing slots become INVISIBLE rather than GONE, so the layout keeps its spacing.
            // One suggestion hides both side slots; two suggestions hide only the right slot.
            if (songs.size() > 1) {
                MSVTrackInfo trackLeft = songs.get(1).getTrackInfo();
                Picasso.with(context).load(new File(trackLeft.getThumbImagePath())).transform(new MSVThumbImageTransformation().setRadius(borderRadiusLeftRight)).resize(imageSizeLeftRight, imageSizeLeftRight).into(imageLeft);

                titleArtistLeft.setText(trackLeft.getSongArtist());
                titleSongLeft.setText(trackLeft.getSongName());

                if (songs.size() > 2) {
                    MSVTrackInfo trackRight = songs.get(2).getTrackInfo();
                    Picasso.with(context).load(new File(trackRight.getThumbImagePath())).transform(new MSVThumbImageTransformation().setRadius(borderRadiusLeftRight)).resize(imageSizeLeftRight, imageSizeLeftRight).into(imageRight);
                    titleArtistRight.setText(trackRight.getSongArtist());
                    titleSongRight.setText(trackRight.getSongName());
                } else {
                    layoutRight.setVisibility(View.INVISIBLE);
                }
            } else {
                layoutLeft.setVisibility(View.INVISIBLE);
                layoutRight.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Restores the action bar hidden in onStart.
        MSVBaseActivity.getActivity().setActionBarVisible(true);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMembershipStatusUpdated);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onChallengesUpdated);

        // Stops gear callbacks for this fragment, and the flag reset lets the next onStart send
        // the state again.
        MSVGearConnection.getInstance().removeListener(this);

        hasSentToGear = false;
    }

    /**
     * Back follows the same two routes as the continue button but tags the popup position
     * differently, and it plays the back sound inside the UI runnable after the continue message
     * is sent.
     */
    @Override
    public void onBackPressed() {
        if (FreeTrialManager.getInstance().isFreeTrialEnabled() && FreeTrialManager.getInstance().canShowMapsPlayedFreeTrialPopup()) {
            MSVBaseActivity activity = (MSVBaseActivity) getActivity();
            activity.createPopupFragment(new FreeTrialPopupFragment(), true, true, 0);

            MSVFlurryManager.getInstance().setFreeTrialPopupPosition("Map_EndScreen_SongList");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MSVGameConnection.getInstance().send(MSVFuncFactory.createNavContinueObject());
                    MSVBaseActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MSVSoundManager.getInstance().playBackValidation();
                            if (!popToFragment("MSVSongSelectionFragment")) {
                                popToFragment("MSVHomeFragment");
                                pushFragment(SongSelectionFragment.newInstance(null));
                            }
                        }
                    });
                }
            }, 100);
        } else {
            MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(new MSVInterstitialAdsManager.PostAdHandler() {
                @Override
                public void onContinue() {
                    MSVGameConnection.getInstance().send(MSVFuncFactory.createNavContinueObject());
                    MSVBaseActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MSVSoundManager.getInstance().playBackValidation();
                            if (!popToFragment("MSVSongSelectionFragment")) {
                                popToFragment("MSVHomeFragment");
                                pushFragment(SongSelectionFragment.newInstance(null));
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends the after-dance payload with the scaled score, an isController flag that is always
     * true, and the controller name. A JSONException is only printed, so a partly filled object is
     * still sent, with this fragment as the listener.
     */
    private void setGearState() {
        JSONObject gearData = new JSONObject();

        try {
            gearData.put("score", MSVPlayerState.getInstance().getAfterDance().getPanels().getScaledScore());
            gearData.put("isController", true);
            gearData.put("playerName", MSVDanceRoom.getInstance().getControllerName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MSVGearConnection.getInstance().setState("afterDance", gearData, this);
    }

    /**
     * Builds at most three suggestions in priority order: one random active-challenge track, then
     * one random favorite, then one random track per category until the list holds three. It can
     * never exceed three, since at most two entries exist before the category loop and that loop
     * stops at three; it may end with fewer when there are few categories or duplicates.
     */
    private void filterSongs() {
        songs = new ArrayList<MSVPickSongData>();

        //get all songs from the collection
        MSVSongCollection collection = MSVSongCollection.getInstance();

        ArrayList<String> songKeys = collection.getAllSongIds();
        ArrayList<MSVTrackInfo> songsTmp = new ArrayList<MSVTrackInfo>(songKeys.size());
        for (String key : songKeys) {
            MSVTrackInfo track = collection.getTrackInfo(key);
            songsTmp.add(track);
        }

        MSVPlayerState playerState = MSVPlayerState.getInstance();

        //add a challenge song
        if (playerState.hasActiveChallenges()){
            //pick a challenge track
            ArrayList<String> challenges = playerState.getActiveChallengesKeys();
            // The list was just reset, so the challenge pick is always first and needs no
            // duplicate check; the challenge key is used directly as a track id.
            String trackID = challenges.get(rand.nextInt(challenges.size()));
            MSVTrackInfo track = collection.getTrackInfo(trackID);
            songs.add(new MSVPickSongData("CHALLENGES", track));
        }


        //Add a favorite song
        List<String> favs = playerState.getFavorites();
        if (favs != null && !favs.isEmpty()){
            // Copied so that removing a drawn id does not change the player's stored favorites.
            List<String> songIDs = new ArrayList<String>(favs);
            String songId = songIDs.get(rand.nextInt(songIDs.size()));
            MSVTrackInfo track = collection.getTrackInfo(songId);
            // A favorite matching the challenge track is dropped and one more is drawn without a
            // second check. For example, with favorites [A, B] and challenge A, drawing A removes
            // it and B is drawn from the one-element list.
            if (!trackContainsInList(track)){
                songs.add(new MSVPickSongData("FAVORITES", track));
            } else {
                songIDs.remove(songId);
                //is it still valid to choose another favorite ?
                if (songIDs.size() > 0){
                    songId = songIDs.get(rand.nextInt(songIDs.size()));
                    track = collection.getTrackInfo(songId);
                    songs.add(new MSVPickSongData("FAVORITES", track));
                }
            }
        }


        ArrayList<MSVCategoryTracks> categories = collection.getCategories();
        if (categories != null && categories.size() > 0){
            // Each category gets up to three draws from a copy of its tracks; a duplicate draw is
            // removed so it cannot repeat. For example, tracks [X, Y] with X already listed: X is
            // drawn and removed, then Y is drawn and added. Each category needs at least one
            // track, as nextInt(0) throws.
            for (MSVCategoryTracks cat : categories){
                ArrayList<MSVTrackInfo> catTracks = new ArrayList<MSVTrackInfo>(cat.getTracks());
                for (int i = 0; i < 3; i++){
                    MSVTrackInfo track = catTracks.get(rand.nextInt(catTracks.size()));
                    if (!trackContainsInList(track)){
                        songs.add(new MSVPickSongData(cat.getId(), track));
                        break;
                    }
                    catTracks.remove(track);
                    if (catTracks.size() == 0){
                        break;
                    }
                }
                // Stops scanning categories as soon as three suggestions exist, so later
                // categories are never sampled.
                if (songs.size() >= 3){
                    break;
                }
            }
        }
    }


    /**
     * Linear scan of songs that compares song idents with equals, so two track objects with the
     * same ident count as a duplicate; aTrack must not be null.
     */
    private boolean trackContainsInList(MSVTrackInfo aTrack){
        boolean res = false;
        for (MSVPickSongData data : songs){
            if (data.getTrackInfo().getSongIdent().equals(aTrack.getSongIdent())){
                res = true;
                break;
            }
        }
        return res;
    }


    /**
     * Each slot's badge shows the number of active challenges for that slot's song and animates,
     * or stops animating and hides when there are none. Badges for slots beyond the list size are
     * left as they were. Called from onStart and whenever the challenges broadcast arrives.
     */
    private void updateChallengeIndicators(){
        MSVPlayerState playerState = MSVPlayerState.getInstance();
        if (songs.size() > 0){

            //center
            MSVTrackInfo trackCenter = songs.get(0).getTrackInfo();
            List<MSVChallenge> challengesCenter = playerState.getActiveChallengesFromSongID(trackCenter.getSongIdent());
            if (challengesCenter==null || challengesCenter.isEmpty()){
                challengeCenter.stopAnimating();
                challengeCenter.setVisibility(View.INVISIBLE);
            }
            else {
                challengeCenter.setVisibility(View.VISIBLE);
                challengeCenter.setText(Integer.toString(challengesCenter.size()));
                challengeCenter.startAnimating();
            }

            if (songs.size() > 1){
                //left
                MSVTrackInfo trackLeft = songs.get(1).getTrackInfo();
                List<MSVChallenge> challengesLeft = playerState.getActiveChallengesFromSongID(trackLeft.getSongIdent());
                if (challengesLeft==null || challengesLeft.isEmpty()){
                    challengeLeft.stopAnimating();
                    challengeLeft.setVisibility(View.INVISIBLE);
                }
                else {
                    challengeLeft.setVisibility(View.VISIBLE);
                    challengeLeft.setText(Integer.toString(challengesLeft.size()));
                    challengeLeft.startAnimating();
                }

                if (songs.size() > 2){
                    //right
                    MSVTrackInfo trackRight = songs.get(2).getTrackInfo();
                    List<MSVChallenge> challengesRight = playerState.getActiveChallengesFromSongID(trackRight.getSongIdent());
                    if (challengesRight==null || challengesRight.isEmpty()){
                        challengeRight.stopAnimating();
                        challengeRight.setVisibility(View.INVISIBLE);
                    }
                    else {
                        challengeRight.setVisibility(View.VISIBLE);
                        challengeRight.setText(Integer.toString(challengesRight.size()));
                        challengeRight.startAnimating();
                    }
                }
            }
        }
    }

    //region MSVGearListener

    @Override
    public void setUseGear(boolean val) {
        // Enabling sends the state only if it was not sent yet; disabling clears the flag, so
        // turning the gear off and on again resends it.
        if (val && !hasSentToGear) {
            setGearState();
            hasSentToGear = true;
        } else if (!val) {
            hasSentToGear = false;
        }
    }

    @Override
    public void onGearEvent(JSONObject payload) {
        // Only after-dance actions are handled; optString yields an empty string for a missing
        // key, so such payloads match no branch and are ignored.
        if (payload.optString("action").equalsIgnoreCase("afterDance")) {
            if (payload.optString("button").equalsIgnoreCase("continue")) {

                // The listener is removed before the ad, so no further gear events arrive while
                // the ad and navigation run.
                MSVGearConnection.getInstance().removeListener(this);

                MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(new MSVInterstitialAdsManager.PostAdHandler() {
                    @Override
                    public void onContinue() {
                        MSVGameConnection.getInstance().send(MSVFuncFactory.createNavContinueObject());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MSVBaseActivity.getActivity().getMSVActionBar().show();
                                // Only the controller returns to song selection; other players go
                                // to the waiting screen, again falling back to home plus a pushed
                                // fragment.
                                if (MSVDanceRoom.getInstance().isController()) {
                                    if (!popToFragment("MSVSongSelectionFragment")) {
                                        popToFragment("MSVHomeFragment");
                                        pushFragment(SongSelectionFragment.newInstance(null));
                                    }
                                } else {
                                    if (!popToFragment("MSVWaitingForControllerFragment")) {
                                        popToFragment("MSVHomeFragment");
                                        pushFragment(new MSVWaitingForControllerFragment());
                                    }
                                }
                            }
                        });
                    }
                });

            } else if (payload.optString("button").equalsIgnoreCase("replay")) {

                // Song and category are read at press time and written back to the dance room
                // after the ad, so the replay uses the song just danced.
                final String track = MSVDanceRoom.getInstance().getCurrentSong();
                final String categoryID = MSVDanceRoom.getInstance().getCurrentCategory();

                MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(new MSVInterstitialAdsManager.PostAdHandler() {
                    @Override
                    public void onContinue() {
                        MSVDanceRoom.getInstance().setCurrentCategory(categoryID);
                        MSVDanceRoom.getInstance().setCurrentSong(track);
                        // The replay sends only the continue message with ids and the select-song
                        // message; playSong also sends song-selection and rest-at-song messages in
                        // between.
                        MSVGameConnection.getInstance().send(MSVFuncFactory.createNavContinueObject(categoryID, track));

                        // The flag sent with the song is the inverse of the stored "nda_disabled"
                        // preference.
                        boolean ndaEnabled = !MSVPreferences.getInstance().getBoolean("nda_disabled");
                        MSVGameConnection.getInstance().send(MSVFuncFactory.createSelectSongObject(track, ndaEnabled));
                        MSVBaseActivity.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!popToFragment("MSVCoachSelectionFragment")) {
                                    pushFragment(new MSVCoachSelectionFragment());
                                }
                                // The action bar is shown again here because this path leaves the
                                // screen without passing the continue handlers.
                                MSVBaseActivity.getActivity().setActionBarVisible(true);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void onRoomModeChanged(boolean isPlayingOnDevice) {

    }

    //endregion

    //region BroadCastReceiver

    private BroadcastReceiver onMembershipStatusUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * Refreshes the badges with the current songs list whenever challenge data changes while the
     * screen is started.
     */
    private BroadcastReceiver onChallengesUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateChallengeIndicators();
        }
    };

    //endregion

    @Override
    public void onSetNewController(String controllerName, int controllerAvatar) {
        // When control passes to a new controller, this screen is left for the waiting screen; if
        // that screen is not on the stack, the stack is reset to home and the waiting screen is
        // pushed.
        super.onSetNewController(controllerName, controllerAvatar);

        //go back

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!popToFragment("MSVWaitingForControllerFragment")){
                    popToFragment("MSVHomeFragment");
                    pushFragment(new MSVWaitingForControllerFragment());
                }
            }
        });

    }

    /**
     * Records the category and song in the dance room, logs the pick, then sends four messages in
     * this order: continue with ids, song selection, rest at song, and select song with the
     * inverted nda flag. It then shows coach selection, reusing one already on the stack. The
     * free-trial branch runs the same steps 100 ms after opening the popup, while the other branch
     * runs them in the ad manager's continue callback.
     */
    private void playSong(final String categoryID, final String track) {
        if (FreeTrialManager.getInstance().isFreeTrialEnabled() && FreeTrialManager.getInstance().canShowMapsPlayedFreeTrialPopup()) {
            MSVBaseActivity activity = (MSVBaseActivity) getActivity();
            activity.createPopupFragment(new FreeTrialPopupFragment(), true, true, 0);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MSVDanceRoom.getInstance().setCurrentCategory(categoryID);
                    MSVDanceRoom.getInstance().setCurrentSong(track);

                    // -1 is passed as the index, since these songs come from the suggestion slots
                    // rather than a list position.
                    MSVFlurryManager.getInstance().songSelected(-1, "keep dancing");

                    MSVGameConnection.getInstance().send(MSVFuncFactory.createNavContinueObject(categoryID, track));
                    MSVGameConnection.getInstance().send(MSVFuncFactory.createSongSelection());
                    MSVGameConnection.getInstance().send(MSVFuncFactory.createNavRestAtSong(track, categoryID));
                    boolean ndaEnabled = !MSVPreferences.getInstance().getBoolean("nda_disabled");
                    MSVGameConnection.getInstance().send(MSVFuncFactory.createSelectSongObject(track, ndaEnabled));
                    MSVBaseActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!popToFragment("MSVCoachSelectionFragment")) {
                                pushFragment(new MSVCoachSelectionFragment());
                            }
                        }
                    });
                }
            }, 100);
        } else {
            MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(new MSVInterstitialAdsManager.PostAdHandler() {
                @Override
                public void onContinue() {
                    MSVDanceRoom.getInstance().setCurrentCategory(categoryID);
                    MSVDanceRoom.getInstance().setCurrentSong(track);

                    MSVFlurryManager.getInstance().songSelected(-1, "keep dancing");

                    MSVGameConnection.getInstance().send(MSVFuncFactory.createNavContinueObject(categoryID, track));
                    MSVGameConnection.getInstance().send(MSVFuncFactory.createSongSelection());
                    MSVGameConnection.getInstance().send(MSVFuncFactory.createNavRestAtSong(track, categoryID));
                    boolean ndaEnabled = !MSVPreferences.getInstance().getBoolean("nda_disabled");
                    MSVGameConnection.getInstance().send(MSVFuncFactory.createSelectSongObject(track, ndaEnabled));
                    MSVBaseActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!popToFragment("MSVCoachSelectionFragment")) {
                                pushFragment(new MSVCoachSelectionFragment());
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDestroyView() {

        // Released with the view; the click handlers' null checks cover this, and the next onStart
        // rebuilds the list through filterSongs.
        songs = null;
        super.onDestroyView();
    }
}
