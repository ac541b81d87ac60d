/*
 * Lists shop entries that are themselves MSVShopItem views, kept in a list that sets each item's
 * background from its position. Callers usually call removeAll first, which leaves a hidden space
 * item at index 0, then add entries and optionally call sortList and addFreeTrialItem.
 */
package com.calranor.dance.JustDance.customviews.shop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MSVShopAdapter extends BaseAdapter {

	Context context;
	List<MSVShopItem> viewList = new ArrayList<MSVShopItem>(3);
	
	public MSVShopAdapter(Context aContext) {
		context = aContext;
	}
	
	public void add(MSVShopItem aView){
		
		// The index is the list size before appending: after removeAll, the first added item gets
		// 1 and the next gets 2.
		aView.setBackgroundByIndex(viewList.size());
		
		viewList.add(aView);
	}

	public void addFreeTrialItem(MSVShopItem aView){
		aView.setGoldenBackground();
		// Inserts at index 1, just after the space item, so the list must already hold at least
		// one item or add throws IndexOutOfBoundsException.
		viewList.add(1,aView);
	}
	
	public void sortList(){
		
		Collections.sort(viewList, new Comparator<MSVShopItem>() {

		    @Override
		    public int compare(MSVShopItem s1, MSVShopItem s2) {
				int s1Price = s1.getPrice();
				int s2Price = s2.getPrice();

				// Negative prices sort first, so the space item keeps index 0. Collections.sort is
				// stable, so items with equal prices keep their order.
				if(s1Price < 0){
					return s2Price < 0 ? 0 : -1;
				}
				if(s2Price < 0){
					return 1;
				}

		        return Integer.valueOf(s1Price).compareTo(s2Price);
		    }
		});
	}
	
	/**
	 * Removes all items, keeping only the space view.
	 */
	public void removeAll(){
		viewList.clear();
		
		//lets keep the space view
		MSVShopItem space = new MSVShopItem(context);
		// The space item keeps the default price of -1.
		space.setSpace();
		viewList.add(space);
	}
	
	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public Object getItem(int pos) {
		return viewList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// The stored item view is returned as is, and convertView is ignored.
		return viewList.get(pos);
	}
}
