/*
 * Shows a rate-the-app popup with a localized title, text and three buttons, and records the
 * user's choice. onCreateView only inflates the layout. onStart looks up the views, applies the
 * default typeface and localized strings, and attaches the three click listeners, which onDestroy
 * detaches again. Each listener plays a sound, logs an analytics action, updates the rate
 * preferences and closes the host activity's navigation popup; only the confirm listener opens the
 * store page.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.popups.MSVNavigationDialogFragment;
import com.calranor.dance.JustDance.popups.MSVPopupFragment;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVRateDialog extends MSVPopupFragment
{
	private TextView dialogTitle;
	private TextView dialogTextView;

	private MSVTintableButton yesButton;
	private MSVTintableButton laterButton;
	private MSVTintableButton noButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_rate, container, false);

		return view;
	}

	@Override
	public void onDestroy()
	{
		// This is logged on every destroy, whichever button, if any, was pressed before.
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

		// getView() returns the layout inflated in onCreateView, so these lookups rely on that
		// inflation having happened before onStart.
		yesButton = (MSVTintableButton) getView().findViewById(R.id.dialog_confirm_button);
		laterButton = (MSVTintableButton) getView().findViewById(R.id.dialog_delay_button);
		noButton = (MSVTintableButton) getView().findViewById(R.id.dialog_cancel_button);
		dialogTitle = (TextView) getView().findViewById(R.id.dialog_title);
		dialogTextView = (TextView) getView().findViewById(R.id.dialog_text);

		Typeface typeFace = MSVViewUtility.getDefaultTypeface();
		dialogTitle.setTypeface(typeFace);
		dialogTextView.setTypeface(typeFace);
		yesButton.setTypeface(typeFace);
		laterButton.setTypeface(typeFace);
		noButton.setTypeface(typeFace);

		// load localized text
		dialogTitle.setText(MSVOasis.getInstance().getStringFromId("Phone_RateMyApp_Head"));
		dialogTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_RateMyApp_Text"));
		yesButton.setText(MSVOasis.getInstance().getStringFromId("Phone_RateMyApp_Rate"));
		laterButton.setText(MSVOasis.getInstance().getStringFromId("Phone_RateMyApp_Remind"));
		noButton.setText(MSVOasis.getInstance().getStringFromId("Phone_RateMyApp_NoThanks"));

		yesButton.setOnClickListener(confirm);
		laterButton.setOnClickListener(delay);
		noButton.setOnClickListener(cancel);
	}

	private View.OnClickListener confirm = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MSVSoundManager.getInstance().playSound(R.raw.ph_popup_yes01);
			MSVFlurryManager.getInstance().rateAction("Rate");
			// Stored before the store launch, so the choice is kept even if no store app opens.
			MSVPreferences.getInstance().setBoolean("rate_done", true);
			// The market URI is built from the app's own package name and is handled by an
			// installed store app.
			Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MSVApplication.getContext().getApplicationContext().getPackageName()));
			// If no app handles the URI, the exception is dropped so the popup still closes below.
			try
			{
				startActivity(rate);
			}
			catch (ActivityNotFoundException e)
			{
				// no store app can open the page
			}

			// The host activity must be an MSVBaseActivity, or this cast throws.
			MSVBaseActivity act = (MSVBaseActivity)getActivity();
			MSVNavigationDialogFragment popup = act.getNavigationPopup();
			popup.close();
		}
	};

	private View.OnClickListener delay = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MSVSoundManager.getInstance().playSound(R.raw.ph_popup_no01);
			// Unlike the other two buttons, this path leaves rate_done unset.
			MSVFlurryManager.getInstance().rateAction("Later");
			// reset the songs played setting
			MSVPreferences.getInstance().setInt("rate_songs_played", 0);

			MSVBaseActivity act = (MSVBaseActivity)getActivity();
			MSVNavigationDialogFragment popup = act.getNavigationPopup();
			popup.close();
		}
	};

	private View.OnClickListener cancel = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MSVSoundManager.getInstance().playSound(R.raw.ph_popup_no01);
			MSVFlurryManager.getInstance().rateAction("Never");
			// Sets the same flag as the confirm path, but opens no store page.
			MSVPreferences.getInstance().setBoolean("rate_done", true);

			MSVBaseActivity act = (MSVBaseActivity)getActivity();
			MSVNavigationDialogFragment popup = act.getNavigationPopup();
			popup.close();
		}
	};
}
