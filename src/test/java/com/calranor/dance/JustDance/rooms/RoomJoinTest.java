package com.calranor.dance.JustDance.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVDanceRoom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Room;
import standin.TestPhone;

/** The player types a room number on the action bar's dialer and joins that room. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RoomJoinTest
{
	@Test
	public void joinsTheRoomOfTheDialledNumber() throws Exception
	{
		AppHarness h = new AppHarness();
		h.firstRun("Robin");
		// A room whose console is not on this phone's network, so nothing suggests it; Alex's
		// phone is in it first and controls it.
		Room room = h.server.createRoom(4321);
		TestPhone alex = new TestPhone(h.server, "Alex");
		alex.send("joinRoom", "roomID", 4321);
		alex.await("playerJoined");

		RoomSteps.click(h, R.id.home_play_button);
		RoomSteps.awaitScreen("SongSelectionFragment");
		RoomSteps.openDialer(h);
		TextView number = (TextView) h.find(R.id.onboarding_dialer_number_label);
		assertFalse(h.find(R.id.onboarding_keypad_join).isEnabled());

		// Cancel closes the dialer; the join panel is back.
		RoomSteps.click(h, R.id.onboarding_keypad_cancel);
		RoomSteps.run(500);
		assertFalse(number.isShown());
		RoomSteps.openDialer(h);

		// A number no room has: the wrong-room dialog, and the dialer starts over.
		RoomSteps.dial(h, "77");
		RoomSteps.click(h, R.id.onboarding_keypad_join);
		assertTrue(AppHarness.runUntil(() -> h.find(R.id.dialog_text_top) != null, 5000));
		assertEquals("This room number does not exist.", ((TextView) h.find(R.id.dialog_text_top)).getText().toString());
		assertEquals("Enter the room number", number.getText().toString());
		assertFalse(h.find(R.id.onboarding_keypad_join).isEnabled());
		RoomSteps.click(h, R.id.dialog_alert_button);

		// Digits, one too many, delete: the room's number; join.
		RoomSteps.dial(h, "43219d");
		assertEquals("4321", number.getText().toString());
		RoomSteps.click(h, R.id.onboarding_keypad_join);

		// Alex controls the room, so the player waits for Alex to pick a song.
		RoomSteps.awaitScreen("MSVWaitingForControllerFragment");
		assertEquals(4321, MSVDanceRoom.getInstance().getRoomNumber());
		assertEquals(2, room.size());
		assertEquals("Alex", ((TextView) h.find(R.id.txt_waiting_for_controller_name)).getText().toString());
		alex.close();
		h.stop();
	}
}
