package com.calranor.dance.JustDance.customviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.interfaces.MSVOnProgressUpdate;
import com.calranor.dance.JustDance.popups.MSVDialog;
import com.calranor.dance.JustDance.utility.MSVOasis;

/**
 * Dialog that shows the progress of a download.
 * 
 */
public class MSVDownloadDialog implements MSVOnProgressUpdate {
    private Dialog dialog;
    private MSVTintableButton confirmButton;

    /**
     * The root view.
     */
    private View rootView;

    /**
     * Whether the dialog has been manually dismissed.
     */
    private boolean isDismissed = false;

    private ProgressBar progressBar;
    private TextView progressText;
    private AutoResizeTextView statusText;
    private MSVTintableButton reconnectButton;

    /**
     * Displays a new DownloadDialog.
     * 
     * @param act
     *            The activity.
     */
    public MSVDownloadDialog(final Activity act) {
        // The view is inflated through the current base activity with no parent; the act argument
        // is not used here. Its layout params come only from the dialog.
        rootView = MSVBaseActivity.getActivity()
                .getLayoutInflater()
                .inflate(R.layout.dialog_dlc_download, null);

        // Create the dialog.
        dialog = new MSVDialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touching outside does not close the dialog, but the back key still cancels it.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling the download dialog closes the whole activity.
                act.finish();
            }
        });

        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Images are released once. The null check turns a later dismissal into a no-op.
                if (rootView != null) {
                    MSVViewUtility.unsetAllImages((ViewGroup)rootView);
                    rootView = null;
                }
            }
        });

        // Get a reference to the dialog views.
        statusText = (AutoResizeTextView)dialog.findViewById(R.id.dialog_dlc_status_text);
        progressText = (TextView)dialog.findViewById(R.id.dialog_dlc_progress_text);
        confirmButton = (MSVTintableButton)dialog.findViewById(R.id.dialog_dlc_confirm_button);
        reconnectButton = (MSVTintableButton)dialog.findViewById(R.id.dialog_dlc_progress_reconnect_button);

        progressBar = (ProgressBar)dialog.findViewById(R.id.dialog_dlc_progress);
        // The max is 100, so percentageDone is read as a percentage from 0 to 100.
        progressBar.setMax(100);

        // Set the font.
        final Typeface font = MSVViewUtility.getDefaultTypeface();
        statusText.setTypeface(font);
        progressText.setTypeface(font);

        statusText.setText(MSVOasis.getInstance().getStringFromId(
                "Phone_Status_Downloading_Song_List"));
    }

    /**
     * Dismiss the dialog.
     */
    public void dismissDialog() {
        dismiss();
        isDismissed = true;
    }

    /**
     * Show the dialog.
     */
    public void show() {
        dialog.show();
    }

    /**
     * Dismiss the dialog.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Adds an OnConfirmListener to the confirm button.
     * 
     * @param listener
     *            The listener to add.
     */
    public void setOnConfirmListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }

    /**
     * Sets the confirm text.
     * 
     * @param text
     *            The text to write on the confirm button.
     */
    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    /**
     * Sets the dialog to display the view that should appear upon error.
     */
    public void showError() {
        // This hides the progress views. The next onProgress call shows them again.
        statusText.setText(MSVOasis.getInstance().getStringFromId("Phone_Download_Error"));
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    /**
     * If there's a download in-progress, the precentage of where the download
     * is at is reported by this method. The dialog also displays a text.
     * 
     * @param status
     *            The status text.
     * @param progress
     *            The progress text.
     * @param percentageDone
     *            The percentage.
     */
    @Override
    public void onProgress(String status, String progress, int percentageDone) {
        // Progress views are re-shown here in case showError hid them.
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        statusText.setText(status);
        progressText.setText(progress);
        progressBar.setProgress(percentageDone);
    }
}
