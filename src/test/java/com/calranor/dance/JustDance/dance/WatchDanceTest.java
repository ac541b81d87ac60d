package com.calranor.dance.JustDance.dance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.gear.MSVGearConnection;
import com.calranor.dance.JustDance.gear.MSVGearProviderService;
import com.calranor.dance.JustDance.rooms.RoomSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.DanceHandlers;
import standin.Player;
import standin.Room;
import standin.RoomHandlers;

/**
 * With the watch connected, the moves are scored from the watch's motion (the phone's own
 * is ignored), and the watch is told the screen state and each move's score and rating.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WatchDanceTest
{
	@Test
	public void theWatchDances() throws Exception
	{
		AppHarness h = new AppHarness();
		h.firstRun("Robin");
		Room room = DanceSteps.joinRoom(h, 4321);
		Player me = room.getController();
		MSVGearProviderService.connectWatch();
		h.idle(300);
		assertTrue(MSVGearConnection.getInstance().isGearConnected());
		RoomHandlers.of(h.server).selectSong(me, "NeonSteps");
		h.idleUntil(() -> RoomSteps.showing("MSVCoachSelectionFragment"), 10000);
		long start = System.currentTimeMillis();
		DanceHandlers.of(h.server).startSong(room);
		h.idleUntil(() -> RoomSteps.showing("MSVDanceFragment"), 5000);
		// Move 0 (2.0 to 4.0 s): the watch dances, the phone lies still. Move 1 (4.8 to 6.8 s):
		// the phone dances, the watch is still.
		DanceSteps.move(h, start + 4300 - System.currentTimeMillis(), false, true);
		DanceSteps.move(h, start + 7300 - System.currentTimeMillis(), true, false);
		h.idle(300);
		assertEquals("{\"0\":\"perfect\",\"1\":\"bad\"}", DanceHandlers.of(h.server).getScore(me).getJSONObject("moves").toString());
		int score = DanceHandlers.of(h.server).getScore(me).getInt("totalScore");

		DanceHandlers.of(h.server).endSong(room);
		h.idleUntil(() -> RoomSteps.showing("MSVScoreResultsFragment"), 5000);
		h.idle(500);
		List<String> told = new ArrayList<String>();
		for (String message : MSVGearProviderService.takeSent())
		{
			JSONObject json = new JSONObject(message);
			told.add(json.getString("state") + ":" + json.opt("flowState") + json.opt("score") + json.opt("move"));
		}
		told = told.subList(told.indexOf("mainFlow:dancenullnull"), told.size());
		assertEquals("[mainFlow:dancenullnull, sendCoachToDance:nullnullnull, updateScore:null" + score + "null, updateFeedback:nullnullperfect, "
				+ "updateScore:null" + score + "null, updateFeedback:nullnullbad]", told.subList(0, 6).toString());
		// the results screen puts the watch on its after-dance state
		assertEquals("mainFlow:afterDancenullnull", told.get(told.size() - 1));
		h.stop();
	}
}
