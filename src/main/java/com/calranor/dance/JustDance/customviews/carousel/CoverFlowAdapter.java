package com.calranor.dance.JustDance.customviews.carousel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calranor.dance.JustDance.data.MSVTrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The covers of one category's tracks. Each cover view carries its position as id, which is how
 * the rows find the cover to highlight.
 */
public class CoverFlowAdapter extends BaseAdapter
{
	private List<MSVTrackInfo> items = new ArrayList<MSVTrackInfo>();

	public void setItems(List<MSVTrackInfo> tracks)
	{
		items = tracks;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public MSVTrackInfo getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MSVCarouselItemView view = convertView instanceof MSVCarouselItemView
				? (MSVCarouselItemView) convertView : new MSVCarouselItemView(parent.getContext());
		view.setTrack(items.get(position));
		view.setId(position);
		return view;
	}
}
