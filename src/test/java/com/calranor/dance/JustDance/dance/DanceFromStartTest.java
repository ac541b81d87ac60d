package com.calranor.dance.JustDance.dance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVCoachButton;
import com.calranor.dance.JustDance.rooms.RoomSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.DanceHandlers;
import standin.Player;
import standin.Room;

/**
 * A song danced from the start: a new player plays in the nearby room,
 * picks a song and its second coach and starts; after the countdown the server starts the song for
 * that coach, the accelerometer's samples are scored move by move on the dance screen and sent, and
 * the song ends on the score results with the score the app computed. Continue takes the
 * controller to the next song.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DanceFromStartTest
{
	@Test
	public void aSongDancedFromTheStartEndsOnTheResults() throws Exception
	{
		AppHarness h = new AppHarness();
		h.firstRun("Robin");
		Room room = h.server.createRoom(4321);
		RoomSteps.playNearby(h, room);
		RoomSteps.swipeToMiddle("VelvetCompass");
		RoomSteps.tapCover("VelvetCompass");
		assertTrue(h.idleUntil(() -> RoomSteps.showing("MSVCoachSelectionFragment"), 10000));
		h.idle(1000);
		((MSVCoachButton) ((ViewGroup) h.find(R.id.coach_selection_buttons)).getChildAt(1)).getButton().performClick();
		View start = h.find(R.id.coach_start_button);
		assertTrue(h.idleUntil(start::isEnabled, 10000));
		start.performClick();
		DanceHandlers dance = DanceHandlers.of(h.server);
		assertTrue(h.idleUntil(() -> dance.isDancing(room), 8000));
		long songStart = System.currentTimeMillis();
		assertTrue(h.idleUntil(() -> RoomSteps.showing("MSVDanceFragment"), 3000));

		// The first two moves (2.0 to 4.0 s and 4.75 to 6.75 s): rated on the screen and sent.
		DanceSteps.moveUntil(h, songStart, 7200, true);
		Player me = room.getController();
		assertEquals(1, dance.getScore(me).getInt("coach"));
		assertEquals("{\"0\":\"perfect\",\"1\":\"perfect\"}", dance.getScore(me).getJSONObject("moves").toString());
		assertEquals("PERFECT", ((TextView) ((ViewGroup) h.find(R.id.dance_feedback_view)).getChildAt(0)).getText().toString());
		assertEquals(View.VISIBLE, h.find(R.id.racetrack_divider_1).getVisibility());
		assertEquals(View.INVISIBLE, h.find(R.id.racetrack_divider_2).getVisibility());

		// The rest of the song, to its end.
		DanceSteps.moveUntil(h, songStart, 31900, true);
		assertTrue(h.idleUntil(() -> RoomSteps.showing("MSVScoreResultsFragment"), 5000));
		JSONObject sent = dance.getScore(me);
		assertEquals(11, sent.getJSONObject("moves").length());
		assertTrue(sent.getBoolean("ended"));
		assertTrue(h.idleUntil(() -> h.find(R.id.btn_continue).getVisibility() == View.VISIBLE, 15000));
		assertEquals(String.valueOf(sent.getInt("totalScore")), ((TextView) h.find(R.id.text_score)).getText().toString());

		h.click(R.id.btn_continue);
		assertTrue(h.idleUntil(() -> RoomSteps.showing("MSVPickNewSongFragment"), 5000));
		h.stop();
	}
}
