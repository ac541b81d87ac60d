/*
 * Builds and runs the Yes/No popup shown when Chromecast receivers are found, using one layout for
 * a single device and another for several. The constructor inflates the chosen layout, caches its
 * views, sets fonts and localized texts, and wires both buttons through internal wrappers. Each
 * wrapper plays a sound and sets exitByClick before it calls the caller's confirm or cancel
 * listener. By default both caller listeners only dismiss the dialog, and callers may replace them
 * after construction. One shared dismiss listener uses exitByClick to tell a button exit from any
 * other close, and releases the inflated images.
 */
package com.calranor.dance.JustDance.chromecast;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.MSVHomeFragment;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.AutoResizeTextView;
import com.calranor.dance.JustDance.customviews.MSVAutoResizeGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVTintableButton;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.popups.MSVDialog;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

/**
 * Dialog shown when one or more Chromecast devices are detected.
 */

public class MSVChromecastDetectedDialog
{
    private Dialog dialog;
    private MSVAutoResizeGradientTextView titleTextView;
    private TextView deviceNameTextView;
    private TextView deviceCastingTextView;
    private AutoResizeTextView descriptionTextView;
    private MSVTintableButton confirmButton;
    private MSVTintableButton cancelButton;
    private View.OnClickListener  confirmListener;
    private View.OnClickListener  cancelListener;
    /**
     * When left null, a close that did not come from a button is treated as a press of No and
     * routed to cancelListener.
     */
    private DialogInterface.OnDismissListener dismissListener = null;

    /**
     * Set to true by either button, or by the first run of the dismiss fallback, and never reset
     * to false, so the fallback below can run at most once per instance.
     */
    private boolean exitByClick = false;

    /**
     * The only use of this Handler is clearing pending callbacks and messages in dismiss().
     */
    private Handler handler = new Handler();
    private View rootView;

    /**
     * Runs on every close, whether from a button, a back press or dismiss(). Only the first close
     * that did not come from a button triggers the fallback actions.
     */
    private DialogInterface.OnDismissListener dismiss = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialogInterface) {

            // Dismissed without a button click
            // Call the click event
            if(!exitByClick){

                // Set before the listeners run so that a dismissal triggered again from inside
                // them (the default cancelListener calls dialog.dismiss()) does not repeat the
                // fallback.
                exitByClick = true;

                // The user left without choosing, so the home screen's play button is put back to
                // its normal state.
                Fragment frag = MSVBaseActivity.getCurrentFragment();
                if(frag instanceof MSVHomeFragment){
                    ((MSVHomeFragment)frag).resetPlayButton();
                }

                // A custom dismiss listener takes the place of the cancel fallback. Without one,
                // closing the popup another way counts as answering No.
                if (dismissListener != null)
                {
                    dismissListener.onDismiss(dialogInterface);
                }
                else
                {
                    cancelListener.onClick(cancelButton);
                }

            }

            // Unset all the images
            if(rootView != null){

                // Frees the image resources of the inflated layout. rootView is then nulled so a
                // later dismissal does not do this twice.
                MSVViewUtility.unsetAllImages((ViewGroup)rootView);

                rootView = null;
            }

        }
    };

    /**
     * Wrapper for Yes that adds the validation sound and the exitByClick flag. The caller's
     * confirmListener then decides what happens.
     */
    private View.OnClickListener confirm = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            MSVSoundManager.getInstance().playMainValidation();
            exitByClick = true;
            confirmListener.onClick(v);
        }
    };

    private View.OnClickListener cancel = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Plays the popup "no" sound before flagging the exit as a click and forwarding to
            // cancelListener.
            MSVSoundManager.getInstance().playSound(R.raw.ph_popup_no01);
            exitByClick = true;
            cancelListener.onClick(v);
        }
    };

    /**
     * isMulti selects the layout. setupMulti() or setupSingle() must run first because they assign
     * every view field used later in this constructor.
     */
    public MSVChromecastDetectedDialog(Activity activity, boolean isMulti)
    {
        dialog = new MSVDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Typeface font = MSVViewUtility.getDefaultTypeface();

        if (isMulti)
        {
            setupMulti();
            // The multi layout has no device name or casting views, so those fields stay null here
            // and setDeviceText does nothing to them.
            descriptionTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_UseOneChromecast"));
        }
        else
        {
            setupSingle();
            deviceNameTextView.setTypeface(font);
            deviceCastingTextView.setTypeface(font);
            descriptionTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_SuggestionUse"));
        }


        // Set transparent to draw the background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // A touch outside the popup does not close it. A back press can still close it, which
        // reaches the dismiss listener with exitByClick still false.
        dialog.setCanceledOnTouchOutside(false);

        // Set the fonts
        titleTextView.setTypeface(font);
        descriptionTextView.setTypeface(font);
        confirmButton.setTypeface(font);
        cancelButton.setTypeface(font);

        // Fill the popup texts
        titleTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_HeadingDetected"));
        confirmButton.setText(MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_Yes"));
        cancelButton.setText(MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_No"));

        // Yes button
        confirmButton.setOnClickListener(confirm);

        // No button
        cancelButton.setOnClickListener(cancel);

        // Set the dimiss listener
        dialog.setOnDismissListener(dismiss);

        // Default No action is only closing the dialog. Because the cancel wrapper has already set
        // exitByClick, the dismiss listener then skips its fallback.
        setOnCancelListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    // Unbinding of the Dialog
    protected void finalize()
    {
        // Detaches the dismiss listener so the dialog no longer refers back to this object.
        if(dialog != null){
            dialog.setOnDismissListener(null);
        }

        dialog = null;
        titleTextView = null;
        deviceNameTextView = null;
        deviceCastingTextView = null;
        descriptionTextView = null;

        if(confirmButton != null){

            confirmButton.setOnClickListener(null);
            cancelButton.setOnClickListener(null);
        }

        confirmButton = null;
        cancelButton = null;
        confirmListener = null;
        cancelListener = null;
        dismissListener = null;
        handler = null;
    }

    private void setupSingle()
    {
        // rootView is kept so the dismiss listener can unset its images later. The views are then
        // looked up through the dialog, which now holds this layout.
        rootView = MSVBaseActivity.getActivity().getLayoutInflater().inflate(R.layout.dialog_chromecast_single_detected, null);
        dialog.setContentView(rootView);
        titleTextView = (MSVAutoResizeGradientTextView) dialog.findViewById(R.id.dialog_chromecast_single_title);
        deviceNameTextView = (TextView) dialog.findViewById(R.id.dialog_chromecast_single_name);
        deviceCastingTextView = (TextView) dialog.findViewById(R.id.dialog_chromecast_single_casting);
        descriptionTextView = (AutoResizeTextView) dialog.findViewById(R.id.dialog_chromecast_single_description);
        confirmButton = (MSVTintableButton) dialog.findViewById(R.id.dialog_chromecast_single_yes_button);
        cancelButton = (MSVTintableButton) dialog.findViewById(R.id.dialog_chromecast_single_no_button);
    }

    private void setupMulti()
    {
        rootView = MSVBaseActivity.getActivity().getLayoutInflater().inflate(R.layout.dialog_chromecast_multi_detected, null);
        dialog.setContentView(rootView);
        titleTextView = (MSVAutoResizeGradientTextView) dialog.findViewById(R.id.dialog_chromecast_multi_title);
        descriptionTextView = (AutoResizeTextView) dialog.findViewById(R.id.dialog_chromecast_multi_text);
        confirmButton = (MSVTintableButton) dialog.findViewById(R.id.dialog_chromecast_multi_yes_button);
        cancelButton = (MSVTintableButton) dialog.findViewById(R.id.dialog_chromecast_multi_no_button);
    }

    /**
     * Only the single layout has the name and casting views, so in the multi case both checks fail
     * and nothing is set. A null deviceType leaves both the casting text and the description
     * unchanged.
     */
    public void setDeviceText(String deviceName, String deviceType)
    {
        if (deviceNameTextView != null)
            deviceNameTextView.setText(deviceName);
        if (deviceCastingTextView != null && deviceType != null)
        {
            // contentEquals is an exact, case-sensitive match. A receiver whose type equals any of
            // these three names switches the description to the join-existing-game text.
            if (deviceType.contentEquals("Just Dance Now") || deviceType.contentEquals("Rio_AP_UAT") || deviceType.contentEquals("Rio_Test"))
                descriptionTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_Join_Existing_Game"));

            deviceCastingTextView.setText(deviceType);
        }
    }

    // Show the Dialog
    public void show() {
        dialog.show();
    }

    // Hide the Dialog
    public void dismiss() {
        // Pending callbacks and messages are removed before closing, so none run after the popup
        // is gone.
        handler.removeCallbacksAndMessages(null);
        dialog.dismiss();
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }
}
