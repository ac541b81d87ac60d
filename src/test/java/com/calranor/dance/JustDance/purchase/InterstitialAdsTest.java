package com.calranor.dance.JustDance.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.utility.MSVInterstitialAdsManager;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * No ad network: every attempt continues at once on the UI thread. An ad is due only for a player
 * without membership who has danced or previewed a song, and never for an attempt marked skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsTest
{
	private final MSVInterstitialAdsManager ads = MSVInterstitialAdsManager.getInstance();
	private int continued;

	@Test
	public void everyAttemptContinuesAndAnAdIsDueOnlyByTheRules()
	{
		MSVPreferences prefs = MSVPreferences.getInstance();
		assertFalse(attemptWasDue());
		assertEquals(1, continued);

		prefs.setBoolean(MSVPlayerState.KEY_PLAYER_DANCED_ONCE, true);
		ads.setSkipNextAd(true);
		assertFalse(attemptWasDue());
		// The skip is for one attempt only.
		assertTrue(attemptWasDue());

		MSVPlayerState.getInstance().setTimeExpirationDate(System.currentTimeMillis() + 3600000L);
		assertFalse(attemptWasDue());
		assertEquals(4, continued);
		MSVPlayerState.getInstance().setTimeExpirationDate(0);
	}

	/** One attempt: whether an ad was due; the handler runs on the UI thread, not before. */
	private boolean attemptWasDue()
	{
		ShadowLog.clear();
		int before = continued;
		ads.attemptShowAdAndContinue(() -> continued++);
		assertEquals(before, continued);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 1, continued);
		return ShadowLog.getLogsForTag("ADS").stream().anyMatch(l -> l.msg.contains("due"));
	}
}
