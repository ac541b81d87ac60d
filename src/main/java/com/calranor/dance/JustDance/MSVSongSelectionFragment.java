/*
 * Drives a song-picking screen: a vertical list of horizontal carousels, one per category, plus a
 * cover view for the highlighted track. The displayed list `currentCategories` is built from a
 * shallow copy of the song collection's categories. The trial channel may be removed, a favorites
 * category is put at index 0, and a challenges category goes at index 1 while challenges are
 * active. Carousel highlight and select callbacks write the room's current song and category and
 * send navRest or select-song messages to the game connection. Local broadcasts and room callbacks
 * rebuild the list and rescroll, often after a 100 ms delay on the UI thread so the adapter has
 * taken the new items first.
 */
package com.calranor.dance.JustDance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calranor.dance.JustDance.customviews.MSVConfirmationDialog;
import com.calranor.dance.JustDance.customviews.MSVCoverView;
import com.calranor.dance.JustDance.customviews.carousel.MSVCarousel;
import com.calranor.dance.JustDance.customviews.carousel.MSVCarouselListAdapter;
import com.calranor.dance.JustDance.customviews.carousel.MSVCarouselListView;
import com.calranor.dance.JustDance.customviews.carousel.MSVCarouselListener;
import com.calranor.dance.JustDance.data.MSVCategoryTracks;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the carousel listener for the adapter built in onStart, so highlight and select
 * callbacks arrive here only between onStart and onDestroyView.
 */
public class MSVSongSelectionFragment extends MSVBaseFragment implements MSVCarouselListener {

    private MSVCoverView coverView;
    private MSVCarouselListView listView;
    private MSVCarouselListAdapter carouselAdapter = null;

    /**
     * Rebuilt on each setupCategories and set to null in onStop, so the update methods must not
     * run after onStop.
     */
    private MSVCategoryTracks challengeCategoryData;
    private MSVCategoryTracks favoriteCategoryData;
    /**
     * Shallow copy of the collection's categories, including any trial channel; removeTrialChannel
     * and setIsInTrialMode always start from this list.
     */
    private ArrayList<MSVCategoryTracks> categories;
    /**
     * The list the adapter shows and every lookup searches; it is replaced rather than edited in
     * place by each update method.
     */
    private ArrayList<MSVCategoryTracks> currentCategories;

    /**
     * Set when a navRest from another sender scrolls the list; the next settled highlight then
     * updates the room but consumes this flag instead of sending a navRest back.
     */
    private boolean receivedNavRest;
    /**
     * True when setupCategories finds no saved list state; the first settled highlight clears it.
     */
    private boolean firstRun;
    /**
     * While true, onCarouselItemHighlight returns at once; set in onStart and on item select,
     * cleared by setupCategories either at once or inside its delayed scroll.
     */
    private boolean ignoreHighlight = false;

    /**
     * Track and category from the last navRest sent while onboarded; a settled highlight is only
     * sent when either one differs from these.
     */
    private MSVTrackInfo lastSentTrack;
    /**
     * Leave-room dialog, built once and reused by later back presses until it is dismissed or
     * onStop clears it.
     */
    private MSVConfirmationDialog confirmDialog = null;

    /**
     * Pending wait for the favorites reply started by onUpdateFavorite, destroyed in onStop.
     */
    private MSVFuncBlock favoritesBlock;

    private MSVTrackInfo selectedTrack;

    /**
     * List scroll state saved just before leaving for coach selection; setupCategories restores it
     * once and clears it.
     */
    private Parcelable listState = null;

    private String lastSentCategory = null;

    /**
     * Factory; a null track leaves no preselection, so setupCategories keeps the room's own song
     * and category.
     */
    public static MSVSongSelectionFragment create(MSVTrackInfo track) {
        MSVSongSelectionFragment songSelectionFrag = new MSVSongSelectionFragment();
        if (track != null)
        {
            songSelectionFrag.setSelectedTrack(track);
        }
        return songSelectionFrag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; view lookups and adapter wiring happen in onStart because onDestroyView
        // drops them.
        return inflater.inflate(R.layout.activity_song_selection, container, false);
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter listener, list adapter and scroll listener so the dropped views
        // keep no link to this fragment; onStart builds new ones.
        coverView = null;

        if (carouselAdapter != null) {
            carouselAdapter.setListener(null);
            carouselAdapter = null;
        }

        if (listView != null) {
            listView.setAdapter(null);
            listView.setOnScrollListener(null);
            listView = null;
        }

        super.onDestroyView();
    }

    /**
     * Maps the sorted active challenge keys to track info and loads them into
     * challengeCategoryData, returning that category, or null when there are no keys. For example,
     * keys "b","a" give tracks in the order a, b.
     */
    private MSVCategoryTracks updateChallengesCategoryData() {
        ArrayList<String> challengeSongs = MSVPlayerState.getInstance().getActiveChallengesKeys();

        // Sorts in place the list the player state returned.
        Collections.sort(challengeSongs);

        ArrayList<MSVTrackInfo> tracks = new ArrayList<MSVTrackInfo>();
        for (String songId : challengeSongs) {
            MSVTrackInfo track = MSVSongCollection.getInstance().getTrackInfo(songId);
            tracks.add(track);
        }

        challengeCategoryData.replaceTracks(tracks);

        return (tracks.size() > 0)? challengeCategoryData: null;
    }

    /**
     * Loads favorites in stored order, unsorted, into favoriteCategoryData and returns it even
     * when empty.
     */
    private MSVCategoryTracks updateFavoritesCategoryData() {
        List<String> favoriteSongs = MSVPlayerState.getInstance().getFavorites();

        ArrayList<MSVTrackInfo> tracks = new ArrayList<MSVTrackInfo>();
        for (String songId : favoriteSongs) {
            MSVTrackInfo track = MSVSongCollection.getInstance().getTrackInfo(songId);
            tracks.add(track);
        }

        favoriteCategoryData.replaceTracks(tracks);

        //if the current song is no longer a favorite, reselect a song in the favorites category
        if (tracks.size() > 0) {
            MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
            String currentCategory = danceRoom.getCurrentCategory();

            if (currentCategory != null && currentCategory.equals("FAVORITES")) {
                String currentSong = danceRoom.getCurrentSong();
                if (!favoriteSongs.contains(currentSong)) {
                    checkCategory(favoriteCategoryData);
                }
            }
        }

        return favoriteCategoryData;
    }

    /**
     * Linear search by exact, case-sensitive id; returns null when no entry matches, including for
     * a null id.
     */
    private MSVCategoryTracks containsCategoryData(String catId, ArrayList<MSVCategoryTracks> arr) {
        for (MSVCategoryTracks t:arr) {
            if (t.getId().equals(catId)) {
                return t;
            }
        }

        return null;
    }

    /**
     * Works on a copy and then swaps it into currentCategories. Any old challenges entry is
     * dropped (remove of null does nothing). The refreshed one is put at index 1 only while
     * challenges are active, so the return value is null otherwise.
     */
    private MSVCategoryTracks updateChallengesCategory(final boolean skipSetItems) {
        ArrayList<MSVCategoryTracks> categoriesWithChallenges = (ArrayList<MSVCategoryTracks>) currentCategories.clone();

        MSVCategoryTracks oldcategory = containsCategoryData("CHALLENGES", currentCategories);
        categoriesWithChallenges.remove(oldcategory);

        MSVCategoryTracks currentCat = null;
        if(MSVPlayerState.getInstance().getActiveChallengesCount() > 0) {
            currentCat = updateChallengesCategoryData();
            // Insertion at index 1 needs at least one entry already in the list; callers that
            // first run updateFavoritesCategory have favorites at index 0.
            categoriesWithChallenges.add(1, currentCat);
        }

        //overwrite currentCategories with the new categories with challenges
        currentCategories = categoriesWithChallenges;

        // skipSetItems lets a caller defer the adapter refresh; runOnUiThread runs the runnable at
        // once on the UI thread and queues it from any other thread.
        if (!skipSetItems) {
            Runnable runnable = new Runnable() {
                public void run() {
                    carouselAdapter.setItems(currentCategories);
                    carouselAdapter.invalidateVisibleCarousels();
                    carouselAdapter.notifyDataSetChanged();
                }
            };

            getActivity().runOnUiThread(runnable);
        }

        return currentCat;
    }

    /**
     * Replaces any favorites entry with the refreshed one at index 0, kept there even when it has
     * no tracks. favoriteRemoved tells the posted runnable how to reselect.
     */
    private MSVCategoryTracks updateFavoritesCategory(final boolean skipSetItems, final boolean favoriteRemoved) {
        ArrayList<MSVCategoryTracks> categoriesWithFavorites = (ArrayList<MSVCategoryTracks>) currentCategories.clone();

        MSVCategoryTracks oldcategory = containsCategoryData("FAVORITES", currentCategories);
        categoriesWithFavorites.remove(oldcategory);

        final MSVCategoryTracks favoriteCategory = updateFavoritesCategoryData();
        categoriesWithFavorites.add(0, favoriteCategory);

        //overwrite currentCategories with the new categories with favorites
        currentCategories = categoriesWithFavorites;

        if (!skipSetItems) {
            Runnable runnable = new Runnable() {
                public void run() {
                    carouselAdapter.setItems(currentCategories);
                    carouselAdapter.invalidateVisibleCarousels();
                    carouselAdapter.notifyDataSetChanged();

                    MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
                    String currentCategory = danceRoom.getCurrentCategory();

                    // If a favorite was removed while the room is on this category, it reselects
                    // within favorites. Otherwise the room's category is looked up in the new list
                    // and reselected; a null lookup falls back to the first song of the first
                    // non-empty category.
                    if (currentCategory != null && currentCategory.equals(favoriteCategory.getCategoryTitle())
                            && favoriteRemoved)
                        checkCategory(favoriteCategory);
                    else {
                        MSVCategoryTracks oldcategory = containsCategoryData(currentCategory, currentCategories);
                        checkCategory(oldcategory);
                    }
                }
            };

            getActivity().runOnUiThread(runnable);
        }

        return favoriteCategory;
    }

    @Override
    public void onStart() {
        super.onStart();

        MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();

        setBackEnabled(true);

        // getView is non-null here because onCreateView always returns an inflated view.
        final View view = getView();

        MSVBaseActivity.getActivity().getMSVActionBar().checkShowJoinView();

        // The auto-join timer starts only when not onboarded, with no suggested room and auto-join
        // enabled; the two branches report different screen names.
        if (!danceRoom.hasOnBoarded() && !danceRoom.hasSuggestedRoom() && danceRoom.isAutoJoinEnabled())
        {
            danceRoom.startJoinRoomTimer();
            MSVFlurryManager.getInstance().screenShown("CoverflowNoRoom");
        }
        else
        {
            MSVFlurryManager.getInstance().screenShown("CoverflowRoom");
        }

        coverView = (MSVCoverView) view.findViewById(R.id.song_selection_cover_view);
        listView = (MSVCarouselListView) view.findViewById(R.id.carousel_list_view);

        // Starts empty; the items arrive through the runnable posted by updateFavoritesCategory
        // during setupCategories.
        carouselAdapter = new MSVCarouselListAdapter(listView, new ArrayList<MSVCategoryTracks>());
        carouselAdapter.setListener(this);

        listView.setAdapter(carouselAdapter);

        // Blocks highlight callbacks fired by the first layout until setupCategories has scrolled
        // to the room's song.
        ignoreHighlight = true;

        // Paired with releaseSound in onStop.
        MSVSoundManager.getInstance().prepareSound(R.raw.ph_cover_selected01);

        // All five receivers are unregistered in onStop, so registration must stay in onStart to
        // keep the calls paired.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(onNavRest, new IntentFilter("navRest"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(onTrialModeEnd, new IntentFilter("trialModeEnd"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(onChallengesUpdated, new IntentFilter("kNotifChallengesUpdated"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(onUnlockSongsUpdated, new IntentFilter("kNotifUnlockSongsUpdated"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(onGotOnBoarded, new IntentFilter("kNotifGotBoarded"));

        //initialize interface
        coverView.setVisibility(View.VISIBLE);
        coverView.setOnFavoriteClickListener(onUpdateFavorite);

        // Needs coverView, listView and carouselAdapter assigned above.
        setupCategories();
    }

    /**
     * Builds the category list, applies any preselected track, then scrolls to the room's song. If
     * song or category is missing, it scrolls to the first playable song instead. When this device
     * is the controller, it also tells the game the song selection is showing.
     */
    void setupCategories()
    {
        MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();

        String currentSong = danceRoom.getCurrentSong();
        String currentCategory = danceRoom.getCurrentCategory();

        challengeCategoryData = new MSVCategoryTracks("CHALLENGES", "CHALLENGES", MSVPlayerState.getInstance().getPlayerName(), false, -2);
        challengeCategoryData.setIsChallenge();

        //setup favorite category
        favoriteCategoryData = new MSVCategoryTracks("FAVORITES", "FAVORITES", MSVOasis.getInstance().getStringFromId("Phone_Categories_Favorites"), false, -1);
        favoriteCategoryData.setIsFavorite();

        categories = MSVSongCollection.getInstance().getCategories();

        // With no categories from the collection, list building is skipped but the room sync below
        // still runs.
        if(categories != null)
        {
            // ArrayList.clone is shallow: later removals leave the collection's list untouched,
            // but selection indexes set on the shared category objects are seen by both.
            categories = (ArrayList<MSVCategoryTracks>) categories.clone();
            currentCategories = (ArrayList<MSVCategoryTracks>) categories.clone();

            //remove the trial channel when onboarded outside trial mode, or when not onboarded and VIP
            if (danceRoom.hasOnBoarded() && !danceRoom.isInTrialMode()) {
                currentCategories = removeTrialChannel();
            }
            else if (!danceRoom.hasOnBoarded() && MSVPreferences.getInstance().getBoolean("rioIsVIP")) {
                currentCategories = removeTrialChannel();
            }

            // Favorites first, so index 0 exists before challenges are inserted at index 1; both
            // post setItems to the UI thread.
            updateFavoritesCategory(false, false);
            updateChallengesCategory(false);

            Log.i("RIO", "numCategories: " + String.valueOf(categories.size()));

            // A saved state means the fragment is returning from coach selection, so the old
            // scroll position is restored.
            if (listState == null) {
                firstRun = true;
            } else {
                firstRun = false;
                listView.onRestoreInstanceState(listState);
                listState = null;
            }
        }

        // A preselected track only overrides the room when this device is the controller. Its
        // category is the first one in display order holding it, so a favorited song resolves to
        // the favorites category.
        if(selectedTrack != null && danceRoom.isController()) {
            currentSong = selectedTrack.getSongIdent();

            MSVCategoryTracks category = getCategory(selectedTrack);
            if(category != null)
                currentCategory = category.getId();

            danceRoom.setCurrentSong(currentSong);
            danceRoom.setCurrentCategory(currentCategory);
        }

        // The 100 ms delay lets the posted setItems run before scrolling; highlights stay ignored
        // until then.
        if (currentSong != null && !currentSong.isEmpty() && currentCategory!= null && !currentCategory.isEmpty()) {
            Handler handler = new Handler();

            final String finalCurrentSong = currentSong;
            final String finalCurrentCategory = currentCategory;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ignoreHighlight = false;

                    Log.i("SONG-SELECTION", "Scrolling to " + finalCurrentSong + " in " + finalCurrentCategory);
                    scrollToSongInCategory(finalCurrentSong, finalCurrentCategory, false);

                    // Send the preselected song
                    if(selectedTrack != null) {
                        Log.i("SONG-SELECTION", "Sending " + finalCurrentSong + " in " + finalCurrentCategory);
                        sendChosenSong(null, finalCurrentSong, finalCurrentCategory);

                        boolean overrideNDA = MSVPreferences.getInstance().getBoolean("nda_disabled");
                        JSONObject json = MSVFuncFactory.createSelectSongObject(finalCurrentSong, !overrideNDA);
                        MSVGameConnection.getInstance().send(json, true);
                    }
                }
            }, 100);

        } else {
            ignoreHighlight = false;

            // No usable song or category: select the first playable song.
            checkCategory(null);

            // currentSong and currentCategory are re-read here, after checkCategory may have set
            // the room's current song (it never sets the category).
            if (danceRoom.hasOnBoarded() && currentCategory.isEmpty())
            {
                String sendSongID = danceRoom.getCurrentSong();
                String sendCategoryID = danceRoom.getCurrentCategory();
                MSVGameConnection.getInstance().send(MSVFuncFactory.createNavRestAtSong(sendSongID, sendCategoryID), true);
            }

            if(selectedTrack != null) {
                Log.i("SONG-SELECTION", "Sending " + currentSong + " in " + currentCategory);
                sendChosenSong(null, currentSong, currentCategory);

                boolean overrideNDA = MSVPreferences.getInstance().getBoolean("nda_disabled");
                JSONObject json = MSVFuncFactory.createSelectSongObject(currentSong, !overrideNDA);
                MSVGameConnection.getInstance().send(json, true);
            }
        }
        // Runs in both branches; only the controller announces the song-selection screen.
        if(danceRoom.isController())
        {
            MSVGameConnection.getInstance().send(MSVFuncFactory.createSongSelection(), true);
        }

        coverView.setVisibility(View.VISIBLE);
        coverView.setOnFavoriteClickListener(onUpdateFavorite);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dropping both special categories makes setupCategories build fresh ones on the next
        // onStart.
        if(challengeCategoryData != null) {
            challengeCategoryData = null;
        }

        if(favoriteCategoryData != null) {
            favoriteCategoryData = null;
        }

        // Ends any favorites reply still pending.
        if (favoritesBlock != null) {
            favoritesBlock.destroyBlock();
            favoritesBlock = null;
        }

        if (coverView != null) {
            coverView.setOnFavoriteClickListener(null);
        }

        MSVSoundManager.getInstance().releaseSound(R.raw.ph_cover_selected01);

        // Unregisters the same five receivers registered in onStart.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(onTrialModeEnd);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(onNavRest);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(onChallengesUpdated);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(onUnlockSongsUpdated);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(onGotOnBoarded);

        // A dialog left open would otherwise outlive the stopped fragment.
        if(confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    @Override
    public void onBackPressed() {

        // Here we need to check if we are onboarding and handle the back button
        // instead of going back to the home fragment.
        if(MSVBaseActivity.getActivity().getMSVActionBar().checkIfOnboardingNeedsToBack()) {
            return;
        }

        // Only when onboarded does back ask for confirmation; otherwise the base class handles it.
        if (MSVDanceRoom.getInstance().hasOnBoarded()) {

            // The dialog and its listeners are built once, and the validation sound plays only
            // then; later presses just show the existing dialog.
            if(confirmDialog == null) {
                confirmDialog = new MSVConfirmationDialog(getActivity(), "ConfirmLeave");

                confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Turns auto-join off, leaves the room, then goes home. It pops back to a
                        // home fragment on the stack, or replaces this fragment with a new home
                        // fragment when popToFragment returns false.
                        MSVDanceRoom.getInstance().setAutoJoinEnabled(false);
                        MSVDanceRoom.getInstance().leaveRoom(true);

                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                            confirmDialog = null;
                        }

                        if (!popToFragment("MSVHomeFragment")) {
                            popFragment();
                            pushFragment(new MSVHomeFragment());
                        }
                        MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(null);
                    }
                });

                confirmDialog.setOnCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only dismisses; the next back press builds a new dialog.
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
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCarouselScrollingStarted(MSVCarousel carousel) {

    }

    @Override
    public void onCarouselScrollingEnded(MSVCarousel carousel) {
    }

    /**
     * Moving highlights only update the list row; once the carousel settles, the cover and room
     * state update. A navRest is sent only when track or category differs from the last one sent.
     */
    @Override
    public void onCarouselItemHighlight(MSVCarousel carousel, MSVTrackInfo track, final boolean anIsStillScrollingFlag, boolean verticalScroll) {

        if (!ignoreHighlight) {
            if(track != null) {
                String songId = track.getSongIdent();

                if (!anIsStillScrollingFlag) {
                    coverView.setTrackInfo(track, true);
                }

                // A horizontal highlight scrolls the list, without animation, to the row of the
                // carousel it happened in; index -1 means the carousel has no row.
                if (!verticalScroll) {
                    int categoryIndex = carousel.getCategoryIndex();

                    if (categoryIndex != -1) {
                        listView.scrollToCategory(categoryIndex, false);
                    }
                }

                String categoryId = carousel.getCategory().getId();

                if (!anIsStillScrollingFlag && (lastSentTrack != track || lastSentCategory != categoryId)) {
                    if (firstRun) {
                        firstRun = false;
                    }

                    MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();

                    String currentSong = danceRoom.getCurrentSong();
                    String currentCategory = danceRoom.getCurrentCategory();

                    //if song or category have changed, play the SFX
                    if (songId != currentSong || categoryId != currentCategory) {
                        MSVSoundManager.getInstance().playSound(R.raw.ph_cover_selected01);
                    }

                    danceRoom.setCurrentSong(songId);
                    danceRoom.setCurrentCategory(categoryId);

                    // A highlight caused by a received navRest is not echoed back; the flag is
                    // consumed instead.
                    if (!receivedNavRest)
                    {
                        sendChosenSong(track, songId, categoryId);
                    } else {
                        receivedNavRest = false;
                    }
                }
            }
        }
    }

    /**
     * The navRest and the last-sent record happen only when onboarded; setHighestPrio runs either
     * way. Its track may be null when called from setupCategories.
     */
    private void sendChosenSong(MSVTrackInfo track, final String songId, final String category) {
        if(MSVDanceRoom.getInstance().hasOnBoarded()) {
            Log.i("RIO", "Sending navRest at song: " + songId);
            MSVGameConnection.getInstance().send(MSVFuncFactory.createNavRestAtSong(songId, category), true);
            lastSentTrack = track;
            lastSentCategory = category;
        }
        MSVSongCollection.getInstance().setHighestPrio(track);
    }

    @Override
    public void onCarouselItemSelect(MSVCarousel carousel, MSVTrackInfo track) {
        String songId = track.getSongIdent();

        // Stops highlight callbacks while leaving; setupCategories clears this when the screen
        // starts again.
        ignoreHighlight = true;

        //Must be before we push a new fragment
        listState = listView.onSaveInstanceState();

        MSVDanceRoom.getInstance().setCurrentSong(songId);
        MSVDanceRoom.getInstance().setCurrentCategory(carousel.getCategory().getId());

        MSVSoundManager.getInstance().playMainValidation();

        //Only send when onboarded
        if (MSVDanceRoom.getInstance().hasOnBoarded())
        {
            boolean overrideNDA = MSVPreferences.getInstance().getBoolean("nda_disabled");
            JSONObject json = MSVFuncFactory.createSelectSongObject(songId, !overrideNDA);
            MSVGameConnection.getInstance().send(json, true);
        }
        else
        {
            MSVCoachSelectionFragment frag = new MSVCoachSelectionFragment();
            frag.setWebEventSender(false);
            pushFragment(frag);
        }
    }

    @Override
    public void onCarouselTouchEnded(MSVCarousel carousel) {
    }

    /**
     * Switches the room out of trial mode and rebuilds currentCategories from the unfiltered list
     * minus the trial channel. It then refreshes visible carousels and notifies the adapter on the
     * UI thread.
     */
    private BroadcastReceiver onTrialModeEnd = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //The user left the trial mode, update the UI accordingly
            Log.i("trial", "end trial");

            MSVDanceRoom.getInstance().setIsTrialMode(false);

            //remove trial channel from category list
            currentCategories = removeTrialChannel();

            Runnable runnable = new Runnable() {
                public void run() {
                    carouselAdapter.invalidateVisibleCarousels();
                    carouselAdapter.notifyDataSetChanged();
                }
            };
            getActivity().runOnUiThread(runnable);
        }
    };

    private BroadcastReceiver onChallengesUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds challenges and posts the adapter refresh, then reselects after a delay so
            // the refresh has run.
            MSVCategoryTracks currentCat = updateChallengesCategory(false);
            checkCategoryWithTimer(currentCat);
        }
    };

    /**
     * A one-shot Timer fires on its own background thread after 100 ms and cancels itself so that
     * thread ends. It then hops to the UI thread to reselect; a null category selects the first
     * playable song.
     */
    private void checkCategoryWithTimer(final MSVCategoryTracks currentCat) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkCategory(currentCat);
                    }
                });
            }
        }, 100);
    }

    private BroadcastReceiver onUnlockSongsUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            listView.getSelectedItemPosition();

            final MSVCategoryTracks currentCat;
            // The selected carousel's category is captured before the rebuild below, so its
            // selection index still points at the song being shown.
            final MSVCarousel selectedCarousel = carouselAdapter.getSelectedCarousel();
            currentCat = (selectedCarousel != null)? selectedCarousel.getCategory(): null;

            MSVCategoryTracks currentCategory = currentCat;
            // Both rebuilds pass true, so no adapter refresh is posted from them.
            final MSVCategoryTracks favoriteCat = updateFavoritesCategory(true, false);
            final boolean favoritesCategoryCopy = (currentCategory != null && currentCategory.getId().equalsIgnoreCase("FAVORITES"));
            final MSVCategoryTracks challengeCat;
            challengeCat = updateChallengesCategory(true);
            final boolean isChallengesCategory = (currentCategory != null && currentCategory.getId().equalsIgnoreCase("CHALLENGES"));

            //timeout to let time to the list to update
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Challenges wins over favorites, and otherwise the old category is
                            // looked up by id, case-insensitively, in the rebuilt list.
                            if (isChallengesCategory) {
                                checkCategory(challengeCat);
                            }
                            else if (favoritesCategoryCopy){
                                checkCategory(favoriteCat);
                            }
                            else
                            {
                                String categoryID = null;
                                int categoryIndex = -1;
                                String songIdent = null;

                                if (currentCat != null) {
                                    categoryID = currentCat.getId();

                                    // The song at the old category's selection index is
                                    // remembered, so the view can return to it after the rebuild.
                                    int songIndex = currentCat.getSelectionIndex();
                                    ArrayList<MSVTrackInfo> trackInfoFav = currentCat.getTracks();
                                    songIdent = trackInfoFav.get(songIndex).getSongIdent();

                                    for (int i = 0; i < currentCategories.size(); i++) {
                                        MSVCategoryTracks cat = currentCategories.get(i);
                                        if (cat.getId().equalsIgnoreCase(categoryID)) {
                                            categoryIndex = i;
                                            break;
                                        }
                                    }
                                }

                                // When the old category is gone, fallback order is challenges (if
                                // active), then favorites (if not empty), then the first playable
                                // song.
                                if (categoryIndex == -1) {
                                    if (challengeCat != null) {
                                        checkCategory(challengeCat);
                                    } else if (!favoriteCategoryData.isEmpty()) {
                                        checkCategory(favoriteCat);
                                    } else {
                                        checkCategory(null);
                                    }
                                }

                                if (currentCat != null) {
                                    // skipScroll true moves the carousel selection without
                                    // scrolling the list.
                                    scrollToSongInCategory(songIdent, currentCat.getId(), true);
                                }
                            }
                        }
                    });
                }
            }, 100);
        }
    };

    private BroadcastReceiver onGotOnBoarded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once onboarded, the cover and favorite button are shown and the room screen is
            // reported.
            coverView.setVisibility(View.VISIBLE);
            coverView.setOnFavoriteClickListener(onUpdateFavorite);

            MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
            MSVFlurryManager.getInstance().screenShown("CoverflowRoom");

            // Starts from the adapter's selected carousel, so one must be selected when this
            // broadcast arrives.
            String currentSong = carouselAdapter.getSelectedCarousel().getCurrentTrack().getSongIdent();
            String currentCategory = carouselAdapter.getSelectedCarousel().getCategory().getId();

            // A non-controller follows a "songId" extra when it names a known track. The category
            // becomes the first entry of the unfiltered list holding it, never favorites or
            // challenges.
            if (!danceRoom.isController() && intent.hasExtra("songId")) {
                final String songId = intent.getStringExtra("songId");

                MSVTrackInfo trackInfo = MSVSongCollection.getInstance().getTrackInfo(songId);
                if (trackInfo != null) {
                    currentSong = trackInfo.getSongIdent();

                    if (categories != null) {
                        for (MSVCategoryTracks category : categories) {
                            if (category.getTrackIndex(trackInfo) != -1) {
                                currentCategory = category.getId();
                                break;
                            }
                        }
                    }
                }
            }

            danceRoom.setCurrentSong(currentSong);
            danceRoom.setCurrentCategory(currentCategory);

            Handler handler = new Handler();

            // Re-reads the room values just stored, then scrolls after 100 ms like setupCategories
            // does.
            final String finalCurrentSong = danceRoom.getCurrentSong();
            final String finalCurrentCategory = danceRoom.getCurrentCategory();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToSongInCategory(finalCurrentSong, finalCurrentCategory, false);
                }
            }, 100);
        }
    };

    private BroadcastReceiver onNavRest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MSVJSONEvent event = intent.getParcelableExtra("data");
            try {
                // optString returns an empty string rather than null for a missing key, so only a
                // sender equal to "app" is skipped, ignoring case.
                String sender = event.getJSONObject().optString("sender");
                if (null != sender && sender.equalsIgnoreCase("app")) {
                    // The navRest was sent from this app, no need to change the current
                    // song.
                } else {
                    // getString throws when "song" or "category" is missing; the catch below logs
                    // it and no scroll happens.
                    String song = event.getJSONObject().getString("song");
                    String category = event.getJSONObject().getString("category");

                    // Set before scrolling, so the highlight the scroll produces updates the room
                    // without sending a navRest back.
                    receivedNavRest = true;

                    scrollToSongInCategory(song, category, false);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener onUpdateFavorite = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Works on the room's current song; hasFavorite is captured before the toggle and
            // later decides both the reselection and the reported action.
            final String songId = MSVDanceRoom.getInstance().getCurrentSong();
            final MSVPlayerState playerState = MSVPlayerState.getInstance();

            final boolean hasFavorite = playerState.hasFavorite(songId);

            coverView.showFavoriteLoading(true);

            // The callback parses the "favorites" array from the reply (missing gives an empty
            // list) and stores it. It then updates the cover and rebuilds the favorites category,
            // passing whether the song was just removed.
            favoritesBlock = new MSVFuncBlock("favoritesUpdated", true,
                    new MSVFuncBlock.MSVFuncBlockCallback() {
                        @Override
                        public void onFuncBlockCompletion(Intent data) {
                            MSVJSONEvent event = data.getParcelableExtra("data");
                            JSONArray playerArray = event.getJSONObject().optJSONArray("favorites");
                            List<String> favorites = new ArrayList<String>();
                            if (playerArray != null) {
                                int len = playerArray.length();
                                for (int i = 0; i < len; i++) {
                                    favorites.add(playerArray.optString(i));
                                }
                            }

                            playerState.setFavorites(favorites);

                            coverView.updateFavorite();
                            coverView.showFavoriteLoading(false);

                            updateFavoritesCategory(false, hasFavorite);

                            String action = (hasFavorite) ? "Remove" : "Add";

                            MSVFlurryManager.getInstance().favoritesChanged(action, songId);
                        }
                    });

            JSONObject msg;
            // Sends remove when the song was already a favorite, add otherwise.
            if (hasFavorite)
            {
                msg = MSVFuncFactory.createRemoveFavoriteObject(songId);
            }
            else
            {
                msg = MSVFuncFactory.createAddFavoriteObject(songId);
            }

            MSVGameConnection.getInstance().send(msg, true);
        }
    };

    /**
     * A null or empty category falls back to the first playable song. Otherwise the selection
     * index is clamped into range, so -1 becomes 0 and 5 with three tracks becomes 2.
     */
    private void checkCategory(final MSVCategoryTracks currentCat) {
        if(currentCat == null || currentCat.isEmpty()) {
            scrollToFirstVialbleSong();
        } else {
            int index = currentCat.getSelectionIndex();
            ArrayList<MSVTrackInfo> tracks = currentCat.getTracks();
            if(index < 0) {
                index = 0;
            }
            if(index >= tracks.size()) {
                index = tracks.size() - 1;
            }

            MSVTrackInfo track = tracks.get(index);
            // A null track at that index also falls back to the first playable song.
            if(track != null) {
                scrollToSongInCategory(tracks.get(index).getSongIdent(), currentCat.getId(), false);
            } else {
                scrollToFirstVialbleSong();
            }
        }
    }

    /**
     * Scans currentCategories in display order, so a non-empty favorites category at index 0 wins.
     * With no playable first track anywhere, nothing happens.
     */
    private void scrollToFirstVialbleSong() {
        if(currentCategories != null) {
            for (int i = 0; i < currentCategories.size(); ++i) {
                MSVCategoryTracks nextCat = currentCategories.get(i);
                if (nextCat != null && !nextCat.isEmpty()) {
                    ArrayList<MSVTrackInfo> tracks = nextCat.getTracks();
                    if (tracks != null && tracks.size() > 0) {
                        MSVTrackInfo firstTrack = tracks.get(0);
                        if (firstTrack != null) {
                            scrollToSongInCategory(firstTrack.getSongIdent(), nextCat.getId(), false);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * A null or empty song or category does nothing. Otherwise it sets the room song and the
     * cover, marks the match as the category's selection and active index, and sets every other
     * category's active index to -1.
     */
    private void scrollToSongInCategory(final String song, final String category, boolean skipScroll) {
        if (song != null && !song.isEmpty() && category != null && !category.isEmpty()) {

            MSVDanceRoom.getInstance().setCurrentSong(song);

            MSVTrackInfo trackInfo = MSVSongCollection.getInstance().getTrackInfo(song);

            if (coverView != null) {
                coverView.setTrackInfo(trackInfo, true);
            }

            int catIndex = -1;
            int songIndex = -1;

            // Only the first category whose id matches, ignoring case, and holds the song is used.
            // Within it the loop does not break, so a song listed twice ends on its last index.
            // For example, a match at row 2, track 4 gives catIndex 2 and songIndex 4.
            for (int i = 0; i < currentCategories.size(); ++i) {
                MSVCategoryTracks filteredTracks = currentCategories.get(i);
                if (catIndex == -1 && filteredTracks.getId().equalsIgnoreCase(category)) {
                    for(int j = 0; j < filteredTracks.getTracks().size(); ++j) {
                        MSVTrackInfo track = filteredTracks.getTracks().get(j);
                        if (track.getSongIdent().equalsIgnoreCase(song)) {
                            catIndex = i;
                            songIndex = j;
                            filteredTracks.setSelectionIndex(songIndex);
                        }
                    }

                }
                if (catIndex == i) {
                    filteredTracks.setActiveSongIndex(songIndex);
                }
                else {
                    filteredTracks.setActiveSongIndex(-1);
                }
            }

            if (listView != null) {
                // Only a laid-out row has a view; its carousel, held in the view tag, is moved to
                // the song at once.
                View view = listView.getViewByPosition(catIndex);
                if (view != null) {
                    MSVCarousel car = ((MSVCarousel)view.getTag());
                    car.setSelection(songIndex);
                }

                // With skipScroll false, the list scrolls to the matched row with animation.
                if(!skipScroll) {
                    listView.scrollToCategory(catIndex, true);
                }
            }
        }
    }

    /**
     * Matches song idents case-insensitively and returns the first category in display order, or
     * null when none holds the song.
     */
    private MSVCategoryTracks getCategory(MSVTrackInfo track) {
        for(int i = 0; i < currentCategories.size(); ++i) {
            MSVCategoryTracks tracks = currentCategories.get(i);
            for(int j = 0; j < tracks.getTracks().size(); ++j) {
                MSVTrackInfo filteredTrack = tracks.getTracks().get(j);
                if (filteredTrack.getSongIdent().equalsIgnoreCase(track.getSongIdent())) {
                    return tracks;
                }
            }
        }

        return null;
    }

    /**
     * Always copies the unfiltered list, so the result has no favorites or challenges entries;
     * only the first trial channel found is removed.
     */
    private ArrayList<MSVCategoryTracks> removeTrialChannel() {
        ArrayList<MSVCategoryTracks> cats = (ArrayList<MSVCategoryTracks>) categories.clone();

        //find and remove the trial channel
        for (int i = 0; i < cats.size(); ++i) {
            MSVCategoryTracks category = cats.get(i);

            if (category.isTrialChannel()) {
                cats.remove(i);
                break;
            }
        }

        return cats;
    }

    /**
     * Must be called before onStart, since setupCategories reads the track there.
     */
    public void setSelectedTrack(MSVTrackInfo selectedTrack) {
        this.selectedTrack = selectedTrack;
    }

    /**
     * Another device became controller, so this fragment is replaced by the waiting-for-controller
     * fragment.
     */
    @Override
    public void onSetNewController(String name, int avatar) {
        Log.d("newController", "Going to waiting for controller fragment");

        MSVFlurryManager.getInstance().supressScreen("RoomSelect");
        popFragment();
        pushFragment(new MSVWaitingForControllerFragment());
    }

    @Override
    public void onRoomModeChanged(boolean isTrialRoom) {
        // Only the controller rebuilds; a trial room passes false and removes the trial channel, a
        // non-trial room keeps it.
        if(MSVDanceRoom.getInstance().isController()) {
            setIsInTrialMode(!isTrialRoom);

            // Favorites and challenges are re-added in that order, each followed by its own
            // delayed reselection.
            MSVCategoryTracks currentCat = updateFavoritesCategory(false, false);
            checkCategoryWithTimer(currentCat);
            currentCat = updateChallengesCategory(false);
            checkCategoryWithTimer(currentCat);
        }
    }

    @Override
    public void onUpdateCokeUnlock(boolean hasUnlockedCoke) {
        // Re-reads categories from the collection; the trial channel stays only in trial mode, and
        // then challenges are re-added and reselected after a delay.
        categories = MSVSongCollection.getInstance().getCategories();
        if(categories != null)
        {
            categories = (ArrayList<MSVCategoryTracks>) categories.clone();
            currentCategories = (ArrayList<MSVCategoryTracks>) categories.clone();

            if (!MSVDanceRoom.getInstance().isInTrialMode()) {
                currentCategories = removeTrialChannel();
            }
            MSVCategoryTracks currentCat = updateChallengesCategory(false);
            checkCategoryWithTimer(currentCat);
        }
    }

    /**
     * Only replaces currentCategories; the adapter is updated by whichever update method the
     * caller runs next.
     */
    public void setIsInTrialMode(boolean isTrial){
        ArrayList<MSVCategoryTracks> cats;
        if(!isTrial) {
            cats = removeTrialChannel();
        }else {
            cats = (ArrayList<MSVCategoryTracks>) categories.clone();
        }
        currentCategories = cats;
    }
}
