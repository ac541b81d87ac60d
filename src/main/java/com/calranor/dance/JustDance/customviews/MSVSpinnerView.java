/*
 * Draws a spinning three-quarter ring by working out its start angle from the uptime clock on
 * every draw and then asking for the next frame, so it turns once per TURN_MILLIS whatever the
 * frame rate. stop() clears the spinning flag and hides the view; after that onDraw draws nothing
 * and stops asking for frames.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading spinner: a three-quarter ring that turns once a second from the moment it is shown
 * until stop() hides it.
 */
public class MSVSpinnerView extends View {
	private static final long TURN_MILLIS = 1000;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcBounds = new RectF();
	/**
	 * Starts true, so the ring turns from the first draw with no start call.
	 */
	private boolean spinning = true;

	public MSVSpinnerView(Context context) {
		super(context);
		init();
	}

	public MSVSpinnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Color.WHITE);
	}

	/**
	 * Stops the turning and hides the spinner.
	 */
	public void stop() {
		spinning = false;
		setVisibility(INVISIBLE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!spinning) {
			return;
		}
		// The ring fits a square of the smaller content side, centred inside the padding; a zero
		// or negative size returns before any frame is posted.
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0) {
			return;
		}
		float stroke = size / 10f;
		paint.setStrokeWidth(stroke);
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
		// Inset by half the stroke so the thick stroke stays inside the square.
		arcBounds.set(left + stroke / 2, top + stroke / 2, left + size - stroke / 2, top + size - stroke / 2);
		// Example: uptime 12250 ms is 250 ms into a turn, giving 90 degrees.
		float angle = 360f * (SystemClock.uptimeMillis() % TURN_MILLIS) / TURN_MILLIS;
		canvas.drawArc(arcBounds, angle, 270, false, paint);
		// This request is what keeps the animation going; any return above ends it.
		postInvalidateOnAnimation();
	}
}
