/*
 * Supplies two tutorial pages. Each page view is inflated from dance_room_tutorial once, its text
 * and image views are cached in a holder stored as the view tag, and they are filled by position.
 * Page 0 shows the join-room text with the game URL in place of "[domain name]", and any other
 * position shows the room-number text.
 */
package com.calranor.mobilerio.customviews;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.utility.MSVOasis;

public class MSVDanceRoomTutorialAdapter extends BaseAdapter {

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Object getItem(int position) {
		// No item objects exist. getView picks the content from the position alone.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		TutorialTag tag;
		// Recycled views reuse the holder from their tag, so findViewById runs only when a view is
		// first inflated.
		if (view == null) {
			view = MSVViewUtility.getLayoutInflater(parent.getContext()).inflate(R.layout.dance_room_tutorial, null);

			tag = new TutorialTag();

			tag.tutorialTextView = (TextView)view.findViewById(R.id.dance_room_tutorial_text);
			tag.tutorialTextView.setTypeface(MSVViewUtility.getDefaultTypeface());

			tag.tutorialImageView = (ImageView)view.findViewById(R.id.dance_room_tutorial_image);

			view.setTag(tag);
		} else {
			tag = (TutorialTag)view.getTag();
		}

		String tutorialText = null;
		int resId = 0;
		if (position == 0) {
			tutorialText = MSVOasis.getInstance().getStringAndReplace("Phone_Join_Room_Tutorial_Page", "[domain name]", MSVApplication.getGameUrl());
			resId = R.drawable.room_number_screen1;
		} else {
			tutorialText = MSVOasis.getInstance().getStringFromId("Phone_Join_Room_Tutorial_Number");
			resId = R.drawable.room_number_screen2;
		}

		tag.tutorialTextView.setText(tutorialText);
		tag.tutorialImageView.setImageResource(resId);

		return view;
	}

	private class TutorialTag {

		public TextView tutorialTextView;
		public ImageView tutorialImageView;

	}

}
