/*
 * Follows the app from Play with no room, through the song selection's repeated requests for one,
 * to joining the room the server points it to once that room's console has a local address. The
 * test then checks that the room number, the controller role, the room size and the action bar
 * text all agree on 5500.
 */
package com.calranor.dance.JustDance.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVDanceRoom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Room;
import standin.RoomHandlers;

/**
 * Play with no room nearby opens the song selection, which keeps asking for a room; once a
 * console on the phone's network opens one, the app joins it as its controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AutoPairTest
{
	@Test
	public void joinsTheRoomTheServerSuggests() throws Exception
	{
		AppHarness h = new AppHarness();
		h.firstRun("Robin");
		RoomSteps.click(h, R.id.home_play_button);
		RoomSteps.awaitScreen("SongSelectionFragment");
		// Gives the song selection 2.5 seconds with no room; nothing may be joined yet.
		RoomSteps.run(2500);
		assertFalse(MSVDanceRoom.getInstance().hasOnBoarded());

		Room room = h.server.createRoom(5500);
		// The loopback address puts the room's console on the phone's network, which is what lets
		// the room be suggested.
		RoomHandlers.of(h.server).setConsoleAddress(room, "127.0.0.1");
		assertTrue(AppHarness.runUntil(() -> MSVDanceRoom.getInstance().hasOnBoarded(), 8000));
		assertEquals(5500, MSVDanceRoom.getInstance().getRoomNumber());
		assertTrue(MSVDanceRoom.getInstance().isController());
		// The app is the room's only member and its controller.
		assertEquals(1, room.size());
		assertEquals("SongSelectionFragment", MSVBaseActivity.getCurrentFragmentName());
		assertEquals("5500", ((TextView) h.find(R.id.actionbar_room_text)).getText().toString());
		h.stop();
	}
}
