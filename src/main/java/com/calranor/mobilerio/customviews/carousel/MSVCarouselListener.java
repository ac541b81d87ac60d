package com.calranor.mobilerio.customviews.carousel;

import com.calranor.mobilerio.data.MSVTrackInfo;

/**
 * An interface that is called by an MSVCarousel.
 */
public interface MSVCarouselListener
{
   /**
    * Called when an MSVCarousel has stopped scrolling.
    * 
    * @param carousel the carousel that has stopped scrolling
    */
   public void onCarouselScrollingEnded (MSVCarousel carousel);

   /**
    * Called when an MSVCarousel has started scrolling.
    * 
    * @param carousel the carousel that has started scrolling
    */   
   public void onCarouselScrollingStarted(MSVCarousel carousel);
   
   /**
    * Called when the active song of an MSVCarousel has changed.
    * 
    * This method must be very efficient! It gets called often!
    * 
    * @param carousel the carousel that has changed its active song
    */
   public void onCarouselItemHighlight (MSVCarousel carousel, MSVTrackInfo trackInfo, boolean useShortDelay, boolean allowSlowImageLoading );
   
   /**
    * Called when the active item of an MSVCarousel has been selected.
    * 
    * This method gets called when the touch on an active item of an MSVCarousel
    * has ended and the scrolling has stopped.
    * 
    * @param carousel the carousel where the active item was selected
    */
   public void onCarouselItemSelect (MSVCarousel carousel, MSVTrackInfo track);
   
   /**
    * Called when the touch of an MSVCarousel has ended.
    * 
    * @param carousel the carousel where the touch has ended.
    */  
   public void onCarouselTouchEnded (MSVCarousel carousel);
}
