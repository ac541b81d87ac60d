/*
 * Feeds a RecyclerView with one row per song in the song collection, sorted by song name ignoring
 * case. Each row shows the thumbnail, artist, title, the profile's highscore for that song, a star
 * image and a compare icon. The constructor fixes the row order once from the collection.
 * setProfile must be called before any row is bound, and setListener before rows are created,
 * since the listener is attached to each row view as it is inflated. getItem maps a row position
 * back to its track using the same order.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVPlayerScoreResult;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.MSVThumbImageTransformation;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class MSVHighscoresListAdapter extends RecyclerView.Adapter<MSVHighscoresListAdapter.ViewHolder>
{
    private static final int HIGHSCORES_PAGE_SIZE = 5;
    private View.OnClickListener listener;
    private MSVDancerCardProfile profile;
    /**
     * The cast relies on the US NumberFormat instance being a DecimalFormat; the constructor then
     * swaps its grouping separator.
     */
    private DecimalFormat scoreFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
    private MSVThumbImageTransformation transformation = new MSVThumbImageTransformation();
    private HashMap<String, MSVTrackInfo> tracks;
    private ArrayList<String> songOrder;
    private ArrayList<Boolean> requestedHighscore;

    public MSVHighscoresListAdapter()
    {
        // Row order and count are captured here; songs added to the collection later get no row,
        // and getItemCount stays at this size.
        tracks = MSVSongCollection.getInstance().getTracks();
        songOrder = new ArrayList<String>(tracks.size());
        for (String song : tracks.keySet())
            songOrder.add(song);

        // Collections.sort is stable, so songs whose names match ignoring case keep their key-set
        // order relative to each other. Every key must map to a track with a non-null name.
        Collections.sort(songOrder, new Comparator<String>()
        {
            @Override
            public int compare(String s1, String s2)
            {
                return tracks.get(s1).getSongName().compareToIgnoreCase(tracks.get(s2).getSongName());
            }
        });

        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        // Grouping uses a space instead of a comma, so 1234567 prints as "1 234 567".
        symbols.setGroupingSeparator(' ');
        scoreFormatter.setDecimalFormatSymbols(symbols);

        // One slot per full page of five songs, plus one more. With 12 songs, 12 / 5 = 2, plus 1,
        // gives 3 slots; 10 songs also give 3. Every slot starts as null.
        int maxRequestIndex = (songOrder.size() / HIGHSCORES_PAGE_SIZE) + 1;
        requestedHighscore = new ArrayList<Boolean>(maxRequestIndex);

        for (int i = 0; i < maxRequestIndex; ++i)
            requestedHighscore.add(null);
    }

    public void setProfile(MSVDancerCardProfile aProfile)
    {
        profile = aProfile;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView imgThumb;
        public TextView txtArtist;
        public TextView txtSongName;
        public TextView txtScore;
        public ImageView imgStars;
        public ImageView imgCompare;
        public int rowIndex;

        public ViewHolder(View itemView)
        {
            super(itemView);
            imgThumb = (ImageView) itemView.findViewById(R.id.highscore_listitem_thumb);
            txtArtist = (TextView) itemView.findViewById(R.id.highscore_listitem_artist);
            txtSongName = (TextView) itemView.findViewById(R.id.highscore_listitem_songname);
            txtScore = (TextView) itemView.findViewById(R.id.highscore_listitem_score);
            imgStars = (ImageView) itemView.findViewById(R.id.highscore_listitem_stars);
            imgCompare = (ImageView) itemView.findViewById(R.id.highscore_listitem_compare);

            Typeface font = MSVViewUtility.getDefaultTypeface();
            txtArtist.setTypeface(font);
            txtSongName.setTypeface(font);
            txtScore.setTypeface(font);
        }

        public void setRowIndex(int index)
        {
            rowIndex = index;
        }
    }

    @Override
    public MSVHighscoresListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View root = MSVViewUtility.getLayoutInflater(MSVApplication.getContext()).inflate(R.layout.highscore_listitem, null);
        // Reads the listener at creation time, so rows inflated before setListener keep the
        // earlier value; holders are reused rather than rebuilt.
        root.setOnClickListener(listener);
        ViewHolder holder = new ViewHolder(root);
        return holder;
    }

    @Override
    public void onBindViewHolder(MSVHighscoresListAdapter.ViewHolder holder, int position)
    {
        Context context = MSVApplication.getContext();
        MSVTrackInfo track = tracks.get(songOrder.get(position));
        // profile must already be set; a song without data in the profile falls through to a score
        // of 0.
        MSVDancerCardProfile.SongData songData = profile.getSongData(track.getSongIdent());

        int score = 0;
        if (songData != null)
        {
            score = songData.getHighscore();
        }

        // rowIndex is rewritten on every bind, because a recycled holder may have shown another
        // position.
        holder.setRowIndex(position);
        // Populate the data into the template view using the data object
        holder.rowIndex = position;

        //Populate the image
        final File file = new File(track.getThumbImagePath());
        // Loaded asynchronously into a 60 dp square, converted to pixels, with one transformation
        // instance shared by all rows.
        Picasso.with(context)
                .load(file)
                .transform(transformation)
                .resize(MSVViewUtility.dpToPixels(60, MSVApplication.getContext()), MSVViewUtility.dpToPixels(60, MSVApplication.getContext()))
                .into(holder.imgThumb);

        holder.txtArtist.setText(track.getSongArtist());
        holder.txtSongName.setText(track.getSongName());
        holder.txtScore.setText(scoreFormatter.format(score));

        // A score of 0, which includes songs never played, hides the score text with GONE, so the
        // row closes up that space.
        if (score > 0)
        {
            holder.txtScore.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.txtScore.setVisibility(View.GONE);
        }
        int numStars = MSVPlayerScoreResult.getStarsFromScore(score);

        // For example, 2 stars loads the drawable "stars2"; with no stars the image is made
        // INVISIBLE rather than GONE, so it keeps its space in the layout.
        if (numStars > 0)
        {
            String starString = String.format(Locale.ENGLISH, "stars%d", numStars);
            int resId = context.getResources().getIdentifier(starString, "drawable", context.getApplicationInfo().packageName);
            holder.imgStars.setImageResource(resId);
            holder.imgStars.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.imgStars.setVisibility(View.INVISIBLE);
        }
        // The compare icon is shown on every row, whatever the score.
        holder.imgCompare.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount()
    {
        return songOrder.size();
    }

    public MSVTrackInfo getItem(int position)
    {
        // Uses the same sorted order as binding, so a position maps to the track that row shows.
        return tracks.get(songOrder.get(position));
    }

    public void setListener(View.OnClickListener listener)
    {
        this.listener = listener;
    }
}
