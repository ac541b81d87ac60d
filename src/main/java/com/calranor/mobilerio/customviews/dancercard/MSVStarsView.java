/*
 * Builds a dancer-card panel that shows how many stars the profile has earned across the whole
 * song collection. The constructor inflates the layout once, keeps the stats text and progress
 * bar, and styles both text views with the same gradient and shadow. Each call to
 * onDancerCardUpdated recomputes the totals from the profile's highscores and writes them into
 * those two views, and getStatsView hands out the inflated root.
 */
package com.calranor.mobilerio.customviews.dancercard;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.customviews.MSVGradientTextView;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVDancerCardProfile;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.utility.MSVOasis;

import java.util.HashMap;

public class MSVStarsView implements MSVDancerCardView
{
    private View mRootView;
    private MSVGradientTextView txtStars;
    private ProgressBar progressBar;

    public MSVStarsView()
    {
        LayoutInflater li = MSVViewUtility.getLayoutInflater(MSVApplication.getContext());
        mRootView = li.inflate(R.layout.dancer_card_stars, null);
        Typeface dinProTypeface = MSVViewUtility.getDefaultTypeface();

        MSVGradientTextView txtStarsHeader = (MSVGradientTextView) mRootView.findViewById(R.id.dancer_card_stars_header);
        txtStars = (MSVGradientTextView) mRootView.findViewById(R.id.dancer_card_stars_stats);
        progressBar = (ProgressBar) mRootView.findViewById(R.id.stars_progress_view);
        txtStarsHeader.setTypeface(dinProTypeface);
        txtStars.setTypeface(dinProTypeface);

        // The header and the stats text share one gradient array, so both always get the same
        // colours.
        int[] gradient = new int[]{Color.parseColor("#fbf7c1"), Color.parseColor("#f4ca45")};
        txtStarsHeader.setGradient(gradient);
        txtStarsHeader.setShadowColor(Color.parseColor("#FFB227"));
        txtStarsHeader.invalidate();
        txtStars.setGradient(gradient);
        txtStars.setShadowColor(Color.parseColor("#FFB227"));
        txtStars.invalidate();
        txtStarsHeader.setText(MSVOasis.getInstance().getStringFromId("Dancer_Card_Unique_Stars"));
    }

    @Override
    public void onDancerCardUpdated(MSVDancerCardProfile profile)
    {
        HashMap<String, Integer> highscores = profile.getHighscores();
        HashMap<String, MSVTrackInfo> songTrackInfo = MSVSongCollection.getInstance().getTracks();
        int maxNumStars = 0;
        int numStars = 0;
        // The loop runs over the song collection rather than over the highscores, so scores for
        // tracks not in the collection are ignored.
        for (String trackIdent : songTrackInfo.keySet())
        {
            // Every track in the collection adds 5 to the maximum, whether or not the profile has
            // a score for it.
            maxNumStars += 5;
            Integer highscorePoints = highscores.get(trackIdent);
            if (highscorePoints != null)
            {
                // The Integer is unboxed and divided as an int, so the result is already
                // truncated. For example, 9500 gives 4 stars, and 12000 gives 6, which the next
                // line caps at 5.
                int starCount = (int) Math.floor(highscorePoints / 2000);
                if (starCount > 5) starCount = 5;
                numStars += starCount;
            }
        }
        txtStars.setText(String.format("%d/%d", numStars, maxNumStars));
        // The maximum is set before the progress because ProgressBar clamps the progress to its
        // current maximum.
        progressBar.setMax(maxNumStars);
        progressBar.setProgress(numStars);
    }

    @Override
    public View getStatsView()
    {
        return mRootView;
    }
}
