/*
 * A vertical ListView of carousels that picks one child as the active carousel each time scrolling
 * settles, highlights it, and reports its current track to the adapter and to the adapter's
 * listener. When a drag is mostly horizontal, the list leaves the touch to the child, so a
 * carousel can scroll sideways. scrollToCategory and categorySelected set ignoreScroll, so the
 * next scroll-state change does not pick a carousel; after a smooth scroll, the fling and the idle
 * that ends it are both skipped. onLayout applies the first highlight after setAdapter, or the
 * restored category's highlight after categorySelected.
 */
package com.calranor.dance.JustDance.customviews.carousel;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVTrackInfo;

public class MSVCarouselListView extends ListView implements AbsListView.OnScrollListener
{
	public MSVCarouselListView(Context context)
	{
		super(context);
		init(context);
	}
	
	public MSVCarouselListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public void init(Context context)
	{
		// A zero cache color hint makes the list treat its background as transparent, so
		// carousel_bg shows through while scrolling.
		setCacheColorHint(0);
		setBackgroundColor(0);
		setBackgroundResource(R.drawable.carousel_bg);
		setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
		// One dp in pixels, taken from the display density: a density of 2.0 gives a 2 px divider.
		setDividerHeight((int)getResources().getDisplayMetrics().density);
		setOnScrollListener(this);
		setVerticalFadingEdgeEnabled(true);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// Each new adapter makes the next layout highlight the first child rather than a restored
		// category.
		firstRun = true;
		restart = false;
		super.setAdapter(adapter);
	}
	
	/**
	 * Distances are summed from the last ACTION_DOWN, and lastX and lastY are the previous pointer
	 * position.
	 */
	private float xDistance, yDistance, lastX, lastY;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch(ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				yDistance = xDistance = 0f;
				lastX = ev.getX();
				lastY = ev.getY();
			break;
			case MotionEvent.ACTION_MOVE:
				final float curX = ev.getX();
				final float curY = ev.getY();
				// Absolute deltas are summed, so back-and-forth motion counts fully: moves of
				// (+10,+2) then (-8,+3) give 18 against 5, and the list does not intercept.
				xDistance += Math.abs(curX - lastX);
				yDistance += Math.abs(curY - lastY);
				lastX = curX;
				lastY = curY;
				
				if(xDistance>yDistance)
				{
					//mostly horizontal movement: don't intercept,
					//so the child gets its touch event
					return false;
				}
			break;
		}
		
		// Down events and mostly vertical moves fall through to ListView's own interception logic.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		
	}

	private boolean ignoreScroll = false;
	private boolean ignoreUntilIdle = false;
	/**
	 * Holds the previous scroll state, which the else-branch below compares against.
	 */
	private int currentState = OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * Static, so every instance shares it; it is computed only while it is still zero.
	 */
	private static int offset = 0;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Only a settle to idle that is not suppressed chooses the active carousel.
		if(ignoreScroll == false && scrollState == OnScrollListener.SCROLL_STATE_IDLE)
		{
			int numCarousels = getChildCount();
			if(numCarousels>0)
			{
				int idx = -1;
				int scrollHeight = getHeight();
				int scrollWidth = getWidth()>>1;
				int middleHeight = scrollHeight>>1;
				// The 20 dp tolerance lets the first child win if its top is less than 20 dp above
				// the list, and the last child win if its bottom is less than 20 dp below it.
				int itemHeight = MSVViewUtility.dpToPixels(20, getContext());
				
				//compute the appropriate index depending on the current scroll records
				//check the first visible is desirable
				if(this.getFirstVisiblePosition() == 0)
				{
					//checking top visibility
					View firstChild = this.getChildAt(0);
					if(firstChild!=null)
					{
						Rect visibleRect = new Rect();
						firstChild.getHitRect(visibleRect);
						// At a density of 2, itemHeight is 40 px: a top of -30 picks index 0, and
						// a top of -50 does not.
						if(visibleRect!=null && visibleRect.top>-itemHeight)
						{
							idx = 0;
						}
					}
				}
				
				//check the last visible is desirable
				if(idx==-1 && this.getLastVisiblePosition() == this.getCount()-1)
				{
					//checking bottom visibility
					View lastChild = this.getChildAt(numCarousels-1);
					if(lastChild!=null)
					{
						Rect visibleRect = new Rect();
						lastChild.getHitRect(visibleRect);
						if(visibleRect!=null && visibleRect.bottom<scrollHeight+itemHeight)
						{
							// idx is a child index among the visible views, not an adapter
							// position.
							idx = numCarousels-1;
						}
					}
				}
				
				//use middle element if we don't have any better hit
				if(idx==-1)
				{
					Rect visibleRect = new Rect();
					// This fallback takes the child that contains the list's centre point; if none
					// does, idx stays -1, getChildAt(-1) returns null, and nothing is updated.
					for(int i=0; i<numCarousels; i++)
					{
						View childView = this.getChildAt(i);
						if(childView!=null)
						{
							childView.getHitRect(visibleRect);
							if(visibleRect!=null && visibleRect.contains(scrollWidth, middleHeight))
							{
								idx = i;
								break;
							}
						}
					}
				}
				
				// The adapter must be an MSVCarouselListAdapter; its isScrolling result blocks the
				// highlight while a carousel is moving sideways.
				MSVCarouselListAdapter listAdapter = (MSVCarouselListAdapter)this.getAdapter();
				boolean horizontalScrolling = listAdapter.isScrolling();
				
				View middleView = this.getChildAt(idx);
				if(middleView !=null)
				{
					//Update UI...
					MSVCarousel middleCarousel = (MSVCarousel)middleView.getTag();
					// A carousel with an empty category is skipped in favour of the previous
					// child, or the next child when it is the first one.
					if(middleCarousel.getCategory().isEmpty())
					{
						//this is the hidden carousel... we need to move to the other carousel
						if(idx>0)
							idx--;
						else
							idx++;

						//update the view and tag according to the new index
						middleView = this.getChildAt(idx);
						middleCarousel = (MSVCarousel)middleView.getTag();
					}
					MSVTrackInfo info = middleCarousel.getCurrentTrack();
					// A carousel with no current track is moved to its first item before its track
					// is read again.
					if(info==null)
					{
						middleCarousel.setSelection(0);
						info = middleCarousel.getCurrentTrack();
					}
					
					//loop thru the carousels to update their visual status
					for(int i=0; i<numCarousels; i++)
					{
						MSVCarousel carousel = (MSVCarousel)this.getChildAt(i).getTag();
						boolean active = carousel == middleCarousel;
						carousel.setActive(active);
						carousel.setHighlighted(active && !horizontalScrolling);
					}
					
					// The adapter and its listener receive the same arguments, with active always
					// true.
					listAdapter.onCarouselItemHighlight(middleCarousel, info, horizontalScrolling, true);
					listAdapter.getListener().onCarouselItemHighlight(middleCarousel, info, horizontalScrolling, true);
				}
			}
		}
		else if(ignoreScroll == false && currentState == OnScrollListener.SCROLL_STATE_IDLE)
		{
			// Scrolling has just started from idle without suppression, so every visible carousel
			// loses its active and highlight states until the next idle pick.
			int numCarousels = getChildCount();
			//turn off all carousel highlights
			for(int i=0; i<numCarousels; i++)
			{
				MSVCarousel carousel = (MSVCarousel)this.getChildAt(i).getTag();
				carousel.setActive(false);
				carousel.setHighlighted(false);
			}
		}
		// ignoreScroll suppresses one state change, or a smooth scroll's fling and the idle settle ending it.
		if(!ignoreUntilIdle || scrollState != OnScrollListener.SCROLL_STATE_FLING)
		{
			// For a smooth scroll, the fling keeps both flags set, then the following idle is
			// skipped by the first branch and clears them here.
			ignoreScroll = false;
			ignoreUntilIdle = false;
		}
		// The state is stored after handling so the next call compares against this one.
		currentState = scrollState;
	}

	/**
	 * firstRun is set by setAdapter; restart and lastCategory are set by categorySelected; each is
	 * consumed by the next layout that has children.
	 */
	private boolean firstRun;
	private boolean restart;
	private String lastCategory;
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		int numCarousels = getChildCount();
		// Only the listener is notified here, with scrolling false, not the adapter's own
		// onCarouselItemHighlight.
		if (firstRun && numCarousels != 0)
		{
			firstRun = false;
			MSVCarousel carousel = (MSVCarousel)this.getChildAt(0).getTag();
			MSVTrackInfo info = carousel.getCurrentTrack();
			carousel.setActive(true);
			carousel.setHighlighted(true);

			MSVCarouselListAdapter listAdapter = (MSVCarouselListAdapter)this.getAdapter();
			listAdapter.getListener().onCarouselItemHighlight(carousel, info, false, true);
		}
		else if(restart && numCarousels != 0)
		{
			// Every visible carousel whose category id matches lastCategory is highlighted; if
			// none is visible, the flag is still cleared.
			restart = false;
			for(int i=0 ; i<numCarousels; i++)
			{
				final MSVCarousel carousel = (MSVCarousel)this.getChildAt(i).getTag();
				if (carousel.getCategory().getId().equals(lastCategory))
				{
					final MSVTrackInfo info = carousel.getCurrentTrack();
					carousel.setActive(true);
					carousel.setHighlighted(true);

					MSVCarouselListAdapter listAdapter = (MSVCarouselListAdapter)this.getAdapter();
					listAdapter.getListener().onCarouselItemHighlight(carousel, info, false, true);
				}
			}
		}
	}
	
	/**
	 * index is compared with each carousel's category index and is also used as the list position
	 * to scroll to. The target's highlight is left as it was, and the other carousels lose theirs.
	 */
	public void scrollToCategory(int index, boolean quick)
	{
		int numCarousels = getChildCount();
		//activate the target carousel and turn off the other highlights
		for(int i=0; i<numCarousels; i++)
		{
			MSVCarousel carousel = (MSVCarousel)this.getChildAt(i).getTag();
			carousel.setActive(carousel.getCategoryIndex() == index);
			if(carousel.getCategoryIndex()!=index)
				carousel.setHighlighted(false);
		}
		
		// Keeps the scroll-state change this scroll causes from picking a carousel again.
		ignoreScroll = true;
		
		if(offset==0)
		{
			int itemHeight = MSVViewUtility.dpToPixels(180, getContext());
			int scrollHeight = getHeight();
			if(scrollHeight>0)
			{
				// Centres a 180 dp item: a height of 1200 px with 360 px items gives 420. While
				// the height is still 0, offset stays 0 and the item aligns to the top.
				offset = (scrollHeight - itemHeight) / 2;
			}
		}
		
		if(quick)
		{
			setSelectionFromTop(index, offset);
		}
		else
		{
			// Smooth scrolling is used only from API 11; ignoreUntilIdle keeps suppression active
			// through the fling.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			{
				ignoreUntilIdle = true;
				smoothScrollToPositionFromTop(index, offset);
			}
			else
				setSelectionFromTop(index, offset);
		}
	}
	
	/**
	 * With a first visible position of 5 and 4 children, positions 5 to 8 are on screen, and
	 * position 7 maps to child 2; anything off screen gives null.
	 */
	public View getViewByPosition(int pos)
	{
	    final int firstListItemPosition = getFirstVisiblePosition();
	    final int lastListItemPosition = firstListItemPosition + getChildCount() - 1;

	    if (pos < firstListItemPosition || pos > lastListItemPosition )
	    {
	        return null;
	    }
	    else
	    {
	        final int childIndex = pos - firstListItemPosition;
	        return getChildAt(childIndex);
	    }
	}

	/**
	 * Only records state: the next layout highlights the category, and the next scroll-state
	 * change is ignored.
	 */
	public void categorySelected(String categoryId)
	{
		restart = true;
		firstRun = false;
		lastCategory = categoryId;
		this.ignoreScroll = true;
	}
}
