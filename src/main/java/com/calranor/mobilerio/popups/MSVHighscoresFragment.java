/*
 * Lists the player's songs with their highscores under the player's name and avatar, and opens a
 * compare screen for the tapped song. Views and a fresh list adapter are set up in each onStart. A
 * tap saves the list's scroll state in listState, which the next onStart restores, so returning
 * from the compare screen keeps the position. compareProfile, when set, is passed on so the
 * compare screen shows only that friend.
 */
package com.calranor.mobilerio.popups;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.customviews.dancercard.MSVHighscoresListAdapter;
import com.calranor.mobilerio.data.MSVDancerCardProfile;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.interfaces.MSVAvatarImageUpdate;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;

public class MSVHighscoresFragment extends MSVPopupFragment implements  AdapterView.OnItemClickListener,  MSVAvatarImageUpdate  {
    private ListView listView;
    /**
     * Saved in onItemClick and used once in onStart; null means there is nothing to restore.
     */
    private Parcelable listState = null;
    private ImageView profileImage;
    private MSVDancerCardProfile compareProfile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_highscores, container, false);
    }

    /**
     * Releases the adapter, click listener and view references; onStart sets them up again.
     */
    @Override
    public void onDestroyView() {
        if(listView != null) {
            listView.setAdapter(null);
            listView.setOnItemClickListener(null);
            listView = null;
        }
        profileImage = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Typeface font = MSVViewUtility.getDefaultTypeface();
        TextView txtHeader = (TextView)getView().findViewById(R.id.highscores_header);
        listView           = (ListView)getView().findViewById(R.id.allsongs_list);
        TextView profileText = (TextView)getView().findViewById(R.id.highscores_profile_name);


        profileText.setTypeface(font);
        txtHeader.setTypeface(font);

        txtHeader.setText(MSVOasis.getInstance().getStringFromId("Dancer_Card_Highscore_Header"));


        // A new adapter on each start, which also receives the list view itself.
        listView.setAdapter(new MSVHighscoresListAdapter(getActivity(), listView ));
        listView.setOnItemClickListener(this);

        MSVFlurryManager.getInstance().screenShown("HighScores");

        // Restored only after the adapter is attached, so the saved position refers to its rows,
        // then cleared so it is applied once.
        if(listState != null)
        {
            listView.onRestoreInstanceState(listState);
            listState = null;
        }
        profileImage = (ImageView) getView().findViewById(R.id.highscores_profile_image);
        MSVPlayerState player = MSVPlayerState.getInstance();
        profileText.setText(player.getPlayerName());
        // The bitmap arrives in onAvatarImageUpdateSuccess; onStop removes this callback.
        player.fetchAvatarImage(getActivity(), this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        MSVPlayerState.getInstance().removeCallback(this);
    }

    @Override
    public void onAvatarImageUpdateSuccess(Bitmap map)
    {
        // profileImage is null after onDestroyView, so late results are ignored.
        if(profileImage != null) {
            profileImage.setImageBitmap(map);
        }
    }

    /* (non-Javadoc)
     * @see com.calranor.mobilerio.interfaces.MSVAvatarImageUpdate#onAvatarImageUpdateError(java.lang.Exception)
     */
    @Override
    public void onAvatarImageUpdateError(Exception e)
    {
        // Do nothing
    }

    /**
     * Saves the scroll state before leaving, takes the tapped row's item as the track, and pushes
     * a compare screen carrying compareProfile, which is null when comparing against all of the
     * player's friends.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        listState = listView.onSaveInstanceState();

        MSVHighscoreCompareFragment fragment = new MSVHighscoreCompareFragment();
        MSVTrackInfo track = (MSVTrackInfo)listView.getAdapter().getItem(position);
        fragment.setTrack(track);
        fragment.setComparableFriend(compareProfile);
        pushFragment(fragment);
    }

    public MSVDancerCardProfile getCompareProfile() {
        return compareProfile;
    }

    /**
     * Read when a song is tapped, so it must be set before then to take effect.
     */
    public void setCompareProfile(MSVDancerCardProfile player) {
        this.compareProfile = player;
    }
}
