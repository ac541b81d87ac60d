/*
 * Shows a rating word over a coloured gradient that then fades out. baseInit loads five gradients
 * and adds a single centred, tilted label. flashRating chooses the background, localised text and
 * shadow colour from the rating string. setLabelText then sets the text and fades the whole view.
 */
package com.calranor.mobilerio.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.utility.MSVOasis;

public class MSVScoreFeedbackView extends RelativeLayout
{	
	private TextView ratingLabel;
	private Drawable badColor;
	private Drawable okColor;
	private Drawable goodColor;
	private Drawable yeahColor;
	private Drawable perfectColor;
	
	public MSVScoreFeedbackView(Context context)
	{
		super(context);
		if (!this.isInEditMode())
			this.baseInit();
	}

	public MSVScoreFeedbackView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (!this.isInEditMode())
			this.baseInit();
	}
	
	private void baseInit()
	{
		this.setGravity(Gravity.CENTER);
		
		Resources r = getResources();
		badColor = r.getDrawable(R.drawable.gradient_bad);
		okColor = r.getDrawable(R.drawable.gradient_ok);
		goodColor = r.getDrawable(R.drawable.gradient_good);
		perfectColor = r.getDrawable(R.drawable.gradient_perfect);
		yeahColor = r.getDrawable(R.drawable.gradient_yeah);

		Typeface typeface = MSVViewUtility.getDefaultTypeface();

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		this.ratingLabel = new TextView(this.getContext());
		this.ratingLabel.setLayoutParams(params);
		this.ratingLabel.setGravity(Gravity.CENTER);
		this.ratingLabel.setTypeface(typeface);
		this.ratingLabel.setTextSize(42);
		this.ratingLabel.setTextColor(Color.WHITE);

		// Uses the default duration and stays at -10°, leaving the label permanently tilted.
		ObjectAnimator oa = ObjectAnimator.ofFloat(this.ratingLabel, "rotation", 0, -10);
		oa.start();
		
		this.addView(ratingLabel);
	}

	public void flashRating(String ratingString, boolean isColorMove)
	{
		// color stays 0 for an unrecognised string, so the background is unchanged and the shadow
		// colour becomes 0.
		int color = 0;
		String locId = "";
		if (ratingString.equals("bad"))
		{
			// A "bad" rating on a colour move uses the yeah gradient but keeps the bad text and
			// shadow.
			this.setBackgroundDrawable(isColorMove ? yeahColor : badColor);
			color = R.color.bad;
			locId = "Phone_Feedback_Bad";
		}
		else if (ratingString.equals("ok"))
		{
			this.setBackgroundDrawable(okColor);
			color = R.color.ok;
			locId = "Phone_Feedback_OK";
		}
		else if (ratingString.equals("good"))
		{
			this.setBackgroundDrawable(goodColor);
			color = R.color.good;
			locId = "Phone_Feedback_Good";
		}
		else if (ratingString.equals("perfect"))
		{
			this.setBackgroundDrawable(perfectColor);
			color = R.color.perfect;
			locId = "Phone_Feedback_Perfect";
		}
		else if (ratingString.equals("yeah"))
		{
			this.setBackgroundDrawable(yeahColor);
			color = R.color.yeah;
			locId = "Phone_Feedback_Yeah";
		}
		

		this.setLabelText(MSVOasis.getInstance().getStringFromId(locId));
		// color holds a resource id; resolve it to an actual color value
		int shadowColor = (color != 0) ? getResources().getColor(color) : 0;
		this.ratingLabel.setShadowLayer(1, 0, 0, shadowColor);
	}
	
	public void setLabelText(String text)
	{
		this.ratingLabel.setText(text);
		
		// getAnimation returns only a view Animation, not an ObjectAnimator, so this branch
		// depends on whether one was set on the label.
		Animation anim = this.ratingLabel.getAnimation();
		if (anim == null)
		{
			// Fades this whole view, not just the label, from opaque to transparent over 1000 ms,
			// restarting from alpha 1 on each call.
			ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f).setDuration(1000).start();
		}
		else
		{
			anim.reset();
		}
	}
}
