/*
 * Binds a list of track records to rows of a RecyclerView, showing each track's thumbnail, song
 * name and a badge that is visible only for VIP tracks. setItems must be called before the list
 * asks for a count, because getItemCount reads the list directly. Each bind stores the track in
 * the row's root view tag, and the holder's click handler reads that tag back to report the tapped
 * track to the listener given at construction. Thumbnails load from a local file on a background
 * task when the file exists, otherwise from a bundled placeholder, both shaped by one shared
 * transformation.
 */
package com.calranor.dance.JustDance.adapter;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.customviews.carousel.MSVCarouselItemView;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.MSVLoadImageTask;

import java.io.File;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder>
{
    /**
     * The list is held by reference exactly as passed to setItems; it is not copied here.
     */
    private List<MSVTrackInfo> mItems;
    /**
     * One transformation, built once in the constructor, is shared by every row's thumbnail load.
     */
    private MSVCarouselItemView.CarouselTransformation mTransformation;
    private SearchAdapter.OnSongSelectedListener mOnSongSelectedListener;

    public SearchAdapter(OnSongSelectedListener onSongSelectedListener)
    {
        super();

        mOnSongSelectedListener = onSongSelectedListener;

        // Outer 96 dp and inner 88 dp are converted to pixels once; at 2 pixels per dp they become
        // 192 and 176.
        int sizeInner = MSVViewUtility.dpToPixels(88, MSVApplication.getContext());
        int sizeOuter = MSVViewUtility.dpToPixels(96, MSVApplication.getContext());
        mTransformation = new MSVCarouselItemView.CarouselTransformation(sizeOuter, sizeInner);
    }

    /**
     * Sets the list of items to be used by the adapter
     * @param items The list of MSVTrackInfo items
     */
    public void setItems(List<MSVTrackInfo> items)
    {
        // No change notification is raised here, so the caller decides when the list redraws.
        mItems = items;
    }

    /**
     * @return The current list of items used by the adapter.
     */
    public List<MSVTrackInfo> getItems()
    {
        return mItems;
    }

    @Override
    public SearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final LayoutInflater inflater = MSVViewUtility.getLayoutInflater(parent.getContext());
        final View root = inflater.inflate(R.layout.search_list_item, parent, false);
        // Each holder gets the listener so that clicks can be reported without a reference back to
        // the adapter.
        return new SearchAdapter.ViewHolder(root, mOnSongSelectedListener);
    }

    @Override
    public void onBindViewHolder(SearchAdapter.ViewHolder holder, int position)
    {
        final MSVTrackInfo item = mItems.get(position);

        createDrawableForTrack(holder.imageView, item.getThumbImagePath());
        // INVISIBLE rather than GONE keeps the badge's space, so VIP and non-VIP rows lay out the
        // same.
        holder.vipBadge.setVisibility(item.isVip() ? View.VISIBLE : View.INVISIBLE);

        // The tag must be set on every bind because holders are recycled, and the click handler
        // reads the track from it.
        holder.root.setTag(item);
        holder.textView.setText(item.getSongName());
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    /**
     * Loads the thumbnail image for the track on a background thread
     * @param imageView View The ImageView view to which the drawable will be applied
     * @param path The path of the image as a string
     */
    private void createDrawableForTrack(ImageView imageView, String path)
    {
        File file = new File(path);
        if(file.exists())
        {
            // Clearing the old bitmap stops a recycled row from showing the previous track's image
            // while the task runs.
            imageView.setImageBitmap(null);

            MSVLoadImageTask task = new MSVLoadImageTask(imageView, mTransformation);
            // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is
            // requested to load several thumbnails in parallel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
            }
            else
            {
                task.execute(path);
            }
        }
        else
        {
            // A missing file falls back to the bundled empty-track image, passed through the same
            // transformation so both cases look alike.
            Picasso.with(imageView.getContext())
                .load(R.drawable.empty_track_background)
                .transform(mTransformation)
                .into(imageView);
        }
    }

    /**
     * The interface that adapter users must implement in order to listen to events
     */
    public interface OnSongSelectedListener
    {
        public void onSongSelected(MSVTrackInfo track);
    }

    /**
     * Caches the row's child views and turns taps on the whole row into listener calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private OnSongSelectedListener mListener;
        public View root;
        public ImageView imageView;
        public TextView textView;
        public View vipBadge;

        public ViewHolder(View itemView, OnSongSelectedListener listener)
        {
            super(itemView);
            mListener = listener;
            root = itemView;

            imageView = (ImageView) itemView.findViewById(R.id.search_song_thumbnail);
            textView = (TextView) itemView.findViewById(R.id.search_song_title);
            vipBadge = itemView.findViewById(R.id.search_song_vip_badge);

            root.setOnClickListener(this);

            Typeface font = MSVViewUtility.getDefaultTypeface();
            textView.setTypeface(font);
        }

        /**
         * Handles the onClick event of the item view
         * @param v Target View.
         */
        @Override
        public void onClick(View v)
        {
            // Notifies the listeners
            if (mListener != null)
            {
                // The tag holds the track from the latest bind, so a recycled row reports the
                // track it currently shows.
                mListener.onSongSelected((MSVTrackInfo)root.getTag());
            }
        }
    }
}
