package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * MSVGradientTextView that shrinks its text to fit its bounds, as AutoResizeTextView does. The
 * gradient is rebuilt for the new size, since it spans the text height.
 */
public class MSVAutoResizeGradientTextView extends MSVGradientTextView {

	private float maxTextSize;
	private float minTextSize;
	private boolean needsResize = false;

	public MSVAutoResizeGradientTextView(Context context) {
		super(context);
		initResize();
	}

	public MSVAutoResizeGradientTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResize();
	}

	private void initResize() {
		maxTextSize = getTextSize();
		minTextSize = AutoResizeTextView.defaultMinTextSize(this);
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		maxTextSize = getTextSize();
		requestResize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		requestResize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			needsResize = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || needsResize) {
			resizeText();
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private void requestResize() {
		needsResize = true;
		requestLayout();
		invalidate();
	}

	/**
	 * Fits the text to the view's current size now.
	 */
	public void resizeText() {
		float newSize = AutoResizeTextView.fitTextSize(this, maxTextSize, minTextSize);
		needsResize = false;
		if (newSize >= 0 && newSize != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
			if (getGradient() != null) {
				setGradient(getGradient());
			}
		}
	}
}
