/*
 * Popup fragment telling the user to play on a cast device, with a title, a description and one OK
 * button that closes the popup through onCloseAction. The layout is inflated in onCreateView, but
 * the views are looked up and filled in onStart, so fonts, localized text and the click listener
 * are applied again on every start. onDestroyView detaches the listener and drops the button
 * reference.
 */
package com.calranor.mobilerio.chromecast;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVTintableButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.popups.MSVPopupFragment;
import com.calranor.mobilerio.utility.MSVOasis;

public class MSVPlayOnChromecastFragment extends MSVPopupFragment 
{
	private MSVTintableButton	okButton;
	
	private View.OnClickListener onOkAction = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			onCloseAction();
		}
	};
	
	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_play_on_chromecast, container, false);
    }
	
	@Override
	public void onDestroyView() 
	{
		// The check covers a view destroyed before onStart assigned the button.
		if (okButton != null)
			okButton.setOnClickListener(null);
		okButton = null;
		super.onDestroyView();
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		Typeface font = MSVViewUtility.getDefaultTypeface();
		
		// getView is non-null here because onCreateView always returns an inflated view.
		okButton =
	    (MSVTintableButton)getView().findViewById(R.id.dialog_alert_button);
		okButton.setTypeface(font);
		okButton.setOnClickListener(onOkAction);
		okButton.setText(MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Wrong_Room_Number_Ok"));
		
		TextView titleTextView =
		(TextView) getView().findViewById(R.id.play_on_chromecast_title);
		
		TextView descriptionTextView =
		(TextView) getView().findViewById(R.id.play_on_chromecast_description);
		
		titleTextView.setTypeface(font);
		descriptionTextView.setTypeface(font);
		
		titleTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_Play"));
		descriptionTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_FirstTimeDescription"));
	}
}
