/*
 * Drives one horizontal track row, built inside a RelativeLayout: a title, an "n/total" label and
 * a CoverFlow fed by an MSVCarouselAdapter over one category's tracks. It handles the cover flow's
 * click, selection and scroll callbacks, writes the centred position back into the category's
 * selection index, and reports highlights, selections and scroll start and end to one
 * MSVCarouselListener. The isActive flag is mirrored into the category's last-active flag. It
 * decides whether selection changes count as highlights and whether a tap on the centred cover
 * counts as a selection. The constructor must store the context and category before init runs,
 * because the title and the cover flow both read from the category.
 */
package com.calranor.dance.JustDance.customviews.carousel;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVCategoryTracks;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Track Carousel Implementation
 */
public class MSVCarousel implements CoverAdapterView.OnItemClickListener, CoverAdapterView.OnItemSelectedListener
{
	private MSVCategoryTracks category;
	private Context context;
	private CoverFlow carousel;
	private MSVCarouselAdapter adapter;
	private TextView title;
	private TextView songIndexView;
	/**
	 * True only for the row the list adapter treats as active; inactive rows report taps as
	 * highlights and do not forward scroll-ended events.
	 */
	private boolean isActive = false;
	
	// carousel parameters
	private int categoryIndex;

	private MSVCarouselListener listener;

	public void killHighlights()
	{
		adapter.killHighlights(carousel);
	}

	
	/**
	 * The title goes first, then the cover flow; the final highlight reset calls the adapter,
	 * which only exists once createCoverFlow has run.
	 */
	private void init(RelativeLayout convertView)
	{
		createCategoryTitle(convertView);
		createCoverFlow(convertView);
		setHighlighted(false, 0);
	}


	private void createCoverFlow(RelativeLayout convertView)
	{
		adapter = new MSVCarouselAdapter(category);
		carousel = (CoverFlow) convertView.findViewById(R.id.carousel_coverflow);
		carousel.setAdapter(adapter);
		carousel.setLongClickable(false);
		carousel.setOnItemClickListener(this);
		carousel.setOnItemSelectedListener(this);
		// Opens the row on the category's remembered position, so a rebuilt row shows the track
		// last centred there.
		carousel.setSelection(category.getSelectionIndex());
		carousel.setSpacing(MSVViewUtility.dpToPixels(5, context));
		   
		carousel.setHorizontalFadingEdgeEnabled( false );
		
		// give it a tag pointer to this object
		convertView.setTag(this);
		
	}

	private void createCategoryTitle(RelativeLayout convertView)
	{
		Typeface font = MSVViewUtility.getDefaultTypeface();
		title = (TextView) convertView.findViewById(R.id.carousel_title);
		title.setTypeface(font);
		setTitle(category.getCategoryTitle());
		
		songIndexView = (TextView) convertView.findViewById(R.id.carousel_song_index);
		songIndexView.setTypeface(font);
		
		updateSongIndex();
	}


	private void updateSongIndex()
	{
		// The stored index is zero-based and shown one-based: index 2 in a list of 10 tracks reads
		// "3/10"; Locale.ENGLISH keeps the digits ASCII whatever the device locale.
		final String songIndex = String.format(Locale.ENGLISH, "%d/%d", category.getSelectionIndex()+1, category.getTracks().size());
		songIndexView.setText(songIndex);
	}
	
	public void setTitle(String t){
		title.setText(t);
		
		// Rows are reused for other categories, so each branch sets or clears every decoration,
		// and resource 0 removes a background left from a previous category.
		if(category.isTrialChannel()){
			title.setBackgroundResource(R.drawable.free_songs_bg);
		}
		else{
			title.setBackgroundResource(0);
		}
		
		// A challenge category takes the challenge icon even if it is also a favorite; the
		// all-zero call removes any left icon.
		if ( category.isChallenge() )
		{
			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.songselection_challenges_vsicon, 0, 0, 0);
		}
		else if ( category.isFavorite() )
		{
			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_favorites, 0, 0, 0);
		}
		else
		{
			title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}
	
	public boolean isTitleEqual(final String titleString){
		CharSequence seq = title.getText();
		return (seq.equals(titleString));
	}
	
	/**
	 * Rebinds a reused row: it swaps the adapter's list, refreshes it, retitles, restores the
	 * category's remembered position, and restores the active state from the category's
	 * last-active flag before updating the label.
	 */
	public void setCategory(MSVCategoryTracks newCategory){
		category = newCategory;
		adapter.setItems(category.getTracks());
		adapter.notifyDataSetChanged();
		setTitle(category.getCategoryTitle());
		Log.i("setCategory", String.valueOf(category.getSelectionIndex()));
		carousel.setSelection(category.getSelectionIndex());
		
		
		boolean wasActive = category.wasLastActive();
		Log.d("setCategory", "wasActive: " + (wasActive ? "true" : "false"));
		// setActive does nothing when the flag is unchanged; switching to inactive also clears the
		// highlight.
		setActive(wasActive);
		if(wasActive){
			setHighlighted(true, 0);
		}
		else{
			setHighlighted(wasActive,0);
		}
		
		updateSongIndex();
	}

	/**
	 * Called after stop() on a reused row, so the cover flow moves back to the category's stored
	 * index.
	 */
	public void updateSelectedItem() {
		carousel.setSelection(category.getSelectionIndex());
	}
	
	public MSVCategoryTracks getCategory(){
		return category;
	}

	public MSVCarousel(Context baseContext, MSVCategoryTracks aCategory, RelativeLayout viewParent, int carouselIndex)
	{
		context       = baseContext;
		category      = aCategory;
		// The list adapter compares this with the row position to detect a reused view; -1 forces
		// a rebind on the next getView.
		categoryIndex = carouselIndex;

		init(viewParent);
	}


	public void setCategoryIndex(int carouselIndex)
	{
		categoryIndex = carouselIndex;
	}


	public int getCategoryIndex()
	{
		return categoryIndex;
	}

	
	public void setListener( MSVCarouselListener aListener )
	{
		listener = aListener;
	}

	/**
	 * Uses 300 as the default duration.
	 */
	public void setHighlighted( boolean highlightFlag )
	{
		setHighlighted(highlightFlag, 300);
	}
	
	/**
	 * A true flag highlights the cover at the current selected position; false passes -1, which
	 * the adapter treats as clearing the highlight.
	 */
	public void setHighlighted( boolean highlightFlag, int duration )
	{
		// adapter knows how to handle this
		adapter.selectView( highlightFlag ? carousel.getSelectedItemPosition() : -1, carousel );
	}
	

	
	
	/**
	 * Acting only on a change keeps repeated getView calls from clearing highlights or rewriting
	 * the category flag on each pass.
	 */
	public void setActive(boolean activeFlag){
		
		Log.d("setActiveSongIndex", (activeFlag ? "true" : "false") + ", old: " + (isActive ? "true" : "false"));
		if(isActive != activeFlag)
		{
			if ( !activeFlag )
			{
				setHighlighted(false);
			}
			// The category keeps the flag so that setCategory can restore it through wasLastActive
			// when a reused row is bound to this category again.
			category.setLastActive(activeFlag);
			isActive = activeFlag;
		}
		
	}
	
	@Override
	public void onItemSelected(CoverAdapterView<?> parent, View view, int position, long id)
	{
		// Saves the carousel's selected position rather than the position argument, so both the
		// label and later rebinds use the centred item.
		category.setSelectionIndex( carousel.getSelectedItemPosition() );
		updateSongIndex();
		
		if(isActive)
		{
	    	// True marks the highlight as mid-scroll, so the list adapter passes it on without
	    	// switching the active row.
	    	sendItemHighlighted(true);
	    }
	}

	
	/**
	 * Only the active row reports the end of a touch.
	 */
	public void onTouchEnded(CoverAdapterView<?> parent)
	{
		if ( listener != null && isActive)
		{
			listener.onCarouselTouchEnded(this);
		}
	}

	
	@Override
	public void onNothingSelected(CoverAdapterView<?> parent)
	{
		// ignore this
	}

	
	@Override
	public void onStartSelecting(CoverAdapterView<?> parent)
	{
		// The list adapter reacts by making this row active, and the highlight is dropped at once
		// while covers move.
		listener.onCarouselScrollingStarted(this);
		setHighlighted( false, 0 );
	}

	
	@Override
	public void onEndSelecting(CoverAdapterView<?> parent, View view, int animPosition, long id)
	{
	    Log.i("RIO", "stopped scrolling");
	    if(isActive){
	    	// The list adapter then re-highlights the cover and sends a final highlight for this
	    	// row.
	    	listener.onCarouselScrollingEnded(this);
	    }
	}

	
	/**
	 * Clamps the selected position to the list: position 7 with 5 tracks gives track 4; an empty
	 * list, or a position of -1, gives a null track. The last argument always reports a horizontal
	 * scroll.
	 */
	public void sendItemHighlighted( final boolean anIsStillScrollingFlag )
	{
		if ( listener != null )
		{
			int index = carousel.getSelectedItemPosition();
			ArrayList<MSVTrackInfo> tracks = category.getTracks();
			if ( index >= tracks.size() ) index = tracks.size()-1; // safety
			
			MSVTrackInfo track = null;
			if ( index >= 0 )
			{
				track = tracks.get(index);
			}
			listener.onCarouselItemHighlight( this, track, anIsStillScrollingFlag, false );
		}
	}


	/**
	 * On the active row, a tap on the centred cover selects a downloaded track, and a tap on any
	 * other cover drops the highlight. On an inactive row, the tap is sent as a final highlight,
	 * which makes the list adapter activate this row.
	 */
	public void onItemClick(CoverAdapterView<?> parent, View view, int position, long id)
   {
		if ( listener != null )
		{
			try
			{
				MSVTrackInfo trackSelected = category.getTracks().get(position);
		        if(isActive){
					if ( position == carousel.getSelectedItemPosition() )
					{
						//only allow downloaded tracks
						if(trackSelected.isDownloaded()){
							listener.onCarouselItemSelect( this, trackSelected );
						}
					}
					else
					{
						setHighlighted(false, 0);
					}
		        }
		        else{
		        	listener.onCarouselItemHighlight( this, trackSelected, false, false);
		        }
			}
			catch(NullPointerException e)
			{
				Log.e("ERROR", e.getMessage());
			}
		}
	}


	/**
	 * Jumps straight to a track, highlights it, and reports it as a final highlight rather than a
	 * mid-scroll one.
	 */
	public void setSelection( int songIndex )
	{
		carousel.setSelection(songIndex);
		Log.i("RIO", "SetSelection: " + songIndex);
		setHighlighted(true);
		sendItemHighlighted( false );
	}


	/**
	 * Uses the same clamping as sendItemHighlighted and returns null for an empty category.
	 */
	public MSVTrackInfo getCurrentTrack() 
	{
		int index = carousel.getSelectedItemPosition();
		
		if ( index >= category.getTracks().size() ) 
			index = category.getTracks().size() - 1; // safety
		
		MSVTrackInfo track = null;
		if ( index >= 0 )
		{
			track = category.getTracks().get(index);
		}
		return track;
	}


	/**
	 * The list adapter calls this on a reused row before moving it back to its stored index.
	 */
	public void stop()
	{
		carousel.stop();
	}

}
