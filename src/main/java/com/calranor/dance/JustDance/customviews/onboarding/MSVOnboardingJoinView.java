/*
 * Onboarding panel with a single join button. A click plays the validation sound, disables the
 * button and passes the click to the listener, if one is set. startPanel enables the button again
 * for the next showing.
 */
package com.calranor.dance.JustDance.customviews.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVButtonLayout;
import com.calranor.dance.JustDance.customviews.afterdance.MSVAfterDancePanelView;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVOnboardingJoinView extends MSVAfterDancePanelView
{
	private Context context;
	private MSVButtonLayout joinButton;

	/**
	 * May be null. It is checked at click time, so it can be set any time before the tap.
	 */
	private View.OnClickListener listener;
	public void setOnJoinButtonClickListener(View.OnClickListener aCallback)
	{
		listener = aCallback;
	}

	public MSVOnboardingJoinView(Context aContext)
	{
		super(aContext);
		this.context = aContext;

		init(context);
	}

	public MSVOnboardingJoinView(Context aContext, AttributeSet attrs)
	{
		super(aContext, attrs);
		this.context = aContext;

		init(context);
	}

	@Override
	public void destroyView()
	{

	}

	@Override
	public void startPanel()
	{
		// Undoes the disabling done by the click handler.
		joinButton.setEnabled(true);
	}

	private void init(Context context)
	{
		View.inflate(context, R.layout.onboarding_join, this);

		joinButton = (MSVButtonLayout) findViewById(R.id.onboarding_join_button);
        joinButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
        		MSVSoundManager.getInstance().playMainValidation();
                // Disabling the button blocks further taps until startPanel runs, so one tap
                // reaches the listener.
                joinButton.setEnabled(false);

				if (listener != null) {
					listener.onClick(v);
				}
            }
        });
	}
}
