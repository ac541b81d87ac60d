/*
 * Shows a popup promoting the VIP shop. onStart applies the default font to the labels and the
 * shop button, fills in localized texts and shows how many songs the song collection holds. The
 * song list button pushes an all-songs screen onto the navigation popup, and the shop button pops
 * this fragment off it.
 */
package com.calranor.mobilerio.popups;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVTintableButton;
import com.calranor.mobilerio.customviews.MSVTintableImageButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.utility.MSVOasis;

public class MSVPromoteShopFragment extends MSVPopupFragment {

    /*
	 ****** Fragment Lifecycle
	 */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promote_shop, container, false);
    }

	@Override
	public void onStart() {
		super.onStart();

		Typeface font = MSVViewUtility.getDefaultTypeface();
		MSVOasis oasis = MSVOasis.getInstance();

		TextView header = (TextView) this.getView().findViewById(R.id.fragment_promote_header);
		TextView subheader = (TextView) this.getView().findViewById(R.id.fragment_promote_subheader);
		TextView plusLabel = (TextView) this.getView().findViewById(R.id.promote_shop_plus_label);
		TextView adsLabel = (TextView) this.getView().findViewById(R.id.promote_shop_commercials_label);
		TextView friendsLabel = (TextView) this.getView().findViewById(R.id.promote_shop_friends_label);
		TextView shopCountLabel = (TextView) this.getView().findViewById(R.id.promote_shop_song_count_label);
		TextView shopLabel = (TextView) this.getView().findViewById(R.id.promote_shop_songs_label);
		MSVTintableButton shopButton = (MSVTintableButton) this.getView().findViewById(R.id.fragment_promote_shop);
		MSVTintableImageButton songListButton = (MSVTintableImageButton) this.getView().findViewById(R.id.fragment_promote_song_list_button);

		header.setTypeface(font);
		subheader.setTypeface(font);
		shopButton.setTypeface(font);
		plusLabel.setTypeface(font);
		adsLabel.setTypeface(font);
		friendsLabel.setTypeface(font);
		shopLabel.setTypeface(font);
		shopCountLabel.setTypeface(font);

		// plusLabel and shopLabel get the font but no text here, so they keep the text set in the
		// layout.
		header.setText(oasis.getStringFromId("Phone_Store_VIP_Benefits"));
		subheader.setText(oasis.getStringFromId("Phone_Store_VIP_Song_Library"));
		adsLabel.setText(oasis.getStringFromId("Phone_Store_VIP_Info_NoAds"));
		friendsLabel.setText(oasis.getStringFromId("Phone_Store_VIP_Info_Friends"));
		shopButton.setText(oasis.getStringFromId("Phone_Store_GoToShop"));

		// If counting songs throws, the exception is swallowed, the count label keeps its layout
		// text and the popup still opens.
		try {
			int songCount = MSVSongCollection.getInstance().getAllSongIds().size();
			shopCountLabel.setText(String.valueOf(songCount));
		} catch (Exception e){
			// Do nothing
		}

		songListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MSVAllSongsFragment frag = new MSVAllSongsFragment();
				// The flag is set on the new fragment before pushFragment hands it to the
				// navigation popup.
				frag.setPartOfNavigationPopup(true);
				pushFragment(frag);
			}
		});

		shopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The shop button only steps back one screen in the navigation popup and starts
				// nothing else itself.
				popFragment();
			}
		});

	}

}
