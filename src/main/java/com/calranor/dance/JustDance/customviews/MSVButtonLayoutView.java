/*
 * Centered row of coach buttons that acts as a single-choice group. The listener supplies the
 * buttons, and each is tagged with its index. A click checks the matching button, unchecks the
 * rest and reports the index to the listener, while highlightIndex changes the checks without
 * reporting. setButtonListener must be called before setupButtons, or no buttons are created.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MSVButtonLayoutView extends LinearLayout implements View.OnClickListener {

	private MSVButtonLayoutListener listener;
	private List<MSVCoachButton> buttons;

	public MSVButtonLayoutView(Context context) {
		super(context);
        // The editor preview skips init, so buttons stays null there, which is why setEnabled
        // checks for null.
        if (!isInEditMode())
            baseInit();
	}

	public MSVButtonLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
        if (!isInEditMode())
            baseInit();
	}

	private void baseInit() {
		this.setGravity(Gravity.CENTER);
		buttons = new ArrayList<MSVCoachButton>();
	}

	public void setupButtons(int nb, int defaultIndex) {
		this.removeAllViews();
		buttons.clear();

		// Zero is raised to one, so setupButtons(0, 0) still builds and selects one button.
		if (nb == 0)
			nb++;

		for(int i=0;i<nb; i++) {
			// Returns with the layout already emptied, leaving no buttons until setupButtons is
			// called again after a listener is set.
			if (listener == null) {
				// Wait for the listener to be set...
				return;
			}
			MSVCoachButton btn = listener.requestButton(i);
			btn.setTag(i);
			btn.getButton().setOnClickListener(this);
			buttons.add(btn);
			addView(btn);
		}
		// This will initialize everything correctly...
		if (!buttons.isEmpty() && defaultIndex >= 0 && defaultIndex<buttons.size())
			onClick(buttons.get(defaultIndex));
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		if (buttons != null) {
			for(MSVCoachButton b : buttons)
				b.setEnabled(enabled);
		}
	}

	public void onClick(View v) {
		if (listener != null) 
		{
			// The selection is matched by the Integer tag, not by view identity.
			int selectedIndex = (Integer)v.getTag();

			for (MSVCoachButton coachButton : buttons) {

				int index = (Integer)coachButton.getTag();

				if (selectedIndex == index)
				{
					coachButton.setChecked(true);
				}

				else
				{
					coachButton.setChecked(false);
				}
			}
			listener.onButtonLayoutItemClick((Integer)v.getTag());
		}
	}

	public void setButtonListener(MSVButtonLayoutListener listener) {
		this.listener = listener;
	}

	/**
	 * Allow programatically to choose which button is currently "selected".
	 * This function will trigger the callback of the listener. 
	 * @param index Index of the button to be selected.
	 */
	public void selectIndex(int index) {
		if (index < 0 || index >= buttons.size())
			return;
		onClick(buttons.get(index));
	}

	/**
	 * Allow programatically to make a button "be selected" without actually triggering the
	 * associated callback.
	 */
	public void highlightIndex(int index) {
		if (index < buttons.size()) {
			int tag = (Integer)buttons.get((index)).getTag();
			for (MSVCoachButton coachButton : buttons) {

                coachButton.setChecked(tag == (Integer) coachButton.getTag());
            }
		}
	}
	
	private void setButtonAlpha( View v, float f )
	{
		// Start and end alpha are both f and fillAfter keeps the result, so the view stays at
		// opacity f after the animation.
		AlphaAnimation onClickAnim = new AlphaAnimation( f, f );
        onClickAnim.setFillAfter( true );
        v.startAnimation( onClickAnim );
	}

}
