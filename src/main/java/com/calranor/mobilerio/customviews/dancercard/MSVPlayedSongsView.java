/*
 * Dancer-card panel that shows how many songs in the current collection the player has a highscore
 * for, both as "played/total" text and as a progress bar. The constructor inflates and styles the
 * header and stats text with one shared light gradient. onDancerCardUpdated recounts from the
 * profile's highscores against MSVSongCollection's tracks each time it is called.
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
import java.util.Locale;

public class MSVPlayedSongsView implements MSVDancerCardView
{
    private View mRootView;
    /**
     * This field and the next are the two views each update rewrites.
     */
    private MSVGradientTextView txtPlayedSongs;
    private ProgressBar progressBar;

    public MSVPlayedSongsView()
    {
        LayoutInflater inflater = MSVViewUtility.getLayoutInflater(MSVApplication.getContext());
        mRootView = inflater.inflate(R.layout.dancer_card_played_songs, null);

        Typeface font = MSVViewUtility.getDefaultTypeface();

        MSVGradientTextView txtHeader = (MSVGradientTextView) mRootView.findViewById(R.id.dancer_card_played_songs_header);
        txtPlayedSongs = (MSVGradientTextView) mRootView.findViewById(R.id.dancer_card_played_songs_stats);
        progressBar = (ProgressBar) mRootView.findViewById(R.id.played_songs_progress_view);

        int c1 = Color.parseColor("#fdfdfd");
        int c2 = Color.parseColor("#cfcfcf");

        // The same two-color gradient and the same shadow color are used for both the header and
        // the stats text.
        int[] gradient = new int[] { c1, c2 };

        txtHeader.setTypeface(font);
        txtPlayedSongs.setTypeface(font);

        txtPlayedSongs.setGradient(gradient);
        txtPlayedSongs.setShadowColor(Color.parseColor("#5B5B5B"));
        txtPlayedSongs.invalidate();

        txtHeader.setGradient(gradient);
        txtHeader.setShadowColor(Color.parseColor("#5B5B5B"));
        txtHeader.invalidate();

        txtHeader.setText(MSVOasis.getInstance().getStringFromId("Dancer_Card_Songs_Played"));
        MSVViewUtility.shrinkTextToSize(txtHeader, 77);
    }

    @Override
    public void onDancerCardUpdated(MSVDancerCardProfile profile)
    {
        // The total is the size of the collection's track map, and the played count is the number
        // of highscore keys that are also in that map.
        HashMap<String, Integer> scores = profile.getHighscores();
        HashMap<String, MSVTrackInfo> tracks = MSVSongCollection.getInstance().getTracks();

        int numTotalSongs = tracks.size();
        int numPlayedSongs = 0;

        // Keys with no matching track are not counted, so the count never exceeds the total. For
        // example, highscores {a, b, x} against tracks {a, b, c, d} gives 2/4.
        for (String songIdent : scores.keySet())
        {
            MSVTrackInfo track = tracks.get(songIdent);

            if(track != null)
            {
                ++numPlayedSongs;
            }
        }

        // The max is set before the progress because ProgressBar clamps progress to the current
        // max.
        progressBar.setMax(numTotalSongs);
        progressBar.setProgress(numPlayedSongs);
        // Locale.ENGLISH keeps ASCII digits in the "2/4" text on any device locale.
        txtPlayedSongs.setText(String.format(Locale.ENGLISH, "%d/%d", numPlayedSongs, numTotalSongs));
    }

    @Override
    public View getStatsView() {
        return mRootView;
    }
}
