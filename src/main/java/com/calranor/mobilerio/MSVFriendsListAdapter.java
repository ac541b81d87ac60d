/*
 * Binds a list of dancer card profiles to list rows that show each friend's Facebook name and
 * profile picture. Rows are recycled. The picture request is bound to the row through its tag, so
 * a late image lands only on a row that still shows the same friend. setFriendsListData swaps the
 * whole list and triggers a redraw.
 */
package com.calranor.mobilerio;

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
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVDancerCardProfile;
import com.calranor.mobilerio.data.MSVFacebookProfile;
import com.calranor.mobilerio.data.MSVPlayerFriend;

import java.util.List;

public class MSVFriendsListAdapter extends BaseAdapter
{	
	/**
	 * Held by reference and replaced wholesale by setFriendsListData. getCount and getItem read it
	 * directly.
	 */
	private List<MSVDancerCardProfile> friends;
    private LayoutInflater inflater;
    private Typeface font;

	public MSVFriendsListAdapter(final Context context, final List<MSVDancerCardProfile> _friends)
	{
		friends = _friends;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        font = MSVViewUtility.getDefaultTypeface();
	}
	
	// the number of friends in the list
	@Override
	public int getCount() {
		return friends.size();
	}
	
	// get an individual friend by position
	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Returns 0 for every position.
		return 0;
	}
	
	public void setFriendsListData(final List<MSVDancerCardProfile> _friends) {
		// Replaces the list reference rather than copying it. The redraw that follows re-reads
		// getCount and rebinds visible rows.
		friends = _friends;
		notifyDataSetChanged();
	}
	
	// get an individual view at position
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
            // A row is inflated only when no recycled row is offered. Otherwise the recycled row
            // is rebound below.
            convertView = inflater.inflate(R.layout.friends_list_item, null);
        }

        final ImageView imageView  = (ImageView)convertView.findViewById(R.id.friends_list_item_image);
		final TextView  textView = (TextView)convertView.findViewById(R.id.friends_list_item_text);

        // Each entry is cast to MSVPlayerFriend to reach its Facebook profile.
        final MSVPlayerFriend friend = (MSVPlayerFriend) getItem(position);

        textView.setText(friend.getFacebookProfile().getUserName());
        textView.setTypeface(font);
        // The picture is requested on every bind and set when it arrives, if the row still shows
        // that friend. Until then, or on error, the image view stays empty.
        imageView.setImageDrawable(null);
        imageView.setTag(friend);
        friend.getFacebookProfile().requestProfileImage(new MSVFacebookProfile.FBProfileImageCallback()
        {
            @Override
            public void onFacebookImageSuccess(Bitmap profilePicture)
            {
                // Identity comparison with the tag ignores an image whose row has since been
                // rebound to another friend.
                if (imageView.getTag() == friend) {
                    imageView.setImageBitmap(profilePicture);
                }
            }

            @Override
            public void onFacebookImageError(VolleyError errorDescription)
            {

            }
        });
        return convertView;
	}
}
