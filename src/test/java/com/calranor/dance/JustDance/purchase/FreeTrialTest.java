package com.calranor.dance.JustDance.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.popups.MSVSideMenuAdapter.SideMenuChild;
import com.calranor.dance.JustDance.social.Screens;
import com.calranor.dance.JustDance.utility.FreeTrialManager;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * With a free-trial page on the server, the first session shows the free-trial popup with the
 * store's price of the trial subscription; taking it ends unpaid; the shop offers the trial in place
 * of the 30-day subscription while the player is eligible.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FreeTrialTest
{
	@Test
	public void freeTrialOfferedOnFirstSessionEndsUnpaid() throws Exception
	{
		AppHarness h = new AppHarness();
		// Limits (initial popup, map popup, shop) 0, 0, 0; the initial popup on session 1.
		h.web.setFreeTrialPages(new JSONArray().put(new JSONObject().put("id", "trial").put("audience", "all")
				.put("session", new JSONArray("[0, 0, 0, 1]")).put("played", new JSONArray("[2]"))
				.put("images", new JSONArray().put(new JSONObject().put("url", h.web.getBaseUrl() + "/images/trial.png")))));
		MSVBaseActivity activity = h.firstRun("Robin");
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("7 days free, then $4.99 per month"), 10000));
		assertTrue(FreeTrialManager.getInstance().isIniPopupActive());
		// The session counted once: the next start is session 2.
		assertEquals(2, MSVPreferences.getInstance().getInt(FreeTrialManager.INI_POPUP_SESSION_COUNT));

		StoreSteps.inPopup(R.id.free_trial_popup_layout).performClick();
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("The purchase failed."), 5000));
		h.click(R.id.dialog_alert_button);
		assertFalse(MSVPlayerState.getInstance().hasMembership());
		assertTrue(FreeTrialManager.getInstance().isPlayerFreeTrialEligible());
		activity.getNavigationPopup().close();
		h.idle(300);

		StoreSteps.addGoogleAccount();
		Screens.tapMenu(h, SideMenuChild.SMC_SHOP);
		assertTrue(h.idleUntil(() -> StoreSteps.popupShows("7 days free"), 10000));
		List<String> vip = AppHarness.popupTexts();
		assertTrue(vip.toString(), vip.contains("then $4.99 per month") && vip.contains("3 days"));
		assertFalse(vip.toString(), vip.contains("30 days"));
		h.stop();
	}
}
