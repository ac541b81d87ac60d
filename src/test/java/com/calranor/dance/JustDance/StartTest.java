package com.calranor.dance.JustDance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.network.MSVGameConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

import standin.Player;

/**
 * The app's start against the stand-in servers: first run, the song list, and a second start.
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

		MSVBaseActivity activity = harness.firstRun("Robin");

		assertTrue(harness.idleUntil(() -> songCollections[0] > 0, 10000));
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
}
