package com.calranor.dance.JustDance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVServerConnectionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.Player;

/**
 * The app's start against the stand-in servers: first run (with a lock of the phone while the terms
 * show), the song list, and a second start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void aNewPlayerGetsToTheConnectedHomeAndASecondStartConnectsAtOnce() throws Exception
	{
		AppHarness harness = new AppHarness();
		final int[] songCollections = new int[1];
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				songCollections[0]++;
			}
		}, new IntentFilter("kNotifReceivedSongCollection"));

		// The new player locks the phone while the terms show (the paused app sees the lock screen),
		// unlocks it and accepts them: the dancer card follows.
		MSVBaseActivity activity = harness.launch();
		assertTrue(harness.idleUntil(() -> harness.find(R.id.tutorial_close_btn) != null, 5000));
		ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE));
		keyguard.setinRestrictedInputMode(true);
		harness.controller.pause();
		harness.idle(300);
		keyguard.setinRestrictedInputMode(false);
		harness.controller.resume();
		harness.createDancerCard("Robin");

		assertTrue(harness.idleUntil(() -> MSVGameConnection.getInstance().isOpen() && songCollections[0] > 0, 20000));
		assertEquals(new HashSet<String>(harness.web.getCatalog().getSongIds()), MSVSongCollection.getInstance().getTracks().keySet());
		assertTrue(AppHarness.visibleTexts(activity.getWindow().getDecorView()).contains("Robin"));
		Player player = harness.server.getPlayer(MSVPlayerState.getInstance().getUniqueId());
		assertEquals("Robin", player.getName());

		// The server's never-dance-alone count reaches the application.
		player.send(new JSONObject("{\"func\":\"neverDanceAlone\",\"ghosts\":3}"));
		assertTrue(harness.idleUntil(() -> MSVApplication.getContext().getGhostsCount() == 3, 5000));

		// The next start of the app finds the player's name and connects without the first-run popups.
		harness.controller.pause().stop().destroy();
		harness.idle(200);
		assertFalse(MSVGameConnection.getInstance().isOpen());
		harness.launch();
		assertTrue(harness.idleUntil(() -> MSVGameConnection.getInstance().isOpen(), 10000));
		assertEquals(null, harness.find(R.id.tutorial_close_btn));
		assertEquals(null, harness.find(R.id.create_dancercard_screen_name));
		assertEquals(1, harness.server.getPlayers().size());
		harness.stop();
	}

	@Test
	public void aSecondStartOfANamedPlayerSendsNoDancerCard() throws Exception
	{
		AppHarness harness = new AppHarness();
		harness.firstRun("Robin");
		List<JSONObject> cardUpdates = Collections.synchronizedList(new ArrayList<JSONObject>());
		harness.server.on("updateDancercard", (client, message) -> cardUpdates.add(message));

		// The server has the player's name: the next start connects without sending the dancer card again.
		harness.controller.pause().stop().destroy();
		harness.idle(200);
		harness.launch();
		assertTrue(harness.idleUntil(() -> MSVServerConnectionManager.getInstance().getHelloReceived(), 10000));
		harness.idle(500);
		assertEquals("[]", cardUpdates.toString());
		assertEquals("Robin", harness.server.getPlayer(MSVPlayerState.getInstance().getUniqueId()).getName());
		harness.stop();
	}
}
