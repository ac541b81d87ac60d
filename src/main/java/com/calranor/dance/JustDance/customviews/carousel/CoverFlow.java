/*
 * Keeps the row's place as a float, position, counted in covers; layoutChildren places every child
 * from it. A drag changes position directly. A release, a tap or an animated setSelection starts
 * the Scroller through smoothScrollTo. computeScroll then moves position each frame until settle
 * puts it exactly on the target and reports it. Listener order for a gesture: onStartSelecting
 * when the drag starts, onTouchEnded on lift, then onItemSelected (only on change) and
 * onEndSelecting when the row comes to rest. populate rebuilds the children whenever the adapter
 * changes.
 */
package com.calranor.dance.JustDance.customviews.carousel;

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

/**
 * A horizontal row of covers with the selected one in the middle. The user drags or flings the
 * row and it comes to rest on a cover; a tap on a cover reports it and brings it to the middle.
 */
public class CoverFlow extends CoverAdapterView<Adapter>
{
	public interface OnScrollToChildListener
	{
		/** The row starts moving to the child; distance is in pixels, 0 when it is centred. */
		void onScrollToChild(int coverFlowIndex, int distance);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams
	{
		public LayoutParams(int width, int height)
		{
			super(width, height);
		}
	}

	/** Scroller units per cover. */
	private static final int SCALE = 1000;
	/**
	 * Length in milliseconds of every animated move to a cover.
	 */
	private static final int SETTLE_DURATION = 300;

	private Adapter adapter;
	private int spacing;
	/** The scroll position in covers: 0 centres the first cover. */
	private float position;
	/**
	 * -1 means no animated move is under way, and computeScroll then does nothing.
	 */
	private int settleTarget = -1;
	private final Scroller scroller;
	private final int touchSlop;
	private float downX;
	private float lastX;
	private boolean dragging;
	private VelocityTracker velocityTracker;
	private OnScrollToChildListener scrollToChildListener;

	private final DataSetObserver dataSetObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			populate();
		}

		@Override
		public void onInvalidated()
		{
			populate();
		}
	};

	public CoverFlow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter()
	{
		return adapter;
	}

	@Override
	public void setAdapter(Adapter newAdapter)
	{
		// The old adapter is detached so its changes no longer rebuild this view.
		if (adapter != null)
			adapter.unregisterDataSetObserver(dataSetObserver);
		adapter = newAdapter;
		if (adapter != null)
			adapter.registerDataSetObserver(dataSetObserver);
		populate();
	}

	public void setSpacing(int spacingInPixels)
	{
		spacing = spacingInPixels;
		requestLayout();
	}

	public void setOnScrollToChildListener(OnScrollToChildListener listener)
	{
		scrollToChildListener = listener;
	}

	public boolean isScrolling()
	{
		return dragging || !scroller.isFinished();
	}

	/** Ends any movement at once, on the nearest cover. */
	public void stop()
	{
		// Only a running animation is cut short; a drag in progress is left alone.
		if (!scroller.isFinished())
		{
			scroller.forceFinished(true);
			settle(nearest());
		}
	}

	public void setSelection(int index)
	{
		setSelection(index, false);
	}

	public void setSelection(int index, boolean animate)
	{
		if (getCount() == 0)
			return;
		// An index out of range goes to the nearer end, e.g. 7 with 5 covers becomes 4.
		index = clamp(index);
		if (animate)
		{
			scrollToChild(index);
			return;
		}
		scroller.forceFinished(true);
		position = index;
		layoutChildren();
		if (index != selectedPosition)
		{
			selectedPosition = index;
			if (onItemSelectedListener != null)
				onItemSelectedListener.onItemSelected(this, getChildAt(index), index, index);
		}
	}

	private int getCount()
	{
		return adapter == null ? 0 : adapter.getCount();
	}

	private int clamp(int index)
	{
		return Math.max(0, Math.min(getCount() - 1, index));
	}

	private int nearest()
	{
		// Example: position 2.6 rounds to cover 3.
		return clamp(Math.round(position));
	}

	/** Builds one child a cover, reusing the children there were as convert views. */
	private void populate()
	{
		int count = getCount();
		// The old children are kept before removal so the adapter can reuse the one at the same
		// index.
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++)
			old[i] = getChildAt(i);
		removeAllViewsInLayout();
		for (int i = 0; i < count; i++)
		{
			View child = adapter.getView(i, i < old.length ? old[i] : null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			addViewInLayout(child, i, params != null ? params : generateDefaultLayoutParams(), true);
		}
		// A selection still in range is kept; otherwise it is clamped, e.g. 9 after the list
		// shrinks to 4 covers becomes 3, and -1 with covers present becomes 0.
		if (count == 0)
			selectedPosition = -1;
		else if (selectedPosition < 0 || selectedPosition >= count)
			selectedPosition = clamp(selectedPosition);
		position = Math.max(selectedPosition, 0);
		requestLayout();
		invalidate();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Height is the tallest child plus the padding; the width comes from the spec alone.
		int height = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		layoutChildren();
	}

	private int itemStep()
	{
		// Every cover is taken to be as wide as the first, e.g. a 200 px cover with 20 px spacing
		// gives a 220 px step.
		return (getChildCount() > 0 ? getChildAt(0).getMeasuredWidth() : 0) + spacing;
	}

	private void layoutChildren()
	{
		int centerX = getWidth() / 2;
		int step = itemStep();
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			// Child i is centred (i - position) steps from the view's centre. Example: centreX
			// 540, step 220, position 1.5, child 2 of width 200 gives left = 540 + 110 - 100 =
			// 550.
			int left = Math.round(centerX + (i - position) * step - width / 2f);
			child.layout(left, getPaddingTop(), left + width, getPaddingTop() + child.getMeasuredHeight());
		}
		invalidate();
	}

	private void scrollToChild(int index)
	{
		if (scrollToChildListener != null)
			scrollToChildListener.onScrollToChild(index, Math.round(Math.abs(index - position) * itemStep()));
		smoothScrollTo(index);
	}

	private void smoothScrollTo(int index)
	{
		settleTarget = index;
		// The Scroller works in whole numbers, so covers are scaled by SCALE: moving from 1.5 to 3
		// starts at 1500 with dx 1500.
		scroller.startScroll(Math.round(position * SCALE), 0, Math.round((index - position) * SCALE), 0, SETTLE_DURATION);
		postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll()
	{
		if (settleTarget < 0)
			return;
		if (scroller.computeScrollOffset())
		{
			position = scroller.getCurrX() / (float) SCALE;
			layoutChildren();
			postInvalidateOnAnimation();
		}
		else
		{
			// When the Scroller is done, settle lands exactly on the target and drops any
			// rounding.
			settle(settleTarget);
		}
	}

	/** The row has come to rest on index. */
	private void settle(int index)
	{
		settleTarget = -1;
		position = index;
		layoutChildren();
		View view = getChildAt(index);
		// onItemSelected fires only on a change, but onEndSelecting fires on every rest.
		if (index != selectedPosition)
		{
			selectedPosition = index;
			if (onItemSelectedListener != null)
				onItemSelectedListener.onItemSelected(this, view, index, index);
		}
		if (onItemSelectedListener != null)
			onItemSelectedListener.onEndSelecting(this, view, index, index);
	}

	private void startDragging()
	{
		dragging = true;
		// Catching a moving row ends its animation and cancels its pending settle.
		scroller.forceFinished(true);
		settleTarget = -1;
		// Stops a scrolling parent from taking over the horizontal drag.
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		if (onItemSelectedListener != null)
			onItemSelectedListener.onStartSelecting(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			// Children keep their touches until the finger moves sideways past the touch slop, so
			// taps on covers still reach them.
			downX = lastX = event.getX();
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging && Math.abs(event.getX() - downX) > touchSlop)
		{
			lastX = event.getX();
			startDragging();
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (getCount() == 0)
			return false;
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);

		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				// A touch on a row that is still moving catches it at once, with no slop.
				if (!scroller.isFinished())
					startDragging();
				break;

			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(event.getX() - downX) > touchSlop)
					startDragging();
				if (dragging && itemStep() > 0)
				{
					// A finger moving right lowers position; e.g. +110 px with a 220 px step moves
					// back half a cover. The result stays within [0, count - 1].
					position = Math.max(0, Math.min(getCount() - 1, position - (event.getX() - lastX) / itemStep()));
					layoutChildren();
				}
				lastX = event.getX();
				break;

			case MotionEvent.ACTION_UP:
				velocityTracker.computeCurrentVelocity(1000);
				if (dragging)
				{
					dragging = false;
					// A fling carries the row on by a quarter of a second of its speed.
					float carried = itemStep() > 0 ? velocityTracker.getXVelocity() / 4 / itemStep() : 0;
					smoothScrollTo(clamp(Math.round(position - carried)));
				}
				else
				{
					// A lift without a drag counts as a tap.
					tapAt(event.getX());
				}
				endTouch();
				break;

			case MotionEvent.ACTION_CANCEL:
				if (dragging)
				{
					dragging = false;
					// A cancelled drag goes to the nearest cover, with no fling.
					smoothScrollTo(nearest());
				}
				endTouch();
				break;
		}
		return true;
	}

	private void endTouch()
	{
		// The tracker is released on every up or cancel and obtained afresh on the next event.
		velocityTracker.recycle();
		velocityTracker = null;
		if (onItemSelectedListener != null)
			onItemSelectedListener.onTouchEnded(this);
	}

	private void tapAt(float x)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			// The hit test uses x alone; a tap in the gap between covers hits nothing.
			if (x >= child.getLeft() && x < child.getRight())
			{
				if (onItemClickListener != null)
					onItemClickListener.onItemClick(this, child, i, i);
				// A tap on the selected cover is only reported; any other cover is also brought to
				// the middle.
				if (i != selectedPosition)
					scrollToChild(i);
				return;
			}
		}
	}
}
