/*
 * Modal notice with fixed localized texts and one confirm button; touching outside does not close
 * it. Pressing the button and any other dismissal both lead to the confirm listener. exitByClick
 * stops onDismiss from calling it again after a press.
 */
package com.calranor.dance.JustDance.customviews;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.popups.MSVDialog;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVWrongRoomDialog implements android.view.View.OnClickListener, DialogInterface.OnDismissListener
{

	private Dialog dialog;
	private TextView topTextView;
	private TextView bottomTextView;

	private MSVTintableButton confirmButton;
	private View.OnClickListener listener;
	/**
	 * Set once the listener has run, so a later onDismiss does not call it a second time.
	 */
	private boolean exitByClick = false;

	public MSVWrongRoomDialog(MSVTrackInfo trackinfo)
	{
		dialog = new MSVDialog(MSVBaseActivity.getActivity(), R.style.DialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_wrong_room);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(this);

		confirmButton = (MSVTintableButton) dialog.findViewById(R.id.dialog_alert_button);
		topTextView = (TextView) dialog.findViewById(R.id.dialog_text_top);
		bottomTextView = (TextView) dialog.findViewById(R.id.dialog_text_bottom);

		Typeface font = MSVViewUtility.getDefaultTypeface();
		topTextView.setTypeface(font);
		bottomTextView.setTypeface(font);
		confirmButton.setTypeface(font);

		topTextView.setText(MSVOasis.getInstance().getStringFromId("Pop_Up_Wrong_Room_Number"));
		bottomTextView.setText(MSVOasis.getInstance().getStringFromId("Pop_Up_Wrong_Room_Number2"));
		confirmButton.setText(MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Wrong_Room_Number_Ok"));

		confirmButton.setOnClickListener(this);

		// The default listener only closes the dialog; a replacement that does not dismiss leaves
		// it open after a press.
		setOnConfirmListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
	}

	public void show()
	{
		dialog.show();
	}

	public void dismiss()
	{
		dialog.dismiss();
	}

	public void setOnConfirmListener(final View.OnClickListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onClick(View v)
	{
		// The listener runs before the flag is set.
		listener.onClick(v);
		exitByClick = true;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// The validation sound plays on every dismissal. If the dialog is closed without the
		// button, for example by back, the listener gets confirmButton as its view.
		MSVSoundManager.getInstance().playBackValidation();
		if (!exitByClick)
		{
			exitByClick = true;
			listener.onClick(confirmButton); // Dismissed without pressing the button
		}
	}
}
