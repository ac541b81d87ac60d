/*
 * Wraps an untitled, non-cancelable dialog that shows status while the avatar list and then the
 * song list are fetched. show() posts the fetch chain to the main looper, and the song fetch
 * reports progress through onProgress because this object is passed in as its listener. On success
 * the dialog closes, the room/tutorial preference is updated, local notifications are set up, and
 * either the free-song dialog or the VIP check follows. On failure an error text replaces the
 * status and the progress views are hidden.
 */
package com.calranor.mobilerio.customviews;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.MSVHomeFragment;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.interfaces.MSVBooleanResultHandler;
import com.calranor.mobilerio.interfaces.MSVOnProgressUpdate;
import com.calranor.mobilerio.network.MSVServerConnectionManager;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVAvatarCollection;
import com.calranor.mobilerio.utility.MSVLocalNotificationManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVPreferences;

public class MSVDownloadDialog implements MSVOnProgressUpdate {

    private Dialog dialog;
    private MSVTintableButton confirmButton;
    private AutoResizeTextView statusText;
    private TextView progressText;
    private MSVTintableButton reconnectButton;
    private ProgressBar progressBar;
    /**
     * Set only by dismissDialog and read only on a successful song fetch.
     */
    private boolean isDismissed = false;

    /**
     * The dialog cannot be closed with Back or an outside touch, so it closes only through dismiss
     * or dismissDialog. Views are looked up after setContentView, because before that findViewById
     * finds nothing.
     */
    public MSVDownloadDialog(Activity act) {
        dialog = new Dialog(act);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_dlc_download);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        statusText = (AutoResizeTextView) dialog.findViewById(R.id.dialog_dlc_status_text);
        progressText = (TextView) dialog.findViewById(R.id.dialog_dlc_progress_text);
        confirmButton = (MSVTintableButton) dialog.findViewById(R.id.dialog_dlc_confirm_button);
        reconnectButton = (MSVTintableButton) dialog.findViewById(R.id.dialog_dlc_progress_reconnect_button);
        progressBar = (ProgressBar)dialog.findViewById(R.id.dialog_dlc_progress);
        // onProgress supplies percentComplete in this 0-100 range.
        progressBar.setMax(100);

        Typeface font = MSVViewUtility.getDefaultTypeface();
        statusText.setTypeface(font);
        progressText.setTypeface(font);

        statusText.setText(MSVOasis.getInstance().getStringFromId("Phone_Status_Downloading_Song_List"));
    }

    /**
     * Unlike dismiss(), this also sets isDismissed, which keeps a later successful fetch from
     * running the follow-up steps.
     */
    public void dismissDialog() {
        dismiss();
        isDismissed = true;
    }

    public void show() {
        dialog.show();
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {

                // The avatar fetch result is ignored. The song fetch runs whether it succeeded or
                // failed.
                MSVAvatarCollection.getInstance().fetch(MSVBaseActivity.getActivity(), new MSVBooleanResultHandler() {
                    @Override
                    public void onOperationComplete(boolean success) {
                        MSVSongCollection.getInstance().fetch(MSVBaseActivity.getActivity(), new MSVBooleanResultHandler() {
                            @Override
                            public void onOperationComplete(boolean success) {
                                // After dismissDialog, a success skips all follow-up steps. A
                                // failure still writes the error into the closed dialog.
                                if (success && isDismissed) {
                                    return;
                                }

                                if (success) {
                                    Log.i(MSVApplication.APP_LOG_TAG, "Downloaded list of songs and categories..");
                                    MSVDownloadDialog.this.dismiss();
                                    // A stored 1 can lead to the tutorial popup, and a stored 0 is
                                    // changed to 1. Any other value does neither.
                                    if (MSVPreferences.getInstance().getInt("hasEnteredARoom") == 1) {
                                        if (!MSVBaseActivity.getActivity().didShowTutorial()) {
                                            Fragment frag = MSVBaseActivity.getCurrentFragment();
                                            if (frag instanceof MSVHomeFragment) {
                                                // The flag is set before the popup, so a later
                                                // success does not show it again for this activity.
                                                MSVBaseActivity.getActivity().setDidShowTutorial(true);
                                                ((MSVHomeFragment)frag).showTutorialPopup(true);
                                            }
                                        }
                                    } else if (MSVPreferences.getInstance().getInt("hasEnteredARoom") == 0) {
                                        MSVPreferences.getInstance().setInt("hasEnteredARoom", 1);
                                    }

                                    // Set up the local notifications
                                    MSVLocalNotificationManager.getInstance().setupNotifications();

                                    // If a new free song dialog was shown, don't continue to the vip status check.
                                    boolean show = MSVServerConnectionManager.getInstance().showNewFreeSongDialog();
                                    if (!show) {
                                        MSVBaseActivity.checkVIPStatus();
                                    }

                                } else {
                                    // The dialog stays open showing the error text, because
                                    // nothing dismisses it on this path.
                                    statusText.setText(MSVOasis.getInstance().getStringFromId("Phone_Download_Error"));
                                    Log.e(MSVApplication.APP_LOG_TAG, "Error getting songs...");

                                    // These stay hidden until the next onProgress call makes them
                                    // visible again.
                                    progressBar.setVisibility(View.GONE);
                                    progressText.setVisibility(View.GONE);
                                }
                            }
                        }, MSVDownloadDialog.this);
                    }
                });
            }
        });
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setOnConfirmListener(android.view.View.OnClickListener l) {
        confirmButton.setOnClickListener(l);
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    @Override
    public void onProgress(String status, String amount, int percentComplete) {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        statusText.setText(status);
        progressText.setText(amount);
        progressBar.setProgress(percentComplete);
    }

}
