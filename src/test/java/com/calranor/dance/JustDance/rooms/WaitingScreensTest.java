package com.calranor.dance.JustDance.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVDanceRoom;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Room;
import standin.RoomHandlers;
import standin.TestPhone;

/**
 * The player joins a room whose console plays an ad and leaves it from the controller's
 * menu; joins one that plays the tutorial and goes back to the songs from that menu, and again
 * until the tutorial's end takes it to the songs; then another phone takes control and the player
 * waits for it, seeing its name, avatar and song.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WaitingScreensTest
{
	@Test
	public void waitsForTheAdTheTutorialAndTheController() throws Exception
	{
		AppHarness h = new AppHarness();
		h.firstRun("Robin");
		RoomHandlers rooms = RoomHandlers.of(h.server);

		Room adRoom = h.server.createRoom(6001);
		rooms.setPlayingAd(adRoom, true);
		RoomSteps.playNearby(h, adRoom);
		RoomSteps.awaitScreen("MSVWaitingForAdFragment");
		RoomSteps.openControllerMenu();
		RoomSteps.chooseMenuItem("Leave the dance room");
		RoomSteps.click(h, R.id.dialog_confirm_button);
		RoomSteps.awaitScreen("MSVHomeFragment");
		assertEquals(0, adRoom.size());
		assertFalse(MSVDanceRoom.getInstance().hasOnBoarded());

		// Having left a room, the player is not paired again: the number is dialled.
		Room tutorialRoom = h.server.createRoom(6002);
		rooms.setPlayingTutorial(tutorialRoom, true);
		RoomSteps.click(h, R.id.home_play_button);
		RoomSteps.awaitScreen("SongSelectionFragment");
		RoomSteps.openDialer(h);
		RoomSteps.dial(h, "6002");
		RoomSteps.click(h, R.id.onboarding_keypad_join);
		RoomSteps.awaitScreen("MSVWaitingForTutorialFragment");
		RoomSteps.openControllerMenu();
		RoomSteps.chooseMenuItem("Song selection");
		RoomSteps.click(h, R.id.dialog_confirm_button);
		RoomSteps.awaitScreen("SongSelectionFragment");
		assertEquals(6002, MSVDanceRoom.getInstance().getRoomNumber());

		// Left and joined again while the tutorial plays, the player moves on to the songs at its end.
		RoomSteps.click(h, R.id.actionbar_menu);
		RoomSteps.click(h, R.id.leave_danceroom);
		RoomSteps.click(h, R.id.dialog_confirm_button);
		RoomSteps.awaitScreen("MSVHomeFragment");
		RoomSteps.joinByNumber(h, tutorialRoom);
		RoomSteps.awaitScreen("MSVWaitingForTutorialFragment");
		rooms.setPlayingTutorial(tutorialRoom, false);
		RoomSteps.awaitScreen("SongSelectionFragment");

		// Alex's phone gets control and rests on a song.
		TestPhone alex = new TestPhone(h.server, "Alex");
		alex.send("joinRoom", "roomID", 6002);
		alex.await("playerJoined");
		rooms.setController(tutorialRoom, alex.player);
		RoomSteps.awaitScreen("MSVWaitingForControllerFragment");
		assertEquals("Alex", ((TextView) h.find(R.id.txt_waiting_for_controller_name)).getText().toString());
		alex.send(new JSONObject().put("func", "navRest").put("song", "VelvetCompass").put("category", "new").put("sender", "app"));
		assertTrue(AppHarness.runUntil(() -> AppHarness.visibleTexts(h.find(R.id.waiting_for_control_cover_view)).contains("Velvet Compass (Mira Testwood)"), 5000));
		ImageView avatar = (ImageView) h.find(R.id.img_waiting_for_controller_avatar);
		assertNotNull(((BitmapDrawable) avatar.getDrawable()).getBitmap());
		alex.close();
		h.stop();
	}
}
