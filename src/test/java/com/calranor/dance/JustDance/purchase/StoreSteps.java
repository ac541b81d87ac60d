package com.calranor.dance.JustDance.purchase;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.popups.MSVSideMenuAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Player;

/** Steps the store tests share. */
final class StoreSteps
{
	private StoreSteps()
	{
	}

	/** The store account a user would have on the device. */
	static void addGoogleAccount()
	{
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("robin@example.com", "com.google"));
	}

	/** Opens the side menu and taps its shop row. */
	static void openShopFromSideMenu(AppHarness h)
	{
		h.click(R.id.actionbar_menu);
		ListView list = (ListView) h.find(R.id.side_menu_list_view);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, list);
			if (row.getTag() == MSVSideMenuAdapter.SideMenuChild.SMC_SHOP)
				list.performItemClick(row, i, i);
		}
		h.idle(200);
	}

	/** Taps the row of the shown list with this id whose texts hold text. */
	static void tapRow(AppHarness h, int listId, String text)
	{
		ListView list = (ListView) h.find(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			if (AppHarness.visibleTexts(row).contains(text))
			{
				row.performClick();
				h.idle(100);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The stand-in server's player of the app (the tests run one app). */
	static Player player(AppHarness h)
	{
		return h.server.getPlayers().get(0);
	}

	/** The view with this id in a shown popup, shown or not. */
	static View inPopup(int id)
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(id) != null)
				return dialog.findViewById(id);
		return null;
	}

	static boolean popupShows(String text)
	{
		return AppHarness.popupTexts().contains(text);
	}
}
