/*
 * Holds one category's ordered track list together with a selected index, a last-active flag and a
 * trial flag. When the trial flag is set, it is stamped onto each track as the track is added.
 * Adding and removing tracks keep the selected index in step with the list size. The setters do no
 * checking of their own.
 */
package com.calranor.mobilerio.data;

import java.util.ArrayList;

public class MSVCategoryTracks
{

    private String id;
    private String categoryTitle;
    private ArrayList<MSVTrackInfo> tracks = new ArrayList<MSVTrackInfo>();
    private int selectionIndex;
    private boolean wasActive;
    private boolean isTrialChannel;

    public MSVCategoryTracks(String id, String title, boolean isTrialChannel)
    {
        this.id = id;
        this.categoryTitle = title;
        this.isTrialChannel = isTrialChannel;
        selectionIndex = 0;
    }

    public String getId()
    {
        return id;
    }

    public String getCategoryTitle()
    {
        return categoryTitle;
    }

    public void setCategoryTitle(String title)
    {
        categoryTitle = title;
    }

    public ArrayList<MSVTrackInfo> getTracks()
    {
        return tracks;
    }

    public void addTrack(MSVTrackInfo track)
    {
        // The trial mark goes onto the shared track object and is not undone by removeTrack.
        if (isTrialChannel)
        {
            track.setIsAvailableInTrial(true);
        }
        tracks.add(track);

        // This only fires when the list reaches two tracks and the index is still 0, so a
        // selection set earlier is kept.
        if (selectionIndex == 0 && tracks.size() == 2)
        {
            // Default the selection to the second track once there are two
            selectionIndex = 1;
        }

    }

    public void removeTrack(MSVTrackInfo track)
    {
        tracks.remove(track);
        // The index is clamped to the last element. For example, with 3 tracks and index 2,
        // removing one gives index 1. Removing the only track leaves -1. A track not in the list
        // is not removed, so the index stays as it was.
        if (selectionIndex >= tracks.size())
        {
            selectionIndex = tracks.size() - 1;
        }
    }

    public int getSelectionIndex()
    {
        return selectionIndex;
    }

    /**
     * No range check is done, so callers must pass a valid index.
     */
    public void setSelectionIndex(int selectionIndex)
    {
        this.selectionIndex = selectionIndex;
    }

    public boolean wasLastActive()
    {
        return wasActive;
    }

    public void setLastActive(boolean wasActive)
    {
        this.wasActive = wasActive;
    }

    public boolean isTrialChannel()
    {
        return isTrialChannel;
    }

}
