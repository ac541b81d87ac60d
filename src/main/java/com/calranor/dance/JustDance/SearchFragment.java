/*
 * Shows a grid of every track, narrows it as the user types or picks a filter in the spinner, and
 * sends search analytics events. onCreate loads all tracks sorted by name along with the
 * categories, and onCreateView wires the search field, the spinner and the grid. Each query or
 * filter change runs doSearchAndFilter, which matches the query and then applies the selected
 * filter, and setListItems, which swaps the adapter items, sends per-item change notifications and
 * switches between the results and no-results views. Shared flags decide which analytics event is
 * sent when a song is picked, after a 1.5 second pause in typing, on back, or on stop.
 */
package com.calranor.dance.JustDance;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import com.calranor.dance.JustDance.adapter.SearchAdapter;
import com.calranor.dance.JustDance.adapter.SearchFilterAdapter;
import com.calranor.dance.JustDance.customviews.MSVSearchView;
import com.calranor.dance.JustDance.data.MSVCategoryTracks;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.popups.MSVBaseFragment;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SearchFragment extends MSVBaseFragment {
    /**
     * Number of grid columns passed to the GridLayoutManager.
     */
    private static final int COLUMN_COUNT = 3;
    /**
     * Index into sFilters used both for the initial mSelectedFilter and for the spinner's initial
     * selection.
     */
    private static final int DEFAULT_FILTER = 0;
    /**
     * NEAR_REWARD drops any played track whose SongData level equals this value.
     */
    private static final int MAX_LEVEL = 6;
    /**
     * Child indices of mResultsViewSwitcher: setListItems shows child 0 when the list has items
     * and child 1 when it is empty.
     */
    private static final int VIEW_SWITCHER_RESULTS = 0;
    private static final int VIEW_SWITCHER_NO_RESULTS = 1;

    /**
     * Spinner order; a spinner position indexes this array directly, and getCurrentSearchFilter
     * compares against entries 1 and 2, so reordering affects both.
     */
    private static final SearchFilter[] sFilters = {
            SearchFilter.ALL,
            SearchFilter.NEVER_PLAYED,
            SearchFilter.NEAR_REWARD
    };

    private SearchFilter mSelectedFilter = sFilters[DEFAULT_FILTER];
    private List<MSVCategoryTracks> mAllCategories;

    /**
     * Snapshot of all tracks sorted by name, built once in onCreate; searchTracks always copies
     * it, so filtering never changes this list.
     */
    private List<MSVTrackInfo> mAllTracks;
    /**
     * Null until the first text change; TextUtils.isEmpty treats null as empty, so every track is
     * shown until then.
     */
    private String mSearchQuery;

    private RecyclerView mRecyclerView;
    private SearchAdapter mSearchAdapter;
    private ViewSwitcher mResultsViewSwitcher;
    /**
     * Set when a song is picked so onStop keeps the action bar hidden if onboarding is not done;
     * cleared again in onStop.
     */
    private boolean mNavigatingToCoach;
    private MSVSearchView mSearchView;
    /**
     * Non-null only while a delayed search report is waiting to run.
     */
    private Handler flurryEventDelayHandler;
    /**
     * Size of the last list passed to setListItems; sent with every analytics event.
     */
    private int totalResultCount;
    private boolean hasClickedResult = false;
    /**
     * False when the last search or filter produced no tracks; picks which log label accompanies
     * the delayed and stop/back events.
     */
    private boolean resultDisplayed = true;
    private boolean searchStringPresent = false;
    /**
     * Set in onBackPressed so onStop skips its own report; reset in onStart.
     */
    private boolean backButtonPressed = false;

    private SearchAdapter.OnSongSelectedListener mOnSongSelectedListener = new SearchAdapter.OnSongSelectedListener() {
        @Override
        public void onSongSelected(MSVTrackInfo track) {
            hasClickedResult = true;
            mNavigatingToCoach = true;

            if (!MSVDanceRoom.getInstance().hasOnBoarded())
                MSVBaseActivity.getActivity().getMSVActionBar().showSkipOnboardingAnimation();

            String categoryId = "";

            // The first category that contains the track wins, and getTrackIndex returning -1
            // means the track is not in that category; if none match, categoryId stays empty.
            for (MSVCategoryTracks category : mAllCategories) {
                if (category.getTrackIndex(track) == -1) continue;
                categoryId = category.getId();
                // The nav message is sent only after onboarding, while coach selection is entered
                // either way.
                if (MSVDanceRoom.getInstance().hasOnBoarded())
                    MSVGameConnection.getInstance().send(MSVFuncFactory.createNavRestAtSong(track.getSongIdent(), category.getId()));
                break;
            }

            MSVDanceRoom.enterCoachSelection(track.getSongIdent(), categoryId);

            // The first event argument is 1 when query text is present and 0 otherwise; the true
            // argument marks that a result was clicked.
            if (searchStringPresent) {
                Log.d("searchtext", "event 1");
                MSVFlurryManager.getInstance().sendSearchEvent(1, getCurrentSearchString(), getCurrentSearchFilter(), totalResultCount, true, "");
            } else {
                Log.d("searchtext", "event 8");
                MSVFlurryManager.getInstance().sendSearchEvent(0, getCurrentSearchString(), getCurrentSearchFilter(), totalResultCount, true, "");
            }
        }
    };

    private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            Log.d("SearchText", "textsubmitted");
            // Returns true so the submit is consumed; filtering already happens on each text
            // change.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Every keystroke reruns the full search and filter over mAllTracks and refreshes the
            // grid.
            mSearchQuery = query;

            Log.d("SearchText", mSearchQuery);
            List<MSVTrackInfo> filteredTracks = doSearchAndFilter();
            setListItems(filteredTracks);
            Log.d("SearchText", "textchanged");

            if (query.length() == 0) {
                searchStringPresent = false;
            } else {
                searchStringPresent = true;
            }

            // Cancels any pending report so only a query that stays unchanged for 1.5 seconds is
            // reported; typing "a" then "ab" quickly posts a report for "a", cancels it, and posts
            // one for "ab".
            if (flurryEventDelayHandler != null) {
                flurryEventDelayHandler.removeCallbacksAndMessages(null);
                flurryEventDelayHandler = null;
            }

            if (query.length() > 0) {

                // Report the search only once typing has paused
                flurryEventDelayHandler = new Handler();
                flurryEventDelayHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The searches counter goes up each time a delayed report runs, even when
                        // a result was clicked and no event is sent.
                        MSVPreferences.getInstance().incrementInt("Flurry_Searches_Made", 1);
                        if (resultDisplayed) {
                            if (!hasClickedResult) {
                                Log.d("searchtext", "event 3");
                                // Query text and filter are read when the runnable runs, not when
                                // it was posted.
                                MSVFlurryManager.getInstance().sendSearchEvent(1, getCurrentSearchString(), getCurrentSearchFilter(), totalResultCount, false, "Made New Search");
                            }
                        } else {
                            if (!hasClickedResult) {
                                Log.d("searchtext", "event 6");
                                MSVFlurryManager.getInstance().sendSearchEvent(1, getCurrentSearchString(), getCurrentSearchFilter(), totalResultCount, false, "Made New Search");
                            }
                        }

                        Log.d("Searchtext", "triggerevent");
                        flurryEventDelayHandler = null;
                    }
                }, 1500);
            }

            return true;
        }
    };

    private AdapterView.OnItemSelectedListener mOnFilterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner adapter was filled from sFilters in the same order, so position maps
            // straight to the matching filter.
            mSelectedFilter = sFilters[position];
            List<MSVTrackInfo> filteredTracks = doSearchAndFilter();
            setListItems(filteredTracks);
            Log.d("SearchText", "filterselected");
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Log.d("SearchText", "nothingselected");

        }
    };

    public static SearchFragment newInstance(Bundle args) {
        SearchFragment fragment = new SearchFragment();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Track list and categories are loaded once per fragment instance, before onCreateView
        // seeds the adapter with mAllTracks.
        mAllTracks = getTracksAsList();
        mAllCategories = MSVSongCollection.getInstance().getCategories();
    }

    @Override
    public void onStart() {

        super.onStart();

        MSVBaseActivity activity = (MSVBaseActivity) getActivity();
        activity.setActionBarVisible(false);
        hasClickedResult = false;
        resultDisplayed = true;
        // Derived from the view's trimmed text, so whitespace-only text counts as no search here,
        // whereas onQueryTextChange checks the raw length.
        searchStringPresent = hasTypedSearch();
        backButtonPressed = false;
        Log.d("searchtext", String.valueOf(hasClickedResult));

    }

    @Override
    public void onStop() {
        super.onStop();

        MSVBaseActivity activity = (MSVBaseActivity) getActivity();

        // The action bar comes back unless the user is leaving for coach selection before
        // finishing onboarding.
        if (!mNavigatingToCoach || MSVDanceRoom.getInstance().hasOnBoarded()) {
            activity.setActionBarVisible(true);
        }

        mNavigatingToCoach = false;

        hideKeyboard(activity);

        // Drops any pending delayed report so it cannot run after the fragment stops.
        if (flurryEventDelayHandler != null) {
            flurryEventDelayHandler.removeCallbacksAndMessages(null);
            flurryEventDelayHandler = null;
        }

        // Skipped after back, because onBackPressed already reported. Otherwise, if no result was
        // clicked, sends a "Left App" event with type 1 when a query is present (logged as event 2
        // with results or event 5 without) or type 0 with no query (event 9).
        if (!backButtonPressed) {

            if (searchStringPresent) {
                if (resultDisplayed) {
                    if (!hasClickedResult) {
                        Log.d("searchtext", "event 2");
                        MSVFlurryManager.getInstance().sendSearchEvent(1, getCurrentSearchString(), getCurrentSearchFilter(), totalResultCount, false, "Left App");
                    }
                } else {
                    if (!hasClickedResult) {
                        Log.d("searchtext", "event 5");
                        MSVFlurryManager.getInstance().sendSearchEvent(1, getCurrentSearchString(), getCurrentSearchFilter(), totalResultCount, false, "Left App");
                    }
                }
            } else {
                if (!hasClickedResult) {
                    Log.d("searchtext", "event 9");
                    MSVFlurryManager.getInstance().sendSearchEvent(0, getCurrentSearchString(), getCurrentSearchFilter(), totalResultCount, false, "Left App");
                }
            }
        }
        Log.d("searchtext_hasclicked", String.valueOf(hasClickedResult));
        Log.d("searchtext", "fragmentstop");

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Set after the back report below so the onStop that follows does not report again.
        backButtonPressed = true;

        // Same branching as onStop but tagged "Go Back Button": events 4 and 7 with a query, event
        // 11 without, each only if no result was clicked.
        if (searchStringPresent) {
            if (resultDisplayed) {
                if (!hasClickedResult) {
                    Log.d("searchtext", "event 4");
                    MSVFlurryManager.getInstance().sendSearchEvent(1, getCurrentSearchString(), getCurrentSearchFilter(), totalResultCount, false, "Go Back Button");
                }
            } else {
                if (!hasClickedResult) {
                    Log.d("searchtext", "event 7");
                    MSVFlurryManager.getInstance().sendSearchEvent(1, getCurrentSearchString(), getCurrentSearchFilter(), totalResultCount, false, "Go Back Button");
                }
            }
        } else {
            if (!hasClickedResult) {
                Log.d("searchtext", "event 11");
                MSVFlurryManager.getInstance().sendSearchEvent(0, getCurrentSearchString(), getCurrentSearchFilter(), totalResultCount, false, "Go Back Button");
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        final MSVBaseActivity activity = (MSVBaseActivity) getActivity();

        view.findViewById(R.id.search_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back arrow goes through the activity's back handling rather than
                // closing the fragment directly.
                activity.onBackPressed();
            }
        });

        mSearchView = (MSVSearchView) view.findViewById(R.id.search_view);
        Spinner spinner = (Spinner) view.findViewById(R.id.search_filter_spinner);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.search_recycler_view);
        mResultsViewSwitcher = (ViewSwitcher) view.findViewById(R.id.search_results_switcher);

        mSearchView.setOnQueryTextListener(mOnQueryTextListener);

        ArrayAdapter<SearchFilter> spinnerAdapter = new SearchFilterAdapter(activity, R.layout.simple_spinner_item);
        spinnerAdapter.addAll(sFilters);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(DEFAULT_FILTER);
        spinner.setOnItemSelectedListener(mOnFilterSelectedListener);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(activity, COLUMN_COUNT));

        mSearchAdapter = new SearchAdapter(mOnSongSelectedListener);
        // The adapter starts with the full name-sorted list, so every track shows before any query
        // is typed.
        mSearchAdapter.setItems(mAllTracks);

        mRecyclerView.setAdapter(mSearchAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Starting a drag moves focus off the search field and hides the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mRecyclerView.requestFocus();
                    hideKeyboard(activity);
                }
            }
        });

        return view;
    }

    private boolean hasTypedSearch() {
        return mSearchView.getEditText().getText().toString().trim().length() != 0;
    }

    private String getCurrentSearchString() {

        return mSearchView.getEditText().getText().toString();

    }

    private String getCurrentSearchFilter() {

        // Compares by identity with the sFilters entries and returns fixed English labels for
        // analytics, separate from the localized text shown in the spinner.
        if (mSelectedFilter == sFilters[1])
            return  "Never Played";
        else if (mSelectedFilter == sFilters[2])
            return "Near Reward";
        else
            return "All";

    }

    private void hideKeyboard(MSVBaseActivity activity) {
        // Reapplies the activity's system UI flags, then hides the soft keyboard using the search
        // field's window token.
        activity.getWindow().getDecorView().setSystemUiVisibility(activity.getSystemUiVisibilityFlags());

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getEditText().getWindowToken(), 0);
    }

    private List<MSVTrackInfo> getTracksAsList() {
        Map<String, MSVTrackInfo> trackMap = MSVSongCollection.getInstance().getTracks();
        List<MSVTrackInfo> tracks = new ArrayList<>();

        for (MSVTrackInfo track : trackMap.values())
            tracks.add(track);

        // String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
        Collections.sort(tracks, new Comparator<MSVTrackInfo>() {
            @Override
            public int compare(MSVTrackInfo lhs, MSVTrackInfo rhs) {
                return lhs.getSongName().compareTo(rhs.getSongName());
            }
        });

        return tracks;
    }

    // Replays the list change on a copy so the adapter gets per-item notifications
    private void notifyAdapterChanges(List<MSVTrackInfo> inOldItems, List<MSVTrackInfo> newItems) {
        // Works on a copy so that each step keeps index positions matching the adapter's view of
        // the list. The first pass sends removals for items absent from newItems and changes for
        // the rest. The second pass sends inserts and moves until the copy matches newItems.
        // Example: old [A,B,C] and new [C,A]: B is removed at 1, giving [A,C], and changes are
        // sent for 0 and 1; then C moves from 1 to 0.
        List<MSVTrackInfo> oldItems = new LinkedList<>(inOldItems);

        for (int i = 0; i < oldItems.size(); ++i) {
            MSVTrackInfo oldItem = oldItems.get(i);

            if (!newItems.contains(oldItem)) {
                mSearchAdapter.notifyItemRemoved(i);
                oldItems.remove(i);
                // Steps back so the item that shifted into index i after the removal is still
                // checked.
                --i;
            } else {
                mSearchAdapter.notifyItemChanged(i);
            }
        }

        final int newSize = newItems.size();
        for (int i = 0; i < newSize; ++i) {
            MSVTrackInfo newItem = newItems.get(i);

            int oldIndex = oldItems.indexOf(newItem);
            if (oldIndex == -1) {
                mSearchAdapter.notifyItemInserted(i);
                oldItems.add(i, newItem);
            } else if (oldIndex != i) {
                mSearchAdapter.notifyItemMoved(oldIndex, i);
                // Keeps the copy in step with the notified move so later indexOf results match
                // adapter positions.
                oldItems.add(i, oldItems.remove(oldIndex));
            }
        }

        if (newItems.size() > 0) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    private void setListItems(List<MSVTrackInfo> listItems) {
        // The old list is read before setItems so it can be diffed against the new one.
        List<MSVTrackInfo> oldItems = mSearchAdapter.getItems();

        mSearchAdapter.setItems(listItems);

        totalResultCount = listItems.size();

        if (listItems.size() > 0) {
            resultDisplayed = true;
            notifyAdapterChanges(oldItems, listItems);
            if (mResultsViewSwitcher.getDisplayedChild() == VIEW_SWITCHER_NO_RESULTS) {
                mResultsViewSwitcher.setDisplayedChild(VIEW_SWITCHER_RESULTS);
            }
        } else {
            resultDisplayed = false;
            // An empty result uses a full refresh instead of per-item notifications.
            mSearchAdapter.notifyDataSetChanged();
            if (mResultsViewSwitcher.getDisplayedChild() == VIEW_SWITCHER_RESULTS) {
                mResultsViewSwitcher.setDisplayedChild(VIEW_SWITCHER_NO_RESULTS);
            }
        }
    }

    private List<MSVTrackInfo> searchTracks(List<MSVTrackInfo> source, String query) {
        List<MSVTrackInfo> filteredTracks;

        // A null or empty query returns a copy of the source in name order.
        if (TextUtils.isEmpty(query)) {
            filteredTracks = new LinkedList<>(source);
        } else {
            filteredTracks = new LinkedList<>();

            final String lowerCaseQuery = query.toLowerCase();
            // Splits on single spaces, so "hip  hop" yields ["hip", "", "hop"], including an empty
            // word.
            final String[] queryWords = lowerCaseQuery.split(" ");

            for (MSVTrackInfo track : source) {
                // A return of -1 excludes the track; the sort below reads getSearchRelevance
                // rather than this return value.
                if (track.calculateSearchMatchRelevance(lowerCaseQuery, queryWords) != -1)
                    filteredTracks.add(track);
            }

            sortBySearchRelevance(filteredTracks);
        }

        return filteredTracks;
    }

    private void sortBySearchRelevance(List<MSVTrackInfo> tracks) {
        Collections.sort(tracks, new Comparator<MSVTrackInfo>() {
            @Override
            public int compare(MSVTrackInfo lhs, MSVTrackInfo rhs) {
                // Lower relevance values sort first and ties fall back to song name; for example,
                // relevance 2 against 5 gives -3, so the track with 2 comes first.
                int searchRelevanceComparison = lhs.getSearchRelevance() - rhs.getSearchRelevance();
                if (searchRelevanceComparison == 0) {
                    searchRelevanceComparison = lhs.getSongName().compareTo(rhs.getSongName());
                }
                return searchRelevanceComparison;
            }
        });
    }

    private List<MSVTrackInfo> doSearchAndFilter() {
        // The search builds a fresh list, and the filter then removes items from it in place;
        // NEAR_REWARD also re-sorts it, replacing the relevance order.
        List<MSVTrackInfo> filteredTracks = searchTracks(mAllTracks, mSearchQuery);
        mSelectedFilter.filter(filteredTracks);
        return filteredTracks;
    }

    public enum SearchFilter {
        ALL("Phone_Search_Filter_All"),
        NEVER_PLAYED("Phone_Search_Filter_NeverPlayed"),
        NEAR_REWARD("Phone_Search_Filter_NearReward");

        /**
         * Key for the localized display name that toString looks up.
         */
        private String mOasisId;

        SearchFilter(String oasisId) {
            mOasisId = oasisId;
        }

        public void filter(List<MSVTrackInfo> trackList) {
            switch (this) {
                case NEVER_PLAYED: {
                    Map<String, MSVDancerCardProfile.SongData> highscores = MSVPlayerState.getInstance().getHighscores();
                    // With no highscore map, NEVER_PLAYED leaves the list unchanged; otherwise it
                    // removes every track that has a highscore entry.
                    if (highscores != null) {
                        // Walks backwards so a removal never shifts an index not yet visited.
                        for (int i = trackList.size() - 1; i >= 0; --i) {
                            MSVTrackInfo track = trackList.get(i);
                            if (highscores.get(track.getSongIdent()) != null) {
                                trackList.remove(i);
                            }
                        }
                    }
                    break;
                }
                case NEAR_REWARD: {
                    final Map<String, MSVDancerCardProfile.SongData> highscores = MSVPlayerState.getInstance().getHighscores();
                    if (highscores != null) {
                        for (int i = trackList.size() - 1; i >= 0; --i) {
                            MSVTrackInfo track = trackList.get(i);
                            MSVDancerCardProfile.SongData songData = highscores.get(track.getSongIdent());
                            // Keeps only tracks that have a highscore whose level is not
                            // MAX_LEVEL.
                            if (songData == null || songData.getLevel() == MAX_LEVEL) {
                                trackList.remove(i);
                            }
                        }

                        // Every remaining track has a highscore entry, so both lookups return
                        // non-null; tracks sort by completion, highest first, so 0.9 comes before
                        // 0.4.
                        Collections.sort(trackList, new Comparator<MSVTrackInfo>() {
                            @Override
                            public int compare(MSVTrackInfo lhs, MSVTrackInfo rhs) {
                                MSVDancerCardProfile.SongData left = highscores.get(lhs.getSongIdent());
                                MSVDancerCardProfile.SongData right = highscores.get(rhs.getSongIdent());

                                return Double.compare(right.getCompleted(), left.getCompleted());
                            }
                        });
                    }
                    break;
                }
                default: break;
            }
        }

        @Override
        public String toString() {
            // The display label comes from MSVOasis for the filter's string id.
            return MSVOasis.getInstance().getStringFromId(mOasisId);
        }
    }
}
