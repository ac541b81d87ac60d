/*
 * Shows the player's average score and total number of dances on the dancer card as gradient text
 * with a shadow. The constructor inflates the layout and applies the default typeface, a two-color
 * gradient and one shadow color to both headers and both values. It also sets the header labels
 * from MSVOasis. onDancerCardUpdated then fills in the two values from a profile using the shared
 * formatter.
 */
package com.calranor.mobilerio.customviews.dancercard;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.customviews.MSVGradientTextView;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVDancerCardProfile;
import com.calranor.mobilerio.utility.MSVOasis;

import java.text.DecimalFormat;

public class MSVHighlightedStatsView
	implements MSVDancerCardView
{
	private View mRootView;
	private DecimalFormat myScoreFormatter;
			
	private MSVGradientTextView txtAverageScore;
	private MSVGradientTextView txtTotalDances;
	
	/**
	 * scoreFormatter is stored, not copied, so its symbols must be set before onDancerCardUpdated
	 * runs; MSVDancerCardListAdapter sets them before passing it in.
	 */
	public MSVHighlightedStatsView(DecimalFormat scoreFormatter)
	{
		mRootView = MSVViewUtility.getLayoutInflater(MSVApplication.getContext())
				.inflate(R.layout.dancer_card_highlighted_stats, null);

		final Typeface font = MSVViewUtility.getDefaultTypeface();
		MSVGradientTextView txtAverageScoreHeader = (MSVGradientTextView)this.mRootView.findViewById(R.id.dancer_card_highlighted_stats_average_header);
		MSVGradientTextView txtTotalDancesHeader = (MSVGradientTextView)this.mRootView.findViewById(R.id.dancer_card_highlighted_stats_total_header);
		txtAverageScore = (MSVGradientTextView)mRootView.findViewById(R.id.dancer_card_highlighted_stats_average_score);
		txtTotalDances = (MSVGradientTextView)mRootView.findViewById(R.id.dancer_card_highlighted_stats_total_dances);
		
		txtAverageScoreHeader.setTypeface(font);
		txtAverageScore.setTypeface(font);
		txtTotalDancesHeader.setTypeface(font);
		txtTotalDances.setTypeface(font);
		
		final int colorMid1 = Color.parseColor("#fdbfb9"); 
		final int colorMid2 = Color.parseColor("#ff699a");
		final int shadowColor = Color.parseColor("#9b235d");
		final int[] gradientColors = { colorMid1, colorMid2 };
		
		// All four text views get the same gradient and shadow, and each one is invalidated after
		// styling so that the change is redrawn.
		txtAverageScoreHeader.setGradient(gradientColors);
		txtAverageScoreHeader.setShadowColor(shadowColor);
		txtAverageScoreHeader.invalidate();
		txtTotalDancesHeader.setGradient(gradientColors);
		txtTotalDancesHeader.setShadowColor(shadowColor);
		txtTotalDancesHeader.invalidate();
		txtAverageScore.setGradient(gradientColors);
		txtAverageScore.setShadowColor(shadowColor);
		txtAverageScore.invalidate();
		txtTotalDances.setGradient(gradientColors);
		txtTotalDances.setShadowColor(shadowColor);
		txtTotalDances.invalidate();
		
		txtAverageScoreHeader.setText(MSVOasis.getInstance().getStringFromId("Dancer_Card_Average_Score"));
		txtTotalDancesHeader.setText(MSVOasis.getInstance().getStringFromId("Dancer_Card_Total_Dances"));
		
		myScoreFormatter = scoreFormatter;
	}
	
	@Override
	public void onDancerCardUpdated(MSVDancerCardProfile dancerCard)
	{
		// Both values go through the same formatter, so an average of 48210 reads "48 210" and a
		// total of 1200 reads "1 200".
		txtAverageScore.setText(myScoreFormatter.format(dancerCard.getAverageScore()));
		txtTotalDances.setText(myScoreFormatter.format(dancerCard.getNumTotalDances()));		
	}

	@Override
	public View getStatsView()
	{
		return mRootView;
	}
}
