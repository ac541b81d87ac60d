package com.calranor.dance.JustDance.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.popups.MSVSideMenuAdapter.SideMenuChild;
import com.calranor.dance.JustDance.social.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.Player;

/**
 * The shop from the side menu: the store account check, the VIP and coins tabs and the song pack
 * panel built from the store's products and the Houston offers of the price tier; buying ends
 * unpaid and unlocks nothing; restoring finds nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShopTest
{
	@Test
	public void shopFromSideMenuSellsNothingUnpaid() throws Exception
	{
		AppHarness h = new AppHarness();
		h.firstRun("Robin");

		// Without a store account the app asks for one instead of opening the shop.
		Screens.tapMenu(h, SideMenuChild.SMC_SHOP);
		assertTrue(StoreSteps.popupShows("Add a store account on this device to make purchases."));
		h.click(R.id.dialog_cancel_button);

		StoreSteps.addGoogleAccount();
		Screens.tapMenu(h, SideMenuChild.SMC_SHOP);
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("30 days"), 10000));
		List<String> vip = AppHarness.popupTexts();
		// tier1 offers only: the tier2 pass (12 hours) and the HIDDEN one (1 year) are not shown,
		// and the free trial is off (the server has no trial pages).
		assertTrue(vip.toString(), vip.containsAll(List.of("3 days", "$1.99", "30 days", "$4.99")));
		assertFalse(vip.toString(), vip.contains("12 hours") || vip.contains("1 year") || vip.contains("7 days free"));
		assertEquals("$9.99", ((TextView) StoreSteps.inPopup(R.id.shop_jd_price)).getText().toString());

		h.click(R.id.shop_coins_tab);
		assertTrue(AppHarness.popupTexts().containsAll(List.of("500", "$4.99")));

		// Buying: the store takes no payment, the shop reports the failure, nothing is granted.
		StoreSteps.tapRow(h, R.id.shop_coins_content_list, "500");
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("The purchase failed."), 5000));
		h.click(R.id.dialog_alert_button);
		h.click(R.id.shop_vip_tab);
		StoreSteps.tapRow(h, R.id.shop_vip_content_list, "30 days");
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("The purchase failed."), 5000));
		h.click(R.id.dialog_alert_button);

		h.click(R.id.shop_restore_button);
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("No earlier purchases were found."), 5000));

		Player player = StoreSteps.player(h);
		assertNull(player.getExpiration());
		assertNull(player.getRenewalDate());
		assertEquals(0, player.getWalletBalance());
		assertFalse(MSVPlayerState.getInstance().hasMembership());
		assertEquals(0, MSVPlayerState.getInstance().getWalletBalance());
		h.stop();
	}
}
