/*
 * Callback contract through which carousels report scroll start and end, item selection, item
 * highlight with scrolling and active flags, and touch end.
 */
package com.calranor.dance.JustDance.customviews.carousel;

import com.calranor.dance.JustDance.data.MSVTrackInfo;

public interface MSVCarouselListener
{
	public void onCarouselScrollingStarted(MSVCarousel carousel);
	public void onCarouselScrollingEnded(MSVCarousel carousel);
	public void onCarouselItemSelect(MSVCarousel carousel, MSVTrackInfo info);
	public void onCarouselItemHighlight(MSVCarousel carousel, MSVTrackInfo info, boolean scrolling, boolean active);
	public void onCarouselTouchEnded(MSVCarousel carousel);
}
