/*
 * Supplies the cover views for one carousel and tracks which position is highlighted. Each item
 * view's id is set to its position, so selectView and killHighlights can find it in the cover
 * flow. A highlight asked for a position that has no view yet is kept in pendingIndex, and getView
 * applies it when that position is built. Both indexes use -1 for "none", and after selectView,
 * getView or killHighlights at most one of them is set.
 */
package com.calranor.dance.JustDance.customviews.carousel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.data.MSVCategoryTracks;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.Log;

import java.util.List;

/**
 * List Adapter implementation for carousel items
 */
public class MSVCarouselAdapter extends BaseAdapter
{
	private int selectedIndex = -1;
	private int pendingIndex  = -1;
	/**
	 * Holds only the category title, used in log output.
	 */
	private final String     category;
	private LayoutInflater   inflater;
	/**
	 * Replaced through setItems when the carousel is bound to another category; a null list counts
	 * as empty in getCount.
	 */
	private List<MSVTrackInfo> items;

	/**
	 * Constructor
	 *
	 * @param aCategory - the category to display in this adapter
	 */
	public MSVCarouselAdapter(MSVCategoryTracks aCategory)
	{
		super();
		inflater = (LayoutInflater) MSVApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		category = aCategory.getCategoryTitle();
		items = aCategory.getTracks();
	}


	int getPendingIndex()
	{
		return pendingIndex;
	}


	int getSelectedIndex()
	{
		return selectedIndex;
	}


	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent)
	{
		View        itemView = null;
		MSVTrackInfo item     = null;

		// A position outside 0..size-1 leaves itemView null, and that null is returned.
		if (items.size() != 0 && aPosition < items.size() && aPosition >= 0)
		{
			item = items.get(aPosition);
			// A recycled view is reused only when it is an item view; otherwise a new one is
			// built.
			if (aConvertView != null && aConvertView instanceof MSVCarouselItemView)
			{
				itemView = (MSVCarouselItemView) aConvertView;
			}
			else
			{
				// create new view and attach adapter data to it
				itemView = new MSVCarouselItemView(MSVApplication.getContext());
			}
			((MSVCarouselItemView) itemView).setTrack(item);
			// selectView and killHighlights find item views by an id equal to their position.
			itemView.setId(aPosition);
			// A highlight requested before this view existed is applied now.
			if (aPosition == pendingIndex)
			{
				selectedIndex = pendingIndex;
				pendingIndex = -1;
				((MSVCarouselItemView) itemView).select();
			}
			else if (aPosition == selectedIndex)
			{
				((MSVCarouselItemView) itemView).select();
			}
			else
			{
				((MSVCarouselItemView) itemView).clearState();
			}
		}

		return itemView;
	}


	public void selectView(int index, View parent)
	{
		 Log.i("RIO", "Category["+category+"] selectedIndex: "+selectedIndex+" index: "+index);
		 
		// Any earlier pending request is dropped, so the latest call wins.
		pendingIndex = -1;

		// The old cover is unselected only when the highlight moves to a different position; -1
		// means there is nothing to undo.
		if (selectedIndex != index && selectedIndex != -1)
		{
			View prevSelected = parent.findViewById(selectedIndex);
			if (prevSelected != null && prevSelected instanceof MSVCarouselItemView)
			{
				((MSVCarouselItemView) prevSelected).unselect();
			}
		}

		if (index != -1)
		{
			View newSelected = parent.findViewById(index);
			if (newSelected != null && newSelected instanceof MSVCarouselItemView)
			{
				((MSVCarouselItemView) newSelected).select();
			}
			else
			{
				// No view carries that id yet, so the request waits for getView, and selectedIndex
				// becomes -1 until that view is built.
				pendingIndex = index;
				index = -1;
			}
		}

		selectedIndex = index;
	}

	/**
	 * Looks up ids 0..count-1 and clears the state of every item view it finds, then forgets both
	 * indexes.
	 */
	public void killHighlights(View parent)
	{
		for (int i = 0; i < getCount(); i++)
		{
			View prevSelected = parent.findViewById(i);
			if (prevSelected != null && prevSelected instanceof MSVCarouselItemView)
			{
				((MSVCarouselItemView) prevSelected).clearState();
			}
		}

		selectedIndex = -1;
		pendingIndex = -1;
		
	}

	public int getCount()
	{
		return items != null ? items.size() : 0;
	}


	public Object getItem(int aPosition)
	{
		return items.get(aPosition);
	}


	public long getItemId(int aPosition)
	{
		// Item ids equal positions, the same numbers used as view ids.
		return aPosition;
	}


	public void setItems(List<MSVTrackInfo> itemlist)
	{
		items = itemlist;
	}
}
