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
	// Set after the TextView constructor, which already calls the hooks below.
	private final TextFitter fitter;

	public AutoResizeTextView(Context context) {
		super(context);
		fitter = new TextFitter(this);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fitter = new TextFitter(this);
	}

	public void setOnResizeListener(OnTextResizeListener listener) {
		resizeListener = listener;
	}

	/**
	 * @param maxTextSize the largest size, in pixels
	 */
	public void setMaxTextSize(float maxTextSize) {
		fitter.maxTextSize = maxTextSize;
		fitter.request();
	}

	/**
	 * @param minTextSize the smallest size, in pixels
	 */
	public void setMinTextSize(float minTextSize) {
		fitter.minTextSize = minTextSize;
		fitter.request();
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
		float oldSize = getTextSize();
		float newSize = fitter.fit();
		if (newSize >= 0) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
			if (resizeListener != null) {
				resizeListener.onTextResize(this, oldSize, newSize);
			}
		}
	}

	/**
	 * The shrink-to-fit state of a text view: its largest and smallest sizes, and whether its text
	 * must be fitted again at the next layout. The views of this kind hand their hooks to it.
	 */
	static final class TextFitter {
		private final TextView view;
		float maxTextSize;
		float minTextSize;
		private boolean needsResize = false;

		TextFitter(TextView view) {
			this.view = view;
			maxTextSize = view.getTextSize();
			// 8 sp in pixels.
			minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
					view.getResources().getDisplayMetrics());
		}

		/** The size set on the view is the largest it uses. */
		void onTextSizeSet() {
			maxTextSize = view.getTextSize();
			request();
		}

		void request() {
			needsResize = true;
			view.requestLayout();
			view.invalidate();
		}

		void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (w != oldw || h != oldh) {
				needsResize = true;
			}
		}

		boolean isDue(boolean layoutChanged) {
			return layoutChanged || needsResize;
		}

		/** The size the text fits at; -1 when the view keeps its size (or has none yet). */
		float fit() {
			float newSize = fitTextSize(view, maxTextSize, minTextSize);
			needsResize = false;
			return newSize != view.getTextSize() ? newSize : -1;
		}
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
		int high = (int) Math.ceil(maxSize);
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
