/*
 * Builds a detached panel showing a dancer's average score and total number of dances, styled like
 * the detailed-stats panel but with its own gradient and shadow colours. The constructor inflates
 * the layout, styles both headers and both values, and fills the headers with text looked up by id
 * from the MSVOasis singleton. onDancerCardUpdated formats the two profile figures with the
 * formatter supplied by the caller. After destroyView releases the images, getStatsView returns
 * null.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.utility.MSVOasis;

import java.text.DecimalFormat;

public class MSVHighlightedStatsView implements MSVDancerCardView
{
    private MSVGradientTextView txtAverageScore;
    private MSVGradientTextView txtTotalDances;

    private DecimalFormat myScoreFormatter;

    private View mRootView;

    public MSVHighlightedStatsView(DecimalFormat scoreFormatter)
    {
        // No parent is passed, so the view tree stays unattached until the owner adds the root
        // returned by getStatsView.
        mRootView = MSVViewUtility.getLayoutInflater(MSVApplication.getContext()).inflate(R.layout.dancer_card_highlighted_stats, null);

        Typeface font = MSVViewUtility.getDefaultTypeface();

        MSVGradientTextView txtAverageScoreHeader = (MSVGradientTextView) mRootView.findViewById(R.id.dancer_card_highlighted_stats_average_header);
        MSVGradientTextView txtTotalDancesHeader = (MSVGradientTextView) mRootView.findViewById(R.id.dancer_card_highlighted_stats_total_header);

        txtAverageScore = (MSVGradientTextView) mRootView.findViewById(R.id.dancer_card_highlighted_stats_average_score);
        txtTotalDances = (MSVGradientTextView) mRootView.findViewById(R.id.dancer_card_highlighted_stats_total_dances);

        txtAverageScoreHeader.setTypeface(font);
        txtAverageScore.setTypeface(font);
        txtTotalDancesHeader.setTypeface(font);
        txtTotalDances.setTypeface(font);

        int color1 = Color.parseColor("#fdbfb9");
        int color2 = Color.parseColor("#ff699a");
        int shadowColor = Color.parseColor("#9b235d");
        int[] gradient = new int[] { color1, color2 };
        txtAverageScoreHeader.setGradient(gradient);
        txtAverageScoreHeader.setShadowColor(shadowColor);
        // invalidate after each restyle requests a redraw of that view with the new gradient and
        // shadow.
        txtAverageScoreHeader.invalidate();
        txtTotalDancesHeader.setGradient(gradient);
        txtTotalDancesHeader.setShadowColor(shadowColor);
        txtTotalDancesHeader.invalidate();
        txtAverageScore.setGradient(gradient);
        txtAverageScore.setShadowColor(shadowColor);
        txtAverageScore.invalidate();
        txtTotalDances.setGradient(gradient);
        txtTotalDances.setShadowColor(shadowColor);
        txtTotalDances.invalidate();

        txtAverageScoreHeader.setText(MSVOasis.getInstance().getStringFromId("Dancer_Card_Average_Score"));
        txtTotalDancesHeader.setText(MSVOasis.getInstance().getStringFromId("Dancer_Card_Total_Dances"));

        // The formatter is held by reference, so any later change the caller makes to it also
        // changes how these figures print.
        myScoreFormatter = scoreFormatter;
    }

    @Override
    public void didTapView() {
        //nothing to do
    }

    @Override
    public void destroyView() {
        // A repeated destroyView finds mRootView null and does nothing.
        if(mRootView != null)
        {
            MSVViewUtility.unsetAllImages((ViewGroup) mRootView);
            mRootView= null;
        }
    }

    public void onDancerCardUpdated(MSVDancerCardProfile profile)
    {
        // Both figures go through the same formatter, so the average score shows only the fraction
        // digits that formatter allows.
        txtAverageScore.setText(myScoreFormatter.format(profile.getAverageScore()));
        txtTotalDances.setText(myScoreFormatter.format(profile.getNumTotalDances()));
    }

    @Override
    public View getStatsView()
    {
        return mRootView;
    }
}
