/*
 * A single-line white label that scrolls back and forth when its text is wider than the width
 * given at construction. Call preText to clear it, set the text, then call postText to measure the
 * text and attach the scroll.
 */
package com.calranor.mobilerio.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

@SuppressLint("ViewConstructor")
public class MSVScrollingTextView extends TextView {
	int parentWidth;
	
	public MSVScrollingTextView(Context context, int parentWidth) {
		super(context);
		this.parentWidth = parentWidth;
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		Typeface typeface = MSVViewUtility.getDefaultTypeface();

		this.setLayoutParams(params);
		this.setTextColor(Color.WHITE);
		this.setTextSize(26);
		this.setTypeface(typeface);
		this.setText("");
		this.setLines(1);
		this.setSingleLine(true);
		this.setGravity(Gravity.CENTER_VERTICAL);
	}
	
	public void preText() {
		this.setText("");
		this.clearAnimation();
	}
	
	public void postText() {

		Rect bounds = new Rect();
		Paint textPaint = this.getPaint();
		textPaint.getTextBounds(this.getText().toString(), 0,this.getText().length(), bounds);

		// The right edge of the text bounds serves as the text width in pixels.
		int width = bounds.right;

		if (this.parentWidth < width) {
			// Slides left by the overflow. For example, a parent of 300 and text of 500 move 0 to
			// -200 over 2000 ms, reversing forever after a 1.5 s delay.
			Animation animation = new TranslateAnimation(0,this.parentWidth - width, 0, 0);
			animation.setDuration((width - this.parentWidth) * 10);
			animation.setRepeatCount(TranslateAnimation.INFINITE);
			animation.setRepeatMode(TranslateAnimation.REVERSE);
			animation.setInterpolator(new LinearInterpolator());
			animation.setStartOffset(1500);
			this.setAnimation(animation);
		}
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
	    // Ignores the measure specs. The large width keeps text from being clipped, and the height
	    // is a fixed 50dp.
	    this.setMeasuredDimension(9999, MSVViewUtility.dpToPixels(50, this.getContext()));
	}
}
