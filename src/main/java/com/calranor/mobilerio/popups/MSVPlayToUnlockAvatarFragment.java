/*
 * Shows a popup saying that an avatar can be unlocked by playing. onStart sets the localized
 * description in the default font, with the "[Song name]" placeholder removed, and shows the
 * bitmap for the avatar number given to setAvatarNumber before start.
 */
package com.calranor.mobilerio.popups;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVGradientTextView;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.utility.MSVAvatarCollection;
import com.calranor.mobilerio.utility.MSVOasis;

public class MSVPlayToUnlockAvatarFragment extends MSVPopupFragment {
	/**
	 * Stays 0 if setAvatarNumber is never called, and onStart looks up whatever value is stored
	 * here.
	 */
	private int avatarNumber;

	/*
	 ****** Fragment Lifecycle
	 */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playtounlock_avatars, container, false);
    }

	@Override
	public void onDestroyView() {
        super.onDestroyView();
	}



	/*
	 * * * *      GET / SET
	 */

	public void setAvatarNumber(int avatarNumber) {
		this.avatarNumber = avatarNumber;
	}


	/*
	 * * * *      LOGIC
	 */

	@Override
	public void onStart() {
		super.onStart();

		Typeface font = MSVViewUtility.getDefaultTypeface();

		MSVGradientTextView title = (MSVGradientTextView) this.getView().findViewById(R.id.playtounlock_description);
		title.setTypeface(font);

		// Replacing the placeholder with an empty string leaves the rest of the localized sentence
		// without any song name.
		String desc = MSVOasis.getInstance().getStringFromId("Phone_UnlockAvatars_Unlock").replace("[Song name]", "");
		title.setText(desc);

		ImageView avatarThumb = (ImageView) this.getView().findViewById(R.id.playtounlock_avatar_image);
		Bitmap avaBmp = MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(avatarNumber);
		avatarThumb.setImageBitmap(avaBmp);


	}

}
