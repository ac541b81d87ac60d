package com.calranor.dance.JustDance.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.popups.MSVSideMenuAdapter.SideMenuChild;
import com.calranor.dance.JustDance.social.Screens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Player;
import standin.StoreHandlers;

/**
 * A purchase counts only when the store confirmed it: a made-up purchase result, or one naming
 * another product than the store sold for its token, is refused by the game server and grants
 * nothing; a time pass the store owns is restored, validated, consumed and
 * makes the player a member (membership from purchaseValid and updatePayedForExpiration), once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PurchaseValidationTest
{
	private static final String PASS = "dance.vip.pass.3.d";

	@Test
	public void onlyPurchasesTheStoreConfirmedAreGranted() throws Exception
	{
		AppHarness h = new AppHarness();
		MSVBaseActivity activity = h.firstRun("Robin");
		Player player = StoreSteps.player(h);
		StoreHandlers.notifyMembership(player);
		assertTrue(h.idleUntil(() -> MSVDanceRoom.getInstance().isInTrialMode(), 5000));
		StoreSteps.addGoogleAccount();
		Screens.tapMenu(h, SideMenuChild.SMC_SHOP);
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("30 days"), 10000));

		// A purchase result made up on the device, for a product the store lists but never sold.
		JSONObject madeUp = new JSONObject().put("orderId", "X.1").put("packageName", activity.getPackageName())
				.put("productId", PASS).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("purchaseToken", "made-up-token");
		activity.onActivityResult(1001, Activity.RESULT_OK, result(madeUp.toString()));
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("The purchase failed."), 5000));
		h.click(R.id.dialog_alert_button);
		assertNull(player.getExpiration());
		assertFalse(MSVPlayerState.getInstance().hasMembership());

		// A token the store owns, but for coins, sent as a receipt for the monthly subscription.
		String coinsToken = IInAppBillingService.StandIn.addOwnedPurchase(activity.getPackageName(), "dance.coins.500");
		activity.onActivityResult(1001, Activity.RESULT_OK, result(new JSONObject(madeUp.toString())
				.put("productId", "dance.vip.sub.30.d.auto").put("purchaseToken", coinsToken).toString()));
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("The purchase failed."), 5000));
		h.click(R.id.dialog_alert_button);
		assertNull(player.getExpiration());
		assertNull(player.getRenewalDate());
		assertEquals(0, player.getWalletBalance());
		assertFalse(MSVPlayerState.getInstance().hasMembership());
		IInAppBillingService.StandIn.reset();

		// The user paid for a pass in the store (the test's own call): restoring grants it.
		String token = IInAppBillingService.StandIn.addOwnedPurchase(activity.getPackageName(), PASS);
		h.click(R.id.shop_restore_button);
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("Your purchases were restored."), 10000));
		assertNotNull(player.getExpiration());
		assertFalse("consumed", IInAppBillingService.StandIn.ownsPurchase(token));
		long threeDays = 3 * 24 * 3600 * 1000L;
		// The app reads the new date from the dancer card, which may come after the popup.
		assertTrue(h.idleUntil(() -> MSVPlayerState.getInstance().getTimeExpirationDate() != null, 5000));
		assertEquals(System.currentTimeMillis() + threeDays, MSVPlayerState.getInstance().getTimeExpirationDate().getTime(), 60000);
		assertTrue(MSVPlayerState.getInstance().hasTimepass());
		assertTrue(h.idleUntil(() -> !MSVDanceRoom.getInstance().isInTrialMode(), 5000));
		// The VIP looks: the shop's active pass with its end, the home screen's VIP badge.
		assertEquals(View.VISIBLE, StoreSteps.inPopup(R.id.shop_vip_content).findViewById(R.id.shop_vip_active_layout).getVisibility());
		assertTrue(((TextView) StoreSteps.inPopup(R.id.shop_vip_content).findViewById(R.id.shop_vip_active_time)).getText().length() > 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.home_vip_image).getVisibility());

		// The same receipt sent again is not granted twice.
		Long expiration = player.getExpiration();
		String receipt = new JSONObject(madeUp.toString()).put("purchaseToken", token).put("orderId", "STANDIN.0001").toString();
		activity.onActivityResult(1001, Activity.RESULT_OK, result(receipt));
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("The purchase failed."), 5000));
		assertEquals(expiration, player.getExpiration());
		h.stop();
	}

	private static Intent result(String purchaseData)
	{
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData)
				.putExtra("INAPP_DATA_SIGNATURE", "signature");
	}
}
