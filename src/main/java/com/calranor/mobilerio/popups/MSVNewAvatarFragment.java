/*
 * Shows a popup announcing that an avatar has been unlocked for a track. onStart fills a gradient
 * title, the track's artist and song name and the avatar bitmap, then wires the close button.
 * setTrackInfo must be called before the fragment starts, because onStart reads the track without
 * a check. Closing stores the track's song id in preferences and closes the navigation popup. It
 * then either opens a follow-up popup fragment or asks the activity to show its video share
 * dialog, depending on the flag passed to setShowCokeAfter.
 */
package com.calranor.mobilerio.popups;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.customviews.MSVGradientTextView;
import com.calranor.mobilerio.customviews.MSVTintableImageButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.utility.MSVAvatarCollection;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVPreferences;

public class MSVNewAvatarFragment extends MSVPopupFragment {

    /**
     * Defaults to false, so unless the setter is called, closing leads to the video share dialog.
     */
    private boolean showCokeAfter = false;
    private MSVTintableImageButton closeButton;
    private MSVTrackInfo trackInfo;
    private ImageView        thumb;


    /*
    ****** Fragment Lifecycle
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_newavatar, container, false);
    }


    @Override
    public void onDestroyView() {

        // The thumb view and the click listener are dropped so the fragment keeps no references
        // into the destroyed view hierarchy; closeButton is null-checked because onStart may never
        // have run.
        thumb = null;
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
            closeButton = null;
        }

        super.onDestroyView();
    }





    /*
    ****** GET / SET
     */


    public void setTrackInfo(MSVTrackInfo info) {
        this.trackInfo = info;
    }


    public void setShowCokeAfter(boolean showAfter) {
        this.showCokeAfter = showAfter;
    }




    /*
    ****** Fragment Logic
     */

    @Override
    public void onStart() {
        super.onStart();


        Typeface font = MSVViewUtility.getDefaultTypeface();
        MSVGradientTextView title = (MSVGradientTextView)getView().findViewById(R.id.textTitle);
        title.setTypeface(font);
        // The title text is looked up by key in the localized string table, so it does not come
        // from the layout.
        title.setText(MSVOasis.getInstance().getStringFromId("Phone_UnlockAvatars_YouHaveUnlocked"));

        // create gradient
        int color1 = Color.parseColor("#fff2a1");
        int color2 = Color.parseColor("#eab134");
        int[] colors = {color1, color2};
        // The two colour stops are passed in order, and invalidate redraws the view so the new
        // gradient shows at once.
        title.setGradient(colors);
        title.invalidate();


        TextView artist = (TextView)this.getView().findViewById(R.id.textArtist);
        artist.setTypeface(font);
        artist.setText(trackInfo.getSongArtist());

        TextView songName = (TextView)this.getView().findViewById(R.id.textSongName);
        songName.setTypeface(font);
        songName.setText(trackInfo.getSongName());

        thumb = (ImageView)this.getView().findViewById(R.id.new_song_thumb);
        // The thumbnail is the avatar bitmap looked up by the track's avatar number, not the song
        // artwork.
        Bitmap thumbBitmap = (MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(trackInfo.getAvatarNumber()));
        thumb.setImageBitmap(thumbBitmap);

        closeButton = (MSVTintableImageButton)this.getView().findViewById(R.id.popup_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The song id is written before the popup closes, so it is stored on both
                // follow-up paths below.
                MSVPreferences.getInstance().setString("rioPreviousFreeSongId", trackInfo.getSongIdent());
                onCloseAction();
                if (showCokeAfter) {
                    MSVCokeChallengeFragment cokeFragment = new MSVCokeChallengeFragment();
                    MSVBaseActivity.createPopupFragment(cokeFragment, false, false);
                } else {
                    MSVBaseActivity.getActivity().showVideoShareDialog();
                }
            }
        });

    }

}
