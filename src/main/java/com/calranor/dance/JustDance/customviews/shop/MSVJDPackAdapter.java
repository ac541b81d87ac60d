package com.calranor.dance.JustDance.customviews.shop;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The song list is a static shared by every instance of this adapter, so it is loaded at most once
 * per process and then reused.
 */
public class MSVJDPackAdapter extends RecyclerView.Adapter<MSVJDPackAdapter.ViewHolder> {

    /**
     * Initial capacity only. It grows past 42 if the resource holds more entries.
     */
    static List<String> songList = new ArrayList<>(42);

    public static int getSongCount() {
        return songList.size();
    }

    /**
     * Set only after at least one entry has been parsed. An empty or unparsable resource leaves it
     * false, so the next constructor tries again.
     */
    static boolean hasSongs = false;

    /**
     * Provide a reference to the views for each data item.
     * Complex data items may need more than one view per item and
     * you provide access to all the views for a data item in a view holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView txtSong;

        public ViewHolder(View v) {
            super(v);
            txtSong = (TextView) v.findViewById(R.id.shop_jd_pack_list_item_text);
        }
    }

    public MSVJDPackAdapter() {

        if (!hasSongs)
            createBundleItems();
    }

    /**
     * Reads the raw resource as UTF-8 and joins its lines with no separator, then parses the text
     * as a JSON array of song names. A read error is printed, and whatever text was read is still
     * parsed.
     */
    private void createBundleItems() {

        final InputStream resourceReader = MSVBaseActivity.getActivity().getResources().openRawResource(R.raw.jd2016);
        Writer writer = new StringWriter();

        try {

            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(resourceReader, "UTF-8"));
                String line = reader.readLine();
                while (line != null) {
                    writer.write(line);
                    line = reader.readLine();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    resourceReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String jsonBundles = writer.toString();

            if (jsonBundles != null) {
                JSONArray jsonArray = new JSONArray(jsonBundles);
                for (int i = 0; i < jsonArray.length(); i++) {
                    songList.add(jsonArray.getString(i));
                }

                // An empty array leaves hasSongs false.
                if (songList.size() > 0)
                    hasSongs = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        LayoutInflater inflater = MSVViewUtility.getLayoutInflater(parent.getContext());
        View v = inflater.inflate(R.layout.shop_jd_pack_list_item, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Text and colour are both set on every bind, because holders are recycled and would
        // otherwise keep a previous row's state.
        holder.txtSong.setText(songList.get(position));

        // Rows alternate colours: even positions are white and odd positions are pink.
        if (position % 2 == 0)
            holder.txtSong.setTextColor(0xFFFFFFFF);
        else
            holder.txtSong.setTextColor(0xFFF896FC);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return songList.size();
    }
}
