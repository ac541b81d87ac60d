/*
 * Wraps an app dialog that shows one message and a confirm button, and can add a report-a-problem
 * link that opens a web page in a popup. Confirm clicks and other dismissals both go to one
 * replaceable confirm listener, whose default only dismisses. The exitByClick flag is shared by
 * the click and dismiss handlers, so the listener does not run a second time when the dialog
 * closes after a click.
 */
package com.calranor.dance.JustDance.customviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.popups.MSVDialog;
import com.calranor.dance.JustDance.popups.MSVNavigationDialogFragment;
import com.calranor.dance.JustDance.popups.MSVWebViewFragment;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVAlertDialog implements View.OnClickListener, DialogInterface.OnDismissListener
{
    private Dialog dialog;
	private TextView dialogTextView;
	private MSVTintableButton confirmButton;
	private View.OnClickListener listener;
    private MSVTintableButton reportButton;
    private MSVNavigationDialogFragment nav;

    /**
     * Set true once a path has already handled the close. It is never reset, so onDismiss calls
     * the listener for at most one dismissal per instance.
     */
    private boolean exitByClick = false;

    public MSVAlertDialog(Activity act, boolean hasReportButton)
	{
		dialog = new MSVDialog(act, R.style.DialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (!hasReportButton)
		    dialog.setContentView(R.layout.dialog_alert);
        else
            dialog.setContentView(R.layout.dialog_alert_report_problem);

		// A transparent window background means only the layout's own drawn shape shows around the
		// content.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Outside touches do not close the dialog, but a back-key cancel still ends in onDismiss.
		dialog.setCanceledOnTouchOutside(false);

		dialog.setOnDismissListener(this);

		confirmButton = (MSVTintableButton)dialog.findViewById(R.id.dialog_alert_button);
		dialogTextView = (TextView)dialog.findViewById(R.id.dialog_alert_text);

        if (hasReportButton)
        {
            // With a report button, dismissals never call the confirm listener, so hiding the
            // dialog to open the report page is not treated as confirming.
            exitByClick = true;

            reportButton = (MSVTintableButton)dialog.findViewById(R.id.dialog_alert_report_button);

            reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is only hidden here; the popup's close action shows the same
                    // instance again.
                    dialog.dismiss();

                    MSVFlurryManager.getInstance().customerSupport();

                    MSVWebViewFragment frag = new MSVWebViewFragment();
                    // The query carries the player's unique id, language and country, and the host
                    // comes from MSVOasis getLegalUrl.
                    String url = String.format("http://%s/reportProblem?id=%s&platform=61&lang=%s&country=%s",
                            MSVOasis.getInstance().getLegalUrl(), MSVPlayerState.getInstance().getUniqueId(), MSVOasis.getInstance().getLanguageCode(), MSVOasis.getInstance().getCountryCode());
                    frag.setUrl(url);
                    nav = MSVBaseActivity.createPopupFragment(frag, true, false);
                    // Closing the popup brings back this dialog, so the user returns to the
                    // message they were reading.
                    nav.setCloseAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            nav.close();
                            dialog.show();
                        }
                    });
                }
            });

            String tempString;

            tempString = MSVOasis.getInstance().getStringFromId("Phone_Settings_Menu_ReportProblem");

            SpannableString spanString = new SpannableString(tempString);
            // Underline and bold span the whole text, from 0 to its length, so the button reads as
            // a link.
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);

            reportButton.setText(spanString);
        }

		Typeface font = MSVViewUtility.getDefaultTypeface();
		dialogTextView.setTypeface(font);
		confirmButton.setTypeface(font);
		
		// The message starts empty, and callers fill it through setDialogText before showing the
		// dialog.
		dialogTextView.setText("");
		confirmButton.setText(MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Wrong_Room_Number_Ok"));
		
		confirmButton.setOnClickListener(MSVAlertDialog.this);

		// The default confirm action only closes the dialog; callers replace it through
		// setOnConfirmListener.
		setOnConfirmListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void show() {
		dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

	public void setDialogText(String message) {
		dialogTextView.setText(message);
    }

	public void setOnConfirmListener(View.OnClickListener listener) {
		this.listener = listener;
    }

	public void setConfirmText(String text) {
		confirmButton.setText(text);
	}

	@Override
	public void onClick(View v)
	{
        MSVSoundManager.getInstance().playBackValidation();

        exitByClick = true;
		// The flag is set before the listener runs, so a dismiss triggered inside it, as the
		// default one does, does not make onDismiss call the listener again.
		listener.onClick(v);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Reached when the dialog closes without a confirm click, for example by the back key. The
        // listener then runs as if confirm were pressed and receives confirmButton as the view.
        if (!exitByClick)
        {
            exitByClick = true;

            if (listener != null)
                listener.onClick(confirmButton);
        }
    }
}
