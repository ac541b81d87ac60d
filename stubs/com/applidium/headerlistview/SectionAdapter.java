// Stand-in for the applidium HeaderListView library: an adapter of sections, each an optional
// header followed by its rows, flattened into one list for the ListView of a HeaderListView.
package com.applidium.headerlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private int lastClickedRealPosition = -1;

	public abstract int numberOfSections();

	public abstract int numberOfRows(int section);

	public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

	public abstract Object getRowItem(int section, int row);

	public boolean hasSectionHeaderView(int section) {
		return false;
	}

	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		return null;
	}

	public int getSectionHeaderViewTypeCount() {
		return 1;
	}

	public int getSectionHeaderItemViewType(int section) {
		return 0;
	}

	public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
	}

	/**
	 * The list position of the row clicked last (headers counted), -1 before any click.
	 */
	public int getLastClickedRealPosition() {
		return lastClickedRealPosition;
	}

	/**
	 * {section, row} of a list position; row is -1 for a section header.
	 */
	private int[] locate(int position) {
		int sections = numberOfSections();
		for (int section = 0; section < sections; section++) {
			if (hasSectionHeaderView(section)) {
				if (position == 0) {
					return new int[] { section, -1 };
				}
				position--;
			}
			int rows = numberOfRows(section);
			if (position < rows) {
				return new int[] { section, position };
			}
			position -= rows;
		}
		return new int[] { -1, -1 };
	}

	@Override
	public int getCount() {
		int count = 0;
		int sections = numberOfSections();
		for (int section = 0; section < sections; section++) {
			count += numberOfRows(section) + (hasSectionHeaderView(section) ? 1 : 0);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] place = locate(position);
		return place[1] < 0 ? null : getRowItem(place[0], place[1]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Type 0 is a row, 1 + n the header type n.
	@Override
	public int getViewTypeCount() {
		return 1 + getSectionHeaderViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		int[] place = locate(position);
		return place[1] < 0 ? 1 + getSectionHeaderItemViewType(place[0]) : 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return locate(position)[1] >= 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] place = locate(position);
		if (place[1] < 0) {
			return getSectionHeaderView(place[0], convertView, parent);
		}
		return getRowView(place[0], place[1], convertView, parent);
	}

	/**
	 * Routes a click on a row to onRowItemClick with its section and row; headers are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int[] place = locate(position);
		if (place[1] < 0) {
			return;
		}
		lastClickedRealPosition = position;
		onRowItemClick(parent, view, place[0], place[1], id);
	}
}
