/*
 * Supplies the rows of a song-picking list, each showing a track's artist, title, thumbnail and a
 * VIP marker. The adapter reads straight from the list passed to the constructor. getView reuses a
 * recycled row or inflates pick_new_song_list_item, then fills every widget from the track at that
 * position. The marker depends on the track's trial availability and on the room's trial state,
 * which is read again on every bind.
 */
package com.calranor.dance.JustDance.data;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.utility.MSVThumbImageTransformation;

import java.util.List;

public class MSVPickNewSongListAdapter extends BaseAdapter {

    private List<MSVTrackInfo> tracks;
    private LayoutInflater inflater;
    private MSVThumbImageTransformation transformation;

    public MSVPickNewSongListAdapter(Context c, List<MSVTrackInfo> tracks_) {
        tracks = tracks_;
        inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Built once with an 88dp size converted to pixels, and shared by the thumbnail load of
        // every row.
        transformation = new MSVThumbImageTransformation(MSVViewUtility.dpToPixels(88, c));
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever the list contents change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // A recycled row still holds the previous track's content, so every widget below,
        // including the marker visibility, must be set on every path.
        if (convertView == null)
            view = inflater.inflate(R.layout.pick_new_song_list_item,parent,false);
        else
            view = convertView;

        MSVTrackInfo trackInfo = tracks.get(position);

        Typeface typeface = MSVViewUtility.getDefaultTypeface();

        TextView artistName = (TextView)view.findViewById(R.id.pick_new_song_list_item_artist);
        TextView songArtist = (TextView)view.findViewById(R.id.pick_new_song_list_item_songname);
        ImageView thumb = (ImageView)view.findViewById(R.id.pick_new_song_list_item_thumb);
        ImageView vipLabel = (ImageView)view.findViewById(R.id.pick_new_song_vip_image);

        // Read on each bind, so a change in trial state appears only after the rows are redrawn.
        boolean playerInTrialMode = MSVDanceRoom.getInstance().isInTrialMode();

        // The marker shows only for a track not available in trial while the player is in trial
        // mode; the other three combinations hide it.
        if (trackInfo.isAvailableInTrial()) {
            //always allow for this song
            vipLabel.setVisibility(View.GONE);
         }
        else
        {
            //only mark this song as VIP while in trial mode
            if (!playerInTrialMode)
                vipLabel.setVisibility(View.GONE);
            else
                vipLabel.setVisibility(View.VISIBLE);
        }

        artistName.setTypeface(typeface);
        // The view held in artistName gets the artist, and the one held in songArtist gets the
        // song name.
        artistName.setText(trackInfo.getSongArtist());
        songArtist.setTypeface(typeface);
        songArtist.setText(trackInfo.getSongName());
        trackInfo.thumbImageIntoImageView(thumb, transformation);

        return view;
    }
}
