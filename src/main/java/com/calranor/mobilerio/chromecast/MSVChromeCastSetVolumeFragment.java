/*
 * Popup for the connected Chromecast that shows the device name, sets its volume and offers a
 * disconnect button. onStart maps the manager's 0.0 to 1.0 volume onto a 0 to 100 seek bar. The
 * value is written back only when the user lets go of the thumb, so one drag sends a single
 * change. Disconnecting leaves the dance room, returns to the home fragment and closes the popup.
 */
package com.calranor.mobilerio.chromecast;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.customviews.AutoResizeTintableButton;
import com.calranor.mobilerio.customviews.MSVTintableImageButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.popups.MSVPopupFragment;
import com.calranor.mobilerio.utility.MSVOasis;

public class MSVChromeCastSetVolumeFragment extends MSVPopupFragment {
	AutoResizeTintableButton disconnectButton = null;
	MSVTintableImageButton closeButton;
	SeekBar seekBar;
	int volume;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_set_volume_on_chromecast,
				container,
				false);

		return view;
	}

	/**
	 * disconnectButton is assigned last in onStart, so when it is non-null, closeButton and
	 * seekBar are set too and all three listeners can be cleared.
	 */
	@Override
	public void onDestroyView() {
		if (disconnectButton != null) {
			disconnectButton.setOnClickListener(null);
			closeButton.setOnClickListener(null);
			seekBar.setOnSeekBarChangeListener(null);
		}

		disconnectButton = null;
		closeButton = null;
		seekBar = null;


		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();

		Typeface font = MSVViewUtility.getDefaultTypeface();

		TextView titleText = (TextView) getView().findViewById(R.id.setvolume_chromecast_title);
		titleText.setTypeface(font);
		titleText.setText(MSVHeuristicManager.getInstance().getChromeCastManager().currentDeviceName());

		// The fraction is scaled and truncated, for example 0.375 becomes 37. With no client the
		// bar shows the cached value, 0 before any connection.
		volume = (int) (100 * MSVHeuristicManager.getInstance().getChromeCastManager().getVolume());

		seekBar = (SeekBar) getView().findViewById(R.id.setvolume_chromecast_seekBar);
		seekBar.setMax(100);
		seekBar.setProgress(volume);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Records every step, so the value sent on release is the final position.
				volume = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Dividing by 100.0 keeps the result fractional, so 37 becomes 0.37, where integer
				// division would give 0.
				MSVHeuristicManager.getInstance().getChromeCastManager().setVolume(volume/100.0);
			}
		});

		closeButton = (MSVTintableImageButton) getView().findViewById(R.id.setvolume_chromecast_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onCloseAction();
			}
		});


		disconnectButton = (AutoResizeTintableButton) getView().findViewById(R.id.setvolume_chromecast_disconnect_button);
		disconnectButton.setTypeface(font);
		disconnectButton.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_Button_Disconnect"));
		disconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MSVDanceRoom.getInstance().leaveRoom(true);
				MSVBaseActivity.popToFragment("MSVHomeFragment");
				onCloseAction();
			}
		});
	}
}
