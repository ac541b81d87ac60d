/*
 * Supplies one carousel row per category to a vertical ListView and acts as the listener for every
 * carousel it creates, forwarding each event to an optional outer listener. Rows are recycled with
 * their carousel kept in the view tag, and rebound when the position or category changes. Across
 * events it tracks the active category and, while its row is on screen, that row's carousel.
 * Activating another category deactivates the old one either through its carousel or, when that
 * view has been recycled, directly on the category data. A scrolling flag is raised on scroll
 * start and lowered on touch end, scroll end or endScroll.
 */
package com.calranor.mobilerio.customviews.carousel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVCategoryTracks;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.utility.Log;

import java.util.List;

public class MSVCarouselListAdapter extends BaseAdapter implements MSVCarouselListener {

	private List<MSVCategoryTracks> items;

	private MSVCarouselListener myListener;

	private ListView myParent;

	private MSVCategoryTracks previousCategoryTracks = null;
	
	private MSVCarousel previousCarousel;
	
	private boolean isScrolling = false;

	public MSVCarouselListAdapter(ListView parentView, List<MSVCategoryTracks> items) {
		super();
		this.myParent = parentView;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		Context context = parent.getContext();
		// Wraps the position around the category list; with 4 categories, position 6 uses category
		// 2.
		MSVCategoryTracks trackList = items.get(position % items.size());

		if (convertView == null) {
			v = MSVViewUtility.getLayoutInflater(context).inflate(R.layout.carousel_layout, null);

			// The carousel wraps the inflated row and is kept in its tag so recycled rows can
			// reuse it; this adapter receives all its events.
			MSVCarousel carousel = new MSVCarousel(context, trackList, ((RelativeLayout) v), position);
			carousel.setListener(this);
			v.setTag(carousel);
		} else {
			v = convertView;
			MSVCarousel carousel = (MSVCarousel) v.getTag();

			// Rebind a recycled carousel when it now shows another category or position
			if (carousel.getCategoryIndex() != position || carousel.getCategory() != trackList) {
				// If the recycled carousel was the active one it no longer is; if it now shows the
				// active category it becomes the active carousel again.
				carousel.setCategory(trackList);
				carousel.setCategoryIndex(position);
				if (carousel == previousCarousel) {
					previousCarousel = null;
				}
				if (trackList == previousCategoryTracks) {
					previousCarousel = carousel;
				}
			}
			// Stops any motion and refreshes the selected item after rebinding.
			carousel.stop();
			carousel.updateSelectedItem();
		}
		((MSVCarousel) v.getTag()).setActive(false);
		((MSVCarousel) v.getTag()).setHighlighted(false);
		
		// Show padlock on non-trial categories while in trial mode
		v.findViewById(R.id.padlockImage).setVisibility(MSVDanceRoom.getInstance().isInTrialMode() && !trackList.isTrialChannel() ? View.VISIBLE : View.GONE);
		
		return v;
	}

	/**
	 * Sets each on-screen carousel's index to -1, which matches no position, so the next getView
	 * rebinds each one.
	 */
	public void invalidateVisibleCarousels() {
		for (int i = 0; i < myParent.getChildCount(); i++) {
			View child = myParent.getChildAt(i);
	
			if (child == null) {
				Log.i("invalid", "no view");
			} else {
				MSVCarousel carousel = ((MSVCarousel) child.getTag());
				if (carousel == null) {
					Log.i("invalid", "no car");
				} else {
					carousel.setCategoryIndex(-1);
				}
			}
		}
	}

	public MSVCarouselListener getListener() {
		return myListener;
	}

	public void setListener(MSVCarouselListener aListener) {
		myListener = aListener;
	}

	@Override
	public void onCarouselScrollingStarted(MSVCarousel aCarousel) {
		Log.d("scrollStarted", "MSVCarouselListAdapter");

		isScrolling = true;
		// deactivate the previously active carousel
		if (previousCategoryTracks != aCarousel.getCategory()) {
			if (previousCategoryTracks != null) {
				if (previousCarousel != null) {
					previousCarousel.setActive(false);
				} else {
					// With no carousel on screen for the old category, its flag is cleared on the
					// data directly.
					previousCategoryTracks.setLastActive(false);
				}
			}
			previousCarousel = aCarousel;
			previousCategoryTracks = aCarousel.getCategory();
		}

		// The scrolled carousel always becomes active and loses its highlight while it moves.
		aCarousel.setActive(true);
		aCarousel.setHighlighted(false, 0);

		if (myListener != null) {
			myListener.onCarouselScrollingStarted(aCarousel);
		}

	}

	@Override
	public void onCarouselTouchEnded(MSVCarousel aCarousel) {
		Log.d("touchEnded", "MSVCarouselListAdapter");

		isScrolling = false;
		if (myListener != null) {
			myListener.onCarouselTouchEnded(aCarousel);
		}
	}

	@Override
	public void onCarouselScrollingEnded(MSVCarousel aCarousel) {
		Log.d("scrollEnded", "MSVCarouselListAdapter");

		isScrolling = false;
		// Highlights the carousel once movement stops and informs the outer listener before the
		// carousel sends its highlighted item.
		aCarousel.setHighlighted(true);
		if (myListener != null) {
			myListener.onCarouselScrollingEnded(aCarousel);
		}

		aCarousel.sendItemHighlighted(false);
	}

	@Override
	public void onCarouselItemSelect(MSVCarousel aCarousel, MSVTrackInfo aTrack) {
		Log.d("itemSelect", "MSVCarouselListAdapter");
		if (myListener != null) {
			myListener.onCarouselItemSelect(aCarousel, aTrack);
		}

	}

	@Override
	public void onCarouselItemHighlight(MSVCarousel aCarousel, MSVTrackInfo aTrack, boolean anIsStillScrollingFlag, boolean verticalScroll) {

		// Only a settled highlight, not one sent mid-scroll, moves the active category; highlights
		// during a scroll are only forwarded.
		if (!anIsStillScrollingFlag && previousCategoryTracks != aCarousel.getCategory()) {
			if (previousCategoryTracks != null) {
				if (previousCarousel != null) {
					previousCarousel.setActive(false);
				} else {
					previousCategoryTracks.setLastActive(false);
				}
			}
			previousCarousel = aCarousel;
			previousCategoryTracks = aCarousel.getCategory();

			aCarousel.setActive(true);
		}
		if (myListener != null) {
			myListener.onCarouselItemHighlight(aCarousel, aTrack, anIsStillScrollingFlag, verticalScroll);
		}
	}

	public void endScroll() {
		// Lets the owner clear the scrolling flag when no carousel event will.
		isScrolling = false;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setItems(List<MSVCategoryTracks> items) {
		this.items = items;
	}

	public boolean isScrolling() {
		return isScrolling;
	}

}
