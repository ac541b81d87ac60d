/*
 * Shows a grid of avatars in a RecyclerView, with adapter position 0 held by a Facebook avatar
 * cell and every later position n bound to the avatar at list index n - 1. The constructor builds
 * the list from the grouped avatar collection, dropping locked avatars that have no track, and
 * turns the chosen avatar id into an adapter position. Clicks go to the registered listener with
 * the adapter position and view. The listener can call setSelected to move the highlight, which
 * rebinds the old and new cells.
 */
package com.calranor.dance.JustDance.customviews.avatarselection;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.calranor.dance.JustDance.customviews.dancercard.MSVAvatarListView;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection.MSVAvatar;

import java.util.ArrayList;

public class MSVAvatarSelectionGridAdapter extends RecyclerView.Adapter<MSVAvatarSelectionGridAdapter.ViewHolder> {

    public interface OnAvatarClickListener {
        public void onAvatarClick (int position, MSVAvatarListView avatarView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public MSVAvatarListView avatarView;

        public ViewHolder(MSVAvatarListView itemView) {
            super(itemView);
            avatarView = itemView;
        }
    }

    /**
     * Adapter position of the highlighted cell, not a list index; it stays 0, the Facebook cell,
     * when no avatar matches the id given to the constructor.
     */
    private int selectedAvatarPosition = 0;
    private ArrayList<MSVAvatar> avatars;
    private OnAvatarClickListener avatarClickListener;
    private ArrayList<Integer> newAvatars;
    public void setOnAvatarClickListener(OnAvatarClickListener listener) {
        this.avatarClickListener = listener;
    }
    
    public MSVAvatarSelectionGridAdapter(ArrayList<Integer> newAvatars, int selectedAvatarId) {
        avatars = new ArrayList<>(MSVAvatarCollection.getInstance().getAvatarsGroupedBySongs());

        // Walking backwards lets remove(i) run without skipping entries. For example, with avatars
        // ids [5, 7 locked with no track, 9] and selected id 9, i=2 sets the position to 3, i=1
        // removes id 7 and moves it to 2, and id 9 ends at adapter position 2.
        for ( int i = avatars.size() - 1; i >= 0; --i ) {

            MSVAvatar avatar = avatars.get(i);
            int avatarNumber = avatar.avatarNumber;
            if ( avatarNumber == selectedAvatarId )
                selectedAvatarPosition = i + 1;
            
            // Locked avatars are kept only when some track can unlock them, which is when
            // getTrackInfoByAvatar finds one.
            if ( avatar.locked && MSVSongCollection.getInstance().getTrackInfoByAvatar(avatar.avatarNumber) == null ) {

                avatars.remove(i);
                // Removing an earlier avatar shifts the selected one back by one
                if ( selectedAvatarPosition > i + 1 )
                    selectedAvatarPosition--;
            }
        }
        // Ids in this list get the "new" marker when a cell is bound.
        this.newAvatars = newAvatars;
    }

    public int getAvatarNumberFromIndex(int i) {
        return avatars.get(i).avatarNumber;
    }

    public MSVAvatar getAvatarFromIndex(int i) {
        return avatars.get(i);
    }

    /**
     * Returns true and plays the select animation only when the position differs from the current
     * one; selecting the highlighted cell again does nothing.
     */
    public boolean setSelected (int position, MSVAvatarListView avatarList) {
        boolean returnBool = false;
        if (selectedAvatarPosition != position ) {
            avatarList.startSelectAnimation();
            returnBool = true;

            // The old position is notified before it is overwritten so that cell rebinds without
            // the highlight, then the new one rebinds with it.
            notifyItemChanged(selectedAvatarPosition);
            selectedAvatarPosition = position;
            notifyItemChanged(selectedAvatarPosition);
        }
        return returnBool;
    }

    @Override
    public MSVAvatarSelectionGridAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        MSVAvatarListView root = new MSVAvatarListView (viewGroup.getContext());
        ViewHolder viewHolder = new ViewHolder (root);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MSVAvatarSelectionGridAdapter.ViewHolder viewHolder, final int position) {

        final MSVAvatarListView view = viewHolder.avatarView;

        // Position 0 has no entry in avatars, hence the -1 offset for all other positions.
        if ( position > 0 ) {
            MSVAvatar avatar = avatars.get(position - 1);
            view.setAvatar (avatar);
            view.setSelected (selectedAvatarPosition == position);
            view.setIsNew (newAvatars.contains(avatar.avatarNumber));
        }
        else {
            view.setFacebookAvatar ();
            view.setSelected (selectedAvatarPosition == position);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (avatarClickListener != null) {
                    avatarClickListener.onAvatarClick (position, view);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One extra item for the Facebook cell at position 0.
        return avatars.size () + 1;
    }
}
