// Stand-in for the taptwo ViewFlow library: a row of circles under a ViewFlow, one per page,
// the current page's circle filled.
package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleFlowIndicator extends View {

	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewFlow viewFlow;

	public CircleFlowIndicator(Context context) {
		this(context, null);
	}

	/**
	 * attrs goes only to the View constructor, and the colours and radius are fixed here, unlike
	 * the library's indicator, which reads its colours and radius from XML attributes.
	 */
	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 4 * context.getResources().getDisplayMetrics().density;
		activePaint.setColor(Color.WHITE);
		activePaint.setStyle(Paint.Style.FILL);
		inactivePaint.setColor(Color.WHITE);
		inactivePaint.setStyle(Paint.Style.STROKE);
		inactivePaint.setStrokeWidth(radius / 3);
	}

	void setViewFlow(ViewFlow flow) {
		viewFlow = flow;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = viewFlow == null ? 0 : viewFlow.getPageCount();
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 4 * radius);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 3 * radius);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewFlow == null) {
			return;
		}
		int count = viewFlow.getPageCount();
		float spacing = 4 * radius;
		float left = (getWidth() - count * spacing) / 2 + spacing / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			boolean active = i == viewFlow.getSelectedItemPosition();
			canvas.drawCircle(left + i * spacing, y, active ? radius : radius - radius / 6, active ? activePaint : inactivePaint);
		}
	}
}
