package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text until it fits its bounds. The size set on it (in XML or by
 * setTextSize) is the largest it uses; it never goes below the minimum text size. The listener
 * hears each change of size.
 */
public class AutoResizeTextView extends TextView {

	public interface OnTextResizeListener {
		void onTextResize(TextView textView, float oldSize, float newSize);
	}

	private OnTextResizeListener resizeListener;
	private float maxTextSize;
	private float minTextSize;
	private boolean needsResize = false;

	public AutoResizeTextView(Context context) {
		super(context);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		maxTextSize = getTextSize();
		minTextSize = defaultMinTextSize(this);
	}

	public void setOnResizeListener(OnTextResizeListener listener) {
		resizeListener = listener;
	}

	/**
	 * @param maxTextSize the largest size, in pixels
	 */
	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
		requestResize();
	}

	/**
	 * @param minTextSize the smallest size, in pixels
	 */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		requestResize();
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
		float newSize = fitTextSize(this, maxTextSize, minTextSize);
		needsResize = false;
		if (newSize < 0) {
			return;
		}
		float oldSize = getTextSize();
		if (newSize != oldSize) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
			if (resizeListener != null) {
				resizeListener.onTextResize(this, oldSize, newSize);
			}
		}
	}

	/**
	 * 8 sp in pixels.
	 */
	static float defaultMinTextSize(TextView view) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
				view.getResources().getDisplayMetrics());
	}

	/**
	 * The largest whole pixel size from maxSize down to minSize at which the view's text fits
	 * inside its padding (within its line limit; one line must also fit the width). Returns -1
	 * while the view has no size yet.
	 */
	static float fitTextSize(TextView view, float maxSize, float minSize) {
		int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
		int height = view.getHeight() - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom();
		if (width <= 0 || height <= 0) {
			return -1;
		}
		CharSequence text = view.getText();
		if (text == null || text.length() == 0 || maxSize <= minSize) {
			return maxSize;
		}
		TextPaint paint = new TextPaint(view.getPaint());
		if (fits(view, text, paint, maxSize, width, height)) {
			return maxSize;
		}
		// Binary search on whole pixels: low always fits (or is the floor), high never does.
		int low = (int) Math.ceil(minSize);
		int high = (int) Math.floor(maxSize);
		if (low >= high || !fits(view, text, paint, low, width, height)) {
			return minSize;
		}
		while (high - low > 1) {
			int mid = (low + high) / 2;
			if (fits(view, text, paint, mid, width, height)) {
				low = mid;
			} else {
				high = mid;
			}
		}
		return low;
	}

	private static boolean fits(TextView view, CharSequence text, TextPaint paint, float size, int width, int height) {
		paint.setTextSize(size);
		int maxLines = view.getMaxLines();
		if (maxLines == 1) {
			return paint.measureText(text, 0, text.length()) <= width
					&& paint.getFontMetricsInt(null) * view.getLineSpacingMultiplier() <= height;
		}
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				view.getLineSpacingMultiplier(), view.getLineSpacingExtra(), true);
		if (maxLines > 0 && layout.getLineCount() > maxLines) {
			return false;
		}
		for (int i = 0; i < layout.getLineCount() - 1; i++) {
			// A word wider than the line gets broken inside; that does not count as fitting.
			int end = layout.getLineEnd(i);
			if (end > 0 && end < text.length() && Character.isLetterOrDigit(text.charAt(end - 1))
					&& Character.isLetterOrDigit(text.charAt(end)) && !Character.isIdeographic(text.charAt(end))) {
				return false;
			}
		}
		return layout.getHeight() <= height;
	}
}
