/*
 * A vertical list of song rows that leaves mostly horizontal drags to the child carousels. From
 * each down event it adds up the absolute movement on each axis and declines to intercept while
 * horizontal movement exceeds vertical.
 */
package com.calranor.dance.JustDance.customviews.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.calranor.dance.JustDance.customviews.MSVRecyclerView;

public class SongSelectionRecyclerView extends MSVRecyclerView {
    private float mLastX, mLastY;
    private float mDistanceX, mDistanceY;

    public SongSelectionRecyclerView(Context context) {
        this(context, null);
    }

    public SongSelectionRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SongSelectionRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Off-screen rows are cached rather than recycled, so their holders stay bound and
        // registered with the adapter.
        setItemViewCacheSize(Integer.MAX_VALUE);
        setVerticalFadingEdgeEnabled(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDistanceX = mDistanceY = 0;
                mLastX = e.getX();
                mLastY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float x = e.getX();
                final float y = e.getY();
                // Absolute deltas are summed, so moves of (+5, +1) then (-4, +2) total 9
                // horizontal against 3 vertical and the gesture is not intercepted.
                mDistanceX += Math.abs(x - mLastX);
                mDistanceY += Math.abs(y - mLastY);
                mLastY = y;
                mLastX = x;
                // leave mostly horizontal gestures to the child carousels
                if (mDistanceX > mDistanceY)
                    return false;
        }

        // Down events, and moves that are at least as vertical as horizontal, fall through to the
        // list's own interception, which may begin a vertical scroll.
        return super.onInterceptTouchEvent(e);
    }
}
