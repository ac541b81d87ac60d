/*
 * Builds the fixed set of dancer-card sections shown in a list and feeds each of them one profile.
 * The constructor creates every section view in display order, and all of them share one US-locale
 * formatter that groups digits with a space. The recent-activity section is added only for the
 * local player. getView hands back each section's own prebuilt view, and onDancerCardUpdated
 * passes a profile to every section that has not yet received one.
 */
package com.calranor.mobilerio.customviews.dancercard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calranor.mobilerio.data.MSVDancerCardProfile;
import com.calranor.mobilerio.popups.MSVDancerCardFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MSVDancerCardListAdapter
	extends BaseAdapter
{
	private ArrayList<MSVDancerCardView> items;
	/**
	 * Sections that have already received a profile, matched by reference in initItem.
	 */
	private ArrayList<MSVDancerCardView> initedItems;
	private DecimalFormat myScoreFormatter;
	
	public MSVDancerCardListAdapter(MSVDancerCardFragment fragment, MSVDancerCardProfile compareProfile, boolean isLocalPlayer)
	{
		items = new ArrayList<MSVDancerCardView>();
		initedItems = new ArrayList<MSVDancerCardView>();
		
		myScoreFormatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
		// With a space as the grouping separator, 1234567 is formatted as "1 234 567".
		symbols.setGroupingSeparator(' ');
		myScoreFormatter.setDecimalFormatSymbols(symbols);
		
		items.add(new MSVHighscoreView(fragment, myScoreFormatter, compareProfile));
		items.add(new MSVLargestDanceRoomView());
		items.add(new MSVHoroscopeView());
		items.add(new MSVHighlightedStatsView(myScoreFormatter));
		items.add(new MSVPlayedSongsView());
		items.add(new MSVStarsView());
		items.add(new MSVDetailedStatsView(myScoreFormatter));
		if (isLocalPlayer)
		{
			items.add(new MSVRecentActivityView());
		}
	}
	
	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return (items != null && items.size() > 0 ? items.get(position) : null);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Each position owns one view built in the constructor, so convertView is ignored and the
		// same view object is returned for that position every time.
		MSVDancerCardView item = items.get(position);
		return item.getStatsView();
	}
	
	public void onDancerCardUpdated(MSVDancerCardProfile dancerCard)
	{
		// Each item is updated only once.
		for (MSVDancerCardView item : items)
		{
			initItem(item, dancerCard);
		}
	}
	
	private void initItem(MSVDancerCardView item, MSVDancerCardProfile dancerCard)
	{
		for (MSVDancerCardView initedItem : initedItems)
		{
			if (initedItem == item)
			{
				// A section already in initedItems keeps the data from the first profile it got,
				// and later profiles pass it by.
				return;
			}
		}

		item.onDancerCardUpdated(dancerCard);			
		initedItems.add(item);
	}
}
