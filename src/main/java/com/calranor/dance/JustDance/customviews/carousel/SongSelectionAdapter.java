/*
 * Feeds a vertical list with one horizontal cover-flow row per track category, each row paired
 * once at construction with its own CoverFlowAdapter. Bound rows are looked up by position in a
 * map, so highlighting, scrolling and click forwarding reach only rows that currently have a
 * ViewHolder, and quietly do nothing otherwise. A single highlighted row index and item view are
 * shared between the adapter and every ViewHolder; a holder applies a highlight only when its row
 * matches that index and its carousel is not scrolling. Trial, challenge and favorite updates
 * refresh the affected rows and re-apply the highlight from a task posted to a Handler.
 */
package com.calranor.dance.JustDance.customviews.carousel;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVOasisTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVCategoryTracks;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

public class SongSelectionAdapter extends RecyclerView.Adapter<SongSelectionAdapter.ViewHolder> {
    /**
     * -1 means no row is highlighted. The index may name a row with no bound holder, in which case
     * only the number is kept.
     */
    private int mHighlightedRow = -1;
    /**
     * The one carousel item drawn as selected across all rows. Starting a drag, scrolling a
     * nonzero distance or highlighting another item unselects it and sets it to null.
     */
    private MSVCarouselItemView mHighlightedView;
    private List<Pair<MSVCategoryTracks, CoverFlowAdapter>> mItems;
    /**
     * Row position to the holder last bound there; a null lookup means the row has no bound holder
     * and callers skip it.
     */
    private WeakHashMap<Integer, ViewHolder> mViewHolderMap = new WeakHashMap<>();
    /**
     * Trial visibility as last applied, so notifyTrialModeChanged only rebinds rows when it has
     * flipped.
     */
    private boolean mWasTrialMode;
    private SongSelectionCallback mSongSelectionCallback;

    public interface SongSelectionCallback {
        public void onTrackSelected(MSVTrackInfo track, String categoryId);
        public void onTrackClicked(MSVTrackInfo track, String categoryId);
        public void onRowInteraction(int row);
    }

    public SongSelectionAdapter(List<MSVCategoryTracks> categories) {
        setCategories(categories);
        mWasTrialMode = shouldTrialBeVisible();
    }

    private void setCategories(List<MSVCategoryTracks> categories) {
        // Each row's CoverFlowAdapter is created here and reused on every bind, so the rows are
        // built exactly once.
        if (mItems != null)
            throw new IllegalStateException("Categories can only be set once.");
        mItems = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            MSVCategoryTracks category = categories.get(i);
            CoverFlowAdapter adapter = new CoverFlowAdapter();
            adapter.setItems(category.getTracks());
            mItems.add(new Pair<MSVCategoryTracks, CoverFlowAdapter>(category, adapter));
        }
    }

    public void setSongSelectionCallback(SongSelectionCallback callback) {
        mSongSelectionCallback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_coverflow, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Pair<MSVCategoryTracks, CoverFlowAdapter> item = mItems.get(position);
        MSVCategoryTracks category = item.first;
        holder.coverFlow.setAdapter(item.second);
        holder.setCategory(category);
        // A recycled holder may still be registered under its old row. That entry is removed only
        // if it still points to this holder, so a different holder since bound at the old position
        // stays registered.
        if (mViewHolderMap.get(holder.mRowIndex) == holder)
            mViewHolderMap.remove(holder.mRowIndex);
        holder.setRowIndex(position);
        holder.updateVisibility();
        mViewHolderMap.put(position, holder);
    }

    public int getFirstHighlightableRow() {
        return nextHighlightableRow(0);
    }

    // Returns the next non-empty, visible row at or after startRow, or -1
    public int nextHighlightableRow(int startRow) {
        for (int i = startRow; i < mItems.size(); i++) {
            Pair<MSVCategoryTracks, CoverFlowAdapter> item = mItems.get(i);
            if (!item.first.isEmpty() && (!item.first.isTrialChannel() || shouldTrialBeVisible()))
                return i;
        }
        return -1;
    }

    public int previousHighlightableRow(int startRow) {
        // Clamps the start to the last index, so a start past the end scans from the last row;
        // e.g. startRow 10 with 4 rows begins at 3. An empty list skips the loop and returns -1.
        for (int i = Math.min(startRow, mItems.size() - 1); i >= 0; i--) {
            Pair<MSVCategoryTracks, CoverFlowAdapter> item = mItems.get(i);
            if (!item.first.isEmpty() && (!item.first.isTrialChannel() || shouldTrialBeVisible()))
                return i;
        }
        return -1;
    }

    /**
     * Reports the highlighted item as a click and returns true; returns false when there is no
     * callback, highlighted view or highlighted row.
     */
    public boolean requestItemClick() {
        boolean ret = false;
        if (mSongSelectionCallback != null && mHighlightedView != null && mHighlightedRow != -1) {
            // The category id is taken from the holder registered for the highlighted row.
            ViewHolder holder = mViewHolderMap.get(mHighlightedRow);
            mSongSelectionCallback.onTrackClicked(mHighlightedView.getTrack(), holder.mCategory.getId());
            ret = true;
        }
        return ret;
    }

    /**
     * The carousel's selected position for the row, or -1 when the row has no bound holder.
     */
    public int getCenterTrackOnRow(int row) {
        int idx = -1;
        ViewHolder holder = mViewHolderMap.get(row);
        if (holder != null)
            idx = holder.coverFlow.getSelectedItemPosition();
        return idx;
    }

    public int getHighlightedRow() {
        return mHighlightedRow;
    }

    public boolean hasViewHolderForRow(int rowIdx) {
        return mViewHolderMap.get(rowIdx) != null;
    }

    public void removeAllHighlights() {
        if (mHighlightedView != null) {
            mHighlightedView.unselect();
            mHighlightedView = null;
        }
    }

    public void highlightRow(int rowIdx) {
        // The row is stored before highlighting because holder.highlight only acts when its row
        // equals mHighlightedRow.
        mHighlightedRow = rowIdx;
        removeAllHighlights();
        ViewHolder holder = mViewHolderMap.get(rowIdx);
        if (holder != null)
            holder.highlight();
    }

    public void scrollRowToPosition(int row, int position) {
        ViewHolder holder = mViewHolderMap.get(row);
        // An unbound row or a position outside the category's tracks is ignored entirely, leaving
        // the highlighted row unchanged.
        if (holder != null && position >= 0 && position < holder.mCategory.getTracks().size()) {
            // Jumps the carousel without animation before highlighting, since highlight does
            // nothing while the carousel is scrolling.
            holder.coverFlow.setSelection(position, false);
            mHighlightedRow = row;
            holder.highlight(position);
        }
    }

    /**
     * Returns (row, track index) or null. With no category id every row is searched in order and
     * the first match wins; with an id, matched ignoring case, the search stops at the first
     * matching row whether or not it holds the song. E.g. id "pop" on row 2 with the song at index
     * 5 gives (2, 5).
     */
    public Pair<Integer, Integer> getTrackPosition(@NonNull String songId, @Nullable String pCatId) {
        Pair<Integer, Integer> position = null;
        Pair<MSVCategoryTracks, CoverFlowAdapter> item;
        int idx = -1;
        for (int i = 0; i < mItems.size(); i++) {
            item = mItems.get(i);
            if (pCatId == null || item.first.getId().equalsIgnoreCase(pCatId)) {
                idx = item.first.getTrackIndex(songId);
                if (idx != -1) {
                    position = new Pair<>(i, idx);
                    break;
                }
                else if (pCatId != null) {
                    break;
                }
            }
        }
        return position;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Returns true only when trial visibility differs from the value last applied; otherwise
     * nothing is rebound.
     */
    public boolean notifyTrialModeChanged() {
        boolean isTrialMode = shouldTrialBeVisible();
        boolean changeMade = false;
        if (mWasTrialMode == isTrialMode)
            return changeMade;
        Pair<MSVCategoryTracks, CoverFlowAdapter> item;
        for (int i = 0; i < mItems.size(); i++) {
            item = mItems.get(i);
            if (item.first.isTrialChannel()) {
                // The highlighted row is a trial row whose visibility just changed, so the
                // highlight is cleared and moved to the next highlightable row below it.
                if (mHighlightedRow == i) {
                    mHighlightedRow = -1;
                    mHighlightedView = null;
                    // The search starts at i + 1, so the trial row itself is skipped.
                    final int newHighlightedRow = nextHighlightableRow(i + 1);
                    if (newHighlightedRow != -1) {
                        (new Handler()).post(new Runnable() {
                            @Override
                            public void run() {
                                highlightRow(newHighlightedRow);
                            }
                        });
                    }
                }
                // Rebinding the trial row makes updateVisibility show or hide it under the new
                // mode.
                notifyItemChanged(i);
            }
        }
        changeMade = true;
        mWasTrialMode = isTrialMode;
        return changeMade;
    }

    /**
     * Each challenge row reloads its tracks into its carousel adapter, and a bound holder
     * refreshes its counter and visibility.
     */
    public void notifyChallengesChanged() {
        Pair<MSVCategoryTracks, CoverFlowAdapter> item;
        for (int i = 0; i < mItems.size(); i++) {
            item = mItems.get(i);
            if (item.first.isChallenge()) {
                item.second.setItems(item.first.getTracks());
                item.second.notifyDataSetChanged();
                ViewHolder holder = mViewHolderMap.get(i);
                if (holder != null) {
                    holder.updateSongIndexText();
                    holder.updateVisibility();
                }
                if (mHighlightedRow == i) {
                    (new Handler()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The runnable reads mHighlightedRow when it runs, not the value it
                            // had when posted.
                            highlightRow(mHighlightedRow);
                        }
                    });
                }
            }
        }
    }

    /**
     * Same refresh as notifyChallengesChanged, applied to favorite rows.
     */
    public void notifyFavoritesChanged() {
        Pair<MSVCategoryTracks, CoverFlowAdapter> item;
        for (int i = 0; i < mItems.size(); i++) {
            item = mItems.get(i);
            if (item.first.isFavorite()) {
                item.second.setItems(item.first.getTracks());
                item.second.notifyDataSetChanged();
                ViewHolder holder = mViewHolderMap.get(i);
                if (holder != null) {
                    holder.updateSongIndexText();
                    holder.updateVisibility();
                }
                if (mHighlightedRow == i) {
                    (new Handler()).post(new Runnable() {
                        @Override
                        public void run() {
                            highlightRow(mHighlightedRow);
                        }
                    });
                }
            }
        }
    }

    /**
     * One category row. It listens to its own carousel for selection, clicks and scrolling, and
     * reads and writes the adapter's shared highlight state.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements  CoverAdapterView.OnItemClickListener, CoverAdapterView.OnItemSelectedListener, CoverFlow.OnScrollToChildListener {
        public View content;
        public TextView title;
        public CoverFlow coverFlow;
        public TextView songIndex;
        public MSVOasisTextView favorites;
        private MSVCategoryTracks mCategory;
        /**
         * Position of the last bind, compared with mHighlightedRow and reported to
         * onRowInteraction.
         */
        private int mRowIndex;

        public ViewHolder(View itemView) {
            super(itemView);
            Typeface tf = MSVViewUtility.getDefaultTypeface();
            content = itemView.findViewById(R.id.content);
            coverFlow = (CoverFlow) itemView.findViewById(R.id.coverflow);
            title = (TextView) itemView.findViewById(R.id.carousel_title);
            songIndex = (TextView) itemView.findViewById(R.id.carousel_song_index);
            favorites = (MSVOasisTextView) itemView.findViewById(R.id.favorite_placeholder);
            title.setTypeface(tf);
            songIndex.setTypeface(tf);
            coverFlow.setOnItemSelectedListener(this);
            coverFlow.setOnItemClickListener(this);
            coverFlow.setOnScrollToChildListener(this);
        }

        public void setCategory(MSVCategoryTracks category) {
            mCategory = category;
            // switch the left icon based on the current category type
            if (category.isFavorite())
                title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_favorites, 0, 0, 0);
            else if (category.isChallenge())
                title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.songselection_challenges_vsicon, 0, 0, 0);
            else
                title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            if (category.isTrialChannel()) {
                title.setBackgroundResource(R.drawable.free_songs_bg);
            }
            else {
                title.setBackgroundResource(0);
            }
            // Restores the selection index stored in the category, which onItemSelected updates,
            // so the row reopens at the track last chosen.
            coverFlow.setSelection(mCategory.getSelectionIndex());
            title.setText(mCategory.getCategoryTitle());
            updateSongIndexText();
        }

        public void setRowIndex(int rowIndex) {
            mRowIndex = rowIndex;
        }

        public void updateVisibility() {
            // An empty favorites row stays visible and shows the placeholder instead of the
            // carousel. Other empty rows collapse, and so does a trial row while trial is not
            // visible.
            if (mCategory.isEmpty()) {
                if (mCategory.isFavorite()) {
                    content.setVisibility(View.VISIBLE);
                    favorites.setVisibility(View.VISIBLE);
                    songIndex.setVisibility(View.GONE);
                    coverFlow.setVisibility(View.GONE);
                }
                else {
                    content.setVisibility(View.GONE);
                }
            }
            else if (mCategory.isTrialChannel() && !shouldTrialBeVisible()) {
                content.setVisibility(View.GONE);
            }
            else {
                favorites.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                songIndex.setVisibility(View.VISIBLE);
                coverFlow.setVisibility(View.VISIBLE);
            }
        }

        private void updateSongIndexText() {
            // A one-based counter: selection index 2 of 10 tracks shows "3/10". The English locale
            // fixes the digit format.
            String text = String.format(Locale.ENGLISH, "%d/%d", mCategory.getSelectionIndex() + 1, mCategory.getTracks().size());
            songIndex.setText(text);
        }

        @Override
        public void onItemSelected(CoverAdapterView<?> parent, View view, int position, long id) {
            mCategory.setSelectionIndex(coverFlow.getSelectedItemPosition());
            updateSongIndexText();
        }

        @Override
        public void onNothingSelected(CoverAdapterView<?> parent) {}

        @Override
        public void onStartSelecting(CoverAdapterView<?> parent) {
            // Starting a drag reports interaction on this row and drops any highlight, in any row.
            if (mSongSelectionCallback != null)
                mSongSelectionCallback.onRowInteraction(mRowIndex);
            if (mHighlightedView != null) {
                mHighlightedView.unselect();
                mHighlightedView = null;
            }
        }

        public void highlight() {
            highlight(coverFlow.getSelectedItemPosition());
        }

        public void highlight(int childPos) {
            // Only the highlighted row may highlight, and not while its carousel scrolls;
            // onEndSelecting calls this again with the settled position.
            if (mHighlightedRow != mRowIndex || coverFlow.isScrolling()) {
                return;
            }
            // Finds the carousel child whose view id equals childPos.
            MSVCarouselItemView view = (MSVCarouselItemView) coverFlow.findViewById(childPos);
            // Any other item still marked selected is unselected before this one is selected.
            if (mHighlightedView != null && mHighlightedView != view) {
                mHighlightedView.unselect(false);
                mHighlightedView = null;
            }
            if (view != null) {
                view.select();
                mHighlightedView = view;
                // onTrackSelected fires each time an item becomes highlighted, including
                // re-highlights after data refreshes.
                if (mSongSelectionCallback != null)
                    mSongSelectionCallback.onTrackSelected(view.getTrack(), mCategory.getId());
            }
        }

        @Override
        public void onEndSelecting(CoverAdapterView<?> parent, View view, int position, long id) {
            highlight(position);
        }

        @Override
        public void onTouchEnded(CoverAdapterView<?> parent) {}

        @Override
        public void onScrollToChild(int coverFlowIndex, int distance) {
            if (mSongSelectionCallback != null)
                mSongSelectionCallback.onRowInteraction(mRowIndex);
            // A zero distance is no movement, so the highlight is kept.
            if (mHighlightedView != null && distance != 0) {
                mHighlightedView.unselect();
                mHighlightedView = null;
            }
        }

        @Override
        public void onItemClick(CoverAdapterView<?> parent, View view, int position, long id) {
            // The clicked position is not used; the click counts only when this row is
            // highlighted, and it reports the highlighted item's track.
            if (mSongSelectionCallback != null && mHighlightedRow == mRowIndex
                    && mHighlightedView != null && mHighlightedView.getTrack() != null) {
                mSongSelectionCallback.onTrackClicked(mHighlightedView.getTrack(), mCategory.getId());
            }
        }
    }

    /**
     * Trial content is visible when onboarded and in trial mode, or when not onboarded and the
     * "rioIsVIP" preference is false. Both values are read from the singletons on every call.
     */
    public static boolean shouldTrialBeVisible() {
        MSVDanceRoom roomInstance = MSVDanceRoom.getInstance();
        return (roomInstance.hasOnBoarded() && roomInstance.isInTrialMode())
                || (!roomInstance.hasOnBoarded() && !MSVPreferences.getInstance().getBoolean("rioIsVIP"));
    }
}
