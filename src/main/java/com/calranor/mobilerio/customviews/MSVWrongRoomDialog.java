/*
 * Shows a fixed, localized message dialog with one confirm button, built on the current base
 * activity. A click on the button plays a sound and runs the confirm listener; dismissing the
 * dialog any other way runs that same listener too, through the exitByClick flag. The default
 * listener closes the dialog and opens the dance room screen unless it is already the current
 * fragment.
 */
package com.calranor.mobilerio.customviews;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.MSVDanceRoomFragment;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVSoundManager;

public class MSVWrongRoomDialog implements View.OnClickListener, DialogInterface.OnDismissListener {

	private TextView topTextView;
	private TextView bottomTextView;
	private MSVTintableButton confirmButton;

	private Dialog dialog;
	/**
	 * Marks that the confirm listener has already run, so onDismiss does not run it a second time.
	 */
	private boolean exitByClick = false;
	private View.OnClickListener listener;

	public MSVWrongRoomDialog() {
		dialog = new Dialog(MSVBaseActivity.getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_wrong_room);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Touching outside does not close the dialog, but the back key can, and that path goes
		// through onDismiss.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(this);

		confirmButton = (MSVTintableButton) dialog.findViewById(R.id.dialog_alert_button);

		topTextView = (TextView) dialog.findViewById(R.id.dialog_text_top);
		bottomTextView = (TextView) dialog.findViewById(R.id.dialog_text_bottom);

		Typeface typeface = MSVViewUtility.getDefaultTypeface();
		topTextView.setTypeface(typeface);
		bottomTextView.setTypeface(typeface);
		confirmButton.setTypeface(typeface);

		topTextView.setText(MSVOasis.getInstance().getStringFromId("Pop_Up_Wrong_Room_Number"));
		bottomTextView.setText(MSVOasis.getInstance().getStringFromId("Pop_Up_Wrong_Room_Number2"));
		confirmButton.setText(MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Wrong_Room_Number_Ok"));

		confirmButton.setOnClickListener(this);

		// Default action; a listener passed to setOnConfirmListener later replaces it.
		setOnConfirmListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Compares by name suffix so the dance room is not pushed again when it is already
				// on top.
				if (!MSVBaseActivity.getCurrentFragmentName().endsWith("MSVDanceRoomFragment")) {
					MSVBaseActivity.pushFragment(new MSVDanceRoomFragment());
				}
			}
		});
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public void setOnConfirmListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick( View v ) {

		MSVSoundManager.getInstance().playSound( R.raw.ph_popup_yes01 );
		// Set before the listener runs, because the default listener dismisses the dialog and
		// onDismiss must then see it as true.
		exitByClick = true;
		listener.onClick(v);
	}

	@Override
	public void onDismiss( DialogInterface dialog ) {

		MSVSoundManager.getInstance().releaseSound( R.raw.ph_popup_yes01 );
		// For a dismissal without a click, it sets the flag first and then calls the listener with
		// the confirm button as the view.
		if ( exitByClick == false ) {
			exitByClick = true;
			listener.onClick( confirmButton );
		}
	}
}
