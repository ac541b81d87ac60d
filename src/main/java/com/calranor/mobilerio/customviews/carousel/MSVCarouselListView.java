/*
 * Keeps one row of a vertical list of horizontal carousels marked as current and reports it
 * through the adapter's listener. Each row view's tag must be an MSVCarousel and the adapter must
 * be an MSVCarouselListAdapter, because both are cast without checks. Every row is taken to have
 * the first child's height. onScroll and onScrollStateChanged pick the row under the list's
 * vertical centre from the pixel scroll offset, and onLayout picks the first row after setAdapter,
 * or the row of the chosen category after categorySelected. scrollToCategory and categorySelected
 * set ignoreScroll, which silences onScroll until the scroll state returns to idle.
 */
package com.calranor.mobilerio.customviews.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.data.MSVTrackInfo;

public class MSVCarouselListView extends ListView implements AbsListView.OnScrollListener
{
	/**
	 * While true, onScroll reports nothing and leaving idle does not clear highlights; only
	 * reaching SCROLL_STATE_IDLE resets it.
	 */
	private boolean ignoreScroll = false;
	
	/**
	 * Last state seen by onScrollStateChanged, so that a change away from idle can be detected.
	 */
	private int currentState = OnScrollListener.SCROLL_STATE_IDLE;
	
	private float lastY;
	private float lastX;
	
	/**
	 * Sums of absolute per-move deltas since ACTION_DOWN, not net displacement.
	 */
	private float yDistance, xDistance;
	
	private boolean firstRun;
	
	/**
	 * Set by categorySelected so the next layout with children highlights the row whose category
	 * id equals lastCategory.
	 */
	private boolean restart;
	
	private String lastCategory;
	
	public MSVCarouselListView(Context context) 
    {
	    super(context);
	    init();
    }
	
	public MSVCarouselListView(Context context, AttributeSet attrs) 
    {
	    super(context, attrs);
	    init();
    }
	
	/**
	 * Registers the view as its own scroll listener; setting a different OnScrollListener later
	 * would stop all row tracking.
	 */
	public void init()
	{
		this.setCacheColorHint(0);
		this.setBackgroundColor(0x00000000);
		this.setBackgroundResource(R.drawable.carousel_bg);
		this.setDivider(null);
		this.setDividerHeight(0);
		
		this.setOnScrollListener(this);
		
		this.setVerticalFadingEdgeEnabled(true);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// Makes the next layout that has children highlight the first row.
		firstRun = true;
		restart = false;
		super.setAdapter(adapter);
	}
	
	//Leave mostly horizontal drags to the child views
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		
		 switch (e.getAction()) {
          case MotionEvent.ACTION_DOWN:
              xDistance = yDistance = 0f;
              lastX = e.getX();
              lastY = e.getY();
              break;
          case MotionEvent.ACTION_MOVE:
              final float curX = e.getX();
              final float curY = e.getY();
              // Moves of (+5,+2) and then (-4,+3) give xDistance 9 and yDistance 5, so the list
              // does not intercept and the child carousel keeps the drag.
              xDistance += Math.abs(curX - lastX);
              yDistance += Math.abs(curY - lastY);
              lastX = curX;
              lastY = curY;
              if (xDistance > yDistance)
                  return false;
	         }
	
	   return super.onInterceptTouchEvent(e);
	}
	
	@Override 
	public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Only user scrolling is reported here; each report calls endScroll on the adapter and
		// passes useShortDelay true.
		if (ignoreScroll)
			return;
		
		if (getChildCount() == 0)
			return;
		
		View v = this.getChildAt(0);
		// Absolute scroll offset in pixels: first visible position 2, row height 300 and child top
		// -120 give 720.
		int scrolly = -v.getTop() + getFirstVisiblePosition() * v.getHeight();
		
		int currentIndex = -1;
		int count = this.getAdapter().getCount();
		
		// Within 10 px of either end the first or last row is chosen, since those rows can never
		// reach the centre. Otherwise, with scrolly 720, list height 600 and row height 300: (720
		// + 300) / 300 - 0.5 = 2.9, which rounds to row 3, the row covering pixel 1020.
		if (scrolly <= 10)
			currentIndex = 0;
		else if (scrolly >= count * v.getHeight() - this.getHeight() - 10)
			currentIndex = count - 1;
		else
			currentIndex = (int)Math.round((scrolly + this.getHeight() * 0.5f) / v.getHeight() - 0.5f);
		
		//Get current visible carousel
		MSVCarousel car = (MSVCarousel) this.getChildAt(currentIndex - getFirstVisiblePosition()).getTag();
		// The centre row's index is turned into a child index by subtracting the first visible
		// position.
		MSVTrackInfo track = car.getCurrentTrack();
		
		((MSVCarouselListAdapter)getAdapter()).endScroll();
		
		((MSVCarouselListAdapter)getAdapter()).getListener().onCarouselItemHighlight(car, track, true, true);
	}
	
	@Override
	public void onScrollStateChanged (AbsListView view, int scrollState)
	{
		// At rest, exactly one visible row (compared by reference) is made active, and it is
		// highlighted only if no carousel is still scrolling sideways.
		if (scrollState == SCROLL_STATE_IDLE)
		{
			ignoreScroll = false;
			
			if (getChildCount() > 0)
			{
				View v = this.getChildAt(0);
				int scrolly = -v.getTop() + getFirstVisiblePosition() * v.getHeight();
			
				int currentIndex = -1;
				int count = this.getAdapter().getCount();
				
				if (scrolly <= 10)
					currentIndex = 0;
				else if (scrolly >= count * v.getHeight() - this.getHeight() - 10)
					currentIndex = count - 1;
				else
					currentIndex = (int)Math.round((scrolly + this.getHeight() * 0.5f) / v.getHeight() - 0.5f);
				
				//Check if a carousel is still scrolling horizontally
				boolean horizontalScrolling = ((MSVCarouselListAdapter)getAdapter()).isScrolling();
				
				//Get current visible carousel
				MSVCarousel car = (MSVCarousel) this.getChildAt(currentIndex - getFirstVisiblePosition()).getTag();
				MSVTrackInfo track = car.getCurrentTrack();
				
				for (int i = 0; i < getChildCount(); i++)
				{
					MSVCarousel car2 = (MSVCarousel) this.getChildAt(i).getTag();
					boolean current = car2 == car;
					
					car2.setActive(current);
					car2.setHighlighted(current && ! horizontalScrolling);
				}
	
				((MSVCarouselListAdapter)getAdapter()).getListener().onCarouselItemHighlight(car, track, horizontalScrolling, true);
			}
		}
		else if (!ignoreScroll && currentState == OnScrollListener.SCROLL_STATE_IDLE)
		{	
			// Runs only when user scrolling leaves idle; programmatic scrolls set ignoreScroll and
			// handle the active rows themselves in scrollToCategory.
			for (int i = 0; i < getChildCount(); i++)
			{
				MSVCarousel car = (MSVCarousel) this.getChildAt(i).getTag();
	
				car.setActive(false);
				car.setHighlighted(false);
			}
		}
		
		// Stored last so that the check above compares against the previous state.
		currentState = scrollState;
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// The first child, not the centre row, is highlighted, and it is reported with
		// useShortDelay false.
		if (firstRun && getChildCount() != 0)
		{
			firstRun = false;
			
			//Get current visible carousel
			MSVCarousel car = (MSVCarousel) this.getChildAt(0).getTag();
			MSVTrackInfo track = car.getCurrentTrack();
			
			car.setActive(true);
			car.setHighlighted(true);
			
			((MSVCarouselListAdapter)getAdapter()).getListener().onCarouselItemHighlight(car, track, false, true);
		}
		else if(restart && getChildCount() != 0 )
		{
			restart = false;
			
			// Every visible row with a matching category id is activated and reported; if none
			// matches, nothing is highlighted.
			for(int i =0; i < getChildCount(); i++)
			{
				MSVCarousel car = (MSVCarousel) this.getChildAt(i).getTag();
				if(car.getCategory().getId().equals(lastCategory))
				{
					MSVTrackInfo track = car.getCurrentTrack();
					
					car.setActive(true);
					car.setHighlighted(true);
					
					((MSVCarouselListAdapter)getAdapter()).getListener().onCarouselItemHighlight(car, track, false, true);
				}
			}
		}
	}

	/**
	 * Indexes of count or more wrap to 0. Inner rows are centred and clamped to at least 11 px
	 * from either end so the 10 px end zones in onScroll don't pick an end row. With 5 rows of 300
	 * and a list of 600, index 2 targets 2.5 * 300 - 300 = 450.
	 */
	public void scrollToCategory(int index, boolean immediate)
	{			
		if (getChildCount() == 0)
		{
			return;
		}
		
		View v = this.getChildAt(0);
		int count = this.getAdapter().getCount();
		
		if (index >= count)
		{
			index = 0;
		}
		
		int target = 0;
		if (index == 0)
			target = 0;
		else if (index == this.getAdapter().getCount() - 1)
			target = count * v.getHeight() - this.getHeight();
		else
			target = (int)Math.max(11, Math.min(count * v.getHeight() - this.getHeight() - 11, (int)((index + 0.5f) * v.getHeight() - this.getHeight() * 0.5f)));
		
		int current = getFirstVisiblePosition() * v.getHeight() - v.getTop();
		
		if (current == target)
			return;
		
		// Only rows with the target index become active; the others are also unhighlighted, and
		// the target's highlight is left as it is.
		for (int i = 0; i < getChildCount(); i++)
		{
			MSVCarousel car = (MSVCarousel) this.getChildAt(i).getTag();
			car.setActive(car.getCategoryIndex() == index);
			
			if (car.getCategoryIndex() != index)
				car.setHighlighted(false);
		}

		ignoreScroll = true;
		
		// Duration is 1 ms per pixel when immediate, otherwise 3 ms per pixel, so 450 px takes 450
		// or 1350 ms.
		this.smoothScrollBy(target - current, immediate ? 1 * Math.abs(target - current) : 3 * Math.abs(target - current));
	}
	
    /**
     * Maps an adapter position to its child view, or null when that position is off screen.
     */
    public View getViewByPosition(int pos) 
    {
        final int firstListItemPosition = this.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + this.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition )
        {
            return null ;
        }
        else
        {
            final int childIndex = pos - firstListItemPosition;
            return this.getChildAt(childIndex) ;
        }
    }

	
	/**
	 * Clears firstRun so the first-row highlight cannot take precedence over the category's row at
	 * the next layout.
	 */
	public void categorySelected (String category)
	{
		lastCategory = category;
		restart = true;
		firstRun = false;
		ignoreScroll = true;
	}
	
	
}
