/*
 * Takes one player through three ways of leaving a room: leaving through the side menu with a
 * confirmation, the console closing room 7002, and being kicked from room 7003. After each, the
 * app must be on the home screen and no longer onboarded. The last two must also show their
 * message in a popup. The server's side is checked too: the first room must be empty and the
 * player's room cleared.
 */
package com.calranor.dance.JustDance.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVDanceRoom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Player;
import standin.Room;
import standin.RoomHandlers;

/**
 * The player leaves a room from the side menu; later the console closes the room the player
 * is in, and then removes the player from another: each time the app goes home with its message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LeaveRoomTest
{
	@Test
	public void leavesIsClosedOutAndIsKicked() throws Exception
	{
		AppHarness h = new AppHarness();
		h.firstRun("Robin");
		Player robin = h.server.getPlayers().get(0);
		// Held once because both the close and the kick go through it.
		RoomHandlers rooms = RoomHandlers.of(h.server);
		Room first = h.server.createRoom(7001);
		RoomSteps.playInNearbyRoom(h, first);

		RoomSteps.click(h, R.id.actionbar_menu);
		RoomSteps.click(h, R.id.leave_danceroom);
		RoomSteps.click(h, R.id.dialog_confirm_button);
		RoomSteps.awaitScreen("MSVHomeFragment");
		assertEquals(0, first.size());
		assertFalse(MSVDanceRoom.getInstance().hasOnBoarded());

		RoomSteps.joinByNumber(h, h.server.createRoom(7002));
		rooms.closeRoom(7002);
		RoomSteps.awaitScreen("MSVHomeFragment");
		assertTrue(AppHarness.popupTexts().contains("The dance room was closed."));
		assertFalse(MSVDanceRoom.getInstance().hasOnBoarded());
		RoomSteps.run(1500);

		RoomSteps.joinByNumber(h, h.server.createRoom(7003));
		rooms.kick(robin, null);
		RoomSteps.awaitScreen("MSVHomeFragment");
		assertTrue(AppHarness.popupTexts().contains("You were removed from the dance room."));
		assertFalse(MSVDanceRoom.getInstance().hasOnBoarded());
		// The kick also clears the player's room on the server.
		assertNull(robin.getRoom());
		h.stop();
	}
}
