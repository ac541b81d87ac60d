package com.calranor.dance.JustDance.customviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.popups.MSVDialog;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVConfirmationDialog {

    /** Stores relevant views */
	private View rootView;
	private Dialog dialog;
	private MSVTintableButton confirmButton;
	private MSVTintableButton cancelButton;
	
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;  
    private DialogInterface.OnDismissListener dismissListener = null;
    /**
     * Set once a button was pressed, so the dismiss handler skips the cancel path. It is never
     * reset, and rootView's images are released on the first dismiss, so an instance is shown
     * once.
     */
    private boolean exitByClick = false;
    
    private String flurryPopupType;
    private Handler handler = new Handler();

    /** Methods to handle click events on confirm/cancel buttons. Such methods will
     *  play depending sounds and then fire off whatever listeners were set up 
     *  via the API method calls. */
    private DialogInterface.OnDismissListener dismiss = new DialogInterface.OnDismissListener()
    {

		@Override
		public void onDismiss(DialogInterface dialog) {
			// A dismissal without a button press (back key, timeout) is reported as "N". It goes
			// to dismissListener if one is set, otherwise to cancelListener with cancelButton as
			// the view.
			if (!exitByClick)
			{
				exitByClick = true;
				if (dismissListener != null)
				{
					dismissListener.onDismiss(dialog);
				}else
				{
					cancelListener.onClick(cancelButton);
				}
				MSVFlurryManager.getInstance().sendPopAction("N", flurryPopupType);
			}
			
			if(rootView != null)
			{
				//release the images held by the dialog's views
				MSVViewUtility.unsetAllImages((ViewGroup) rootView);
				rootView = null;
			}
		}
    	
    };
    
    private TextView dialogTextView;
    /**
     * Plays the sound for the confirm button, and then informs the outside world the button was clicked
     */
    private View.OnClickListener confirm = new View.OnClickListener()
    {

		@Override
		public void onClick(View v) {
			MSVSoundManager.getInstance().playSound(R.raw.ph_popup_yes01);
			// The flag is set before the listener, which by default dismisses the dialog. The
			// resulting onDismiss then skips the cancel path and the second "N" event.
			exitByClick = true;
			confirmListener.onClick(v);
			MSVFlurryManager.getInstance().sendPopAction("Y", flurryPopupType);
		}
    };
    
    /**
     * Plays the sound for the cancel button, and then informs the outside world the button was clicked
     */
    private View.OnClickListener cancel = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) {
			MSVSoundManager.getInstance().playSound(R.raw.ph_popup_no01);
			exitByClick = true;
			cancelListener.onClick(v);
			MSVFlurryManager.getInstance().sendPopAction("N", flurryPopupType);
		}
    };

    /**
     * Builds the confirmation Dialog with the popup style; by default both buttons dismiss it
     * @param activity
     */
    public MSVConfirmationDialog(Activity activity, String aFlurryPopupType)
    {
    	flurryPopupType = aFlurryPopupType;
        
        rootView = MSVBaseActivity.getActivity().getLayoutInflater().inflate(R.layout.dialog_confirmation, null);
        
        dialog = new MSVDialog(activity, R.style.DialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Outside taps are ignored, but the back key still closes the dialog through the dismiss
        // handler.
        dialog.setCanceledOnTouchOutside(false);
        
        confirmButton = (MSVTintableButton) dialog.findViewById(R.id.dialog_confirm_button);
        cancelButton = (MSVTintableButton) dialog.findViewById(R.id.dialog_cancel_button);
        dialogTextView = (TextView) dialog.findViewById(R.id.dialog_confirm_text);
        
    	Typeface font = MSVViewUtility.getDefaultTypeface();
    	dialogTextView.setTypeface(font);
        confirmButton.setTypeface(font);
        cancelButton.setTypeface(font);
        
        dialogTextView.setText(MSVOasis.getInstance().getStringFromId("Pop_Up_Leave_Dance_Room_Player"));
        confirmButton.setText(MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_Yes"));
        cancelButton.setText(MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_No"));
        
        confirmButton.setOnClickListener(confirm);
        cancelButton.setOnClickListener(cancel);
        
        dialog.setOnDismissListener(dismiss);
        
        // By default both buttons only close the dialog. A replacement listener must call
        // dismiss() itself, or the dialog stays open.
        setOnCancelListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        
        setOnConfirmListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        }

    /**
     * Shows the dialog to the user
     */
    public void show()
    {
        dialog.show();
    }
    
    /**
     * Dismisses the dialog from view
     */
    public void dismiss()
    {
    	// This clears the countdown and auto-close runnables posted by setCloseTimeout. Dismissing
    	// from a button listener does not clear them.
    	handler.removeCallbacksAndMessages(null);
        dialog.dismiss();
    }
    
    /**
     * Sets the text inside of the inner TextView
     * @param message
     */
    public void setDialogText(String message)
    {
    	dialogTextView.setText(message);
    }
    
    
    /**
     * Sets a timeout for the Dialog to disappear, showing a countdown of the remaining seconds.
     * @param secondsBeforeClosing
     */
    public void setCloseTimeout(final int secondsBeforeClosing)
    {
        final TextView autoCloseText = (TextView)dialog.findViewById(R.id.dialog_confirm_auto_close_text);
        autoCloseText.setVisibility(View.VISIBLE);
        
        final String locText = MSVOasis.getInstance().getStringFromId("Pop_Up_Automatic_Dismiss");
        // The "[seconds]" placeholder is replaced here; a localized string without it is shown
        // unchanged.
        autoCloseText.setText(locText.replace("[seconds]", String.valueOf(secondsBeforeClosing)));
        
        // For example, with 3 seconds the text shows 3 now, 2 at 1000 ms and 1 at 2000 ms, and the
        // dialog closes at 3000 ms. With 0 or 1, no countdown runnables are posted.
        for(int i = secondsBeforeClosing -1; i >= 1; i--){
        	final int seconds = i;
        	handler.postDelayed(new Runnable() {
	            public void run() {
	            	autoCloseText.setText(locText.replace("[seconds]", String.valueOf(seconds)));	            
	            }
	        }, (secondsBeforeClosing - i) * 1000);
        }
        
        // Closing on timeout leaves exitByClick false, so the dismiss handler runs the cancel path
        // and sends "N".
        handler.postDelayed(new Runnable() {
            public void run() {
            	dialog.dismiss();
            }
        }, secondsBeforeClosing * 1000);
    }
    
    /**
     * Sets the listener for the confirm button event, 
     * @param listener
     */
    public void setOnConfirmListener(View.OnClickListener listener)
    {
        confirmListener = listener;
    }

    /**
     * Sets the listener for the cancel button event, 
     * @param listener
     */
    public void setOnCancelListener(View.OnClickListener listener)
    {
        cancelListener = listener;
    }
    
    /**
     * Sets the listener called when the dialog is dismissed without a button click
     * @param listener
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener)
    {
    	dismissListener = listener;
    }
}
