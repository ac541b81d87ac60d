/*
 * Opens the time pass popup straight after a first run and checks what it lists: the 3-day pass
 * with its price and the 500-coin pack, but not the 12-hour pass. It then goes to the VIP benefits
 * page and back, taps buy on the 3-day row, expects the failure alert, restores and expects
 * nothing to be found. Every wait is asserted, so a text that never shows fails the test instead
 * of letting the next click land on the wrong popup.
 */
package com.calranor.dance.JustDance.purchase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVTimePassPurchaseDialog;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The time pass popup (no screen of this app opens it: the older copy's shop) lists the store's
 * products with their prices, leads to the VIP benefits page and back; buying ends unpaid,
 * restoring finds nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TimePassTest
{
	@Test
	public void timePassPopupSellsNothingUnpaid() throws Exception
	{
		AppHarness h = new AppHarness();
		h.firstRun("Robin");
		// Shown directly, so the test needs no screen that leads to the popup.
		MSVBaseActivity.createPopupFragment(new MSVTimePassPurchaseDialog(), true, true);
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("VIP pass, 3 days"), 10000));
		List<String> texts = AppHarness.popupTexts();
		assertTrue(texts.toString(), texts.containsAll(List.of("$1.99", "500 coins", "$4.99")));
		assertFalse(texts.toString(), texts.contains("VIP pass, 12 hours"));

		h.click(R.id.dialog_time_pass_benefits);
		assertTrue(h.idleUntil(() -> h.find(R.id.fragment_promote_shop) != null, 3000));
		// Reaching the benefits page stores displayed_promote as true.
		assertTrue(MSVPreferences.getInstance().getBoolean("displayed_promote"));
		h.click(R.id.fragment_promote_shop);
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("VIP pass, 3 days"), 3000));

		ListView list = (ListView) h.find(R.id.dialog_time_pass_list);
		// Unlike StoreSteps.tapRow, this loop clicks the row's own buy button rather than the row,
		// and it does not stop at the first match.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			if (AppHarness.visibleTexts(row).contains("VIP pass, 3 days"))
				row.findViewById(R.id.time_pass_list_button).performClick();
		}
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("The purchase failed."), 5000));
		h.click(R.id.dialog_alert_button);

		h.click(R.id.dialog_time_btn_restore);
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("No earlier purchases were found."), 5000));
		// Neither the failed purchase nor the restore leaves a membership.
		assertFalse(MSVPlayerState.getInstance().hasMembership());
		h.stop();
	}
}
