/*
 * Feeds a RecyclerView with every flag from MSVCountryFlagCollection, with exactly one position
 * marked as selected. The constructor finds the starting selection, each bound row forwards taps
 * to an OnFlagClickListener with its position and view, and setSelected moves the selection and
 * rebinds the rows involved.
 */
package com.calranor.dance.JustDance.popups;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.calranor.dance.JustDance.customviews.dancercard.MSVCountryFlagListView;
import com.calranor.dance.JustDance.utility.MSVCountryFlagCollection;

import java.util.List;

public class MSVFlagSelectionGridAdapter extends RecyclerView.Adapter<MSVFlagSelectionGridAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public MSVCountryFlagListView flagView;

        public ViewHolder(MSVCountryFlagListView flagView) {
            super(flagView);
            this.flagView = flagView;
        }
    }

    public interface OnFlagClickListener {
        void onFlagClick(int flagPosition, MSVCountryFlagListView flagView);
    }

    /**
     * The list comes from the collection once, in the constructor; getItemCount and binding both
     * read this same list.
     */
    private List<MSVCountryFlagCollection.MSVCountryFlag> flags;
    private OnFlagClickListener flagClickListener;
    /**
     * Remains 0 when the flag passed to the constructor matches no entry, so the first flag is
     * then shown as selected.
     */
    private int selectedFlagPosition = 0;

    public void setOnFlagClickListener(OnFlagClickListener clickListener) {
        flagClickListener = clickListener;
    }

    public MSVFlagSelectionGridAdapter(MSVCountryFlagCollection.MSVCountryFlag flagToSelect) {
        flags = MSVCountryFlagCollection.get().getFlags();

        for (int i = 0; i < flags.size(); ++i)
        {
            // The search stops at the first flag equal to flagToSelect.
            if (flags.get(i).equals(flagToSelect))
            {
                selectedFlagPosition = i;
                break;
            }
        }
    }

    /**
     * Returns true only when the selection moves; tapping the already selected index plays no
     * animation, rebinds nothing and returns false. Example: with 3 selected, setSelected(7, view)
     * animates the view, rebinds rows 3 and 7 and returns true.
     */
    public boolean setSelected(int flagIndex, MSVCountryFlagListView flagView)
    {
        boolean reselect = false;

        if (selectedFlagPosition != flagIndex) {
            reselect = true;

            flagView.startSelectAnimation();

            // notifyItemChanged schedules a later rebind, and by then the field already holds the
            // new index, so the old row redraws as unselected and the new one as selected.
            notifyItemChanged(selectedFlagPosition);
            selectedFlagPosition = flagIndex;
            notifyItemChanged(selectedFlagPosition);
        }

        return reselect;
    }

    public MSVCountryFlagCollection.MSVCountryFlag getFlagFromIndex(int flagIndex){
        return flags.get(flagIndex);
    }

    @Override
    public MSVFlagSelectionGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        MSVCountryFlagListView flagView = new MSVCountryFlagListView(parent.getContext());
        ViewHolder vh = new ViewHolder(flagView);
        return vh;
    }

    @Override
    public void onBindViewHolder(MSVFlagSelectionGridAdapter.ViewHolder viewHolder, final int position) {
        final MSVCountryFlagListView flagListView = viewHolder.flagView;

        MSVCountryFlagCollection.MSVCountryFlag flag = flags.get(position);
        boolean isSelected = selectedFlagPosition == position;

        flagListView.setSelected(isSelected);
        flagListView.setCountryFlag(flag);
        // A new listener is attached on every bind and reports the position captured at bind time.
        flagListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (flagClickListener != null) {
                    flagClickListener.onFlagClick(position, flagListView);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return flags.size();
    }
}
