package com.calranor.dance.JustDance.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVPlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GameServer;
import standin.Player;
import standin.StoreHandlers;

/**
 * A locked song on coach selection shows its coin price (Houston secondary offer). Without enough
 * coins the game server refuses the trade and the shop opens on its coins tab; with coins bought in
 * the store the trade unlocks the song, the unlocked dialog shows and the shop button goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CoinsTest
{
	private static final String SONG = "SideStepSamba";

	@Test
	public void lockedSongIsUnlockedForCoinsByTheServersRules() throws Exception
	{
		AppHarness h = new AppHarness();
		h.server.setUnlockableSongsAvailable(true);
		MSVBaseActivity activity = h.firstRun("Robin");
		StoreSteps.addGoogleAccount();
		Player player = StoreSteps.player(h);
		// The server tells the phone it has no membership (trial mode), then the controller picks
		// the song; without a room, the songSelected receiver pushes coach selection as a client does.
		StoreHandlers.notifyMembership(player);
		player.send(GameServer.message("songSelected").put("song", SONG).put("sender", "app"));
		assertTrue(h.idleUntil(() -> "MSVCoachSelectionFragment".equals(MSVBaseActivity.getCurrentFragmentName()), 5000));
		h.idle(300);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.coins_layout).getVisibility());
		assertEquals("250", ((TextView) activity.findViewById(R.id.coach_unlock_button_text)).getText().toString());
		View shopButton = activity.findViewById(R.id.shop_view);
		assertEquals(View.VISIBLE, shopButton.getVisibility());
		assertTrue(AppHarness.visibleTexts(shopButton).contains("Shop"));

		// The VIP offer of the locked song opens the shop on its VIP tab.
		h.click(R.id.coach_buy_vip_button);
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("30 days"), 10000));
		activity.getNavigationPopup().close();
		h.idle(300);

		// No coins: the server refuses, the shop opens on its coins tab.
		h.click(R.id.coach_unlock_button);
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("500"), 10000));
		assertFalse(player.getUnlockedSongs().contains(SONG));

		// The user buys 500 coins in the store (the test's own call stands for the payment).
		IInAppBillingService.StandIn.addOwnedPurchase(activity.getPackageName(), "dance.coins.500");
		StoreSteps.tapRow(h, R.id.shop_coins_content_list, "500");
		assertTrue(h.idleUntil(() -> MSVPlayerState.getInstance().getWalletBalance() == 500, 10000));
		activity.getNavigationPopup().close();
		h.idle(300);

		h.click(R.id.coach_unlock_button);
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("Side Step Samba"), 10000));
		assertEquals(250, player.getWalletBalance());
		assertTrue(player.getUnlockedSongs().contains(SONG));
		assertTrue(MSVPlayerState.getInstance().isSongIdentUnlocked(SONG));
		assertEquals("250", ((TextView) activity.findViewById(R.id.text_balance)).getText().toString());
		assertTrue(h.idleUntil(() -> shopButton.getVisibility() != View.VISIBLE, 3000));
		h.stop();
	}
}
