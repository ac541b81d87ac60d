/*
 * Onboarding panel with a two-part description and a done button. init splits a localized message
 * at its domain-name placeholder into two text views, and hides the second view when there is
 * nothing after the placeholder. A click on the button plays the validation sound, disables the
 * button and passes the click to the listener, if one is set. startPanel enables the button again.
 */
package com.calranor.dance.JustDance.customviews.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.AutoResizeOasisTextView;
import com.calranor.dance.JustDance.customviews.MSVButtonLayout;
import com.calranor.dance.JustDance.customviews.afterdance.MSVAfterDancePanelView;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVOnboardingJoinDescription extends MSVAfterDancePanelView
{
	private MSVButtonLayout mDoneButtonLayout;


	/**
	 * May be null. It is read at click time, so it can be set any time before the tap.
	 */
	private View.OnClickListener mClickListener;
	public void setOnJoinButtonClickListener(View.OnClickListener aCallback)
	{
		mClickListener = aCallback;
	}

	public MSVOnboardingJoinDescription(Context aContext)
	{
		super(aContext);
		init(aContext);
	}

	public MSVOnboardingJoinDescription(Context aContext, AttributeSet attrs)
	{
		super(aContext, attrs);
		init(aContext);
	}

	@Override
	public void destroyView()
	{
	}

	@Override
	public void startPanel()
	{
		// Undoes the disabling done by a click, so the panel can be reused.
		mDoneButtonLayout.setEnabled(true);
	}

	private void init(Context context)
	{
		View.inflate(context, R.layout.onboarding_join_description, this);
		AutoResizeOasisTextView description_upperPart1 = (AutoResizeOasisTextView) findViewById(R.id.onboarding_join_desc_upper_text1);
		AutoResizeOasisTextView description_upperPart2 = (AutoResizeOasisTextView) findViewById(R.id.onboarding_join_desc_upper_text2);

		// The placeholder becomes "%" so split can cut around it. For example, "Go to [domain
		// name] now" gives "Go to " and " now", which are trimmed. A message that ends with the
		// placeholder splits into one part, because trailing empty strings are dropped.
		String message = MSVOasis.getInstance().getStringAndReplace("onbrd_preview_join_panel_upper", "[domain name]", "%");
		String[] gotoString = message.split("%");
		if (gotoString.length > 1)
		{
			description_upperPart1.setText(gotoString[0].trim());
			description_upperPart2.setText(gotoString[1].trim());
			description_upperPart2.setVisibility(View.VISIBLE);
		}
		else
		{
			description_upperPart1.setText(gotoString[0].trim());
			description_upperPart2.setText("");
			description_upperPart2.setVisibility(View.GONE);
		}



		mDoneButtonLayout = (MSVButtonLayout) findViewById(R.id.onboarding_enter_dance_room_button_layout);
		mDoneButtonLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MSVSoundManager.getInstance().playMainValidation();
				// Disabling the button blocks further taps until startPanel runs, so one tap
				// reaches the listener.
				mDoneButtonLayout.setEnabled(false);

				if (mClickListener != null) {
					mClickListener.onClick(view);
				}
			}
		});
	}
}
