package com.calranor.dance.JustDance.social;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.applidium.headerlistview.HeaderListView;
import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.popups.MSVSideMenuAdapter;

import java.util.ArrayList;
import java.util.List;

/** Small steps the social and store tests share: what the popups show, the side menu, taps on list and grid rows. */
public final class Screens
{
	private Screens()
	{
	}

	/** The page shown in the navigation popup, or null. */
	static Fragment popupPage()
	{
		if (MSVBaseActivity.getActivity().getNavigationPopup() == null)
			return null;
		return MSVBaseActivity.getActivity().getNavigationPopup().getChildFragmentManager().findFragmentById(R.id.navigation_popup_fragment);
	}

	/** The texts of every row of a list, in order (rows not laid out yet included). */
	static List<String> listTexts(ListView list)
	{
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.addAll(AppHarness.visibleTexts(list.getAdapter().getView(i, null, list)));
		return texts;
	}

	/** Opens the side menu and taps its row of that entry. */
	public static void tapMenu(AppHarness harness, MSVSideMenuAdapter.SideMenuChild entry)
	{
		harness.click(R.id.actionbar_menu);
		ListView menu = (ListView) harness.find(R.id.side_menu_list_view);
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItem(i) == entry)
				tapRow(harness, (AdapterView) menu, i);
	}

	/** Opens the friends drawer from the side menu and waits for its lists. */
	static HeaderListView openFriends(AppHarness harness)
	{
		tapMenu(harness, MSVSideMenuAdapter.SideMenuChild.SMC_FRIENDS);
		harness.idle(2600);
		return (HeaderListView) harness.find(R.id.friends_list_view);
	}

	/** The list position of the friends drawer's row of that player, -1 if none. */
	static int friendRow(HeaderListView friends, String name)
	{
		ListView list = friends.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (AppHarness.visibleTexts(list.getAdapter().getView(i, null, list)).contains(name))
				return i;
		return -1;
	}

	/** Taps the row of that player in the friends drawer. */
	static void tapFriend(AppHarness harness, HeaderListView friends, String name)
	{
		int row = friendRow(friends, name);
		if (row < 0)
			throw new AssertionError("no row of " + name);
		tapRow(harness, (AdapterView) friends.getListView(), row);
	}

	/** Taps the row at position of a list, as the player would. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static void tapRow(AppHarness harness, AdapterView list, int position)
	{
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		View row = adapter.getView(position, null, list);
		list.performItemClick(row, position, adapter.getItemId(position));
		harness.idle(200);
	}

	/** Taps the cell at position of a grid. */
	static void tapCell(AppHarness harness, RecyclerView grid, int position)
	{
		grid.scrollToPosition(position);
		harness.idle(100);
		RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
		if (holder == null)
			throw new AssertionError("no cell " + position);
		holder.itemView.performClick();
		harness.idle(200);
	}
}
