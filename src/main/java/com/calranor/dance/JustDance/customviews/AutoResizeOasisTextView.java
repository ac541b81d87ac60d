package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * MSVOasisTextView that shrinks its text to fit its bounds, as AutoResizeTextView does.
 */
public class AutoResizeOasisTextView extends MSVOasisTextView {

	// Set after the base constructor, which already calls the hooks below.
	private final AutoResizeTextView.TextFitter fitter;

	public AutoResizeOasisTextView(Context context) {
		super(context);
		fitter = new AutoResizeTextView.TextFitter(this);
	}

	public AutoResizeOasisTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fitter = new AutoResizeTextView.TextFitter(this);
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		if (fitter != null) fitter.onTextSizeSet();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (fitter != null) fitter.request();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitter.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (fitter.isDue(changed)) {
			resizeText();
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Fits the text to the view's current size now.
	 */
	public void resizeText() {
		float newSize = fitter.fit();
		if (newSize >= 0) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
		}
	}
}
