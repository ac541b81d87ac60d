/*
 * Shows the song picker as a vertical list of category rows, each a horizontal row of song covers,
 * and keeps the chosen song in step with the remote game connection. onCreateView builds the
 * category list, with a favorites row and a challenges row added to the shared catalogue, then
 * sets up the adapter and layout manager and restores the starting selection. While the fragment
 * is started it listens for local broadcasts and gear button events that move the carousel, reset
 * state after onboarding or rebuild the challenges row. Each track the adapter reports as selected
 * updates the room state and cover view and is sent back as a nav-rest message. mLastSentSong,
 * mLastSentCategory and mReceivedNavRest together stop unchanged or echoed selections from being
 * sent again.
 */
package com.calranor.dance.JustDance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calranor.dance.JustDance.customviews.MSVConfirmationDialog;
import com.calranor.dance.JustDance.customviews.MSVCoverView;
import com.calranor.dance.JustDance.customviews.carousel.CenterSnapLinearLayoutManager;
import com.calranor.dance.JustDance.customviews.carousel.SongSelectionAdapter;
import com.calranor.dance.JustDance.data.MSVCategoryTracks;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.gear.MSVGearConnection;
import com.calranor.dance.JustDance.gear.MSVGearListener;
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
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SongSelectionFragment extends MSVBaseFragment
        implements SongSelectionAdapter.SongSelectionCallback, MSVGearListener
{
    /**
     * Log tag, used by sendNavRest.
     */
    private static final String TAG = SongSelectionFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the optional track and initSongSelection reads it
     * back.
     */
    private static final String ARGS_PRESELECTED_TRACK = "preselectedTrack";
    /**
     * Row index passed to retainListPositionAfterAdapterChange when the favorites row changes
     * size.
     */
    private static final int LIST_POSITION_FAVORITES = 0;
    /**
     * Row index passed to retainListPositionAfterAdapterChange when the challenges row changes
     * size.
     */
    private static final int LIST_POSITION_CHALLENGES = 1;

    private RecyclerView                 mRecyclerView;
    private CenterSnapLinearLayoutManager mLayoutManager;
    private SongSelectionAdapter         mSongAdapter;
    private MSVConfirmationDialog        mConfirmLeaveDialog;
    /**
     * Working copy of the catalogue's categories plus the two extra rows; the adapter is built on
     * this same list, and the update methods replace row tracks in place.
     */
    private List<MSVCategoryTracks>      mCategories;
    private MSVCoverView                 mCoverView;

    /**
     * Song and category last sent as nav-rest while onboarded; onTrackSelected skips sending when
     * a new selection equals this pair, and the onboarding receiver clears both so the next
     * selection is sent.
     */
    private String mLastSentSong;
    private String mLastSentCategory;
    /**
     * Latest selection, recorded whether or not the room is onboarded, so the onboarding receiver
     * can resend it.
     */
    private String mCurrentTrack;
    private String mCurrentCategory;
    /**
     * Set by the navRest receiver when an incoming position will move the carousel to a track
     * different from the last one sent; the next onTrackSelected clears it instead of sending a
     * nav-rest back.
     */
    private boolean mReceivedNavRest;

    public static SongSelectionFragment newInstance(MSVTrackInfo preselectedTrack)
    {
        // Arguments are only attached when a track is given, so initSongSelection sees a null
        // bundle otherwise.
        SongSelectionFragment songSelectionFragment = new SongSelectionFragment();
        if (preselectedTrack != null)
        {
            Bundle args = new Bundle();
            args.putParcelable(ARGS_PRESELECTED_TRACK, preselectedTrack);
            songSelectionFragment.setArguments(args);
        }

        return songSelectionFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View view          = inflater.inflate(R.layout.fragment_song, container, false);
        mCoverView         = (MSVCoverView) view.findViewById(R.id.cover_view);
        mRecyclerView      = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Must run before the adapter is built, since the adapter receives mCategories; inside it
        // the layout manager and adapter are still null, so retainListPositionAfterAdapterChange
        // returns early and no adapter notification is made.
        initCategories();

        mSongAdapter   = new SongSelectionAdapter(mCategories);
        mLayoutManager = new CenterSnapLinearLayoutManager(getActivity());

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mSongAdapter);
        // This listener moves the row highlight as the list scrolls and settles.
        mRecyclerView.addOnScrollListener(mOnScrollListener);
        mSongAdapter.setSongSelectionCallback(this);
        mCoverView.setOnFavoriteClickListener(mOnFavoriteClickListener);

        // Runs last because it queries the adapter for the first highlightable row and posts a
        // scroll that needs the adapter attached.
        initSongSelection();

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        MSVBaseActivity          activity           = (MSVBaseActivity)getActivity();
        MSVDanceRoom             danceRoom          = MSVDanceRoom.getInstance();
        LocalBroadcastManager    localBroadcast     = LocalBroadcastManager.getInstance(activity);

        // Receivers are registered here and unregistered in onStop, so broadcasts are only handled
        // while the fragment is started.
        localBroadcast.registerReceiver(mOnNavRest,            new IntentFilter("navRest"));
        localBroadcast.registerReceiver(mOnGotOnboarded,       new IntentFilter("kNotifGotBoarded"));
        localBroadcast.registerReceiver(mOnChallengesUpdated,  new IntentFilter("kNotifChallengesUpdated"));

        // Loads the sound that onTrackSelected plays; onStop releases it.
        MSVSoundManager.getInstance().prepareSound(R.raw.ph_cover_selected01);
        activity.setSearchIconVisible(true);
        activity.getMSVActionBar().checkShowJoinView();

        // Takes the no-room branch only when not onboarded and there is either no suggested room
        // or auto-join is off. Example: not onboarded with a suggested room and auto-join on goes
        // to the else branch, the same as an onboarded room.
        if (!danceRoom.hasOnBoarded() && (!danceRoom.hasSuggestedRoom() || !danceRoom.isAutoJoinEnabled()))
        {
            // Within this branch, auto-join being on means no room was suggested, so the join
            // timer is started.
            if (danceRoom.isAutoJoinEnabled())
                danceRoom.startJoinRoomTimer();

            MSVFlurryManager.getInstance().screenShown("CoverflowNoRoom");
        }
        else
        {
            MSVFlurryManager.getInstance().screenShown("CoverflowRoom");
            // Registers this fragment as the gear listener for the songSelection state, which
            // routes button presses to onGearEvent.
            MSVGearConnection.getInstance().setState("songSelection", 0, this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        MSVBaseActivity          activity       = (MSVBaseActivity) getActivity();
        LocalBroadcastManager    localBroadcast = LocalBroadcastManager.getInstance(activity);

        localBroadcast.unregisterReceiver(mOnNavRest);
        localBroadcast.unregisterReceiver(mOnGotOnboarded);
        localBroadcast.unregisterReceiver(mOnChallengesUpdated);

        activity.setSearchIconVisible(false);

        MSVSoundManager.getInstance().releaseSound(R.raw.ph_cover_selected01);

        // A shown dialog is dismissed so it does not outlive the stopped fragment; nulling it
        // makes onBackPressed build a fresh one next time.
        if (mConfirmLeaveDialog != null) {
            mConfirmLeaveDialog.dismiss();
            mConfirmLeaveDialog = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        // The action bar gets the first chance at back; this code runs only when it reports it did
        // not handle it.
        if (!MSVBaseActivity.getActivity().getMSVActionBar().checkIfOnboardingNeedsToBack())
        {
            MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
            if (danceRoom.hasOnBoarded())
            {
                // The dialog is created lazily and reused while non-null, so its listeners are set
                // and the validation sound played only when it is first built.
                if (mConfirmLeaveDialog == null)
                {
                    mConfirmLeaveDialog = new MSVConfirmationDialog(getActivity(), "ConfirmLeave");
                    mConfirmLeaveDialog.setOnConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Auto-join is turned off before leaving, so onStart does not start
                            // the join timer when this screen is shown again.
                            MSVDanceRoom.getInstance().setAutoJoinEnabled(false);
                            MSVDanceRoom.getInstance().leaveRoom(true);

                            if (mConfirmLeaveDialog != null) {
                                mConfirmLeaveDialog.dismiss();
                                mConfirmLeaveDialog = null;
                            }

                            // Returns to the home fragment if it is on the stack; otherwise this
                            // fragment is replaced by a new home fragment.
                            if (!popToFragment("MSVHomeFragment")) {
                                popFragment();
                                pushFragment(new MSVHomeFragment());
                            }

                            MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(null);
                        }
                    });

                    mConfirmLeaveDialog.setOnCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mConfirmLeaveDialog != null) {
                                mConfirmLeaveDialog.dismiss();
                                mConfirmLeaveDialog = null;
                            }
                        }
                    });

                    MSVSoundManager.getInstance().playMainValidation();
                }

                mConfirmLeaveDialog.show();
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onSetNewController(String controllerName, int controllerAvatar) {
        // A new controller replaces this screen with the waiting-for-controller fragment.
        MSVFlurryManager.getInstance().supressScreen("RoomSelect");
        popFragment();
        pushFragment(new MSVWaitingForControllerFragment());
    }

    @Override
    public void onRoomModeChanged(boolean inTrial) {
        refreshTrialCategory();
    }

    @Override
    public void setUseGear(boolean useGear) {
        // do nothing
    }

    @Override
    public void onGearEvent(JSONObject data) {
        // Only events for the songSelection action are handled; others are ignored.
        if(data.optString("action").equalsIgnoreCase("songSelection")) {
            int row = mSongAdapter.getHighlightedRow();

            switch (data.optString("button")) {
                case "ok":
                    // When the adapter accepts the click this fragment stops listening, so further
                    // button presses are not routed here.
                    if(mSongAdapter.requestItemClick()) {
                        MSVGearConnection.getInstance().removeListener(this);
                    }
                    break;
                case "up":
                    // Searches upward from the row above the highlighted one; -1 means no
                    // highlightable row exists there and the list stays put. Example: highlighted
                    // row 3 searches from row 2. next is declared here and reused by the down
                    // case, since switch cases share one scope.
                    int next = mSongAdapter.previousHighlightableRow(row - 1);
                    if(next != -1) {
                        mRecyclerView.smoothScrollToPosition(next);
                    }
                    break;
                case "down":
                    next = mSongAdapter.nextHighlightableRow(row + 1);
                    if(next != -1) {
                        mRecyclerView.smoothScrollToPosition(next);
                    }
                    break;
                case "left":
                    // Left and right move the highlighted row's centred cover one step, e.g. from
                    // index 4 to 3 or 5.
                    mSongAdapter.scrollRowToPosition(row, mSongAdapter.getCenterTrackOnRow(row) - 1);
                    break;
                case "right":
                    mSongAdapter.scrollRowToPosition(row, mSongAdapter.getCenterTrackOnRow(row) + 1);
                    break;
            }
        }
    }

    @Override
    public void onTrackSelected(MSVTrackInfo trackInfo, String categoryId)
    {
        // Records the selection before any checks, so the onboarding receiver can resend it later
        // even if nothing is sent now.
        String songIdentifier = trackInfo.getSongIdent();
        mCurrentTrack    = songIdentifier;
        mCurrentCategory = categoryId;

        MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
        String previousSong = danceRoom.getCurrentSong();

        // The room's previous song is read before this overwrite, so the sound check below can
        // compare against it.
        danceRoom.setCurrentSong(songIdentifier);
        MSVSongCollection.getInstance().setHighestPrio(trackInfo);
        mCoverView.setTrackInfo(trackInfo, true);

        // Only a selection differing from the last sent song or category is processed further;
        // reselecting the same track does nothing more.
        if (!songIdentifier.equals(mLastSentSong) || !categoryId.equals(mLastSentCategory))
        {
            // The sound plays only when the song differs from the room's previous song or the
            // category differs from the room's current category.
            if (!songIdentifier.equals(previousSong) || !categoryId.equals(danceRoom.getCurrentCategory()))
                MSVSoundManager.getInstance().playSound(R.raw.ph_cover_selected01);

            // A selection caused by an incoming navRest consumes the flag instead of echoing the
            // position back.
            if(!mReceivedNavRest) {
                sendNavRest(songIdentifier, categoryId);
            } else {
                mReceivedNavRest = false;
            }

            // The pair is recorded only when onboarded, matching sendNavRest, which sends nothing
            // otherwise; selections made before onboarding are therefore not treated as sent.
            if (danceRoom.hasOnBoarded())
            {
                mLastSentSong     = songIdentifier;
                mLastSentCategory = categoryId;
            }
        }
    }

    @Override
    public void onTrackClicked(MSVTrackInfo trackInfo, String categoryId)
    {
        // Passes the song and the row's category on to coach selection.
        MSVDanceRoom.enterCoachSelection(trackInfo.getSongIdent(), categoryId);
    }

    @Override
    public void onRowInteraction(int index)
    {
        mRecyclerView.smoothScrollToPosition(index);
    }

    private BroadcastReceiver mOnNavRest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Expects the event under the "data" extra; a missing song or category makes getString
            // throw, and the catch below logs it and ignores the event.
            MSVJSONEvent info = intent.getParcelableExtra("data");
            String category;
            String song;

            try {
                String sender = info.getJSONObject().optString("sender");

                // Events whose sender is "app", in any letter case, are ignored.
                if((sender == null) || !sender.equalsIgnoreCase("app")) {
                    song = info.getJSONObject().getString("song");
                    category = info.getJSONObject().getString("category");

                    // The flag is set only when the track exists in the adapter and differs from
                    // the last sent pair. Example: last sent "A"/"POP", incoming "B"/"POP" found
                    // in the adapter sets it true; incoming "A"/"POP" leaves it false.
                    mReceivedNavRest = mSongAdapter.getTrackPosition(song, category) != null
                            && (!song.equals(mLastSentSong) || !category.equals(mLastSentCategory));
                    fastScrollToTrack(song, category);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver mOnGotOnboarded = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Clearing the last sent pair makes the next selection be sent even if it matches the
            // previous one.
            mLastSentSong     = null;
            mLastSentCategory = null;

            // The current track is resent only when both song and category are known.
            if (!TextUtils.isEmpty(mCurrentTrack) && !TextUtils.isEmpty(mCurrentCategory))
                sendNavRest(mCurrentTrack, mCurrentCategory);

            refreshTrialCategory();
            MSVFlurryManager.getInstance().screenShown("CoverflowRoom");
            // Mirrors the room branch of onStart, so gear events start arriving once onboarding
            // happens while the screen is shown.
            MSVGearConnection.getInstance().setState("songSelection", 0, SongSelectionFragment.this);
        }
    };

    private BroadcastReceiver mOnChallengesUpdated = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateChallengesCategory();
        }
    };

    private void initCategories()
    {
        // A null catalogue falls through to an empty list, so the adapter always gets a non-null
        // list.
        mCategories = MSVSongCollection.getInstance().getCategories();

        if (mCategories != null)
        {
            // Work on a copy, since the favorites and challenges entries are added to this list
            mCategories = new ArrayList<MSVCategoryTracks>(mCategories);

            String categoryIdentifier= "FAVORITES";
            MSVCategoryTracks favoritesCategory = new MSVCategoryTracks(
                    categoryIdentifier,
                    categoryIdentifier,
                    MSVOasis.getInstance().getStringFromId("Phone_Categories_Favorites"),
                    false,
                    -2
            );
            favoritesCategory.setIsFavorite();
            // Both extra rows are inserted at index 0 and then ordered by the sort below, so their
            // final order depends on sort index, not on insertion.
            mCategories.add(0, favoritesCategory);

            categoryIdentifier= "CHALLENGES";
            MSVCategoryTracks challengesCategory = new MSVCategoryTracks(
                    categoryIdentifier,
                    categoryIdentifier,
                    MSVPlayerState.getInstance().getPlayerName(),
                    false,
                    -1
            );
            challengesCategory.setIsChallenge();
            mCategories.add(0, challengesCategory);

            // sort by sort index, so favorites and challenges come first
            Collections.sort(mCategories, new Comparator<MSVCategoryTracks>() {
                @Override
                public int compare(MSVCategoryTracks lhs, MSVCategoryTracks rhs) {
                    // Orders rows by ascending sort index; Collections.sort is stable, so rows
                    // with equal indexes keep their order.
                    return lhs.getSortIndex() - rhs.getSortIndex();
                }
            });

            // Rows are filled only after sorting, when adapter and layout manager are still null.
            updateFavoriteCategory();
            updateChallengesCategory();
        }
        else
        {
            mCategories = new ArrayList<MSVCategoryTracks>();
        }
    }

    private void initSongSelection()
    {
        MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();

        // The room's song and category are the default starting point.
        String       selectedSong     = danceRoom.getCurrentSong();
        String       selectedCategory = danceRoom.getCurrentCategory();
        MSVTrackInfo preselectedTrack = null;

        // use a pre selected track if given
        Bundle bundle = getArguments();

        if (bundle != null && bundle.containsKey(ARGS_PRESELECTED_TRACK))
            preselectedTrack = bundle.getParcelable(ARGS_PRESELECTED_TRACK);

        // A preselected track overrides the room's song and clears the category, so it is looked
        // up below.
        if (preselectedTrack != null)
        {
            selectedSong     = preselectedTrack.getSongIdent();
            selectedCategory = null;
        }

        // A remembered favorites or challenges selection is dropped when the song is no longer in
        // that row. Example: song X was remembered under FAVORITES but has since been unfavorited;
        // getTrackIndex returns -1, both values become null and the first row's first track is
        // used.
        if ("FAVORITES".equals(selectedCategory) || "CHALLENGES".equals(selectedCategory))
        {
            for (MSVCategoryTracks category : mCategories)
            {
                if (selectedCategory.equals(category.getId()))
                {
                    if (category.getTrackIndex(selectedSong) == -1)
                    {
                        selectedSong     = null;
                        selectedCategory = null;
                    }

                    break;
                }
            }
        }

        if (TextUtils.isEmpty(selectedSong))
        {
            // -1 means no highlightable row; an empty row also leaves the selection null, and then
            // no scroll is posted.
            int categoryIndex = mSongAdapter.getFirstHighlightableRow();

            if (categoryIndex != -1)
            {
                MSVCategoryTracks category = mCategories.get(categoryIndex);
                List<MSVTrackInfo> trackInfos = category.getTracks();

                if (trackInfos != null && trackInfos.size() > 0)
                {
                    selectedSong     = trackInfos.get(0).getSongIdent();
                    selectedCategory = category.getId();
                }
            }
        }
        else if (TextUtils.isEmpty(selectedCategory))
        {
            // A song with no category is placed in the first row that contains it.
            MSVCategoryTracks category = getCategory(selectedSong);

            if (category != null)
                selectedCategory = category.getId();
        }

        final String finalCurrentSong     = selectedSong;
        final String finalCurrentCategory = selectedCategory;

        // Scroll to current song
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!TextUtils.isEmpty(finalCurrentSong))
                    fastScrollToTrack(finalCurrentSong, finalCurrentCategory);
            }
        });

        // Game messages go out only when onboarded; the select-song message is sent only for a
        // preselected track, with its flag being the inverse of the stored nda_disabled
        // preference.
        if (danceRoom.hasOnBoarded())
        {
            if (preselectedTrack != null)
            {
                boolean preSetNDADisabled = MSVPreferences.getInstance().getBoolean("nda_disabled");

                JSONObject selSong = MSVFuncFactory.createSelectSongObject(selectedSong, !preSetNDADisabled);
                MSVGameConnection.getInstance().send(selSong);
            }

            MSVGameConnection.getInstance().send(MSVFuncFactory.createSongSelection());
        }
    }

    private MSVCategoryTracks getCategory(String songIdentifier)
    {
        // Trial rows are skipped while the adapter says the trial should be hidden, so a song only
        // found there yields null.
        boolean isTrialAvailable = SongSelectionAdapter.shouldTrialBeVisible();

        for (MSVCategoryTracks category : mCategories)
        {
            if (category.isTrialChannel() && !isTrialAvailable)
                continue;

            // Matches song identifiers ignoring case and returns the first matching row in
            // mCategories order.
            for (MSVTrackInfo track : category.getTracks())
            {
                if (track.getSongIdent().equalsIgnoreCase(songIdentifier))
                    return category;
            }
        }

        return null;
    }

    private View.OnClickListener mOnFavoriteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The song is taken from the room, which onTrackSelected keeps up to date, and the add
            // or remove choice comes from the local favorites.
            final String songIdentifier       = MSVDanceRoom.getInstance().getCurrentSong();
            final MSVPlayerState playerState  = MSVPlayerState.getInstance();
            final boolean isFavorite          = playerState.hasFavorite(songIdentifier);
            final String  action              = isFavorite ? "Remove" : "Add";

            mCoverView.showFavoriteLoading(true);

            // wait for the confirmation of the updated favorites before refreshing the UI
            new MSVFuncBlock("favoritesUpdated", true, new MSVFuncBlock.MSVFuncBlockCallback() {
                @Override
                public void onFuncBlockCompletion(Intent intent)
                {
                    MSVJSONEvent info = intent.getParcelableExtra("data");
                    // favorites
                    JSONArray  favoritesJSON = info.getJSONObject().optJSONArray("favorites");
                    List<String> favorites = new ArrayList<String>();
                    if (favoritesJSON != null) {
                        int length = favoritesJSON.length();
                        for (int i = 0; i < length; i++) {
                            favorites.add(favoritesJSON.optString(i));
                        }
                    }

                    // The reply's list replaces local favorites before the cover and favorites row
                    // are refreshed, since both read it.
                    playerState.setFavorites(favorites);
                    mCoverView.updateFavorite();
                    mCoverView.showFavoriteLoading(false);

                    updateFavoriteCategory();

                    // action was fixed at click time, so the recorded event matches the request
                    // even though favorites have changed since.
                    MSVFlurryManager.getInstance().favoritesChanged(action, songIdentifier);
                }
            });

            JSONObject addToFavorites;

            if (isFavorite)
                addToFavorites = MSVFuncFactory.createRemoveFavoriteObject(songIdentifier);
            else
                addToFavorites = MSVFuncFactory.createAddFavoriteObject(songIdentifier);

            MSVGameConnection.getInstance().send(addToFavorites);
        }
    };

    private void updateChallengesCategory()
    {
        MSVCategoryTracks challengesCategory = null;
        // Finds the row by id; if it is absent nothing happens.
        for (MSVCategoryTracks category : mCategories)
        {
            if ("CHALLENGES".equals(category.getId()))
            {
                challengesCategory = category;
                break;
            }
        }

        if (challengesCategory != null)
        {
            ArrayList<String> activeChallengesKeys = MSVPlayerState.getInstance().getActiveChallengesKeys();
            // Sorts the returned key list in place, so the row shows challenges in key order.
            Collections.sort(activeChallengesKeys);
            ArrayList<MSVTrackInfo> tracks = new ArrayList<MSVTrackInfo>(activeChallengesKeys.size());
            for (String key : activeChallengesKeys)
            {
                MSVTrackInfo track = MSVSongCollection.getInstance().getTrackInfo(key);
                tracks.add(track);
            }

            List<MSVTrackInfo> oldTracks = challengesCategory.getTracks();
            // Called before replaceTracks, while the highlight still reflects the old layout.
            retainListPositionAfterAdapterChange(LIST_POSITION_CHALLENGES,
                                                 oldTracks != null ? oldTracks.size() : 0,
                                                 tracks.size());
            challengesCategory.replaceTracks(tracks);

            if (mSongAdapter != null)
            {
                mSongAdapter.notifyChallengesChanged();
            }
        }
    }

    private void updateFavoriteCategory()
    {
        MSVCategoryTracks favoritesCategory = null;
        // Same steps as updateChallengesCategory, but keeps the player's favorites order without
        // sorting.
        for (MSVCategoryTracks category : mCategories)
        {
            if ("FAVORITES".equals(category.getId()))
            {
                favoritesCategory = category;
                break;
            }
        }

        if (favoritesCategory != null)
        {
            List<String> songIdentifiers = MSVPlayerState.getInstance().getFavorites();
            ArrayList<MSVTrackInfo> tracks = new ArrayList<MSVTrackInfo>(songIdentifiers.size());
            for (String songIdentifier : songIdentifiers)
            {
                MSVTrackInfo track = MSVSongCollection.getInstance().getTrackInfo(songIdentifier);
                tracks.add(track);
            }

            List<MSVTrackInfo> oldTracks = favoritesCategory.getTracks();
            // Called before replaceTracks so the highlight is read from the old layout.
            retainListPositionAfterAdapterChange(LIST_POSITION_FAVORITES,
                                                 oldTracks != null ? oldTracks.size() : 0,
                                                 tracks.size());
            favoritesCategory.replaceTracks(tracks);

            if (mSongAdapter != null)
            {
                mSongAdapter.notifyFavoritesChanged();
            }
        }
    }

    private void retainListPositionAfterAdapterChange(int changedCategoryIndex, int oldDataSize, int newDataSize)
    {
        // 0. UI not fully initialized yet
        if (oldDataSize > 0 && newDataSize > 0 || mLayoutManager == null)
        {
        // 1. the row was neither added nor removed
            return;
        }
        else
        {
            final int currentPosition = mSongAdapter.getHighlightedRow();
            // First highlightable row after the changed one, i.e. the row that shifts when the
            // changed row appears or disappears.
            final int positionAfterChangedRow = mSongAdapter.nextHighlightableRow(changedCategoryIndex + 1);
            // When the highlighted row is the one right after a row that just appeared or
            // vanished, a posted smooth scroll returns the list to the captured index. If both
            // sizes are zero, neither case applies.
            if (currentPosition == positionAfterChangedRow &&
                    (oldDataSize == 0 && newDataSize > 0 || oldDataSize > 0 && newDataSize == 0))
            {
            // 2. a new row has been added/removed before the currently selected row
                new Handler().post(new Runnable()
                {
                    @Override
                    public void run() {
                        mRecyclerView.smoothScrollToPosition(currentPosition);
                    }
                });
            }
            else if (currentPosition == 0 && oldDataSize > 0 && newDataSize == 0)
            {
            // 3. the first/top row was removed from the coverflow, display the centered song of the next row instead
                new Handler().post(new Runnable()
                {
                    @Override
                    public void run() {
                        int indexOnRow = mSongAdapter.getCenterTrackOnRow(positionAfterChangedRow);
                        if (indexOnRow != -1)
                            fastScrollToPosition(positionAfterChangedRow, indexOnRow);
                    }
                });
            }
        }
    }

    private void refreshTrialCategory()
    {
        // The adapter reports whether trial visibility changed; a scroll is posted only when it
        // did, the list is at the top and the trial is visible.
        boolean didTrialModeChange = mSongAdapter.notifyTrialModeChanged();
        if (didTrialModeChange && mLayoutManager.isAtTop() && SongSelectionAdapter.shouldTrialBeVisible())
        {
            new Handler().post(new Runnable()
            {
                @Override
                public void run() {
                    // -1 means nothing is highlighted, so no scroll happens.
                    if (mSongAdapter.getHighlightedRow() != -1)
                        mRecyclerView.smoothScrollToPosition(mSongAdapter.getHighlightedRow());
                }
            });
        }
    }

    private void sendNavRest(String song, String category) {
        // Sends nothing unless the room is onboarded.
        if (MSVDanceRoom.getInstance().hasOnBoarded())
        {
            Log.d(TAG, "sendNavRest song:" + song + ", category: " + category);
            JSONObject navRest = MSVFuncFactory.createNavRestAtSong(song, category);
            MSVGameConnection.getInstance().send(navRest);
        }
    }

    private void fastScrollToTrack(MSVTrackInfo trackInfo) {
        fastScrollToTrack(trackInfo.getSongIdent(), null);
    }

    private void fastScrollToTrack(@NonNull String songIdentifier, @Nullable String categoryIdentifier) {
        // The adapter returns the row and the index within it, or null when the track is absent,
        // in which case nothing scrolls.
        Pair<Integer, Integer> indexes = mSongAdapter.getTrackPosition(songIdentifier, categoryIdentifier);
        if (indexes != null) {
            fastScrollToPosition(indexes.first, indexes.second);
        }
    }

    private void fastScrollToPosition(final int row, final int position) {
        // Jumps the vertical list without animation before scrolling the row horizontally.
        mRecyclerView.scrollToPosition(row);
        // If the row's view holder exists it is scrolled at once; otherwise the scroll is posted
        // to run after the layout pass binds it.
        if(mSongAdapter.hasViewHolderForRow(row)) {
            mSongAdapter.scrollRowToPosition(row, position);
        } else {
            // the row's view holder isn't bound yet, scroll it once the layout pass is done
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mSongAdapter.scrollRowToPosition(row, position);
                }
            });
        }
    }

    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener()
    {
        // Shared by both callbacks: the previous scroll state and whether vertical movement
        // happened since the list left idle.
        private int mOldState = RecyclerView.SCROLL_STATE_IDLE;
        private boolean mHasEventScrolled;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            // The first vertical movement of a scroll clears all highlights once; horizontal-only
            // movement leaves them.
            if (!mHasEventScrolled && dy != 0)
            {
                mSongAdapter.removeAllHighlights();
                mHasEventScrolled = true;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            switch (newState)
            {
                case RecyclerView.SCROLL_STATE_IDLE:
                {
                    // Re-highlights only after a scroll that moved vertically, so going idle
                    // without movement keeps the current highlight.
                    if (mHasEventScrolled)
                    {
                        if (mLayoutManager.isAtTop())
                        {
                            // At the top the first highlightable row is chosen, at the bottom the
                            // last row.
                            mSongAdapter.highlightRow(mSongAdapter.getFirstHighlightableRow());
                        }
                        else if (mLayoutManager.isAtBottom())
                        {
                            mSongAdapter.highlightRow(mSongAdapter.getItemCount() - 1);
                        }
                        else
                        {
                            final int centeredPosition = mLayoutManager.getCenterChildIndex();
                            // A snapped centre row is highlighted at once; an unsnapped one gets a
                            // smooth scroll that ends in another idle state, which then highlights
                            // it.
                            if (mLayoutManager.isChildSnapped())
                            {
                                mSongAdapter.highlightRow(centeredPosition);
                            }
                            else if (centeredPosition != RecyclerView.NO_POSITION)
                            {
                                mRecyclerView.smoothScrollToPosition(centeredPosition);
                            }
                        }
                    }
                    break;
                }

                case RecyclerView.SCROLL_STATE_DRAGGING:
                case RecyclerView.SCROLL_STATE_SETTLING:
                {
                    // A new scroll starting from idle resets the moved flag; dragging turning into
                    // settling keeps it, so one fling counts as a single scroll.
                    if (mOldState == RecyclerView.SCROLL_STATE_IDLE)
                        mHasEventScrolled = false;

                    break;
                }
            }

            // Stored after the switch so the checks above compare against the state before this
            // change.
            mOldState = newState;
        }
    };
}
