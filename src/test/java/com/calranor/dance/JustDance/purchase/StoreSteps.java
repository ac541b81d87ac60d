package com.calranor.dance.JustDance.purchase;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.calranor.dance.JustDance.AppHarness;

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
