/*
 * A rate-the-app popup with three buttons. onStart looks up the views, applies the default
 * typeface and localised text, and wires the listeners, which onDestroy removes again. "Rate"
 * opens the store page for this package and sets "rate_done". "Later" zeroes "rate_songs_played".
 * "No thanks" sets "rate_done". Each button closes the activity's navigation popup.
 */
package com.calranor.mobilerio.customviews;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.popups.MSVNavigationDialogFragment;
import com.calranor.mobilerio.popups.MSVPopupFragment;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVPreferences;
import com.calranor.mobilerio.utility.MSVSoundManager;

public class MSVRateDialog extends MSVPopupFragment
{
	private MSVTintableButton yesButton;
	private MSVTintableButton laterButton;
	private MSVTintableButton noButton;
	private TextView dialogTitle;
	private TextView dialogTextView;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout must contain every id that onStart looks up.
        return inflater.inflate(R.layout.dialog_rate, container, false);
    }
	
	 @Override
	    public void onDestroy()
	    {
		 // Logged on every destroy, including after a button was chosen.
		 MSVFlurryManager.getInstance().rateAction("PopUp Skipped");
		 dialogTitle = null;
		 dialogTextView = null;
		 
		 if (yesButton != null)
		 {
			 yesButton.setOnClickListener(null);
			 yesButton = null;
		 }
		 if (laterButton != null)
		 {
			 laterButton.setOnClickListener(null);
			 laterButton = null;
		 }
		 if (noButton != null)
		 {
			 noButton.setOnClickListener(null);
			 noButton = null;
		 }
		 
	     super.onDestroy();
	    }

	@Override
	public void onStart()
	{
		super.onStart();
		
		// Done in onStart because getView() is available only after onCreateView has returned.
		yesButton = (MSVTintableButton) this.getView().findViewById(R.id.dialog_confirm_button);
		laterButton = (MSVTintableButton) this.getView().findViewById(R.id.dialog_delay_button);
		noButton = (MSVTintableButton) this.getView().findViewById(R.id.dialog_cancel_button);
		dialogTitle = (TextView) this.getView().findViewById(R.id.dialog_title);
		dialogTextView = (TextView) this.getView().findViewById(R.id.dialog_text);
		
		Typeface typeface = MSVViewUtility.getDefaultTypeface();
		
		dialogTitle.setTypeface(typeface);
		dialogTextView.setTypeface(typeface);
		yesButton.setTypeface(typeface);
		laterButton.setTypeface(typeface);
		noButton.setTypeface(typeface);
		
		dialogTitle.setText(MSVOasis.getInstance().getStringFromId("Phone_RateMyApp_Head"));
		dialogTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_RateMyApp_Text"));
		yesButton.setText(MSVOasis.getInstance().getStringFromId("Phone_RateMyApp_Rate"));
		laterButton.setText(MSVOasis.getInstance().getStringFromId("Phone_RateMyApp_Remind"));
		noButton.setText(MSVOasis.getInstance().getStringFromId("Phone_RateMyApp_NoThanks"));
		
		yesButton.setOnClickListener(confirm);
		laterButton.setOnClickListener(delay);
		noButton.setOnClickListener(cancel);
	}

	/**
	 * The listeners are field initialisers, so they exist before onStart assigns them to the
	 * buttons.
	 */
	private View.OnClickListener confirm = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MSVSoundManager.getInstance().playSound(R.raw.ph_popup_yes01);
			MSVFlurryManager.getInstance().rateAction("Rate");
			
			// Set before launching the store, so it persists even if no app handles the intent.
			MSVPreferences.getInstance().setBoolean("rate_done", true);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MSVApplication.getContext().getApplicationContext().getPackageName()));
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                // no store app can open the page
            }
            
            // Assumes the host is an MSVBaseActivity; any other activity makes this cast throw.
            MSVBaseActivity activity = (MSVBaseActivity) getActivity();
    		MSVNavigationDialogFragment fragment = activity.getNavigationPopup();
    		fragment.close();
		}
	};
	
	private View.OnClickListener delay = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MSVSoundManager.getInstance().playSound(R.raw.ph_popup_no01);
			MSVFlurryManager.getInstance().rateAction("Later");
			
			// Only zeroes the counter and does not set "rate_done", so rating stays unfinished.
			MSVPreferences.getInstance().setInt("rate_songs_played", 0);
			
			MSVBaseActivity activity = (MSVBaseActivity) getActivity();
    		MSVNavigationDialogFragment fragment = activity.getNavigationPopup();
    		fragment.close();
		}
	};
	
	private View.OnClickListener cancel = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MSVSoundManager.getInstance().playSound(R.raw.ph_popup_no01);
			MSVFlurryManager.getInstance().rateAction("Never");
			// Uses the same flag as Rate, so declining is recorded exactly like rating.
			MSVPreferences.getInstance().setBoolean("rate_done", true);
			
			MSVBaseActivity activity = (MSVBaseActivity) getActivity();
    		MSVNavigationDialogFragment fragment = activity.getNavigationPopup();
    		fragment.close();
		}
	};
}
