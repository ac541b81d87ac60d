package com.calranor.mobilerio.data;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.utility.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter that displays the time pass products received from the store. Each entry is
 * shown as a description text and a price button.
 */
public class MSVTimePassListAdapter extends BaseAdapter {

    /** The product entries (json objects) */
    private List<JSONObject> entries;

    /** Used in order to display a proper layout for each time pass row */
    private LayoutInflater inflater;

    /**
     * Attached only to the price buttons of enabled rows. The button tag holds the product JSON,
     * so the listener can tell which product was pressed.
     */
    private View.OnClickListener listener;

    /**
     * A simple class to hold the views of each time pass row.
     */
    static class TimePassListItemViewHolder {
        /** Stores the element showing the product description */
        TextView text;

        /** Stores the button showing the price */
        Button button;
    }

    /**
     * Just a simple constructor.
     *
     * @param c
     *            The context used for this adapter
     * @param entries
     *            Quick list storing all of the items and their prices, descriptions etc
     * @param listener
     *            Listener in-case we actually have to do something after pushing one of them
     */
    public MSVTimePassListAdapter(Context c, List<JSONObject> entries, View.OnClickListener listener) {
        super();

        this.entries = entries;

        this.listener = listener;

        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because each row's enabled state comes from isEnabled, which depends on
        // membership.
        return false;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return entries.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        TimePassListItemViewHolder holder;
        // The typeface and view lookups run once per inflated row. Recycled rows fetch the holder
        // from the row tag.
        if (row == null) {
            row = inflater.inflate(R.layout.time_pass_list_item, parent, false);

            holder = new TimePassListItemViewHolder();
            Typeface t = MSVViewUtility.getDefaultTypeface();

            holder.text = (TextView) row.findViewById(R.id.time_pass_list_text);
            holder.button = (Button) row.findViewById(R.id.time_pass_list_button);

            holder.text.setTypeface(t);
            holder.button.setTypeface(t);
            row.setTag(holder);
        }
        else {
            holder = (TimePassListItemViewHolder) row.getTag();
        }

        JSONObject obj = entries.get(position);
        // The tag is set before parsing, so the click listener gets the product even if a key
        // below is missing.
        holder.button.setTag(obj);

        try {
        	String idContent = obj.optString("productId");
        	// Subscriptions get a background matching their period component
        	if(idContent.contains("sub")) {
        		// For example, "x.sub.m" splits into x, sub and m, and "m" selects btn_shop_item3.
        		// If several parts match, the last one wins. "sub" matches anywhere in the id.
        		String[] chars = idContent.split("\\.");
            	
            	for(String tmp: chars) {
            		if(tmp.equalsIgnoreCase("d")) {
            			holder.button.setBackgroundResource(R.drawable.btn_shop_item2);
            		} else if (tmp.equalsIgnoreCase("m")) {
            			holder.button.setBackgroundResource(R.drawable.btn_shop_item3);
            		} else if (tmp.equalsIgnoreCase("y")) {
            			holder.button.setBackgroundResource(R.drawable.btn_shop_item4);
            		}
            	}
        	} else {
        		holder.button.setBackgroundResource(R.drawable.btn_shop_item1);
        	}
        	
            holder.text.setText(obj.getString("description"));
            holder.button.setText(obj.getString("price"));
            Log.d("ROBIN_IAPP", "ProductID from google play: " + obj.getString("productId"));
        }
        catch (JSONException e) {
            // A missing description or price skips the setters after it. The enabled state below
            // is still applied.
            e.printStackTrace();
        }
        
        /** Disabled row if has membership */
        float alpha;
        // Every row gets the same state: enabled only while the player has no membership.
        if(isEnabled(position)) {
            holder.button.setEnabled(true);
            holder.button.setOnClickListener(listener);
            alpha = 1f;
            row.setEnabled(true);
        } else {
            holder.button.setEnabled(false);
            holder.button.setOnClickListener(null);
            alpha = 0.7f;
            row.setEnabled(false);
        }
        
        // A zero-length, fill-after animation holds the row at the given opacity without touching
        // the view's own alpha. It runs on every bind, so a recycled row goes back to 1.
        AlphaAnimation alphaAnim = new AlphaAnimation(alpha, alpha);
        alphaAnim.setDuration(0);
        alphaAnim.setFillAfter(true);
        row.startAnimation(alphaAnim);

        return row;
    }
    
    /*
     * Only enable the button if the player hasn't got a membership
     */
    @Override
    public boolean isEnabled(int position) {
        // The position is ignored, so all rows follow the membership state together.
        return ! MSVPlayerState.getInstance().hasMembership();
    }
}
