/*
 * Shows a popup announcing an avatar unlocked for a track. setTrackInfo must be called before the
 * fragment starts, because onStart reads the artist, song name and avatar number from it. Closing
 * stores the track's song ident under "rioPreviousFreeSongId". It then opens the challenge popup
 * when setShowCokeAfter(true) was given, and otherwise opens the video share dialog.
 */
package com.calranor.dance.JustDance.popups;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVTintableImageButton;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;

public class MSVNewAvatarFragment extends MSVPopupFragment {

	private MSVTrackInfo trackInfo;
	private ImageView thumb;
	private MSVTintableImageButton closeButton;
    private boolean showCokeAfter = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_newavatar, container, false);
	}
	
	/**
	 * Removes the click listener so it stops holding this fragment, and drops the view references.
	 */
	@Override
	public void onDestroyView() {
		thumb = null;
		if (closeButton != null) {
			closeButton.setOnClickListener(null);
			closeButton = null;
		}
		
		super.onDestroyView();
	}
	
	/**
	 * A null or unset track makes onStart throw when it reads the artist name.
	 */
	public void setTrackInfo(MSVTrackInfo trackInfo_) {
		trackInfo = trackInfo_;
	}
	
	public void setShowCokeAfter(boolean showAfter) {
		showCokeAfter = showAfter;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		String strText;
		Typeface tf = MSVViewUtility.getDefaultTypeface();
		
		MSVGradientTextView textTitle = (MSVGradientTextView)getView().findViewById(R.id.textTitle);
		textTitle.setTypeface(tf);
		strText = MSVOasis.getInstance().getStringFromId("Phone_UnlockAvatars_YouHaveUnlocked");
		textTitle.setText(strText);
        // The title is drawn with a two-colour gradient parsed from hex strings. invalidate
        // redraws it with the new colours.
        int colour1 = Color.parseColor("#fff2a1");
        int colour2 = Color.parseColor("#eab134");
        int[] newColours = new int[] { colour1, colour2 };
        textTitle.setGradient(newColours);
        textTitle.invalidate();
		
		TextView textArtist = (TextView)getView().findViewById(R.id.textArtist);
		textArtist.setTypeface(tf);
		textArtist.setText(trackInfo.getSongArtist());
		
		TextView textSongName = (TextView)getView().findViewById(R.id.textSongName);
		textSongName.setTypeface(tf);
		textSongName.setText(trackInfo.getSongName());
		
		thumb = (ImageView)getView().findViewById(R.id.new_song_thumb);
		// The image comes from the avatar collection by the track's avatar number, not from the
		// network.
		thumb.setImageBitmap(MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(trackInfo.getAvatarNumber()));
		
		closeButton = (MSVTintableImageButton)getView().findViewById(R.id.popup_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The preference is written before closing, so it is stored whichever popup
				// follows.
				MSVPreferences.getInstance().setString("rioPreviousFreeSongId", trackInfo.getSongIdent());
				onCloseAction();
				// Show the Coke Challenge next if requested
				if (showCokeAfter) {
					MSVCokeChallengeFragment popup = new MSVCokeChallengeFragment();
					MSVBaseActivity.createPopupFragment(popup, false, false);
				} else {
					// Or prompt for a share
					MSVBaseActivity.getActivity().showVideoShareDialog();
				}
				}
		});
	}
}
