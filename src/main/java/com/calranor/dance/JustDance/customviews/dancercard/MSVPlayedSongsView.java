/*
 * Shows how many of the known tracks the player has a high score for, both as "played/total" text
 * and as a progress bar. The constructor styles the heading and the stats text with the same grey
 * gradient and shadow. onDancerCardUpdated compares the profile's high-score keys against the song
 * collection.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.MSVOasis;

import java.util.HashMap;
import java.util.Locale;

public class MSVPlayedSongsView implements MSVDancerCardView {
	private MSVGradientTextView txtPlayedSongs;
	private ProgressBar progressBar;
	private View mRootView;

	public MSVPlayedSongsView() {
		LayoutInflater layoutInflater = MSVViewUtility.getLayoutInflater(MSVApplication.getContext());
		mRootView = layoutInflater.inflate(R.layout.dancer_card_played_songs, null);
		
		Typeface font = MSVViewUtility.getDefaultTypeface();
		MSVGradientTextView headingView = (MSVGradientTextView)mRootView.findViewById(R.id.dancer_card_played_songs_header);
		txtPlayedSongs = (MSVGradientTextView)mRootView.findViewById(R.id.dancer_card_played_songs_stats);
		progressBar = (ProgressBar)mRootView.findViewById(R.id.played_songs_progress_view);
		
		int startColor = Color.parseColor("#fdfdfd");
		int endColor = Color.parseColor("#cfcfcf");
		int[] gradient = new int[] { startColor, endColor };

		headingView.setTypeface(font);
		txtPlayedSongs.setTypeface(font);
		
		txtPlayedSongs.setGradient(gradient);
		txtPlayedSongs.setShadowColor(Color.parseColor("#80FFFFFF"));
		txtPlayedSongs.invalidate();

		// The heading uses the same gradient and shadow as the stats text.
		headingView.setGradient(gradient);
		headingView.setShadowColor(Color.parseColor("#80FFFFFF"));
		headingView.invalidate();
		
		headingView.setText(MSVOasis.getInstance().getStringFromId("Dancer_Card_Songs_Played"));

		MSVViewUtility.shrinkTextToSize(headingView, 77);
	}

	@Override
	public void destroyView() {
		if (mRootView != null) {
			MSVViewUtility.unsetAllImages((ViewGroup)mRootView);
			mRootView = null;
		}
	}
	
	@Override
	public void didTapView() {
	}


	@Override
	public void onDancerCardUpdated(MSVDancerCardProfile profile) {
		HashMap<String,MSVDancerCardProfile.SongData> songDataMap = profile.getHighscores();
		HashMap<String,MSVTrackInfo> tracksMap = MSVSongCollection.getInstance().getTracks();
		// The total is every track in the collection, not only the played ones.
		int totalSongs = tracksMap.size();
		int playedSongs = 0;
		
		// Only keys found in the track map are counted, so high scores for tracks missing from the
		// collection are ignored and played never exceeds total. Example: 3 high scores, one for
		// an unknown track, against 40 tracks gives "2/40".
		for(String key:songDataMap.keySet()){
			MSVTrackInfo song = tracksMap.get(key);
			if(song != null){
				playedSongs++;
			}
		}

		// The max is set before the progress so the new progress is not clamped to an older,
		// smaller max.
		progressBar.setMax(totalSongs);
		progressBar.setProgress(playedSongs);
		// Locale.ENGLISH keeps ASCII digits whatever the device locale is.
		txtPlayedSongs.setText(String.format(Locale.ENGLISH, "%d/%d", playedSongs, totalSongs));
	}

	@Override
	public View getStatsView() {
		return mRootView;
	}
}
