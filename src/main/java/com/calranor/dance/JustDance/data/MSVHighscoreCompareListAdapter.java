/*
 * Feeds a ListView of friends' high scores grouped under star-rating headers. Callers append
 * MSVFriendScore rows and Integer star headers into one list in display order. headerSet remembers
 * which positions hold headers, and getView uses it to pick the matching layout and binding. Each
 * row loads its avatar asynchronously and guards against view recycling with a tag.
 */
package com.calranor.dance.JustDance.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.customviews.dancercard.MSVMiniDancerCardView;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class MSVHighscoreCompareListAdapter extends BaseAdapter {
	
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	
	private Context context;
	
	/**
	 * A mixed list: MSVFriendScore for rows and Integer star counts for headers. Positions never
	 * shift, because entries are only ever appended.
	 */
	private List<Object> entries = new ArrayList<Object>();
	private TreeSet<Integer> headerSet = new TreeSet<Integer>();
	
	private LayoutInflater inflater;
	public MSVHighscoreCompareListAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void addItem(final MSVFriendScore item) {
		entries.add(item);
	}
	
	/**
	 * A star count already present is not added again, so adding 3 twice leaves one header;
	 * hasHeader lets callers check before adding.
	 */
	public void addHeaderItem(final Integer item) {
		if(!entries.contains(item)) {
			entries.add(item);
			headerSet.add(entries.size() - 1);
		}
	}
	public boolean hasHeader(final Integer header) {
		return entries.contains(header);
	}
	@Override
    public int getItemViewType(int position) {
        return headerSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }
	
	@Override
    public int getViewTypeCount() {
        // Two layouts, matching TYPE_ITEM and TYPE_SEPARATOR, so a recycled view always has the
        // layout of its own type.
        return 2;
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
        // Headers use the Integer's own value as their id; rows use the MSVFriendScore hashCode.
        return entries.get(position).hashCode();
    }
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final int type = getItemViewType(position);
		// Incoming view is empty, allocate new
		if(convertView == null) {
			switch(type) {
				case TYPE_ITEM:
					convertView = inflater.inflate(R.layout.highscore_compare_list_item, null);
					break;
				case TYPE_SEPARATOR:
					convertView = inflater.inflate(R.layout.highscore_compare_list_header, null);
					break;
			} 
		}
		
		// Reset here because a recycled header view may have been hidden for a zero-star header.
		convertView.setVisibility(View.VISIBLE);
		
		switch(type) {
			case TYPE_ITEM:
				final Typeface t = MSVViewUtility.getDefaultTypeface();

                MSVMiniDancerCardView cardView = (MSVMiniDancerCardView)convertView.findViewById(R.id.dancercard);
                TextView positionView = (TextView)convertView.findViewById(R.id.highscore_compare_item_position);

				MSVGradientTextView scoreView = (MSVGradientTextView)convertView.findViewById(R.id.highscore_compare_item_score);

                scoreView.setGradient(new int[] { 0xFFFFFFE5, 0xFFFEDF80 });
                scoreView.setUseGradient(true);

                scoreView.setShadowOffset(0, 0);
                scoreView.setShadowRadius(2f);
                scoreView.setUseShadow(true);

                positionView.setTypeface(t);
                scoreView.setTypeface(t);

				final MSVFriendScore score = (MSVFriendScore)entries.get(position);
				cardView.setPlayer(score.getFriend());

				int scoreValue = score.getHighscore();
                // A high score of -1 is shown as 0.
                if (scoreValue == -1) {
                    scoreValue = 0;
                }
				scoreView.setText(Integer.toString(scoreValue));
				positionView.setText(Integer.toString(score.getPosition()));
				// Tags the card with the score it shows. The avatar callback compares against this
				// tag, because by the time the image arrives the view may have been recycled for
				// another row.
				cardView.setTag(R.id.dancercard, score);
				score.getFriend().fetchAvatarImage(new MSVAvatarImageUpdate() {
					@Override
					public void onAvatarImageUpdateSuccess(Bitmap map) {
						if (cardView.getTag(R.id.dancercard) == score) {
							cardView.setImageBitmap(map);
						}
					}
					@Override
					public void onAvatarImageUpdateError(Exception e) {
						// leave unset
					}
					
				});
				
				break;
			case TYPE_SEPARATOR:
                Integer star = (Integer)entries.get(position);
				ImageView starsView = (ImageView)convertView.findViewById(R.id.highscore_compare_list_stars);
                if (star.intValue() != 0) {
                    // For example, header 3 loads the drawable named stars3, looked up by name in
                    // the app's package.
                    String starName = "stars"+star;
                    int resID = context.getResources().getIdentifier(starName, "drawable", context.getApplicationInfo().packageName);
                    starsView.setImageDrawable(context.getResources().getDrawable(resID));

                } else {
                    // A zero-star header takes up no space in the list.
                    convertView.setVisibility(View.GONE);
                }
				break;
		}
		return convertView;
	}

	

}
