// Stand-in for the taptwo ViewFlow library: a horizontal pager that shows one page of an
// Adapter at a time, switched by swiping or by code, and tells a listener and a
// CircleFlowIndicator which page is current.
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

public class ViewFlow extends ViewGroup {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private static final int SNAP_DURATION = 300;

	private final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private Adapter adapter;
	private ViewSwitchListener switchListener;
	private CircleFlowIndicator indicator;
	private int currentScreen = 0;
	private int targetScreen = -1;
	private VelocityTracker velocityTracker;
	private float lastMotionX;
	private float downX;
	private boolean dragging = false;

	// Steps a running scroll each animation frame; ends it on the target page.
	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postOnAnimation(this);
			} else {
				finishScroll();
			}
		}
	};

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	public void setAdapter(Adapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(dataObserver);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		currentScreen = 0;
		populate();
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		switchListener = listener;
	}

	public void setFlowIndicator(CircleFlowIndicator flowIndicator) {
		indicator = flowIndicator;
		if (indicator != null) {
			indicator.setViewFlow(this);
		}
	}

	/**
	 * Shows the page at once, without animation or listener call.
	 */
	public void setSelection(int position) {
		removeCallbacks(scrollStep);
		scroller.forceFinished(true);
		targetScreen = -1;
		currentScreen = clamp(position);
		if (getWidth() > 0) {
			scrollTo(currentScreen * getWidth(), 0);
		}
		updateIndicator();
	}

	public int getSelectedItemPosition() {
		return currentScreen;
	}

	/**
	 * Animates to a page; speed is in pixels per millisecond.
	 */
	public void scrollToScreen(int whichScreen, float speed) {
		whichScreen = clamp(whichScreen);
		int dx = whichScreen * getWidth() - getScrollX();
		int duration = speed > 0 ? (int) (Math.abs(dx) / speed) : SNAP_DURATION;
		startScroll(whichScreen, Math.max(100, Math.min(duration, 1000)));
	}

	/**
	 * One page to the left; false when already on the first page.
	 */
	public boolean scrollLeft(int speed) {
		if (currentScreen <= 0) {
			return false;
		}
		scrollToScreen(currentScreen - 1, speed);
		return true;
	}

	/**
	 * Stops a running scroll at its end page.
	 */
	public void killScroll() {
		removeCallbacks(scrollStep);
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
			scrollTo(scroller.getFinalX(), 0);
		}
		finishScroll();
	}

	int getPageCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	private int clamp(int screen) {
		return Math.max(0, Math.min(screen, getPageCount() - 1));
	}

	private void populate() {
		removeAllViewsInLayout();
		int count = getPageCount();
		for (int i = 0; i < count; i++) {
			// Every page is built at once, each with a null convertView, unlike the library's
			// ViewFlow, which keeps only the current page and a few neighbours as children and
			// passes recycled views back to getView.
			View page = adapter.getView(i, null, this);
			LayoutParams params = page.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(page, -1, params, true);
		}
		currentScreen = clamp(currentScreen);
		requestLayout();
		invalidate();
		if (indicator != null) {
			indicator.requestLayout();
		}
		updateIndicator();
	}

	private void startScroll(int whichScreen, int duration) {
		targetScreen = whichScreen;
		int dx = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, duration);
		removeCallbacks(scrollStep);
		postOnAnimation(scrollStep);
	}

	private void finishScroll() {
		if (targetScreen < 0) {
			return;
		}
		int previous = currentScreen;
		currentScreen = targetScreen;
		targetScreen = -1;
		updateIndicator();
		if (previous != currentScreen && switchListener != null) {
			switchListener.onSwitched(getChildAt(currentScreen), currentScreen);
		}
	}

	/**
	 * The indicator is only redrawn here and is told nothing while a scroll runs, unlike the
	 * library, where ViewFlow reports each scroll and switch to its indicator through onScrolled
	 * and onSwitched.
	 */
	private void updateIndicator() {
		if (indicator != null) {
			indicator.invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, i * width + width, child.getMeasuredHeight());
		}
		if (scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastMotionX = event.getX();
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > touchSlop) {
				dragging = true;
				lastMotionX = event.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getPageCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			removeCallbacks(scrollStep);
			scroller.forceFinished(true);
			targetScreen = -1;
			downX = lastMotionX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			float x = event.getX();
			int max = (getPageCount() - 1) * getWidth();
			int scrollX = Math.max(0, Math.min(max, getScrollX() + (int) (lastMotionX - x)));
			scrollTo(scrollX, 0);
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getXVelocity();
			int whichScreen = getWidth() > 0 ? (getScrollX() + getWidth() / 2) / getWidth() : currentScreen;
			if (velocity > minFlingVelocity && whichScreen >= currentScreen) {
				whichScreen = currentScreen - 1;
			} else if (velocity < -minFlingVelocity && whichScreen <= currentScreen) {
				whichScreen = currentScreen + 1;
			}
			startScroll(clamp(whichScreen), SNAP_DURATION);
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}
}
