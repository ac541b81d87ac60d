/*
 * Builds a yes/no popup about detected cast devices in one of two layouts chosen by isMulti, where
 * only the single-device layout has name and casting rows that setDeviceText fills. A button click
 * plays a sound, sets exitByClick and forwards to the confirm or cancel listener, and both
 * listeners by default just dismiss the dialog. A dismiss with no click before it goes to the
 * dismiss listener if one is set, otherwise to the cancel listener, so closing the popup any other
 * way counts as declining.
 */
package com.calranor.mobilerio.chromecast;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.AutoResizeTextView;
import com.calranor.mobilerio.customviews.MSVAutoResizeGradientTextView;
import com.calranor.mobilerio.customviews.MSVTintableButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVSoundManager;

public class MSVChromecastDetectedDialog
{   
	private View.OnClickListener	confirmListener;
	private View.OnClickListener	cancelListener;
	private DialogInterface.OnDismissListener dismissListener = null;
	private Dialog 					dialog;
	
	private MSVAutoResizeGradientTextView titleTextView;
	private TextView 				deviceNameTextView;
	private TextView 				deviceCastingTextView;
	private AutoResizeTextView 		descriptionTextView;
	private MSVTintableButton  		confirmButton;
	private MSVTintableButton 		cancelButton;
	/**
	 * Set before a click forwards to its listener and never cleared, so once it is true onDismiss
	 * forwards nothing.
	 */
	private boolean					exitByClick = false;
	private Handler 				handler = new Handler();
	
    /**
     * The setup method must run first: it calls setContentView and assigns the view fields that
     * every later line of the constructor uses.
     */
    public MSVChromecastDetectedDialog(Context ctx, boolean isMulti) {
		dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Typeface font = MSVViewUtility.getDefaultTypeface();
		
		if (isMulti) 
		{
		   setupMulti();
		   descriptionTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_UseOneChromecast"));
		}
		else
		{
		   setupSingle();
		   // Only the single layout has these two views; setupMulti leaves them null.
		   deviceNameTextView.setTypeface(font);
		   deviceCastingTextView.setTypeface(font);
		   descriptionTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_SuggestionUse"));
		}	    
		
		// Transparent so the window's default background does not show around the layout's own
		// shape.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Outside taps no longer close it, but a back press still cancels, which dismisses and so
		// reaches onDismiss as a decline.
		dialog.setCanceledOnTouchOutside(false);

		titleTextView.setTypeface(font);
		descriptionTextView.setTypeface(font);
		confirmButton.setTypeface(font);
		cancelButton.setTypeface(font);
		
		titleTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_HeadingDetected"));
		confirmButton.setText(MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_Yes"));
		cancelButton.setText(MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_No"));
		
		confirmButton.setOnClickListener(confirm);
		cancelButton.setOnClickListener(cancel);
		dialog.setOnDismissListener(dismiss);
		
		// Default listeners only dismiss; exitByClick is already true when they run, so the
		// resulting onDismiss forwards nothing. Listeners passed later to the setters replace
		// these, and one that does not dismiss leaves the popup open after the click.
		setOnCancelListener(new View.OnClickListener() {
		    public void onClick(View v){
			dialog.dismiss();
		    }
		});
		
		setOnConfirmListener(new View.OnClickListener() {
		    public void onClick(View v){
		    	dialog.dismiss();
			}
		});
	}

	// A dismiss that did not come from a button click is handled as a cancel
	private DialogInterface.OnDismissListener dismiss = new DialogInterface.OnDismissListener() 
	{
		@Override
		public void onDismiss(DialogInterface dialog) {				
			 // The flag is set before forwarding so that a dismiss caused by the forwarded
			 // listener itself forwards nothing. The cancel path passes cancelButton as the view,
			 // so the listener sees the same argument as a real No click.
			 if (!exitByClick ) {
				 exitByClick = true;
				 if (dismissListener != null)
					 dismissListener.onDismiss(dialog);
				 else
					 cancelListener.onClick(cancelButton);
			 }
		}
	};
	
	private  View.OnClickListener confirm = new View.OnClickListener() 
	{
        public void onClick(View v) { 
        	MSVSoundManager.getInstance().playSound(R.raw.ph_popup_yes01);
        	// Must precede the listener call: the default listener dismisses, and with the flag
        	// still false onDismiss would also report a cancel.
        	exitByClick = true;
        	confirmListener.onClick(v);
        }
    };
    
    private View.OnClickListener cancel = new View.OnClickListener() 
    {
        public void onClick(View v) {
			MSVSoundManager.getInstance().playSound(R.raw.ph_popup_no01);
			// Set first for the same reason as in confirm.
			exitByClick = true;
			cancelListener.onClick(v);
        }
    };
    
    /**
     * Drops listeners and view references on collection; the confirmButton check also covers
     * cancelButton because both setup methods assign the two together.
     */
    @Override
    protected void finalize() {
    	
    	if (dialog != null)
    		dialog.setOnDismissListener(null);
        dialog = null;
    	
        titleTextView = null; 
    	deviceNameTextView = null;
    	deviceCastingTextView = null;
    	descriptionTextView = null;
    	
    	if (confirmButton != null) {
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
    	dialog.setContentView(R.layout.dialog_chromecast_single_detected);
	
		titleTextView =
		(MSVAutoResizeGradientTextView) dialog.findViewById(R.id.dialog_chromecast_single_title);
		
		deviceNameTextView =
		(TextView) dialog.findViewById(R.id.dialog_chromecast_single_name);
		
		deviceCastingTextView =
		(TextView) dialog.findViewById(R.id.dialog_chromecast_single_casting);
		
		descriptionTextView =
		(AutoResizeTextView) dialog.findViewById(R.id.dialog_chromecast_single_description);
		 
		confirmButton =
	    (MSVTintableButton)dialog.findViewById(R.id.dialog_chromecast_single_yes_button);
		
		cancelButton =
		(MSVTintableButton) dialog.findViewById(R.id.dialog_chromecast_single_no_button);
    
    }

    private void setupMulti() 
    {    	     	
    	dialog.setContentView(R.layout.dialog_chromecast_multi_detected);
		
    	titleTextView =
		(MSVAutoResizeGradientTextView) dialog.findViewById(R.id.dialog_chromecast_multi_title);
    	
		descriptionTextView =
		(AutoResizeTextView) dialog.findViewById(R.id.dialog_chromecast_multi_text);
			
		confirmButton =
	    (MSVTintableButton)dialog.findViewById(R.id.dialog_chromecast_multi_yes_button);
		
		cancelButton =
		(MSVTintableButton) dialog.findViewById(R.id.dialog_chromecast_multi_no_button);
	}
    
    /**
     * Has effect only with the single layout; in the multi layout both device fields are null and
     * nothing changes. casting must be non-null there. If it equals one of the three listed names,
     * the description switches to the join-existing-game text; the casting label is set either
     * way.
     */
    public void setDeviceText(String name, String casting)
    {
    	if (deviceNameTextView != null) 
    	{
    	   deviceNameTextView.setText(name);
    	}
    	
    	if (deviceCastingTextView != null)
    	{
    	   if (casting.contentEquals("Just Dance Now") ||
    		   casting.contentEquals("Rio_AP_UAT") ||
    		   casting.contentEquals("Rio_Test") )
    	   {
    		   descriptionTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_Join_Existing_Game"));
    	   }
           deviceCastingTextView.setText(casting);
    	}
    }
    
    public void show() 
    {
        dialog.show();
    }
    
    public void dismiss() 
    {
    	// Clears anything still queued on this handler before the dialog closes.
    	handler.removeCallbacksAndMessages(null);
        dialog.dismiss();
    }
 
    public void setOnConfirmListener(View.OnClickListener onClickListener) 
    {
        confirmListener = onClickListener;
    }
    
    public void setOnCancelListener(View.OnClickListener onClickListener) 
    {
        cancelListener = onClickListener;
    }
    
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) 
    {
        // When set, a dismiss without a click goes here instead of to the cancel listener.
        dismissListener =  onDismissListener;
    }
}
