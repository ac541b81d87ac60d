/*
 * Shows the player's best score on a known song, with its star rating and thumbnail, plus a button
 * that opens the full highscore list. The constructor inflates and styles the view and wires the
 * button to push an MSVHighscoresFragment, carrying the compare profile, onto the owning
 * dancer-card fragment. onDancerCardUpdated compares the profile's highscores against the song
 * collection and picks the best one whose track exists. If none matches, it falls back to a score
 * of 0 on some track. It then updates the score text, the stars image and the thumbnail.
 */
package com.calranor.mobilerio.customviews.dancercard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.customviews.MSVGradientTextView;
import com.calranor.mobilerio.customviews.MSVTintableButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVDancerCardProfile;
import com.calranor.mobilerio.data.MSVPlayerScoreResult;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.popups.MSVDancerCardFragment;
import com.calranor.mobilerio.popups.MSVHighscoresFragment;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVThumbImageTransformation;

import java.text.DecimalFormat;
import java.util.HashMap;

public class MSVHighscoreView
	implements MSVDancerCardView
{	
	private View mRootView;
	private MSVGradientTextView mScoreView;
	private ImageView mStarsView;
	private ImageView mThumbView;
	/**
	 * Kept so that the click listener can push the highscores fragment onto it after construction.
	 */
	private MSVDancerCardFragment mFragment;
	
	private DecimalFormat myScoreFormatter;
	
	public MSVHighscoreView(final MSVDancerCardFragment fragment, DecimalFormat scoreFormatter, final MSVDancerCardProfile compareProfile)
	{
		mFragment = fragment;
		
		mRootView = MSVViewUtility.getLayoutInflater(MSVApplication.getContext())
				.inflate(R.layout.dancer_card_highscore, null);
		
		final Typeface font = MSVViewUtility.getDefaultTypeface();
		TextView txtHeader = (TextView)mRootView.findViewById(R.id.dancer_card_highscore_header);
		MSVTintableButton btnAllSongs = (MSVTintableButton)mRootView.findViewById(R.id.dancer_card_highscore_allsongs);
		mScoreView = (MSVGradientTextView)mRootView.findViewById(R.id.dancer_card_highscore_score);
		mStarsView = (ImageView)mRootView.findViewById(R.id.dancer_card_highscore_stars);
		mThumbView = (ImageView)mRootView.findViewById(R.id.dancer_card_highscore_thumb);
		
		txtHeader.setTypeface(font);
		btnAllSongs.setTypeface(font);
		mScoreView.setTypeface(font);
		
		final int[] gradientColors = { Color.parseColor("#fbf7c1"), Color.parseColor("#f4ca45") };
		mScoreView.setGradient(gradientColors);
		mScoreView.setShadowColor(Color.parseColor("#FFB227"));
		mScoreView.invalidate();
		
		txtHeader.setText(MSVOasis.getInstance().getStringFromId("Dancer_Card_Highest_Score"));
		btnAllSongs.setText(MSVOasis.getInstance().getStringFromId("Dancer_Card_All_Songs"));
		btnAllSongs.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				MSVHighscoresFragment frag = new MSVHighscoresFragment();
				frag.setCompareProfile(compareProfile);
				
				mFragment.pushFragment(frag);
			}
		}, true);
		
		myScoreFormatter = scoreFormatter;
	}
	
	@Override
	public void onDancerCardUpdated(MSVDancerCardProfile dancerCard)
	{
		// Starting below zero lets a stored score of 0 still be picked, so -1 after the loop means
		// no known track was found.
		int highscore = -1;
		String songIdent = "";
		
		HashMap<String, MSVTrackInfo> tracks = MSVSongCollection.getInstance()
				.getTracks();
		HashMap<String, Integer> highscores = dancerCard.getHighscores();
		for (String s : highscores.keySet())
		{
			Integer cur = highscores.get(s);
			// Scores for songs missing from the collection are skipped. On a tie the first song
			// met is kept, and HashMap iteration order decides which song that is.
			if (cur > highscore && tracks.get(s) != null)
			{
				highscore = cur;
				songIdent = s;
			}
		}

		// If no highscore belongs to a known track then just pick the first song
		if (highscore == -1)
		{
			highscore = 0;
			// The fallback takes whichever track the map's value iterator yields first.
			songIdent = tracks.values().iterator().next().getSongIdent();
		}

		// Update views
		Context ctx = MSVApplication.getContext();
		mScoreView.setText(myScoreFormatter.format(highscore));

		int stars = MSVPlayerScoreResult.getStarsFromScore(highscore);
		// A score worth 3 stars looks up the drawable "stars3"; getIdentifier returns 0 when no
		// drawable has that name, and then the stars image is left as it was.
		String starName = "stars" + stars;
		int resId = ctx.getResources().getIdentifier(starName, "drawable",
				ctx.getApplicationInfo().packageName);
		if (resId != 0)
		{
			mStarsView.setImageResource(resId);
			mStarsView.setVisibility(View.VISIBLE);
		}

		MSVTrackInfo track = tracks.get(songIdent);
		// The thumbnail is transformed to 88 dp, converted to pixels for the current display.
		track.thumbImageIntoImageView(
				mThumbView,
				new MSVThumbImageTransformation(MSVViewUtility.dpToPixels(88,
						MSVApplication.getContext())));
		mThumbView.setVisibility(View.VISIBLE);
	}

	@Override
	public View getStatsView()
	{
		return mRootView;
	}
}
