/*
 * Backs a vertical ListView in which each row is an MSVCarousel for one category. getView inflates
 * rows, reuses a row's carousel through its view tag, rebinds the carousel when its position or
 * category changes, and switches between the cover flow and the empty placeholder. The adapter is
 * also every carousel's listener. It tracks the active row in selectedCarousel and
 * previousCategoryTracks and deactivates the old row when scrolling starts in another row, or when
 * a final highlight comes from one. Each event is then passed to an optional outer listener, and
 * isScrolling is set from scroll start until scroll end or touch end.
 */
package com.calranor.dance.JustDance.customviews.carousel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVCategoryTracks;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MSVCarouselListAdapter extends BaseAdapter implements MSVCarouselListener
{
	private ListView parent;
	private List<MSVCategoryTracks> items;
	/**
	 * Every carousel built by getView, in order of creation; entries are never removed.
	 */
	private List<MSVCarousel> caruselItems;
	/**
	 * The active row's category, compared by reference.
	 */
	private MSVCategoryTracks previousCategoryTracks = null;
	private boolean isScrolling = false;
	
	private MSVCarousel selectedCarousel;
	public MSVCarousel getSelectedCarousel() {
		// Falls back to the first carousel built, which requires at least one row to exist
		// already.
		if(selectedCarousel == null)
			selectedCarousel = caruselItems.get(0);
		return selectedCarousel;
	}
	
	/**
	 * After the list moves, the active carousel re-highlights its cover and reports it as a final
	 * highlight.
	 */
	public void setSelection(int index){
		parent.setSelection(index);
		if(selectedCarousel != null)
		{
			selectedCarousel.setHighlighted(true);  
			selectedCarousel.sendItemHighlighted( false );
		}
	}
	
	public MSVCarouselListAdapter(ListView parentList, List<MSVCategoryTracks> itemsList)
	{
		parent = parentList;
		items = itemsList;
		caruselItems = new ArrayList<MSVCarousel>();
	}
	
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		Context ctx = viewGroup.getContext();
		// The modulo keeps the index inside the list: position 7 with 5 categories maps to
		// category 2.
		MSVCategoryTracks category = items.get(position%items.size());
		MSVCarousel car;
		
		if (view == null) {
			
			LayoutInflater inflator = MSVViewUtility.getLayoutInflater(ctx);
			
			view = inflator.inflate(R.layout.carousel_layout, null);
			car = new MSVCarousel(ctx, category, (RelativeLayout)view, position);
			car.setListener(this);

			view.setTag(car);
			caruselItems.add(car);
		} else {
			car = (MSVCarousel) view.getTag();

			// Categories are compared by reference; a carousel index of -1, set by
			// invalidateVisibleCarousels, always forces a rebind.
			if(car.getCategoryIndex() != position || car.getCategory() != category){
				car.setCategory(category);
				car.setCategoryIndex(position);
				// A rebound carousel no longer shows the active category, so it stops being the
				// selected one, unless the category it now shows is the active one.
				if(car == selectedCarousel)
					selectedCarousel = null;
				if(category == previousCategoryTracks)
					selectedCarousel = car;
			}
			car.stop();
			car.updateSelectedItem();
		}
		// The row's active state and highlight follow the category's own isActive flag each time
		// the row is bound.
		car.setActive(category.isActive());
		car.setHighlighted(category.isActive());
		//Show coverflow if there are songs.
		View favoritePlaceholderView = view.findViewById( R.id.favorite_placeholder );
        // Hidden first because the row may be reused from an empty favorites category.
        favoritePlaceholderView.setVisibility(View.GONE);
		View carouselView        = view.findViewById( R.id.carousel_coverflow );
		View carouselSongIndex   = view.findViewById( R.id.carousel_song_index );
		// An empty category hides the cover flow and its index label; only a favorites category
		// shows the placeholder instead.
		if (category.isEmpty())
		{
			if ( category.isFavorite() )
			{
				favoritePlaceholderView.setVisibility(View.VISIBLE);
			}
			carouselSongIndex.setVisibility(View.GONE);
			carouselView.setVisibility(View.GONE);
		}
		else
		{
			carouselSongIndex.setVisibility(View.VISIBLE);
			carouselView.setVisibility(View.VISIBLE);
		}
		return view;
	}

	/**
	 * Sets the index of each visible row to -1 so the next getView rebinds it, then points the
	 * challenge and favorites carousels at the current category objects.
	 */
	public void invalidateVisibleCarousels()
	{
		for ( int index = 0; index < parent.getChildCount(); ++index )
	    {
	        View carousel = parent.getChildAt(index);
	        if ( carousel == null )
	        {
		        Log.i("invalid", "no view");
	        }
	        else
	        {
		        MSVCarousel car = (MSVCarousel) carousel.getTag();
		        if ( car == null )
		        {
		        	Log.i("invalid", "no car");
		        }
		        else
		        {
		        	car.setCategoryIndex(-1);
		        }
	        }
	    }
		updateChallengeAndFavoriteCategory();
	}

	private void updateChallengeAndFavoriteCategory() 
	{
		MSVCategoryTracks challengeCat = null;
		MSVCategoryTracks favCat = null;
		
		// Stops once both ids have been found in the list.
		Iterator<MSVCategoryTracks> it = items.iterator();
    	while(it.hasNext())
    	{
    		MSVCategoryTracks cat = it.next();
    		if ( cat.getId().equalsIgnoreCase("CHALLENGES") )
    		{
    			challengeCat = cat;
    			if ( favCat != null ) break;
    		}
    		else if ( cat.getId().equalsIgnoreCase("FAVORITES") )
    		{
    			favCat = cat;
    			if ( challengeCat != null ) break;
    		}
    	}

		// Points every carousel showing either id at the category object with the same id,
		// matched case-insensitively.
		Iterator<MSVCarousel> it2 = caruselItems.iterator();
    	while(it2.hasNext())
    	{
    		MSVCarousel car = it2.next();
    		if ( car.getCategory().getId().equalsIgnoreCase("CHALLENGES") )
    		{
    			// The loop covers every carousel ever built, including ones not on screen.
    			if ( challengeCat != null ) car.setCategory(challengeCat);
    		}
    		else if ( car.getCategory().getId().equalsIgnoreCase("FAVORITES") )
    		{
    			if ( favCat != null ) car.setCategory(favCat);
    		}
    	}
	}

	public MSVCarouselListener getListener() 
	{
		return myListener;
	}

	private MSVCarouselListener myListener;
	public void setListener(MSVCarouselListener aListener) 
	{
		myListener = aListener;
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

	
	public void setItems(List<MSVCategoryTracks> items) 
	{
		this.items = items;
	}

	
	@Override
	public void onCarouselScrollingStarted(MSVCarousel carousel) {
		Log.d("scrollStarted", "MSVCarouselListAdapter");	
		isScrolling = true;
		// When scrolling starts in another row, the old row is made inactive. If its carousel was
		// rebound and dropped, only its category's last-active flag is cleared, so a later rebind
		// does not restore it.
		if(previousCategoryTracks != carousel.getCategory())
		{
			if(previousCategoryTracks != null){
				if(selectedCarousel != null){
					selectedCarousel.setActive(false);
				}
				else{
					previousCategoryTracks.setLastActive(false);
				}
			}
			selectedCarousel = carousel; 
			previousCategoryTracks = carousel.getCategory();
		}
		// Has no effect when the row is already active; the highlight is then dropped while the
		// covers move.
		carousel.setActive(true);
		carousel.setHighlighted(false, 0);
		if(myListener != null)
			myListener.onCarouselScrollingStarted(carousel);
	}

	@Override
	public void onCarouselTouchEnded(MSVCarousel carousel)
	{
		Log.d("touchEnded", "MSVCarouselListAdapter");
		isScrolling = false; 
		if(myListener != null)
			myListener.onCarouselTouchEnded(carousel);
	}

	@Override
	public void onCarouselScrollingEnded(MSVCarousel carousel) {
		Log.d("scrollEnded", "MSVCarouselListAdapter");
		isScrolling = false;
		// The order is re-highlight, notify the outer listener, then send a final highlight, which
		// comes back through onCarouselItemHighlight.
		carousel.setHighlighted(true);
		if(myListener != null)
			myListener.onCarouselScrollingEnded(carousel);
		carousel.sendItemHighlighted( false );
	}

	@Override
	public void onCarouselItemSelect(MSVCarousel aCarousel, MSVTrackInfo aTrack) {
		Log.d("itemSelect", "MSVCarouselListAdapter");
		if(myListener != null)
			myListener.onCarouselItemSelect(aCarousel, aTrack);
	}

	@Override
	public void onCarouselItemHighlight(MSVCarousel aCarousel,
			MSVTrackInfo aTrack, boolean anIsStillScrollingFlag, boolean verticalScroll) {
		// Only a final highlight can move the active row. For example, a tap on an inactive row's
		// cover arrives here with the flag false and activates that row, while mid-scroll
		// highlights pass straight through.
		if(!anIsStillScrollingFlag && previousCategoryTracks != aCarousel.getCategory()) {
			if(previousCategoryTracks != null){
				if(selectedCarousel != null){
					selectedCarousel.setActive(false);
				}
				else{
					previousCategoryTracks.setLastActive(false);
				}
			}
			selectedCarousel = aCarousel;
			previousCategoryTracks = aCarousel.getCategory();
			aCarousel.setActive(true);
		}
		if(myListener != null)
			myListener.onCarouselItemHighlight(aCarousel, aTrack, anIsStillScrollingFlag, verticalScroll);
	}

	/**
	 * Clears the scrolling flag without needing any carousel event.
	 */
	public void endScroll() 
	{
		isScrolling = false;
	}
	
	public boolean isScrolling()
	{
		return isScrolling;
	}
}
