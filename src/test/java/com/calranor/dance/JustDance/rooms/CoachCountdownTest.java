/*
 * Puts the app in a room with a second test phone, picks VelvetCompass, takes its second coach and
 * presses Start, then checks the launch the server receives. The songLaunch handler records each
 * launch with its wall-clock time. Alex's countdownStarted message gives the countdown's end, and
 * the launch time is compared against it. The order matters: the handler is registered before the
 * first run, and Alex must be in the room before the countdown starts so that its message can be
 * awaited.
 */
package com.calranor.dance.JustDance.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.CountdownView;
import com.calranor.dance.JustDance.customviews.MSVCoachButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Player;
import standin.Room;
import standin.RoomHandlers;
import standin.TestPhone;

/**
 * The controller picks a song, sees its coaches, picks one and starts; the room counts down
 * and, at the end of the countdown, the app launches the song.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CoachCountdownTest
{
	@Test
	public void picksACoachAndLaunchesTheSongAfterTheCountdown() throws Exception
	{
		AppHarness h = new AppHarness();
		// Synchronized because the server's handler fills these lists while the test reads them.
		List<Long> launchedAt = Collections.synchronizedList(new ArrayList<Long>());
		List<String> launched = Collections.synchronizedList(new ArrayList<String>());
		h.server.on("songLaunch", (client, message) -> {
			launchedAt.add(System.currentTimeMillis());
			launched.add(message.optString("song"));
		});
		h.firstRun("Robin");
		Player robin = h.server.getPlayers().get(0);
		Room room = h.server.createRoom(4321);
		RoomSteps.playInNearbyRoom(h, room);
		TestPhone alex = new TestPhone(h.server, "Alex");
		alex.send("joinRoom", "roomID", 4321);
		alex.await("playerJoined");

		RoomSteps.swipeToMiddle("VelvetCompass");
		RoomSteps.tapCover("VelvetCompass");
		RoomSteps.awaitScreen("MSVCoachSelectionFragment");
		RoomSteps.run(1000);

		// The song's two coaches; the player takes the second.
		ViewGroup coaches = (ViewGroup) h.find(R.id.coach_selection_buttons);
		// Index 1 is the second coach, so the server should record coach 1 for Robin.
		assertEquals(2, coaches.getChildCount());
		((MSVCoachButton) coaches.getChildAt(1)).getButton().performClick();
		RoomSteps.run(300);
		assertEquals(1, RoomHandlers.of(h.server).getCoach(robin));

		// Start, once the ring around it is full: every phone counts down to the same end.
		View start = h.find(R.id.coach_start_button);
		assertTrue(AppHarness.runUntil(start::isEnabled, 10000));
		start.performClick();
		long ends = alex.await("countdownStarted").getLong("countdownEnds");
		RoomSteps.run(500);
		CountdownView countdown = (CountdownView) h.find(R.id.countdown_view);
		assertTrue(countdown.isShown() && countdown.isRunning());
		assertTrue(launched.isEmpty());

		// Allows the full countdown plus a 3-second margin for the launch to arrive.
		assertTrue(AppHarness.runUntil(() -> !launched.isEmpty(), RoomHandlers.COUNTDOWN_MS + 3000));
		assertEquals("VelvetCompass", launched.get(0));
		// The launch may not come before the broadcast end, apart from 50 ms of slack.
		assertTrue(launchedAt.get(0) >= ends - 50);
		assertFalse(countdown.isRunning());
		alex.close();
		h.stop();
	}
}
