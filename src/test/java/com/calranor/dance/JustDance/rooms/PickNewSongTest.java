package com.calranor.dance.JustDance.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.MSVPickNewSongFragment;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVPlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Room;
import standin.RoomHandlers;

/**
 * The screen that suggests the next song (after a dance the score screen opens it; here
 * the test opens it as that screen does) puts a favourite in the middle, a song of the free row
 * beside it, and a tap on a suggestion picks that song for the room.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PickNewSongTest
{
	@Test
	public void suggestsAFavouriteAndPicksIt() throws Exception
	{
		AppHarness h = new AppHarness();
		h.firstRun("Robin");
		Room room = h.server.createRoom(4321);
		RoomSteps.playInNearbyRoom(h, room);
		assertEquals("VelvetCompass", MSVDanceRoom.getInstance().getCurrentSong());
		RoomSteps.touch(h.find(R.id.cover_view).findViewById(R.id.favorite_image_view));
		assertTrue(AppHarness.runUntil(() -> MSVPlayerState.getInstance().hasFavorite("VelvetCompass"), 5000));

		MSVBaseActivity.pushFragment(new MSVPickNewSongFragment());
		RoomSteps.awaitScreen("MSVPickNewSongFragment");
		assertEquals("Velvet Compass", ((TextView) h.find(R.id.text_song_title_center)).getText().toString());
		assertEquals("Neon Steps", ((TextView) h.find(R.id.text_song_title_left)).getText().toString());

		RoomSteps.click(h, R.id.layout_center);
		RoomSteps.awaitScreen("MSVCoachSelectionFragment");
		assertTrue(AppHarness.runUntil(() -> "VelvetCompass".equals(RoomHandlers.of(h.server).getSong(room)), 5000));
		assertEquals("FAVORITES", MSVDanceRoom.getInstance().getCurrentCategory());
		h.stop();
	}
}
