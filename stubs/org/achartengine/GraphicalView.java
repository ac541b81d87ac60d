// Stand-in for the AChartEngine charting library: a View that draws a CategorySeries as pie
// slices in its renderer's colours, with optional category labels and values (no legend, no
// panning or clicks). When drawn without a layout (straight onto another canvas) it fills that
// canvas.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Sums the non-negative values of the first min(entries, slice renderers) entries, then sweeps
 * each entry's share of 360 degrees from the start angle on a centred circle whose radius is 35%
 * of the shorter side, times the renderer's scale and capped at half that side; nothing is drawn
 * when the total is zero.
 */
public class GraphicalView extends View {

	private final CategorySeries series;
	private final DefaultRenderer renderer;
	private final Paint paint = new Paint();
	private final Rect bounds = new Rect();
	private final RectF oval = new RectF();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
		super(context);
		this.series = series;
		this.renderer = renderer;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getWidth() > 0 && getHeight() > 0) {
			bounds.set(0, 0, getWidth(), getHeight());
		} else if (!canvas.getClipBounds(bounds)) {
			return;
		}

		int count = Math.min(series.getItemCount(), renderer.getSeriesRendererCount());
		double total = 0;
		for (int i = 0; i < count; i++) {
			total += Math.max(0, series.getValue(i));
		}
		if (total <= 0) {
			return;
		}

		float radius = Math.min(bounds.width(), bounds.height()) * 0.35f * renderer.getScale();
		radius = Math.min(radius, Math.min(bounds.width(), bounds.height()) / 2f);
		float cx = bounds.exactCenterX();
		float cy = bounds.exactCenterY();
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		paint.reset();
		paint.setAntiAlias(renderer.isAntialiasing());
		paint.setStyle(Paint.Style.FILL);
		float angle = renderer.getStartAngle();
		for (int i = 0; i < count; i++) {
			float sweep = (float) (Math.max(0, series.getValue(i)) / total * 360);
			paint.setColor(renderer.getSeriesRendererAt(i).getColor());
			canvas.drawArc(oval, angle, sweep, true, paint);

			if (renderer.isShowLabels() || renderer.isDisplayValues()) {
				String text = renderer.isShowLabels() ? series.getCategory(i) : "";
				if (renderer.isDisplayValues()) {
					text = (text.length() > 0 ? text + " " : "") + series.getValue(i);
				}
				double middle = Math.toRadians(angle + sweep / 2);
				textPaint.setTextSize(radius / 6);
				canvas.drawText(text, cx + (float) Math.cos(middle) * radius * 1.15f, cy + (float) Math.sin(middle) * radius * 1.15f, textPaint);
			}
			angle += sweep;
		}
	}
}
