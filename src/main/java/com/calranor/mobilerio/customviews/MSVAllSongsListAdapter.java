/*
 * Feeds a list view with every track from the song collection, one non-clickable row per track,
 * sorted by song name regardless of case. The constructor copies the collection's keys into
 * songOrder and sorts them. Positions then map through songOrder to the shared tracks map in
 * getItem and getView. Each row keeps a holder in its view tag, so recycled views skip the view
 * lookups.
 */
package com.calranor.mobilerio.customviews;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.utility.MSVThumbImageTransformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MSVAllSongsListAdapter extends BaseAdapter
{
    private MSVThumbImageTransformation transformation;
    private HashMap<String, MSVTrackInfo> tracks;
    private ArrayList<String> songOrder;

    public MSVAllSongsListAdapter()
    {   
        // Thumbnails are requested at 88 dp, converted to pixels once and shared by every row
        // through one transformation.
        int dpSize = 88;
        int pixelSize = MSVViewUtility.dpToPixels(dpSize, MSVApplication
                .getContext());
        transformation = new MSVThumbImageTransformation(pixelSize);
        
        // songOrder is filled only here, so keys that later appear in tracks get no row until a
        // new adapter is built.
        tracks = MSVSongCollection.getInstance().getTracks();
        songOrder = new ArrayList<String>(tracks.size());
        
        for(String s : tracks.keySet())
            songOrder.add(s);
        
        // Orders keys by their tracks' song names ignoring case, so "abba" sorts before "Zed" even
        // though a plain comparison puts uppercase first.
        Collections.sort(songOrder, new Comparator<String>()
       {

            @Override
            public int compare(String trackname1, String trackname2)
            {
                return tracks.get(trackname1).getSongName().compareToIgnoreCase(
                        tracks.get(trackname2).getSongName());
            }
       });
    }

    @Override
    public int getCount()
    {
        return songOrder.size();
    }

    @Override
    public boolean isEnabled(int pos)
    {            
        // Every row is disabled, so the list treats rows as neither selectable nor clickable.
        return false;
    }
    
    @Override
    public Object getItem(int i)
    {
        return tracks.get(songOrder.get(i));
    }

    @Override
    public long getItemId(int i)
    {
        // The position doubles as the id; ids are not tied to tracks.
        return (long) i;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent)
    {
        AllSongsLayout holder;
        MSVTrackInfo track = tracks.get(songOrder.get(pos));

        // Inflate the row unless a recycled one is given
        if (v == null)
        {
            final LayoutInflater inflater = MSVViewUtility
                    .getLayoutInflater(MSVApplication.getContext());
            v = inflater.inflate(R.layout.allsongs_listitem, null);

            holder = new AllSongsLayout();
            holder.imgThumb = (ImageView) v.findViewById(R.id.highscore_listitem_thumb);
            holder.txtArtist = (TextView) v
                    .findViewById(R.id.highscore_listitem_artist);
            holder.txtSongName = (TextView) v
                    .findViewById(R.id.highscore_listitem_songname);

            Typeface font = MSVViewUtility.getDefaultTypeface();
            holder.txtArtist.setTypeface(font);
            holder.txtSongName.setTypeface(font);
            v.setTag(holder);
        }
        else
        {
            holder = (AllSongsLayout) v.getTag();
        }

        // Hiding the image view first keeps a recycled row from showing the previous track's
        // thumbnail at this point.
        holder.imgThumb.setVisibility(View.INVISIBLE);
        track.thumbImageIntoImageView(holder.imgThumb, transformation);
        holder.txtArtist.setText(track.getSongArtist());
        holder.txtSongName.setText(track.getSongName());

        return v;
    }
    
    /**
     * View holder cached in each row's tag.
     */
    private class AllSongsLayout
    {
        public ImageView imgThumb;
        public TextView txtArtist;
        public TextView txtSongName;
    }
}
