/*
 * Builds one friends-list row: its own inflated view holding a mini dancer card, a checkbox and a
 * selection overlay. The constructor starts an avatar fetch whose success callback fills the card
 * image. The adapter shows or hides the checkbox for the current mode and calls
 * setCheckboxSelected on taps. The selected state lives in the profile, not in the item; release
 * clears it and drops the view references.
 */
package com.calranor.dance.JustDance;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.customviews.dancercard.MSVMiniDancerCardView;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVFriendsListItem implements MSVAvatarImageUpdate {

	private MSVDancerCardProfile m_profile;
	private View mRootView;
	private MSVMiniDancerCardView m_dancerCard;
	private ImageView checkbox;
	private ImageView selectedImage;

	public MSVFriendsListItem(MSVDancerCardProfile profile) {
		Context context = MSVApplication.getContext();
        LayoutInflater inflater = MSVViewUtility.getLayoutInflater(context);
        View contentView = inflater.inflate(R.layout.friends_list_item, null);
        
		m_profile = profile;
		mRootView = contentView;
		selectedImage = (ImageView)mRootView.findViewById(R.id.friends_list_item_selected);
		checkbox = (ImageView)mRootView.findViewById(R.id.friends_list_item_checkbox);
        m_dancerCard = (MSVMiniDancerCardView)mRootView.findViewById(R.id.dancercard);
        m_dancerCard.hideGlobalLevel();
        m_dancerCard.setPlayer(m_profile);
        // The avatar may arrive after release, so the success handler checks m_dancerCard for
        // null.
        m_profile.fetchAvatarImage(this);
	}
	
	public MSVDancerCardProfile getProfile() {
		return m_profile;
	}
	
	public View getStatsView() {
		return mRootView;
	}
	
	public void release() {
		if (m_profile != null) {
			// Clears the profile's selection flag before dropping it, so released rows leave no
			// profile marked selected.
			m_profile.setIsSelected(false);
			m_profile = null;
		}
		m_dancerCard = null;
		mRootView = null;
		checkbox = null;
		selectedImage = null;
	}
	
	/**
	 * When the checkbox is shown, its image follows the profile's stored selection.
	 */
	public void setCheckboxHidden(boolean value) {
		if (value) {
			checkbox.setVisibility(View.GONE);
		} else {
			checkbox.setVisibility(View.VISIBLE);
			checkbox.setImageResource(m_profile.getIsSelected() ? R.drawable.friendslist_checkbox_checked : R.drawable.friendslist_checkbox_unchecked);
		}
	}
	
	public void setCheckboxSelected(boolean value) {
		// A sound plays only on a real change, judged against the profile's old value; this is why
		// setIsSelected runs last. Example: an already selected profile given true plays no sound
		// but still gets the checked image.
		if (value) {
			if (!m_profile.getIsSelected()) {
				MSVSoundManager.getInstance().playCheckboxOn();
			}
			checkbox.setImageResource(R.drawable.friendslist_checkbox_checked);
			selectedImage.setVisibility(View.VISIBLE);
		} else {
			if (m_profile.getIsSelected()) {
				MSVSoundManager.getInstance().playCheckboxOff();
			}
			checkbox.setImageResource(R.drawable.friendslist_checkbox_unchecked);
			selectedImage.setVisibility(View.INVISIBLE);
		}
		m_profile.setIsSelected(value);
	}

	@Override
	public void onAvatarImageUpdateSuccess(Bitmap bitmap) {
		if (m_dancerCard != null)
			m_dancerCard.setImageBitmap(bitmap);

	}

	@Override
	public void onAvatarImageUpdateError(Exception exception) {
	}

}
