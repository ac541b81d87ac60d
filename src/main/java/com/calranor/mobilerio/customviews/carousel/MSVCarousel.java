/*
 * Binds one category of tracks to a CoverFlow and to the title and "n/total" labels found inside a
 * given RelativeLayout. CoverFlow selection, click, touch and scroll events are turned into
 * MSVCarouselListener calls. The category object holds state that outlives this instance: the
 * selection index written on every selection change and the last-active flag written by setActive,
 * both read back when setCategory swaps categories in. Whether the carousel is active decides how
 * clicks behave and whether selection changes, touch-end and scroll-end are reported. Highlighting
 * is drawn by the adapter, which marks the selected position or clears all marks when given -1.
 */
package com.calranor.mobilerio.customviews.carousel;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVCategoryTracks;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.utility.Log;

import java.util.Locale;

public class MSVCarousel implements CoverAdapterView.OnItemClickListener, CoverAdapterView.OnItemSelectedListener
{
	/**
	 * Starts false, so an initial setActive(false) changes nothing and only setActive(true) writes
	 * the category's last-active flag.
	 */
	private boolean isActive = false;
    private MSVCategoryTracks category;
    private TextView            title;

    private TextView songIndexView;

    private MSVCarouselAdapter  adapter;
    private CoverFlow           carousel;
    private MSVCarouselListener listener;
    private Context context;
    /**
     * Position of this carousel among the categories; only stored and returned here.
     */
    private int categoryIndex;

    public MSVCarousel(Context context, MSVCategoryTracks aCategory, RelativeLayout aParent, int aCategoryIndex)
    {
        this.context = context;
        category = aCategory;
        categoryIndex = aCategoryIndex;
        init(aParent);
    }

    private void init(final RelativeLayout aParent)
    {
        // Order matters: the labels read the category first, and setHighlighted needs both the
        // adapter and the CoverFlow that createCoverFlow builds.
        createCategoryTitle(aParent);
        createCoverFlow(aParent);
        setHighlighted(false, 0);



    }

    private void createCoverFlow(final RelativeLayout aParent)
    {
        adapter = new MSVCarouselAdapter(category.getTracks());

        carousel = (CoverFlow) aParent.findViewById(R.id.carousel_coverflow);
        carousel.setAdapter(adapter);
        carousel.setLongClickable(false);
        carousel.setOnItemClickListener(this);
        carousel.setOnItemSelectedListener(this);
        // Restores the position previously saved in the category.
        carousel.setSelection(category.getSelectionIndex());
        // 20dp converted to pixels for the gap between covers.
        carousel.setSpacing(MSVViewUtility.dpToPixels(20, context));
        carousel.setHorizontalFadingEdgeEnabled(true);


        // Lets code holding the parent layout reach this carousel through the view's tag.
        aParent.setTag(this);

    }

    private void createCategoryTitle(final RelativeLayout aParent)
    {
        Typeface font = MSVViewUtility.getDefaultTypeface();

        title = (TextView) aParent.findViewById(R.id.carousel_title);
        title.setTypeface(font);
        title.setText(category.getCategoryTitle());

        songIndexView = (TextView)aParent.findViewById(R.id.carousel_song_index);
        songIndexView.setTypeface(font);
        updateSongIndex();
    }


    private void updateSongIndex()
    {
        // One-based display: selection index 2 in a 10-track category shows "3/10"; Locale.ENGLISH
        // keeps ASCII digits whatever the device locale.
        String songIndexText = String.format(Locale.ENGLISH,"%d/%d", category.getSelectionIndex()+1, category.getTracks().size());
        songIndexView.setText(songIndexText);
    }

    public void setTitle(final String aTitle)
    {
        title.setText(aTitle);
    }

    public boolean isTitleEqual(String aTitle)
    {
        return title.getText().equals(aTitle);
    }

    public void setCategory(final MSVCategoryTracks aCategory)
    {
        category = aCategory;
        // Items are replaced before the saved selection is applied, so the index refers to the new
        // track list.
        adapter.setItems(aCategory.getTracks());
        adapter.notifyDataSetChanged();
        setTitle(aCategory.getCategoryTitle());

        Log.i("setCategory", String.valueOf(aCategory.getSelectionIndex()));
        carousel.setSelection(aCategory.getSelectionIndex());
        boolean wasActive = aCategory.wasLastActive();
        Log.d("setCategory", "wasActive: " + String.valueOf(wasActive));
        // Restores the active state remembered in the incoming category; setActive does nothing if
        // it already matches.
        setActive(wasActive);
        if (wasActive) {
            setHighlighted(true, 0);
        }else{
            setHighlighted(wasActive, 0);
        }
        // Update song index text under coverflow
        updateSongIndex();

    }

    public void updateSelectedItem()
    {
        carousel.setSelection(category.getSelectionIndex());
    }

    public MSVCategoryTracks getCategory()
    {
        return category;
    }

    public void setCategoryIndex(final int aCategoryIndex)
    {
        categoryIndex = aCategoryIndex;
    }

    public int getCategoryIndex()
    {
        return categoryIndex;
    }

    public void setListener(final MSVCarouselListener aListener)
    {
        listener = aListener;
    }

    public void setHighlighted(final boolean aHighlighFlag)
    {
        setHighlighted(aHighlighFlag, 300);
    }

    public void setHighlighted(final boolean aHighlighFlag, final int aTime)
    {
        // Passes the selected position to highlight it, or -1 to clear every highlight.
        adapter.selectView(aHighlighFlag ? carousel.getSelectedItemPosition() : -1, carousel);
    }

    public void killHighlights()
    {
        adapter.killHighlights(carousel);
    }

    public void setActive(final boolean isActiveFlag)
    {
        Log.d("setActive", String.valueOf(isActiveFlag) + ", old: " + String.valueOf(isActive));
        // Acts only on a real change; deactivation clears the highlight, and the flag is stored in
        // the category so setCategory can restore it later.
        if(isActive != isActiveFlag)
        {
            if(isActiveFlag == false)
            {
                setHighlighted(false, 300);
            }
            
            category.setLastActive(isActiveFlag);
            
            isActive = isActiveFlag;
        }
    }

    @Override
    public void onItemSelected(CoverAdapterView<?> coverFlow, View view, int aItemIndex, long aItemIdentity)
    {
        // Saving the position in the category means returning to this category later restores the
        // same track.
        category.setSelectionIndex(carousel.getSelectedItemPosition());

        // Update song index text under coverflow
        updateSongIndex();

        // An inactive carousel still updates its index label but does not notify the listener.
        if(this.isActive)
            sendItemHighlighted(true);
    }

    @Override
    public void onNothingSelected(CoverAdapterView<?> carousel)
    {
    }

	@Override
	public void onTouchEnded(CoverAdapterView<?> coverFlow) {
        if(listener != null && isActive)
            listener.onCarouselTouchEnded(this);
	}

	@Override
	public void onStartSelecting(CoverAdapterView<?> coverFlow) {
		// The highlight is removed as soon as scrolling begins and the listener is told.
		listener.onCarouselScrollingStarted(this);
		setHighlighted(false, 0);
	}

	@Override
	public void onEndSelecting(CoverAdapterView<?> coverFlow, View view,
			int location, long n) {
		Log.i(MSVApplication.APP_LOG_TAG, "stopped scrolling");
        // Only an active carousel reports that scrolling ended.
        if (isActive) {
            listener.onCarouselScrollingEnded(this);
        }
	}
	
    public void sendItemHighlighted(final boolean anIsStillScrollingFlag)
    {
        if (listener != null)
        {
            // Obtain the track object in the array using its index
            MSVTrackInfo trackInfo = (MSVTrackInfo) category.getTracks().get(carousel.getSelectedItemPosition());
            listener.onCarouselItemHighlight(this, trackInfo, anIsStillScrollingFlag, false);
        }
    }

	@Override
	public void onItemClick(CoverAdapterView<?> coverFlow, View view,
			int aPosition, long id) {

        if(listener != null)
        {
            // Obtain the track object in the array using its index
            MSVTrackInfo trackInfo = (MSVTrackInfo) category.getTracks().get(aPosition);

            // Active: a click on the already selected cover selects the song, while a click on
            // another cover only drops the highlight as the carousel moves. Inactive: the clicked
            // track is reported as highlighted, with the still-scrolling flag false.
            if (isActive)
            {
                // If same song that was highlighted, then select the song. Otherwise,
                // this click only brings into view
                if (aPosition == carousel.getSelectedItemPosition())
                {
                    listener.onCarouselItemSelect(this, trackInfo);
                }
                else
                {
                    setHighlighted(false, 0);
                }
            }
            else
            {
                listener.onCarouselItemHighlight(this, trackInfo, false, false);
            }
        }
	}

	public void setSelection(int location){
		// A programmatic selection highlights at once and reports the track as settled, whether or
		// not the carousel is active.
		carousel.setSelection(location);

        Log.i("RIO", "SetSelection: " + location);

        setHighlighted(true);
        sendItemHighlighted(false);
	}
	
	public MSVTrackInfo getCurrentTrack()
	{
        // Clamp the selected position to the last track
        int position = carousel.getSelectedItemPosition();
        // Position 12 in a 10-track category is clamped to index 9; the category must hold at
        // least one track for get to succeed.
        if(position >= category.getTracks().size())
            position = category.getTracks().size() - 1;
		return (MSVTrackInfo) category.getTracks().get(position);
	}
	
	public void stop() {
		// Delegates to the CoverFlow's own stop.
		carousel.stop();
	}
}
