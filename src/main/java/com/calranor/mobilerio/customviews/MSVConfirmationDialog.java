/*
 * Shows a yes/no dialog, by default asking whether to leave the dance room, with confirm and
 * cancel listeners that each default to dismissing it. A button tap plays a sound, sets
 * exitByClick and calls the matching listener. A dismissal with no tap before it goes to the
 * custom dismiss listener if one is set, and otherwise to the cancel listener, so back-presses and
 * timeouts count as cancelling. An optional countdown posts label updates and a final dismissal on
 * a Handler, which dismiss() clears; construct the dialog on a thread with a Looper, since the
 * Handler binds to the creating thread.
 */
package com.calranor.mobilerio.customviews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVSoundManager;

public class MSVConfirmationDialog
{
    private Dialog dialog;
    private TextView dialogTextView;
    private MSVTintableButton confirmButton;
    private MSVTintableButton cancelButton;
    /**
     * When set, replaces the cancel listener for dismissals that did not come from a button.
     */
    private OnDismissListener dismissListener = null;
    /**
     * Set before any listener runs and never reset, so the simulated cancel fires at most once per
     * instance.
     */
    private boolean exitByClick = false;
    private OnClickListener confirmListener;
    private OnClickListener cancelListener;
    private Handler handler = new Handler();
    
    private OnDismissListener dismiss = new OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            //If the player didn't actually click anything 
            //(back button, outside tap if possible), simulate
            //a click on the cancel button.
            if(!exitByClick)
            {
                exitByClick = true;
                // A custom dismiss listener takes precedence; the cancel listener is only the
                // fallback.
                if(MSVConfirmationDialog.this.dismissListener != null)
                {
                    MSVConfirmationDialog.this.dismissListener.onDismiss(dialog);
                }
                else
                {
                    // cancelButton is passed as the clicked view, so the handler sees the same
                    // argument as a real tap.
                    MSVConfirmationDialog.this.cancelListener.onClick(cancelButton);
                }
            }
        }
    };
    
    private OnClickListener confirm = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            MSVSoundManager.getInstance().playSound(
                    R.raw.ph_popup_yes01);
            // Setting the flag before the listener runs keeps the listener's own dialog.dismiss()
            // from also triggering the cancel fallback.
            exitByClick = true;
            confirmListener.onClick(v);
        }
    };
    
    private OnClickListener cancel = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            MSVSoundManager.getInstance().playSound(
                    R.raw.ph_popup_no01);
            exitByClick = true;
            cancelListener.onClick(v);
        }
    };
    
    public MSVConfirmationDialog(Context ctx)
    {
        dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation);
        dialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touches do not close the dialog; the back key still can, and that path reaches
        // the dismiss fallback.
        dialog.setCanceledOnTouchOutside(false);
        
        confirmButton = (MSVTintableButton) dialog
                .findViewById(R.id.dialog_confirm_button);
        cancelButton = (MSVTintableButton) dialog
                .findViewById(R.id.dialog_cancel_button);
        dialogTextView = (TextView) dialog.findViewById(R.id.dialog_confirm_text);

        Typeface font = MSVViewUtility.getDefaultTypeface();
        dialogTextView.setTypeface(font);
        confirmButton.setTypeface(font);
        cancelButton.setTypeface(font);

        //Set Text
        dialogTextView.setText(MSVOasis.getInstance().getStringFromId("Pop_Up_Leave_Dance_Room_Player"));
        confirmButton.setText(MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_Yes"));
        cancelButton.setText(MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_No"));
        
        
        confirmButton.setOnClickListener(confirm);
        cancelButton.setOnClickListener(cancel);
        dialog.setOnDismissListener(dismiss);
        
        this.setOnCancelListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        
        this.setOnConfirmListener(new OnClickListener()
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
        // Clears pending countdown updates and the timed dismissal first, so none of them run
        // after a manual dismiss.
        handler.removeCallbacksAndMessages(null);
        dialog.dismiss();
    }

    public void setDialogText(String s)
    {
        dialogTextView.setText(s);
    }
    
    /**
     * Set the dialog to close after a certain amount of time
     * @param secondsBeforeClosing the number of seconds to wait before closing
     */
    public void setCloseTimeout(int secondsBeforeClosing)
    {
        //Get the text view
        final TextView autoCloseText = (TextView) dialog.findViewById(R.id.dialog_confirm_auto_close_text);
        autoCloseText.setVisibility(View.VISIBLE);
        
        //Get localized string from Oasis, 
        //with a '[seconds]' placeholder
        final String locText = MSVOasis.getInstance().getStringFromId("Pop_Up_Automatic_Dismiss");
        // Example: with 3 seconds the label first shows 3, the loop posts 2 at 1000 ms and 1 at
        // 2000 ms, and the dismissal is posted at 3000 ms; with 1 second no updates are posted.
        autoCloseText.setText(locText.replace("[seconds]", String.valueOf(secondsBeforeClosing)));
        
        //Update labels
        for(int seconds = secondsBeforeClosing - 1; seconds >= 1; --seconds)
        {
            // Copied into a final local because the anonymous Runnable can only capture final
            // locals.
            final int sec = seconds;
            handler.postDelayed(new Runnable() 
            {
                @Override
                public void run()
                {
                    autoCloseText.setText(locText.replace("[seconds]", String.valueOf(sec)));
                }
            }, (secondsBeforeClosing - seconds) * 1000);
        }
        
        //Dismiss dialog
        handler.postDelayed(new Runnable() 
        {
            @Override
            public void run()
            {
                // A timed dismissal has no tap behind it, so onDismiss treats it as a cancel
                // unless a dismiss listener is set.
                dialog.dismiss();
            }
        }, secondsBeforeClosing * 1000);
    }

    public void setOnConfirmListener(OnClickListener listener)
    {
        this.confirmListener = listener;
    }
    
    public void setOnCancelListener(OnClickListener listener)
    {
        this.cancelListener = listener;
    }

    /**
     * Overrides the cancel fallback only for dismissals without a tap; real cancel taps still call
     * the cancel listener.
     */
    public void setOnDismissListener(OnDismissListener listener)
    {
        this.dismissListener = listener;
    }  
}
