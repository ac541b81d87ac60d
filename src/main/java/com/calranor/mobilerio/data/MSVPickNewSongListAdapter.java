/*
 * Supplies the rows of a pick-a-song list, each showing a track's artist, song name, thumbnail and
 * a VIP marker. Rows are recycled through convertView, and one thumbnail transformation is shared
 * by every row. The marker depends on the track and on whether the dance room singleton reports
 * trial mode at the moment each row is drawn.
 */
package com.calranor.mobilerio.data;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.utility.MSVThumbImageTransformation;

import java.util.List;

public class MSVPickNewSongListAdapter extends BaseAdapter {

    private List<MSVTrackInfo> tracks;
    private LayoutInflater inflater;
    private MSVThumbImageTransformation transformation;

    public MSVPickNewSongListAdapter(Context context, List<MSVTrackInfo> tracks) {
        this.tracks = tracks;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Built once here and reused for every row's thumbnail, sized to 88 dp converted to pixels
        // for this context.
        this.transformation = new MSVThumbImageTransformation(MSVViewUtility.dpToPixels(88, context));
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
        // The id is just the position, so an id follows the slot and not the track if the list
        // contents change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row is reused as is. Every view in it is overwritten below, so nothing from
        // the previous track stays visible.
        if (v == null) {
            v = inflater.inflate(R.layout.pick_new_song_list_item, parent, false);
        }

        MSVTrackInfo track = tracks.get(position);
        Typeface font = MSVViewUtility.getDefaultTypeface();

        TextView artist = (TextView) v.findViewById(R.id.pick_new_song_list_item_artist);
        TextView song = (TextView) v.findViewById(R.id.pick_new_song_list_item_songname);
        ImageView thumb = (ImageView) v.findViewById(R.id.pick_new_song_list_item_thumb);
        ImageView vip = (ImageView) v.findViewById(R.id.pick_new_song_vip_image);

        boolean trialMode = MSVDanceRoom.getInstance().isInTrialMode();
        // The VIP marker shows only when the track is not available in trial and the room is in
        // trial mode. Every other case hides it, which also clears a marker left on a recycled
        // row.
        if (track.isAvailableInTrial()) {
            vip.setVisibility(View.GONE);
        } else {
            if (trialMode == false) {
                vip.setVisibility(View.GONE);
            } else {
                vip.setVisibility(View.VISIBLE);
            }
        }

        artist.setTypeface(font);
        artist.setText(track.getSongArtist());

        song.setTypeface(font);
        song.setText(track.getSongName());

        track.thumbImageIntoImageView(thumb, transformation);

        return v;
    }

}
