package com.calranor.dance.JustDance.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.MSVPreviewSongActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVDanceRoom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import standin.Player;
import standin.Room;
import standin.RoomHandlers;

/**
 * Locked songs: in a room in trial mode a player without VIP time picks a song that is not
 * free (found by searching); the coach screen offers the pass and the song for coins instead of the
 * coaches, the song's preview plays, and a finger's tap on Unlock buys the song with coins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockedSongTest
{
	@Test
	public void offersThePassAndThePreviewForALockedSong() throws Exception
	{
		AppHarness h = new AppHarness();
		h.server.setUnlockableSongsAvailable(true);
		MSVBaseActivity activity = h.firstRun("Robin");
		Room room = h.server.createRoom(4321);
		RoomHandlers.of(h.server).setTrialMode(room, true);
		RoomSteps.playInNearbyRoom(h, room);
		assertTrue(MSVDanceRoom.getInstance().isInTrialMode());

		RoomSteps.click(h, R.id.actionbar_search_button);
		RoomSteps.awaitScreen("SearchFragment");
		((EditText) h.find(R.id.search_query)).setText("samba");
		assertTrue(AppHarness.runUntil(() -> ((RecyclerView) h.find(R.id.search_recycler_view)).getChildCount() == 1, 5000));
		((RecyclerView) h.find(R.id.search_recycler_view)).getChildAt(0).performClick();
		RoomSteps.awaitScreen("MSVCoachSelectionFragment");
		RoomSteps.run(500);
		assertEquals("SideStepSamba", MSVDanceRoom.getInstance().getCurrentSong());
		assertFalse(h.find(R.id.layout_coach_selection).isShown());
		assertFalse(h.find(R.id.coach_selection_start_layout).isShown());
		assertTrue(h.find(R.id.vip_layout).isShown());

		RoomSteps.click(h, R.id.coach_preview_song_button);
		assertTrue(AppHarness.runUntil(() -> !MSVBaseActivity.getProgressDialog().isShowing(), 5000));
		Intent preview = shadowOf(activity).getNextStartedActivity();
		assertEquals(MSVPreviewSongActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals("SideStepSamba", preview.getStringExtra("trackId"));
		assertEquals(h.web.getCdnUrl() + "/songs/SideStepSamba/assets/web/sidestepsamba_preview.mp4", preview.getStringExtra("url"));

		// The preview plays; Home while it plays stops it and saves its state, and back in it plays again.
		// The players check their state as a device's do (a released one throws).
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(player);
		});
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview.getStringExtra("url")), new ShadowMediaPlayer.MediaInfo(60000, 10));
		ActivityController<MSVPreviewSongActivity> previewing = Robolectric.buildActivity(MSVPreviewSongActivity.class, preview).setup();
		assertTrue(AppHarness.runUntil(() -> players.get(0).isPlaying(), 3000));
		previewing.pause().stop().saveInstanceState(new Bundle());
		previewing.restart().resume(); // restart() runs onStart too
		assertTrue(AppHarness.runUntil(() -> players.size() == 2 && players.get(1).isPlaying(), 3000));
		previewing.get().onBackPressed();
		assertTrue(previewing.get().isFinishing());
		previewing.pause().stop().destroy();

		// The player has the coins on the server; a finger taps the middle of Unlock on the screen.
		Player player = h.server.getPlayers().get(0);
		player.addToWallet("coins.test", 250);
		View unlock = h.find(R.id.coach_unlock_button);
		int[] at = new int[2];
		unlock.getLocationInWindow(at);
		float x = at[0] + unlock.getWidth() / 2f, y = at[1] + unlock.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(AppHarness.runUntil(() -> player.getUnlockedSongs().contains("SideStepSamba"), 5000));
		h.stop();
	}
}
