/*
 * Shows how many stars the player has earned out of all possible stars, as a gold-gradient counter
 * and a progress bar. The constructor inflates the layout and styles the title and counter. Each
 * onDancerCardUpdated recomputes the totals from the profile's highscores, checked against every
 * track in MSVSongCollection. Each track is worth up to 5 stars, one per full 2000 points of its
 * highscore.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.graphics.Color;
import android.graphics.Typeface;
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
import java.util.Iterator;

public class MSVStarsView implements MSVDancerCardView
{
	private View mRootView;
	private ProgressBar progressBar;
	private MSVGradientTextView txtStars;
	
	public MSVStarsView()
	{
		mRootView = MSVViewUtility.getLayoutInflater(MSVApplication.getContext()).inflate(R.layout.dancer_card_stars, null);

		Typeface aTypeface = MSVViewUtility.getDefaultTypeface();
		
		MSVGradientTextView txtTitle = (MSVGradientTextView) this.mRootView.findViewById(R.id.dancer_card_stars_header);
		this.txtStars = (MSVGradientTextView) this.mRootView.findViewById(R.id.dancer_card_stars_stats);
		this.progressBar = (ProgressBar) this.mRootView.findViewById(R.id.stars_progress_view);
		
		txtTitle.setTypeface(aTypeface);
		this.txtStars.setTypeface(aTypeface);
		
		int color1 = Color.parseColor("#fbf7c1");
		int color2 = Color.parseColor("#f4ca45");
		int[] gradient = {color1, color2};
		
		int shadowColor = Color.parseColor("#FF8000");
		
		txtTitle.setGradient(gradient);
		txtTitle.setShadowColor(shadowColor);
		// Invalidating redraws the view with the new gradient and shadow.
		txtTitle.invalidate();
		
		this.txtStars.setGradient(gradient);
		this.txtStars.setShadowColor(shadowColor);
		this.txtStars.invalidate();

		String valueString = MSVOasis.getInstance().getStringFromId("Dancer_Card_Unique_Stars");
		
        txtTitle.setText(valueString);
	}
	
	@Override
	public void destroyView()
	{
			
		if (mRootView != null)
		{
			MSVViewUtility.unsetAllImages((ViewGroup) mRootView);
			mRootView = null;
		}
		
	}

	@Override
	public void onDancerCardUpdated(MSVDancerCardProfile profile) {
		
		// The map is keyed by song ident, matching the keys of the track collection below.
		HashMap<String, MSVDancerCardProfile.SongData> perSongData = profile.getHighscores();
		int maxStars = 0;
		int totalStars = 0;
		
		HashMap<String, MSVTrackInfo> songs = MSVSongCollection.getInstance().getTracks();
		
		for (Iterator<String> iter = songs.keySet().iterator(); iter.hasNext();)
		{
			final String songIdent = iter.next();
			
			// Every known track adds 5 to the maximum, even if it has never been played.
			// Highscores for songs outside the collection are never looked up.
			maxStars += 5;
			 
			MSVDancerCardProfile.SongData songData = perSongData.get(songIdent);
			 
			if (songData == null)
				continue;
			
			Integer score = songData.getHighscore();
			// Integer division already truncates. For example, 9,999 gives 4, and 12,000 gives 6,
			// which the next step caps at 5.
			int nbStars = (int)Math.floor(score.intValue()/2000);

			 if (nbStars > 5)
				 nbStars = 5;
			 
             totalStars += nbStars;
		}
		
		// For example, 23 stars over 8 tracks shows "23/40".
		this.txtStars.setText(String.format("%d/%d", totalStars, maxStars));
		
		// The max is set before the progress because ProgressBar clamps progress to its current
		// max.
		this.progressBar.setMax(maxStars);
		this.progressBar.setProgress(totalStars);
	}

	@Override
	public View getStatsView() {
		return mRootView;
	}
	
	@Override
	public void didTapView() {
		
	}
	
}
