/*
 * Stores one carousel category: its ids and title, an ordered list of tracks, and a selection
 * index that the track operations keep within range. Adding to a trial channel marks each track
 * playable in trial. The selection moves to the second track once two exist, and is clamped when
 * tracks are replaced or removed. Challenge and favorite categories start with the selection at
 * -1. An active flag records whether the room's current song lies in this category.
 */
package com.calranor.dance.JustDance.data;

import java.util.ArrayList;

public class MSVCategoryTracks {

    public static final String CAROUSEL_CATEGORY_NAME_FAVORITES = "FAVORITES";
    public static final String CAROUSEL_CATEGORY_NAME_CHALLENGES = "CHALLENGES";
    private String id;
    private String trackingId;
    private String categoryTitle;
    private ArrayList<MSVTrackInfo> tracks = new ArrayList<MSVTrackInfo>();
    /**
     * Starts at 0. setIsChallenge and setIsFavorite set it to -1, and removeTrack sets it to -1
     * when the list empties.
     */
    private int selectionIndex;
    private boolean wasActive;
    private boolean isTrialChannel;
    private boolean isChallenge = false;
    private boolean isFavorite;
    private int sortIndex;


    public MSVCategoryTracks(String aId, String aTrackingId, String aCategoryTitle, boolean isTrialChannel, int aSortIndex) {

        id = aId;
        categoryTitle = aCategoryTitle;
        this.isTrialChannel = isTrialChannel;
        sortIndex = aSortIndex;
        selectionIndex = 0;
        trackingId = aTrackingId;
    }

    public String getId() {
        return id;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String aTitle) {
        categoryTitle = aTitle;
    }

    public ArrayList<MSVTrackInfo> getTracks() {
        return tracks;
    }

    public int getTrackIndex(MSVTrackInfo track) {
        return tracks == null ? -1 : tracks.indexOf(track);
    }

    /**
     * Matches on song ident, ignoring case, and returns the first match or -1 when there is none.
     */
    public int getTrackIndex(String songId) {
        int returnIndex = -1;
        int index = 0;
        for (MSVTrackInfo track : tracks) {
            if (track.getSongIdent().equalsIgnoreCase(songId)) {
                returnIndex = index;
                break;
            }

            index++;
        }

        return returnIndex;
    }

    public boolean isEmpty() {
        return tracks == null || tracks.isEmpty();
    }

    public void addTrack(MSVTrackInfo track) {

        // Tracks of a trial channel are playable in trial
        if (isTrialChannel) {
            track.setIsAvailableInTrial(true);
        }

        tracks.add(track);

        // When the second track arrives, the selection moves from 0 to 1. Adding A leaves 0, and
        // adding B makes it 1. Later adds, and a selection of -1, are left alone.
        if (selectionIndex == 0 && tracks.size() == 2) {
            selectionIndex = 1;
        }
    }

    public void replaceTracks(ArrayList<MSVTrackInfo> someTracks) {
        tracks = someTracks;

        // The selection is reset only when it falls out of range. For example, 5 becomes 0 for a
        // three-track list and 1 for a two-track list. A -1 set for a challenge or favorite
        // category is also replaced.
        if (selectionIndex >= tracks.size() || selectionIndex < 0) {
            if (tracks.size() == 2)
                selectionIndex = 1;
            else
                selectionIndex = 0;
        }
    }

    public void removeTrack(MSVTrackInfo track) {
        tracks.remove(track);

        // Clamps to the last index, so removing the only track leaves -1.
        if (selectionIndex >= tracks.size())
            selectionIndex = tracks.size() - 1;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

    public void setSelectionIndex(int aSelection) {
        selectionIndex = aSelection;
    }

    public boolean wasLastActive() {
        return wasActive;
    }

    public void setLastActive(boolean b) {
        wasActive = b;
    }

    /**
     * Returns the same flag as wasLastActive.
     */
    public boolean isActive() {
        return wasActive;
    }

    /**
     * Marks where the room's current song is: -1 means it is not in this category.
     */
    public void setActiveSongIndex(int aIndex) {
        // Passing -1 clears the flag and leaves the selection unchanged.
        wasActive = (aIndex != -1);
        if (wasActive)
            selectionIndex = aIndex;
    }

    public boolean isTrialChannel() {
        return isTrialChannel;
    }

    /**
     * With the selection at -1, addTrack's move to the second track no longer applies.
     */
    public void setIsChallenge() {
        selectionIndex = -1;
        isChallenge = true;
    }

    public boolean isChallenge() {
        return isChallenge;
    }

    public void setIsFavorite() {
        selectionIndex = -1;
        isFavorite = true;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public int getSortIndex() {
        return sortIndex;
    }
}
