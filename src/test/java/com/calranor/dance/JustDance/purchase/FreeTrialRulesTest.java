package com.calranor.dance.JustDance.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.utility.FreeTrialManager;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * FreeTrialManager's eligibility: session counts against the server's limits and milestones, maps
 * played, the audience of the trial page, and no trial at all for a member.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeTrialRulesTest
{
	private final MSVPreferences prefs = MSVPreferences.getInstance();

	/** A new app session: the manager as the home screen loads it. */
	private FreeTrialManager session(String limitsAndMilestones) throws Exception
	{
		FreeTrialManager manager = new FreeTrialManager();
		manager.loadInfoFromPreferences();
		manager.populateSessionArray(new JSONArray(limitsAndMilestones));
		manager.setFreeTrialEligibilityCriteria();
		return manager;
	}

	@Test
	public void sessionsAreCountedOncePerSessionAndCheckedAgainstTheLimits() throws Exception
	{
		prefs.remove(FreeTrialManager.INI_POPUP_SESSION_COUNT);
		// Limits: initial popup from session 2, map popup from 3, shop trial from 1; popup at 2 and 4.
		FreeTrialManager first = session("[2, 3, 1, 2, 4]");
		assertFalse(first.canShowInitialFreeTrialPopup());
		assertFalse(first.canShowMapsPlayedFreeTrialPopup());
		assertTrue(first.isPlayerFreeTrialEligible());
		first.updateIniPopupSessionCount();
		first.updateIniPopupSessionCount();
		assertEquals(2, prefs.getInt(FreeTrialManager.INI_POPUP_SESSION_COUNT));

		FreeTrialManager second = session("[2, 3, 1, 2, 4]");
		assertTrue(second.canShowInitialFreeTrialPopup());
		second.updateIniPopupSessionCount();
		// Session 3 is past the initial limit but no milestone; a found cast device lifts that.
		FreeTrialManager third = session("[2, 3, 1, 2, 4]");
		assertFalse(third.canShowInitialFreeTrialPopup());
		third.setChromecastStatus(true);
		assertTrue(third.canShowInitialFreeTrialPopup());

		// The map popup shows at the exact counts of maps played.
		third.populateMapsPlayedArray(new JSONArray("[1, 3]"));
		third.incrementMapPlayedCount();
		assertTrue(third.canShowMapsPlayedFreeTrialPopup());
		third.incrementMapPlayedCount();
		assertFalse(third.canShowMapsPlayedFreeTrialPopup());

		// Before the shop limit the shop keeps the normal subscription.
		assertFalse(session("[0, 0, 5]").isPlayerFreeTrialEligible());
	}

	@Test
	public void aMemberIsNeverOfferedTheTrial() throws Exception
	{
		prefs.setInt(FreeTrialManager.INI_POPUP_SESSION_COUNT, 5);
		MSVPlayerState.getInstance().setTimeExpirationDate(System.currentTimeMillis() + 3600000L);
		FreeTrialManager manager = session("[0, 0, 0, 5]");
		manager.setChromecastStatus(true);
		assertFalse(manager.canShowInitialFreeTrialPopup());
		assertFalse(manager.isPlayerFreeTrialEligible());
		MSVPlayerState.getInstance().setTimeExpirationDate(System.currentTimeMillis() - 1000L);
		assertTrue(session("[0, 0, 0, 5]").canShowInitialFreeTrialPopup());
	}

	@Test
	public void theTrialPageSaysWhoGetsTheTrial()
	{
		assertEquals(true, enabled(false, "free", ""));
		assertEquals(false, enabled(true, "free", ""));
		assertEquals(true, enabled(true, "expired", ""));
		assertEquals(false, enabled(false, "expired", ""));
		assertEquals(true, enabled(true, "all", ""));
		// A trial that needs a VIP code scanned is not offered here.
		assertEquals(false, enabled(false, "all", "http://h/imagemessages?vip=true&freetrial=true"));
	}

	private static boolean enabled(boolean payer, String audience, String url)
	{
		FreeTrialManager manager = new FreeTrialManager();
		manager.setUserIsPayer(payer);
		manager.setFreeTrialUrl(url);
		manager.setFreeTrialBasedOnAudience(audience);
		return manager.isFreeTrialEnabled();
	}
}
