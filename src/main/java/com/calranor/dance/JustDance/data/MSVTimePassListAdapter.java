/*
 * Fills a list with purchasable time passes, one row per SkuDetails entry showing its description
 * and a price button whose background depends on the product id. Rows are recycled through a view
 * holder kept as the row's tag. While the player has a membership every row is disabled and
 * dimmed. Enabled buttons get the listener passed in, and each button carries its SkuDetails as
 * tag so that listener can tell which product was tapped.
 */
package com.calranor.dance.JustDance.data;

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
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.purchase.SkuDetails;

import java.util.List;

public class MSVTimePassListAdapter extends BaseAdapter{

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	static class TimePassListItemViewHolder
    {
        Button button;
        TextView text;
    }
	
	private View.OnClickListener listener;
	private List<SkuDetails> entries;
	private LayoutInflater inflater;
	
	public MSVTimePassListAdapter(Context context, List<SkuDetails> skuDetails, View.OnClickListener listener) {
		this.entries = skuDetails;
		this.listener = listener;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// Ids come from the entry's hashCode, not from its position.
		return entries.get(position).hashCode();
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
        TimePassListItemViewHolder holder;

        if (convertView == null) 
        {
            // Typefaces are set only when a row is first inflated; recycled rows already have
            // them.
            convertView = inflater.inflate(R.layout.time_pass_list_item, parent, false);

            holder = new TimePassListItemViewHolder();
            
            Typeface typeface = MSVViewUtility.getDefaultTypeface();
            holder.text = (TextView) convertView.findViewById(R.id.time_pass_list_text);
            holder.button = (Button) convertView.findViewById(R.id.time_pass_list_button);
            holder.text.setTypeface(typeface);
            holder.button.setTypeface(typeface);
            
            convertView.setTag(holder);
        } 
        else 
        {
            holder = (TimePassListItemViewHolder) convertView.getTag();
        }

        SkuDetails entry = entries.get(position);
        
        // The button's tag lets the shared click listener find the product for this row.
        holder.button.setTag(entry);
         
        String productId = entry.getSku();
        // Example: a product id "a.sub.m" splits into a, sub and m, and m selects btn_shop_item3;
        // if several segments match, the last one wins. Ids without "sub" get btn_shop_item1.
        if(productId.contains("sub")) {
        	String[] subsString = productId.split("\\.");
        	for(String s : subsString)
	        {
	    		if(s.equalsIgnoreCase("d")) {
	    			holder.button.setBackgroundResource(R.drawable.btn_shop_item2);
	    		}else if(s.equalsIgnoreCase("m")) {
	    			holder.button.setBackgroundResource(R.drawable.btn_shop_item3);
	    		} else if(s.equalsIgnoreCase("y")){
	    			holder.button.setBackgroundResource(R.drawable.btn_shop_item4);
	    		}
	        } 
        } else {
        	holder.button.setBackgroundResource(R.drawable.btn_shop_item1);
        }

        holder.text.setText(entry.getDescription());
        holder.button.setText(entry.getPrice());

        float effectiveAlpha;

        if (isEnabled(position)) 
        {
            holder.button.setEnabled(true);
            holder.button.setOnClickListener(listener);
            effectiveAlpha = 1F;
            convertView.setEnabled(true);
        } 
        else 
        {
            holder.button.setEnabled(false);
            holder.button.setOnClickListener(null);
            effectiveAlpha = 0.7F;
            convertView.setEnabled(false);
        }

        // A zero-length animation with fill-after holds the row at full alpha or at 0.7.
        AlphaAnimation anim = new AlphaAnimation(effectiveAlpha, effectiveAlpha);
        anim.setDuration(0);
        anim.setFillAfter(true);       
        convertView.startAnimation(anim);

        return convertView;
    }
	
	
	
 	@Override
	public boolean isEnabled(int position) {
		// The answer is the same for every position, so all rows are enabled or all are disabled
		// at once.
		return !MSVPlayerState.getInstance().hasMembership();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

}
