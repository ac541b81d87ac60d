package com.calranor.mobilerio.customviews.dancercard;

import android.view.View;

import com.calranor.mobilerio.data.MSVDancerCardProfile;

/**
 * One section of the dancer card. It owns a single view and fills it from a profile.
 */
public interface MSVDancerCardView
{
	/** Return the view that represents the readable stats. */
	public View getStatsView();
	
	/** Update the readable stats based on the data in the dancercard. */
	public void onDancerCardUpdated(MSVDancerCardProfile dancerCard);
}
