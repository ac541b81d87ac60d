package com.calranor.dance.JustDance.dance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.rooms.RoomSteps;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.DanceHandlers;
import standin.Player;
import standin.Room;
import standin.RoomHandlers;

/**
 * Each rated move goes to the server as playerScoredPhone while the room asks for scores
 * (reportScore), the last move also sends playerEndScore, and streaks and gold moves go out as
 * notifyData.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DanceScoresTest
{
	@Test
	public void movesAreReportedWhileTheRoomAsks() throws Exception
	{
		AppHarness h = new AppHarness();
		h.firstRun("Robin");
		Room room = DanceSteps.joinRoom(h, 4321);
		Player me = room.getController();
		DanceHandlers dance = DanceHandlers.of(h.server);
		RoomHandlers.of(h.server).selectSong(me, "NeonSteps");
		h.idleUntil(() -> RoomSteps.showing("MSVCoachSelectionFragment"), 10000);
		long start = System.currentTimeMillis();
		dance.startSong(room);
		// Moves of NeonSteps start at 2.0, 4.8, 7.7, 10.5, 13.3, 16.2 (gold), 19.0, 21.8, 24.7 and
		// 27.5 s (gold), 2 s each. The player stands still through move 2, and the room stops
		// asking for scores during moves 3 and 4.
		DanceSteps.moveUntil(h, start, 7200, true);
		DanceSteps.moveUntil(h, start, 10200, false);
		dance.setReportScore(room, false);
		DanceSteps.moveUntil(h, start, 16000, true);
		dance.setReportScore(room, true);
		DanceSteps.moveUntil(h, start, 30000, true);
		h.idle(300);

		JSONObject sent = dance.getScore(me);
		JSONObject moves = sent.getJSONObject("moves");
		assertEquals("{\"0\":\"perfect\",\"1\":\"perfect\",\"2\":\"bad\",\"5\":\"yeah\",\"6\":\"perfect\",\"7\":\"perfect\",\"8\":\"perfect\",\"9\":\"yeah\"}", moves.toString());
		assertTrue(sent.getBoolean("ended"));
		assertEquals((int) MSVPreferences.getInstance().getFloat("rioSavedScore_totalScore"), sent.getInt("totalScore"));
		// five perfect moves in a row after the still one (3 to 7), then both gold moves nailed
		assertEquals("[{\"type\":\"perfectStreak\",\"number\":5},{\"type\":\"allGoldMoves\"}]", sent.getJSONArray("notifications").toString());
		h.stop();
	}
}
