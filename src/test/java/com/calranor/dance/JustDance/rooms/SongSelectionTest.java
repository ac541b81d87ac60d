package com.calranor.dance.JustDance.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.View;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;

import standin.Room;
import standin.RoomHandlers;
import standin.TestPhone;

/**
 * The controller moves along a row of covers (the room hears where it rests), marks a song as
 * favourite and takes it off again, and taps the cover to pick the song.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SongSelectionTest
{
	private static final String FAVORITES_HINT = "Tap the heart on a song to add it to your favorites.";

	@Test
	public void browsesFavouritesAndPicksASong() throws Exception
	{
		AppHarness h = new AppHarness();
		h.firstRun("Robin");
		Room room = h.server.createRoom(4321);
		RoomSteps.playInNearbyRoom(h, room);
		TestPhone alex = new TestPhone(h.server, "Alex");
		alex.send("joinRoom", "roomID", 4321);
		alex.await("playerJoined");

		// Resting on another cover: the room hears it, with the cover-select sound.
		ShadowSoundPool sounds = shadowOf(soundPool());
		sounds.clearPlayed();
		RoomSteps.swipeToMiddle("CardboardComet");
		JSONObject rest = alex.await("navRest");
		assertEquals("CardboardComet", rest.getString("song"));
		assertEquals("new", rest.getString("category"));
		assertTrue(sounds.wasResourcePlayed(R.raw.ph_cover_selected01));

		// The heart adds it to the favourites row, a second touch takes it off.
		View heart = h.find(R.id.cover_view).findViewById(R.id.favorite_image_view);
		RoomSteps.touch(heart);
		assertTrue(AppHarness.runUntil(() -> MSVPlayerState.getInstance().hasFavorite("CardboardComet"), 5000));
		assertTrue(alex.player.getFavorites().isEmpty());
		assertTrue(h.server.getPlayers().get(0).getFavorites().contains("CardboardComet"));
		RoomSteps.run(500);
		assertFalse(AppHarness.visibleTexts(h.find(R.id.recycler_view)).contains(FAVORITES_HINT));
		RoomSteps.touch(heart);
		assertTrue(AppHarness.runUntil(() -> !MSVPlayerState.getInstance().hasFavorite("CardboardComet"), 5000));
		RoomSteps.run(500);
		assertTrue(AppHarness.visibleTexts(h.find(R.id.recycler_view)).contains(FAVORITES_HINT));

		// A tap on the highlighted cover picks the song for the room.
		RoomSteps.tapCover("CardboardComet");
		RoomSteps.awaitScreen("MSVCoachSelectionFragment");
		assertEquals("CardboardComet", alex.await("songSelected").getString("song"));
		assertEquals("CardboardComet", RoomHandlers.of(h.server).getSong(room));
		alex.close();
		h.stop();
	}

	private static SoundPool soundPool() throws Exception
	{
		Field pool = MSVSoundManager.class.getDeclaredField("pool");
		pool.setAccessible(true);
		return (SoundPool) pool.get(MSVSoundManager.getInstance());
	}
}
