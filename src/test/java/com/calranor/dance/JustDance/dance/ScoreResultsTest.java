package com.calranor.dance.JustDance.dance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVAfterDanceData;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.rooms.RoomSteps;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.DanceHandlers;
import standin.GameServer;
import standin.Player;
import standin.Room;
import standin.RoomHandlers;
import standin.TestPhone;

/**
 * At the song's end the server's songEnd becomes the after-dance data, kept in the player
 * state and shown on the results (score, stars, level up, reward); continue follows the role.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScoreResultsTest
{
	@Test
	public void songEndIsShownOnTheResults() throws Exception
	{
		AppHarness h = new AppHarness();
		h.firstRun("Robin");
		Room room = DanceSteps.joinRoom(h, 4321);
		Player me = room.getController();
		TestPhone alex = new TestPhone(h.server, "Alex");
		alex.send("joinRoom", "roomID", 4321);
		DanceHandlers dance = DanceHandlers.of(h.server);
		dance.setSongXP(me, "NeonSteps", 900);
		RoomHandlers.of(h.server).selectSong(me, "NeonSteps");
		h.idleUntil(() -> RoomSteps.showing("MSVCoachSelectionFragment"), 10000);
		dance.startSong(room);
		int songNr = alex.await("songStart").getInt("songNr");
		// Two moves are rated (their windows close at 4.15 s and 6.98 s); the other phone scores more.
		DanceSteps.move(h, 7300, true);
		alex.send(GameServer.message("playerEndScore").put("totalScore", 5000).put("songNr", songNr));
		h.idle(300);
		int mine = dance.getScore(me).getInt("totalScore");
		dance.endSong(room);
		h.idleUntil(() -> RoomSteps.showing("MSVScoreResultsFragment"), 5000);

		MSVAfterDanceData after = MSVPlayerState.getInstance().getAfterDance();
		assertTrue(mine > 2000);
		assertEquals(mine, after.getPanels().getScaledScore());
		assertEquals(2, after.getPanels().getRank());
		assertEquals(2, after.getPanels().getPlayers());
		assertEquals(mine / 10, after.getXPGain());
		assertEquals(2, after.getSongLevel());
		assertEquals("coins", after.getRewards().get(0).getType());
		assertEquals(100, after.getRewards().get(0).getValue());

		h.idleUntil(() -> h.find(R.id.btn_continue).getVisibility() == View.VISIBLE, 15000);
		assertEquals(String.valueOf(mine), ((TextView) h.find(R.id.text_score)).getText().toString());
		assertEquals(View.VISIBLE, h.find(R.id.afterdance_star1).getVisibility());
		assertEquals(View.GONE, h.find(R.id.afterdance_star2).getVisibility());
		assertEquals("100", ((TextView) h.find(R.id.afterdance_coin)).getText().toString());
		// the levelUp that came with songEnd paid the coins into the player's wallet
		assertEquals(100, MSVPreferences.getInstance().getLong("coins_earned_total"));
		assertEquals(2, MSVPlayerState.getInstance().getGlobalLevel());

		// The other phone is given control: continue now leads to waiting for the controller.
		RoomHandlers.of(h.server).setController(room, alex.player);
		h.idle(500);
		h.click(R.id.btn_continue);
		assertTrue(h.idleUntil(() -> RoomSteps.showing("MSVWaitingForControllerFragment"), 5000));
		alex.close();
		h.stop();
	}
}
