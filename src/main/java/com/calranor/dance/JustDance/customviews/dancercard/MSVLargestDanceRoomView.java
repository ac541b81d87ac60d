/*
 * Shows the profile's largest dance room as a number under a fixed header. The constructor
 * inflates and styles both texts, and onDancerCardUpdated writes only the number. destroyView
 * releases the images and drops the root, after which getStatsView returns null.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.utility.MSVOasis;

public class MSVLargestDanceRoomView implements MSVDancerCardView {
	private View mRootView;
	/**
	 * Kept as a field because it is the only view changed after construction.
	 */
	private MSVGradientTextView txtLargestDanceRoom;

	public MSVLargestDanceRoomView() {
		LayoutInflater layoutInflater = MSVViewUtility.getLayoutInflater(MSVApplication.getContext());
		mRootView = layoutInflater.inflate(R.layout.dancer_card_largest_dance_room, null);

		Typeface font = MSVViewUtility.getDefaultTypeface();
		MSVGradientTextView txtLargestDanceRoomHdr = (MSVGradientTextView)mRootView.findViewById(R.id.dancer_card_largest_dance_room_header);
		txtLargestDanceRoom = (MSVGradientTextView)mRootView.findViewById(R.id.dancer_card_largest_dance_room);

		txtLargestDanceRoomHdr.setTypeface(font);
		txtLargestDanceRoom.setTypeface(font);

		// The header is a plain solid colour with no gradient or shadow; only the value below it
		// gets the gradient and shadow.
		txtLargestDanceRoomHdr.setUseGradient(false);
		txtLargestDanceRoomHdr.setUseShadow(false);
		txtLargestDanceRoomHdr.setTextColor(Color.parseColor("#b9fdeb"));
		txtLargestDanceRoomHdr.invalidate();

		txtLargestDanceRoom.setGradient(new int[] { Color.parseColor("#b9fdeb"), Color.parseColor("#29e4e2") });
		txtLargestDanceRoom.setShadowColor(Color.parseColor("#9bd4c6"));
		txtLargestDanceRoom.invalidate();
		
		txtLargestDanceRoomHdr.setText(MSVOasis.getInstance().getStringFromId("Dancer_Card_Largest_Dance_Room"));
	}

	@Override
	public void destroyView() {
		if (mRootView != null) {
			MSVViewUtility.unsetAllImages((ViewGroup)mRootView);
			mRootView = null;
		}
	}
	
	@Override
	public void didTapView() {
	}

	@Override
	public void onDancerCardUpdated(MSVDancerCardProfile profile) {
		// The value is converted with String.valueOf, so it shows as a plain number with no
		// formatting.
		txtLargestDanceRoom.setText(String.valueOf(profile.getLargestDanceRoom()));
	}

	@Override
	public View getStatsView() {
		return mRootView;
	}
}
