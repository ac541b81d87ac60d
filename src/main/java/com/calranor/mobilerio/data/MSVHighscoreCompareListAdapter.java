/*
 * Feeds a ListView with friend high-score rows mixed with integer header rows that show a star
 * image. Callers append entries in display order through addItem and addHeaderItem, and each
 * header's position is recorded as it is appended. getItemViewType reads those positions so the
 * list recycles rows and headers separately. getView fills a row from an MSVFriendScore and loads
 * its profile picture asynchronously, or picks a header drawable from its integer and hides the
 * header for 0.
 */
package com.calranor.mobilerio.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVGradientTextView;
import com.calranor.mobilerio.customviews.MSVViewUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class MSVHighscoreCompareListAdapter extends BaseAdapter {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
	private LayoutInflater inflater; 	// Used to make the rows and headers.
	/**
	 * Entries are only ever appended here, so an index stored in headerSet stays valid for the
	 * life of the adapter.
	 */
	private List<Object> entries = new ArrayList<Object>(); 	// Objects can be either friend scores or an integer.
	private TreeSet<Integer> headerSet = new TreeSet<Integer>(); 	// TreeSet used to store indices of which entries are headers.
	private Context context;

	public MSVHighscoreCompareListAdapter(Context cont) {
		context = cont;
		inflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addItem(MSVFriendScore item) {
		entries.add(item);
	}

	/**
	 * Skips a value that is already present, so each header value appears once. The new header's
	 * index is the last position, e.g. the fourth entry appended gets index 3.
	 */
	public void addHeaderItem(Integer item) {
		if (!entries.contains(item)) {
			entries.add(item);
			headerSet.add(entries.size() - 1);
		}
	}
	
	/**
	 * Compares by Integer equality against all entries, so it answers whether addHeaderItem has
	 * already stored this value.
	 */
	public boolean hasHeader(Integer item) {
		return entries.contains(item);
	}

	@Override
	public int getItemViewType(int pos) {
		return headerSet.contains(pos) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of type constants so the ListView keeps separate recycle pools and
		// never hands a header view to an item row.
		return 2;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int pos) {
		return entries.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return entries.get(pos).hashCode();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int rowType = getItemViewType(position);
		
		// Inflate the correct row or header if they don't exist already.
		if (convertView == null) {
			switch (rowType) {
			case TYPE_ITEM:
				convertView = inflater.inflate(R.layout.highscore_compare_list_item, null);
				break;
	        case TYPE_SEPARATOR:
				convertView = inflater.inflate(R.layout.highscore_compare_list_header, null);
	            break;
	        default: break;
			}
		}
		// Make it visible so it isn't GONE from the previous row.
		convertView.setVisibility(View.VISIBLE);
		
		switch(rowType) {
		case TYPE_ITEM:
			// View references.
			final ImageView profileImage;
			TextView rankText;
			TextView nameText;
			MSVGradientTextView scoreText;
			
			Typeface typeface = MSVViewUtility.getDefaultTypeface();

			profileImage = (ImageView) convertView.findViewById(R.id.highscore_compare_item_image);
			rankText = (TextView) convertView.findViewById(R.id.highscore_compare_item_position);
			nameText = (TextView) convertView.findViewById(R.id.highscore_compare_item_name);
			scoreText = (MSVGradientTextView) convertView.findViewById(R.id.highscore_compare_item_score);
			
			int[] gradient = new int[] {0xFFFFFFE5, 0xFFFEDF80};
			// Styling is applied on every bind, whether the view is newly inflated or recycled.
			scoreText.setGradient(gradient);
			scoreText.setUseGradient(true);
			scoreText.setShadowOffset(0, 0);
			scoreText.setShadowRadius(2);
			scoreText.setUseShadow(true);
			
			rankText.setTypeface(typeface);
			nameText.setTypeface(typeface);
			scoreText.setTypeface(typeface);
			
			MSVFriendScore currentCard = (MSVFriendScore) entries.get(position);

			nameText.setText(currentCard.getFriend().getFacebookProfile().getUserName());
			scoreText.setText(Integer.toString(currentCard.getHighscore()));
			rankText.setText(Integer.toString(currentCard.getPosition()));
			
			// Init facebook profile image and add it to image view.
			final MSVFriendScore requestedCard = currentCard;
			// Clears any picture left from a recycled row and tags the view with the score it now
			// shows. The callback compares the tag by identity, so a late image for an earlier
			// occupant of this view is dropped.
			profileImage.setImageDrawable(null);
			profileImage.setTag(requestedCard);
			currentCard.getFriend().getFacebookProfile().requestProfileImage(new MSVFacebookProfile.FBProfileImageCallback() {
				@Override
				public void onFacebookImageSuccess(Bitmap img) {
					if (profileImage.getTag() == requestedCard) {
						profileImage.setImageBitmap(img);
					}
				}

				// On error the image view stays empty.
				@Override
				public void onFacebookImageError(VolleyError error) {
				}
			});
			break;
		case TYPE_SEPARATOR:
			// Get the ImageView for the header.
			Integer currentHeader = (Integer)entries.get(position);
			ImageView starsImage = (ImageView) convertView.findViewById(R.id.highscore_compare_list_stars);

			// Load the correct image for the current header.
			if (currentHeader != 0) {
				int imageResource = 0;
				String imageName = "stars" + currentHeader;
				imageResource = context.getResources().getIdentifier(imageName, "drawable", context.getApplicationInfo().packageName);
				starsImage.setImageDrawable(context.getResources().getDrawable(imageResource));
			} else {
				convertView.setVisibility(View.GONE);
			}
            break;
        default: break;
		}

		return convertView;
	}

}
