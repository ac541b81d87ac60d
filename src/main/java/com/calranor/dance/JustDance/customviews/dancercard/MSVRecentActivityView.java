/*
 * Builds the dancer-card panel that lists recent dances. It inflates the layout, sets the header
 * font and localized title, fixes the list height from the number of stored entries, and then
 * attaches an MSVRecentActivityAdapter. Both this class and the adapter parse the same "rioLast5"
 * preference, each on its own. The content is fixed at construction: profile updates and taps do
 * nothing.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class MSVRecentActivityView implements MSVDancerCardView
{
	
	private View mRootView;
	
	public MSVRecentActivityView()
	{
		// The layout is inflated with no parent, so the host adds the root view through
		// getStatsView.
		mRootView = MSVViewUtility.getLayoutInflater(MSVApplication.getContext()).inflate(R.layout.dancer_card_recent_activity, null);
		TextView textView = null;
		Typeface aTypeface = MSVViewUtility.getDefaultTypeface();
		
		textView = (TextView) mRootView.findViewById(R.id.dancer_card_latest_header);
		textView.setTypeface(aTypeface);
		
		String valueString = MSVOasis.getInstance().getStringFromId("Phone_Latest_Dances_Head");
		
		textView.setText(valueString);
		
		ListView listview = (ListView) mRootView.findViewById(R.id.latest_list);
		
		try {
			// The cast assumes the list sits directly inside a RelativeLayout.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listview.getLayoutParams();
			JSONArray array = new JSONArray(MSVPreferences.getInstance().optString("rioLast5", "[]"));
			
			// one list row per recent dance
			params.height = MSVViewUtility.dpToPixels(array.length()*(27 + 14), MSVApplication.getContext());
			// The height is entries × 41 dp, converted to pixels. For example, 5 entries give 205
			// dp, and an empty array gives a height of 0.
			listview.setLayoutParams(params);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The adapter parses the preference again, on its own.
		listview.setAdapter(new MSVRecentActivityAdapter());
	}
		
	@Override
	public void destroyView()
	{
			
		// After the first call, mRootView is null, so later calls do nothing and getStatsView
		// returns null.
		if (mRootView != null)
		{
			MSVViewUtility.unsetAllImages((ViewGroup) mRootView);
			mRootView = null;
		}
		
	}

	/**
	 * The list does not change when the profile updates.
	 */
	@Override
	public void onDancerCardUpdated(MSVDancerCardProfile profile) {
		
	}

	@Override
	public View getStatsView() {
		return mRootView;
	}
	
	@Override
	public void didTapView() {
		
	}
	
}
