/*
 * Popup explaining play on Chromecast, with a single OK button. onCreateView wraps the inflated
 * layout in a full-size RelativeLayout. onStart finds the views, applies the default font and
 * localized texts, and attaches the OK listener. onDestroyView detaches that listener. Pressing OK
 * plays a sound and closes the popup through the base class's onCloseAction.
 */
package com.calranor.dance.JustDance.chromecast;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVTintableButton;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.popups.MSVPopupFragment;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

/**
 * Popup fragment about playing on Chromecast.
 */
public class MSVPlayOnChromecastFragment extends MSVPopupFragment
{
	/**
	 * Assigned in onStart and cleared in onDestroyView.
	 */
	private MSVTintableButton okButton;

	// LIFECYCLE METHODS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A wrapper that fills the parent holds the inflated content.
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // attachToRoot is false, so the inflated view is added to the wrapper here and not to
        // container.
        layout.addView(inflater.inflate(R.layout.fragment_play_on_chromecast, container, false));
        return layout;
    }

    @Override
    public void onDestroyView()
    {
        // Removing the listener keeps the button from referring to this fragment after its view is
        // destroyed.
        if(okButton != null)
        {
            okButton.setOnClickListener(null);
        }

        okButton = null;
        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
    	super.onStart();

    	// Set text font
        Typeface font = MSVViewUtility.getDefaultTypeface();

        // onStart runs each time the fragment starts, so the lookups, fonts and texts are redone
        // each time. getView() is non-null here because onCreateView has already returned the
        // view.
        okButton = (MSVTintableButton) getView().findViewById(R.id.dialog_alert_button);
        okButton.setTypeface(font);
        okButton.setOnClickListener(onOkAction);
        okButton.setText(MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Wrong_Room_Number_Ok"));

    	TextView titleTextView = (TextView) getView().findViewById(R.id.play_on_chromecast_title);
    	TextView descriptionTextView = (TextView) getView().findViewById(R.id.play_on_chromecast_description);

    	titleTextView.setTypeface(font);
    	descriptionTextView.setTypeface(font);

    	titleTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_Play"));
    	descriptionTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Chromecast_FirstTimeDescription"));
    }

    // Ok button action
    private View.OnClickListener onOkAction = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Plays the back-validation sound, then closes the popup through the base class.
            MSVSoundManager.getInstance().playBackValidation();
            onCloseAction();
        }
    };
}
