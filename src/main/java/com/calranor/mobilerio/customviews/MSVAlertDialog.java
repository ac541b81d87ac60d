/*
 * Wraps a title-less Dialog that holds a message and one confirm button, and optionally a
 * report-problem button that opens a web page popup. Confirm taps and dismissals both lead to a
 * single confirm listener. onClick marks the exit as a click and calls the listener, while
 * onDismiss calls it only when no click came first, so a back-press acts like confirm. The
 * exitByClick flag is shared by both paths and is never reset, so onDismiss triggers the listener
 * at most once per instance. Callers set the text and listener, then call show.
 */
package com.calranor.mobilerio.customviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.popups.MSVNavigationDialogFragment;
import com.calranor.mobilerio.popups.MSVWebViewFragment;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVSoundManager;

public class MSVAlertDialog implements OnClickListener, OnDismissListener
{
    /**
     * True once a click has been handled; onDismiss reads it to tell a button exit from a
     * back-press or other dismissal.
     */
    private boolean exitByClick = false;
    private OnClickListener listener;
    private Dialog dialog;
    private TextView dialogTextView;
    private MSVTintableButton reportButton;
    private MSVTintableButton confirmButton;
    /**
     * Popup holding the report page, kept in a field so its close action can reach it.
     */
    private MSVNavigationDialogFragment nav;

    public MSVAlertDialog(Activity act, boolean isUseReport)
    {
        dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        if (!isUseReport)
        {
            dialog.setContentView(R.layout.dialog_alert);
        }
        else
        {
            dialog.setContentView(R.layout.dialog_alert_report_problem);
        }
        
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(this);

        
        confirmButton = (MSVTintableButton) dialog
                .findViewById(R.id.dialog_alert_button);
        dialogTextView = (TextView) dialog.findViewById(R.id.dialog_alert_text);

        if (isUseReport)
        {
            // Because this starts true, onDismiss never simulates a confirm click in report mode,
            // so dismissing the dialog to open the report page does not fire the confirm listener.
            exitByClick = true;
            reportButton = (MSVTintableButton) dialog.findViewById(R.id.dialog_alert_report_button);
            reportButton.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    // The dialog is hidden rather than discarded, so the popup's close action can
                    // show it again.
                    dialog.dismiss();
                    MSVFlurryManager.getInstance().customerSupport();
                    
                    MSVWebViewFragment frag = new MSVWebViewFragment();
                    
                    // The URL combines the legal host, the player's unique id, and the language
                    // and country codes.
                    String url = String.format(
                            "http://%s/reportProblem?id=%s&platform=61&lang=%s&country=%s", 
                            MSVOasis.getInstance().getLegalUrl(),
                            MSVPlayerState.getInstance().getUniqueId(),
                            MSVOasis.getInstance().getLanguageCode(),
                            MSVOasis.getInstance().getCountryCode());
                    
                    frag.setUrl(url);
                    
                    nav = MSVBaseActivity.createPopupFragment(frag, true, false);
                    // Closing the report popup returns the player to this same dialog.
                    nav.setCloseAction(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            nav.close();
                            dialog.show();
                        }
                    });
                }
            });
            
            String tempString = MSVOasis.getInstance().getStringFromId(
                    "Phone_Settings_Menu_ReportProblem");

            // Underline and bold span the whole label, so the report button reads like a link.
            SpannableString spanString = new SpannableString(tempString);

            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(),
                    0);
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0,
                    spanString.length(), 0);
            reportButton.setText(spanString);
        }
       
        
        Typeface font = MSVViewUtility.getDefaultTypeface();
        dialogTextView.setTypeface(font);
        confirmButton.setTypeface(font);

        // Set Text
        dialogTextView.setText("");
        confirmButton.setText(MSVOasis.getInstance().getStringFromId(
                "Button_Pop_Up_Wrong_Room_Number_Ok"));
        confirmButton.setOnClickListener(this);

        // The default listener only dismisses; because onClick sets exitByClick before calling it,
        // that dismissal does not trigger the listener a second time.
        setOnConfirmListener(new OnClickListener()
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
    
    public void setDialogText(String s)
    {
        dialogTextView.setText(s);
    }

    public void setOnConfirmListener(OnClickListener listener)
    {
        this.listener = listener;
    }

    public void setConfirmText(String s)
    {
        confirmButton.setText(s);
    }

    /**
     * Plays the confirm sound, flags the exit as a click, then runs the listener, which must be
     * non-null because it is called without a check.
     */
    @Override
    public void onClick(View v)
    {
        MSVSoundManager.getInstance().playSound(
                R.raw.ph_popup_yes01);
        exitByClick = true;
        this.listener.onClick(v);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        //If the player didn't actually click anything 
        //(back button, outside tap if possible), simulate
        //a click on the confirm button.
        if(!exitByClick)
        {
            exitByClick = true;
            // Passes confirmButton as the clicked view, so the listener cannot tell a back-press
            // from a real tap by its argument.
            if(this.listener != null)
            {
                this.listener.onClick(confirmButton);
            }
        }
    }
}
