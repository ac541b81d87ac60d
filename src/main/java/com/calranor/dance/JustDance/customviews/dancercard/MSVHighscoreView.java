/*
 * Shows the dancer's single best score on a card, with its star image and the song's thumbnail,
 * artist and title. The score is the highest stored highscore among songs that are still in the
 * song collection. onDancerCardUpdated scans the profile's highscores against the collection,
 * falls back to a score of 0 and some song from the collection when nothing qualifies, then fills
 * the views. The thumbnail is loaded by Picasso from the track's image file. Tapping plays the
 * validation sound and pushes a highscores fragment, given the compare profile, onto the dancer
 * card fragment passed to the constructor.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.AutoResizeTextView;
import com.calranor.dance.JustDance.customviews.MSVGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVPlayerScoreResult;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.popups.MSVDancerCardFragment;
import com.calranor.dance.JustDance.popups.MSVHighscoresFragment;
import com.calranor.dance.JustDance.utility.MSVSoundManager;
import com.calranor.dance.JustDance.utility.MSVThumbImageTransformation;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

public class MSVHighscoreView implements MSVDancerCardView
{
    private ImageView mThumbView;
    private ImageView mStarsView;
    private MSVGradientTextView mScoreView;
    private MSVDancerCardFragment mFragment;
    private View mRootView;
    private AutoResizeTextView mArtistTextView;
    private AutoResizeTextView mSongTextView;
    private DecimalFormat myScoreFormatter;
    /**
     * Not used for this card's own figures; it is only handed to the highscores fragment opened on
     * tap.
     */
    private MSVDancerCardProfile compareProfile;

    /***
     * Constructor
     */
    public MSVHighscoreView(MSVDancerCardFragment fragment, DecimalFormat scoreFormatter, MSVDancerCardProfile compareProfile)
    {
        this.compareProfile = compareProfile;
        mFragment = fragment;
        mRootView = MSVViewUtility.getLayoutInflater(MSVApplication.getContext()).inflate(R.layout.dancer_card_highscore, null);

        Typeface font = MSVViewUtility.getDefaultTypeface();

        mScoreView   = (MSVGradientTextView) mRootView.findViewById(R.id.dancer_card_highscore_score);
        mStarsView   = (ImageView) mRootView.findViewById(R.id.dancer_card_highscore_stars);
        mThumbView   = (ImageView) mRootView.findViewById(R.id.dancer_card_highscore_thumb);
        mArtistTextView = (AutoResizeTextView) mRootView.findViewById(R.id.dancer_card_highscore_artist);
        mArtistTextView.setTypeface(font);
        mSongTextView = (AutoResizeTextView) mRootView.findViewById(R.id.dancer_card_highscore_song);
        mSongTextView.setTypeface(font);

        mScoreView.setTypeface(font);
        mScoreView.setGradient(new int[]{Color.parseColor("#FFFFE5"), Color.parseColor("#FEDF80")});
        mScoreView.setShadowColor(Color.parseColor("#FF7F00"));
        mScoreView.invalidate();

        myScoreFormatter = scoreFormatter;
    }

    public void destroyView() {
        if(mRootView != null) {
            MSVViewUtility.unsetAllImages((ViewGroup) mRootView);
            mRootView = null;
        }
    }

    public void onDancerCardUpdated(MSVDancerCardProfile profile)
    {
        // get highest score from available highscores
        int highestScore = -1;
        String highestScoreIdent = "";
        HashMap<String, MSVTrackInfo> tracks = MSVSongCollection.getInstance().getTracks();
        HashMap<String, MSVDancerCardProfile.SongData> highscores = profile.getHighscores();

        // Keeps the strictly highest score among songs found in the collection, so on a tie the
        // song met first in HashMap order wins. Example: highscores a=3000, b=5000, c=9000 with c
        // missing from the collection picks b with 5000. A stored 0 still beats the starting -1,
        // so a played song scoring 0 is preferred over the fallback.
        for (String songIdent : highscores.keySet())
        {
            MSVDancerCardProfile.SongData songData = highscores.get(songIdent);
            Integer score = songData.getHighscore();

            // do not use score available for songs which do not belong to the song collection
            if (score > highestScore && tracks.get(songIdent) != null)
            {
                highestScore = score;
                highestScoreIdent = songIdent;
            }
        }

        // there is no highscore = use default values
        // a "default" song is shown so we don't leave an empty space in the view
        if (highestScore == -1)
        {
            // With no usable score, the view shows 0 for an arbitrary song, the first in HashMap
            // order. An empty collection leaves no song to show, only the 0.
            highestScore = 0;
            // fetch the first song in the collection (in case we don't have any "played" song we can refer to)
            if (!tracks.isEmpty())
                highestScoreIdent = tracks.values().iterator().next().getSongIdent();
        }

        // score
        Context context = MSVApplication.getContext();
        mScoreView.setText(myScoreFormatter.format(highestScore));

        // stars
        String star = "stars" + MSVPlayerScoreResult.getStarsFromScore(highestScore);
        // Builds a drawable name from the star count, e.g. a count of 3 looks up "stars3";
        // getIdentifier returns 0 when no drawable of that name exists, and the star image is then
        // removed from the layout with GONE.
        int resId = context.getResources().getIdentifier(star, "drawable", context.getApplicationInfo().packageName);

        if (resId != 0)
        {
            mStarsView.setImageResource(resId);
            mStarsView.setVisibility(View.VISIBLE);
        }
        else
        {
            mStarsView.setVisibility(View.GONE);
        }

        // thumb and song info
        MSVTrackInfo track = tracks.get(highestScoreIdent);
        // Stops when the chosen identifier matches no track, as when the collection was empty;
        // thumbnail, artist and title then keep whatever they showed before.
        if (track == null)
            return;
        // The same 70 dp size, converted to pixels, is used both to resize the decoded image and
        // to size the view box, so the bitmap matches the view.
        int thumbSize = 70;
        int thumbPixelSize = MSVViewUtility.dpToPixels(thumbSize,MSVApplication.getContext());
        final File file = new File(track.getThumbImagePath());
        // Picasso loads the file asynchronously and sets it on mThumbView when done, after the
        // thumbnail transformation and a resize to the exact pixel size; the context comes from
        // getStatsView, so the root must not have been released by destroyView.
        Picasso.with(getStatsView().getContext()).load(file).transform(new MSVThumbImageTransformation()).resize(thumbPixelSize, thumbPixelSize).into(mThumbView);
        mThumbView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParam = mThumbView.getLayoutParams();
        layoutParam.height = thumbPixelSize;
        layoutParam.width = thumbPixelSize;

        mArtistTextView.setText(track.getSongArtist());
        mSongTextView.setText(track.getSongName());
    }

    @Override
    public View getStatsView()
    {
        return mRootView;
    }

    @Override
    public void didTapView() {
        // The sound plays first, then the highscores fragment is pushed onto the dancer card
        // fragment given to the constructor.
        MSVSoundManager.getInstance().playMainValidation();
        MSVHighscoresFragment frag = new MSVHighscoresFragment();
        frag.setCompareProfile(compareProfile);
        mFragment.pushFragment(frag);
    }
}
