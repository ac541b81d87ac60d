/*
 * Shows two detailed dancer-card stats, the longest dance streak and the kilocalories burned, as
 * gradient text. The constructor inflates the layout without a parent and gives both headers and
 * both values the default typeface and a two-color gradient. It also fills the headers from
 * MSVOasis string ids. onDancerCardUpdated later writes the two numbers through the formatter
 * passed in.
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

public class MSVDetailedStatsView
	implements MSVDancerCardView
{
	private View mRootView;
	/**
	 * The same instance is shared with the other sections built by MSVDancerCardListAdapter, so a
	 * change to its symbols affects all of them.
	 */
	private DecimalFormat myScoreFormatter;
	
	private MSVGradientTextView txtDanceStreak;
	private MSVGradientTextView txtKcalBurned;
	
	public MSVDetailedStatsView(DecimalFormat scoreFormatter)
	{
		// With a null parent, no layout params from a container are applied at inflation; the list
		// adapter returns this root view as it is.
		mRootView = MSVViewUtility.getLayoutInflater(MSVApplication.getContext())
				.inflate(R.layout.dancer_card_detailed_stats, null);
		
		final Typeface font = MSVViewUtility.getDefaultTypeface();
		MSVGradientTextView txtDanceStreakHeader = (MSVGradientTextView)this.mRootView.findViewById(R.id.dancer_card_detailed_stats_dance_streak_header);
		MSVGradientTextView txtKcalBurnedHeader = (MSVGradientTextView)this.mRootView.findViewById(R.id.dancer_card_detailed_stats_kcal_burned_header);
		txtDanceStreak = (MSVGradientTextView)mRootView.findViewById(R.id.dancer_card_detailed_stats_dance_streak);
		txtKcalBurned = (MSVGradientTextView)mRootView.findViewById(R.id.dancer_card_detailed_stats_kcal_burned);
		
		final int colorMid1 = Color.parseColor("#ec79ea"); 
		final int colorMid2 = Color.parseColor("#d945c9");
		final int[] gradientColors = { colorMid1, colorMid2 };
		
		txtDanceStreakHeader.setTypeface(font);
		txtDanceStreak.setTypeface(font);
		txtKcalBurnedHeader.setTypeface(font);
		txtKcalBurned.setTypeface(font);
		
		txtDanceStreakHeader.setGradient(gradientColors);
		// invalidate requests a redraw so that the new gradient is drawn on the view.
		txtDanceStreakHeader.invalidate();
		txtKcalBurnedHeader.setGradient(gradientColors);
		txtKcalBurnedHeader.invalidate();
		txtDanceStreak.setGradient(gradientColors);
		txtDanceStreak.invalidate();
		txtKcalBurned.setGradient(gradientColors);
		txtKcalBurned.invalidate();
		
		MSVOasis oasis = MSVOasis.getInstance();
		txtDanceStreakHeader.setText(oasis.getStringFromId("Dancer_Card_Longest_Dance_Streak"));
		txtKcalBurnedHeader.setText(oasis.getStringFromId("Dancer_Card_Kilo_Calories_Burned"));
		
		myScoreFormatter = scoreFormatter;
	}
	
	@Override
	public void onDancerCardUpdated(MSVDancerCardProfile dancerCard)
	{
		// With the space-grouped formatter, a kcal total of 15230 is shown as "15 230".
		txtDanceStreak.setText(myScoreFormatter.format(dancerCard.getDanceStreak()));
		txtKcalBurned.setText(myScoreFormatter.format(dancerCard.getKcalBurned()));
	}

	@Override
	public View getStatsView()
	{
		return mRootView;
	}
}
