/*
 * Builds a detached panel that shows two of a dancer's figures: the longest dance streak and the
 * kilocalories burned. The constructor inflates the layout and gives both headers and both values
 * the shared typeface, a two-colour gradient and a shadow. It also sets the header text through
 * the MSVOasis string lookup. onDancerCardUpdated then writes the profile's figures into the value
 * fields using the formatter passed in at construction. destroyView releases the panel's images
 * and drops the root, after which getStatsView returns null.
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

public class MSVDetailedStatsView implements MSVDancerCardView
{
    private MSVGradientTextView txtDanceStreak;
    private MSVGradientTextView txtKcalBurned;

    private DecimalFormat myScoreFormatter;

    private View mRootView;

    /***
     * Constructor
     */
    public MSVDetailedStatsView(DecimalFormat scoreFormatter)
    {
        // Inflated with a null parent, so the panel is attached to nothing here and the root's
        // layout attributes from XML are not applied; the owner takes it from getStatsView and
        // places it.
        mRootView = MSVViewUtility.getLayoutInflater(MSVApplication.getContext()).inflate(R.layout.dancer_card_detailed_stats, null);

        Typeface font = MSVViewUtility.getDefaultTypeface();

        MSVGradientTextView txtDanceStreakHeader = (MSVGradientTextView) mRootView.findViewById(R.id.dancer_card_detailed_stats_dance_streak_header);
        MSVGradientTextView txtKcalBurnedHeader = (MSVGradientTextView) mRootView.findViewById(R.id.dancer_card_detailed_stats_kcal_burned_header);

        txtDanceStreak = (MSVGradientTextView) mRootView.findViewById(R.id.dancer_card_detailed_stats_dance_streak);
        txtKcalBurned = (MSVGradientTextView) mRootView.findViewById(R.id.dancer_card_detailed_stats_kcal_burned);

        int color1 = Color.parseColor("#ec79ea");
        int color2 = Color.parseColor("#d945c9");
        int[] gradient = new int[] { color1, color2 };
        // An ARGB colour: white at alpha 0x34, about one fifth opaque.
        int shadowColor = Color.parseColor("#34FFFFFF");
        txtDanceStreakHeader.setTypeface(font);
        txtDanceStreak.setTypeface(font);

        txtKcalBurnedHeader.setTypeface(font);
        txtKcalBurned.setTypeface(font);

        txtDanceStreakHeader.setGradient(gradient);
        txtDanceStreakHeader.setShadowColor(shadowColor);
        // Each invalidate schedules a redraw, so the new gradient and shadow show on views that
        // are already inflated.
        txtDanceStreakHeader.invalidate();
        txtKcalBurnedHeader.setGradient(gradient);
        txtKcalBurnedHeader.setShadowColor(shadowColor);
        txtKcalBurnedHeader.invalidate();
        txtDanceStreak.setGradient(gradient);
        txtDanceStreak.setShadowColor(shadowColor);
        txtDanceStreak.invalidate();
        txtKcalBurned.setGradient(gradient);
        txtKcalBurned.setShadowColor(shadowColor);
        txtKcalBurned.invalidate();

        MSVOasis oasis = MSVOasis.getInstance();

        txtDanceStreakHeader.setText(oasis.getStringFromId("Dancer_Card_Longest_Dance_Streak"));
        txtKcalBurnedHeader.setText(oasis.getStringFromId("Dancer_Card_Kilo_Calories_Burned"));

        myScoreFormatter = scoreFormatter;
    }

    @Override
    public void didTapView() {
        //nothing to do
    }

    @Override
    public void destroyView() {
        // The null check turns a second destroyView into a no-op.
        if (mRootView != null)
        {
            MSVViewUtility.unsetAllImages((ViewGroup) mRootView);
            mRootView = null;
        }
    }

    @Override
    public void onDancerCardUpdated(MSVDancerCardProfile profile) {
        // Needs the constructor's formatter to be non-null; the text views are cached in fields,
        // so this still writes to them after destroyView has dropped the root.
        txtDanceStreak.setText(myScoreFormatter.format(profile.getDanceStreak()));
        txtKcalBurned.setText(myScoreFormatter.format(profile.getKcalBurned()));
    }

    @Override
    public View getStatsView() {
        return mRootView;
    }
}
