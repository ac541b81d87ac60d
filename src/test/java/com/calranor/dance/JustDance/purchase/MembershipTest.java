package com.calranor.dance.JustDance.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Membership from the dancer card's dates: a time pass counts until its end, a subscription until
 * its renewal date, both on the server's clock; at the end of a pass the screens are told and the
 * VIP flag is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest
{
	@Test
	public void membershipEndsWithItsDatesOnTheServersClock() throws Exception
	{
		MSVPlayerState player = MSVPlayerState.getInstance();
		MSVPreferences prefs = MSVPreferences.getInstance();
		final int[] updates = { 0 };
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				updates[0]++;
			}
		}, new IntentFilter("kNotifMembershipStatusUpdated"));
		long now = System.currentTimeMillis();

		player.parseDancerCard(new JSONObject().put("expiration", now - 1000).put("renewalDate", now - 1000));
		assertFalse(player.hasMembership());
		assertFalse(prefs.getBoolean("rioIsVIP"));

		player.parseDancerCard(new JSONObject().put("renewalDate", now + 86400000L));
		assertTrue(player.hasSubscription());
		assertFalse(player.hasTimepass());
		player.parseDancerCard(new JSONObject().put("renewalDate", now - 1000));
		assertFalse(player.hasMembership());

		// The phone's clock runs 10 s ahead of the server's: a pass that ended 5 s ago by the
		// phone's clock still has 5 s to go.
		MSVGameConnection.getInstance().setServerTimeOffset(10000);
		player.parseDancerCard(new JSONObject().put("expiration", now - 5000));
		assertTrue(player.hasTimepass());
		MSVGameConnection.getInstance().setServerTimeOffset(0);

		// A pass ending in 300 ms, after the start-up VIP check.
		player.setDidCheckVIPStatus(true);
		player.parseDancerCard(new JSONObject().put("expiration", System.currentTimeMillis() + 300));
		assertTrue(player.hasMembership());
		assertTrue(prefs.getBoolean("rioIsVIP"));
		shadowOf(Looper.getMainLooper()).idle();
		int before = updates[0];
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player.hasMembership());
		assertEquals(before + 1, updates[0]);
		assertFalse(prefs.getBoolean("rioIsVIP"));
	}
}
