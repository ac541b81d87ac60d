/*
 * Feeds a RecyclerView with every track from the song collection, listed alphabetically by song
 * name. The constructor copies and sorts the track keys once. Each bind looks up the track for its
 * position, loads its thumbnail from a local file, and shows the artist and title. It then picks a
 * level badge from the player's saved song data and dims rows for songs the player cannot play.
 */
package com.calranor.dance.JustDance.customviews;

import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.MSVThumbImageTransformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class MSVAllSongsListAdapter extends RecyclerView.Adapter<MSVAllSongsListAdapter.ViewHolder>
{
    private HashMap<String, MSVTrackInfo> tracks;
    /**
     * Track keys in display order. Position i maps to songOrder.get(i), and the list size is fixed
     * when the adapter is built.
     */
    private ArrayList<String> songOrder;
    /**
     * One transformation instance is shared by every thumbnail load.
     */
    private MSVThumbImageTransformation transformation;

    public MSVAllSongsListAdapter()
    {
        transformation = new MSVThumbImageTransformation();

        tracks = MSVSongCollection.getInstance().getTracks();

        songOrder = new ArrayList<>(tracks.size());

        Set<String> keys = tracks.keySet();

        for (String key : keys)
            songOrder.add(key);

        // The compare is case-insensitive, so "apple" sorts before "Banana"; plain compareTo would
        // put it after, because uppercase letters order first.
        Collections.sort(songOrder, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return tracks.get(lhs).getSongName().compareToIgnoreCase(tracks.get(rhs).getSongName());
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = MSVViewUtility.getLayoutInflater(viewGroup.getContext()).inflate(R.layout.allsongs_listitem, viewGroup, false);
        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i)
    {
        MSVTrackInfo info = tracks.get(songOrder.get(i));

        File img = new File(info.getThumbImagePath());

        // 60 dp converted to pixels for the current screen, used as both the width and height of
        // the loaded thumbnail.
        final int pixelSize = MSVViewUtility.dpToPixels(60, MSVApplication.getContext());

        Picasso.with(viewHolder.imgThumb.getContext())
                .load(img)
                .transform(transformation)
                .resize(pixelSize, pixelSize)
                .into(viewHolder.imgThumb);

        viewHolder.txtArtist.setText(info.getSongArtist());
        viewHolder.txtSongName.setText(info.getSongName());

        MSVPlayerState state = MSVPlayerState.getInstance();

        MSVDancerCardProfile.SongData data = state.getSongData(info.getSongIdent());

        if (data != null)
        {
            int level = data.getLevel();

            // Level 0 clears the badge and levels 1 to 5 each map to their own drawable. Any other
            // value, such as 6, 9 or a negative number, shows the max badge.
            switch (level) {
                case 0:
                    // The badge is cleared explicitly because recycled holders keep the previous
                    // row's image.
                    viewHolder.imgLevel.setImageBitmap(null);
                    break;
                case 1:
                    viewHolder.imgLevel.setImageResource(R.drawable.song_level_1);
                    break;
                case 2:
                    viewHolder.imgLevel.setImageResource(R.drawable.song_level_2);
                    break;
                case 3:
                    viewHolder.imgLevel.setImageResource(R.drawable.song_level_3);
                    break;
                case 4:
                    viewHolder.imgLevel.setImageResource(R.drawable.song_level_4);
                    break;
                case 5:
                    viewHolder.imgLevel.setImageResource(R.drawable.song_level_5);
                    break;
                default:
                    viewHolder.imgLevel.setImageResource(R.drawable.song_level_6_max);
                    break;
            }
        }
        else
            viewHolder.imgLevel.setImageBitmap(null);

        float alpha = 1.0f;

        // A row stays opaque if the song is playable in trial and already has a positive
        // highscore. Otherwise it dims to 0.3 only when the song is neither unlocked nor covered
        // by membership. For example, a trial song with highscore 0, locked, with no membership,
        // gets 0.3.
        if (!info.isAvailableInTrial() || data == null || data.getHighscore() <= 0)
        {
            if (!state.isSongIdentUnlocked(info.getSongIdent()) && !MSVPlayerState.getInstance().hasMembership())
                alpha = 0.3f;
        }

        // Alpha is set on every bind, including 1.0, so a recycled row that was dimmed is
        // restored.
        ViewCompat.setAlpha(viewHolder.txtArtist, alpha);
        ViewCompat.setAlpha(viewHolder.txtArtist, alpha);
        ViewCompat.setAlpha(viewHolder.txtSongName, alpha);
        ViewCompat.setAlpha(viewHolder.imgThumb, alpha);
        ViewCompat.setAlpha(viewHolder.imgLevel, alpha);
    }

    @Override
    public int getItemCount() {
        return songOrder.size();
    }

    /**
     * Caches the four child views once per inflated row and applies the default typeface here, so
     * binds need not do it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public final ImageView imgThumb;
        public final TextView txtArtist;
        public final TextView txtSongName;
        public final ImageView imgLevel;

        public ViewHolder(View view)
        {
            super(view);
            imgThumb = (ImageView)view.findViewById(R.id.highscore_listitem_thumb);
            txtArtist = (TextView)view.findViewById(R.id.highscore_listitem_artist);
            txtSongName = (TextView)view.findViewById(R.id.highscore_listitem_songname);
            imgLevel = (ImageView)view.findViewById(R.id.image_level);

            Typeface font = MSVViewUtility.getDefaultTypeface();

            txtArtist.setTypeface(font);
            txtSongName.setTypeface(font);
        }
    }
}
