/*
 * Popup for a connected Chromecast that shows the device name, a volume slider and a disconnect
 * button. The slider works in whole percent, while the manager uses 0 to 1. onStart loads the
 * device volume into the slider, drags only update the local volume field, and the value is sent
 * once when the touch ends. Disconnect turns off auto-join, leaves the dance room, returns to the
 * home fragment and closes the popup.
 */
package com.calranor.dance.JustDance.chromecast;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.AutoResizeTintableButton;
import com.calranor.dance.JustDance.customviews.MSVTintableImageButton;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.popups.MSVPopupFragment;
import com.calranor.dance.JustDance.utility.MSVOasis;

public class MSVChromeCastSetVolumeFragment extends MSVPopupFragment
{
	// * members declaration
	//*************************************************************************************************************************************

	
	AutoResizeTintableButton disconnectButton = null;
	MSVTintableImageButton closeButton;
	SeekBar seekBar;
	
	/**
	 * Slider position from 0 to 100, converted from and to the manager's 0 to 1 scale.
	 */
	int volume;
	
	//* life cycle
	//*********************************************************************************************************************************

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_set_volume_on_chromecast, container, false);
	}

	@Override
	public void onDestroyView()
	{
		// All three views are assigned together in onStart, so disconnectButton marks whether
		// listeners were attached.
		if (disconnectButton != null)
		{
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
	public void onStart()
	{
		super.onStart();

		Typeface defaultTypeface = MSVViewUtility.getDefaultTypeface();
		// name
	   	TextView name = (TextView) getView().findViewById(R.id.setvolume_chromecast_title);
	   	name.setTypeface(defaultTypeface);
	   	name.setText(MSVHeuristicManager.getInstance().getChromeCastManager().currentDeviceName());


		// The conversion truncates: a device volume of 0.427 gives 42.
		volume = (int) (MSVHeuristicManager.getInstance().getChromeCastManager().getVolume()*100);
		seekBar = (SeekBar) getView().findViewById(R.id.setvolume_chromecast_seekBar);
		seekBar.setMax(100);
		seekBar.setProgress(volume);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Only the last progress is sent, once per drag; 42 becomes 0.42.
				MSVHeuristicManager.getInstance().getChromeCastManager().setVolume((double)(volume)/100);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{	
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Records every change without sending anything to the device.
				volume = progress;
			}
		});

		
		// close button 
		closeButton = (MSVTintableImageButton) getView().findViewById(R.id.setvolume_chromecast_close_button);
		closeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onCloseAction();
				}
			}
	   	 );
	   	
	   	// Disconnect button
	     disconnectButton = (AutoResizeTintableButton) getView().findViewById(R.id.setvolume_chromecast_disconnect_button);
	     disconnectButton.setTypeface(defaultTypeface);
	     disconnectButton.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_Button_Disconnect"));
	     disconnectButton.setOnClickListener(new View.OnClickListener() {
		   	 public void onClick(View v)
		   	 {
		   		 // Order: auto-join off, leave the room, pop back to the home fragment, then close
		   		 // this popup.
		   		 MSVDanceRoom.getInstance().setAutoJoinEnabled(false);
		   		 MSVDanceRoom.getInstance().leaveRoom(true);

			    MSVBaseActivity.popToFragment("MSVHomeFragment");

		   		 onCloseAction();
		   	 }
		});
	}


	

}
