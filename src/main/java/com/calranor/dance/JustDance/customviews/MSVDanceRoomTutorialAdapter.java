/*
 * Supplies the two pages of the room-number tutorial, each a text view and an image view inflated
 * from one layout. The views are cached in a holder set as the view's tag, so a recycled view is
 * refilled without new lookups. Position 0 shows the join-page text with "[domain name]" replaced
 * by the game URL, and any other position shows the number text and the second image.
 */
package com.calranor.dance.JustDance.customviews;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.utility.MSVOasis;

public class MSVDanceRoomTutorialAdapter extends BaseAdapter
{
	@Override
	public int getCount()
	{
		return 2;
	}

	@Override
	public Object getItem(int position)
	{
		// There are no backing data objects; position alone selects each page's content.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TutorialTag tag;
	
		// Inflates only when there is no recycled view; the stored holder lets the else branch
		// reuse the views already found.
		if (convertView == null)
		{
			LayoutInflater inflater = MSVViewUtility.getLayoutInflater(parent.getContext());
			convertView = inflater.inflate(R.layout.dance_room_tutorial, null);
			
			tag = new TutorialTag();
			
			tag.tutorialTextView = (TextView) convertView.findViewById(R.id.dance_room_tutorial_text);
			tag.tutorialTextView.setTypeface(MSVViewUtility.getDefaultTypeface());
			tag.tutorialImageView = (ImageView) convertView.findViewById(R.id.dance_room_tutorial_image);
			
			convertView.setTag(tag);
		}
		else
		{
			tag = (TutorialTag) convertView.getTag();
		}
		
		String tutorialText;
		int imageId;
		
		// With a count of 2, the else branch serves only page 1.
		if (position == 0)
		{
			tutorialText = MSVOasis.getInstance().getStringAndReplace("Phone_Join_Room_Tutorial_Page", "[domain name]", MSVApplication.getGameUrl());
			imageId = R.drawable.room_number_screen1;
		} 
		else
		{
			tutorialText = MSVOasis.getInstance().getStringFromId("Phone_Join_Room_Tutorial_Number");
			imageId = R.drawable.room_number_screen2;
		}
		
		tag.tutorialTextView.setText(tutorialText);
		tag.tutorialImageView.setImageResource(imageId);
		
		return convertView;
	}
	
	/**
	 * A view holder, so getView calls findViewById only once per inflated view.
	 */
	private class TutorialTag
	{
		public TextView tutorialTextView;
		public ImageView tutorialImageView;
	}

}
