/*
 * Dancer-card panel listing the player's recent dances under a localized header. The constructor
 * parses the "rioLast5" preference only to size the list to its entry count, then attaches a
 * MSVRecentActivityAdapter, which reads the same preference itself. Profile updates change nothing
 * here, so the list shows what was stored when the panel was built.
 */
package com.calranor.mobilerio.customviews.dancercard;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVDancerCardProfile;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class MSVRecentActivityView implements MSVDancerCardView {
    private View mRootView;

    public MSVRecentActivityView() {
        LayoutInflater inflater = MSVViewUtility.getLayoutInflater(MSVApplication.getContext());
        mRootView = inflater.inflate(R.layout.dancer_card_recent_activity, null);

        Typeface font = MSVViewUtility.getDefaultTypeface();

        TextView header = (TextView)mRootView.findViewById(R.id.dancer_card_latest_header);
        header.setTypeface(font);
        header.setText(MSVOasis.getInstance().getStringFromId("Phone_Latest_Dances_Head"));

        ListView list = (ListView) mRootView.findViewById(R.id.latest_list);

        try {
            // This cast relies on the list's parent in the layout being a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)list.getLayoutParams();
            // The height is 41 dp per stored entry, converted to pixels; 5 entries give 205 dp,
            // and an empty array gives 0. If the parse fails, the list keeps the height from the
            // layout.
            params.height = MSVViewUtility.dpToPixels((new JSONArray(MSVPreferences.getInstance().optString("rioLast5", "[]")).length() * 41), MSVApplication.getContext());
            list.setLayoutParams(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        list.setAdapter(new MSVRecentActivityAdapter());
    }

    /**
     * Intentionally empty: the list is filled from preferences, not from the profile.
     */
    @Override
    public void onDancerCardUpdated(MSVDancerCardProfile profile)
    {

    }

    @Override
    public View getStatsView()
    {
        return mRootView;
    }
}
