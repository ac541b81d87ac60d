/*
 * Vertical LinearLayoutManager that keeps items centred in the RecyclerView instead of aligned to
 * its top. Both scrollToPosition and smoothScrollToPosition aim to put the target's centre at the
 * parent's centre; the smooth path uses an inner LinearSmoothScroller whose fit calculation does
 * the centring and stops at the list ends. The helper queries measure visible children against
 * getHeight(), so they only give useful answers after layout. Top and bottom checks count as
 * snapped, because the first and last items cannot reach the centre.
 */
package com.calranor.dance.JustDance.customviews.carousel;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

//Custom LayoutManager that centers the children
public class CenterSnapLinearLayoutManager extends LinearLayoutManager {

    public CenterSnapLinearLayoutManager(Context context) {
        super(context);
    }

    public CenterSnapLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CenterSnapLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    //Returns true if the layout is scrolled to the top
    public boolean isAtTop() {
        // With no children laid out the list counts as at the top.
        boolean result = true;

        if (getChildCount() > 0) {
            View child = this.findViewByPosition(0);
            if (child == null || child.getTop() != 0) {
                result = false;
            }
        }

        return result;
    }

    //Returns true if the layout is scrolled to the bottom
    public boolean isAtBottom() {
        boolean result = true;

        if (getChildCount() > 0) {
            View child = this.findViewByPosition(getItemCount() - 1);
            // A last child that is not laid out, or that extends past the bottom edge, means more
            // content is below.
            if (child == null || child.getBottom() > getHeight()) {
                result = false;
            }
        }

        return result;
    }

    //Returns the index of the child that is closest to the center
    public int getCenterChildIndex() {
        int result = -1;
        int distance = Integer.MAX_VALUE;

        int parentCenter = getHeight() / 2;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getHeight() > 0) {
                int childCenter = child.getTop() + (child.getHeight() / 2);
                int childDistance = Math.abs(parentCenter - childCenter);
                // Stops as soon as distance grows, which assumes children come top to bottom. With
                // height 1000 and 300-high children at tops 0, 300 and 600, the distances are 350,
                // 50 and 250, so the loop stops on the third child and returns the adapter
                // position of the second. Returns -1 when no child has height.
                if (childDistance >= distance) break;
                distance = childDistance;
                result = getPosition(child);
            }
        }

        return result;
    }

    //Returns true if no children need to move in order to reach the center
    public boolean isChildSnapped() {
        boolean result = true;

        if (isAtTop() || isAtBottom()) {
            return result;
        }

        int distance = Integer.MAX_VALUE;

        float parentCenter = (float) getHeight() / 2f;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int childHeight = child.getHeight();
            if (childHeight > 0) {
                float childCenter = (float)child.getTop() + ((float)childHeight / 2f);
                // The cast to int truncates, so a child whose centre is less than one pixel off
                // counts as distance 0 and snapped.
                int childDistance = (int) Math.abs(parentCenter - childCenter);
                if (childDistance >= distance) return false;
                if (childDistance == 0) return true;
                distance = childDistance;
            }
        }

        return false;
    }

    @Override
    public void scrollToPosition(int position) {
        int childCount = getChildCount();
        if (childCount > 0) {
            // The last child's height stands in for the target's height, so items of one uniform
            // height land exactly centred.
            View child = getChildAt(childCount - 1);
            float childHeight = (float)child.getHeight() / 2f;
            float parentCenter = (float) getHeight() / 2f;

            // The offset puts the target's top half its height above centre. For example, with
            // height 1000 and 200-high children the offset is 500 - 100 = 400.
            super.scrollToPositionWithOffset(position, (int)(parentCenter - childHeight));
        } else {
            super.scrollToPosition(position);
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // setTargetPosition must be called before startSmoothScroll hands the scroller over.
        RecyclerView.SmoothScroller smoothScroller = new CenterSnappedSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class CenterSnappedSmoothScroller extends LinearSmoothScroller {
        public CenterSnappedSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return CenterSnapLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            float center = boxStart + ((boxEnd - boxStart) / 2f);
            float halfChildHeight = (viewEnd - viewStart) / 2f;

            // Positive values move the view down and negative values move it up. With box 0..1000
            // and a view at 100..300, the centre is 500 and the half height is 100, so the result
            // is 500 - 100 - 100 = 300.
            int distance = (int) (center - halfChildHeight - viewStart);

            // If the first item is already flush with the top, or the last item is flush with the
            // bottom, no further scroll is asked for that way, so the ends are not pulled toward
            // the centre.
            View firstChild = findViewByPosition(0);
            View lastChild = findViewByPosition(CenterSnapLinearLayoutManager.this.getItemCount()-1);

            //Handle scrolling beyond the bounds
            if (distance > 0 && firstChild != null && firstChild.getTop() == 0) {
                distance = 0;
            }
            else if (distance < 0 && lastChild != null && lastChild.getBottom() == boxEnd) {
                distance = 0;
            }

            return distance;
        }

        @Override
        protected int calculateTimeForDeceleration(int dx) {
            // Dividing by 0.2 makes deceleration five times the linear scroll time for the same
            // distance, rounded up, which gives a slower settle.
            return (int) Math.ceil(calculateTimeForScrolling(dx) / 0.2);
        }

    }
}
