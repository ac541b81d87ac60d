/*
 * Checks the rules the app-level tests rely on, using the bare Robolectric application with no
 * activity. It covers which room numbers are refused, how the dialer's digits and prompt behave,
 * how filtered songs drop out of the catalogue, how search relevance is scored, what the search
 * filters keep, and that a countdown restarted after a cancel finishes once. The tests use the
 * app's singletons directly, so setUp prepares the preferences and sounds that each test may
 * reach.
 */
package com.calranor.dance.JustDance.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.SearchFragment.SearchFilter;
import com.calranor.dance.JustDance.customviews.CountdownView;
import com.calranor.dance.JustDance.customviews.onboarding.MSVOnboardingRoomDialerView;
import com.calranor.dance.JustDance.data.MSVCategoryTracks;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.MSVPreferences;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.WebServer;

/** The rules the room, song and countdown tests rest on, without starting the app. */
@RunWith(RobolectricTestRunner.class)
public class RoomRulesTest
{
	/**
	 * The Robolectric application, given to views and fetches in place of an activity.
	 */
	private Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Constructed only for its effect; the object is not kept.
		new MSVPreferences(app);
		// The activity wakes the sounds when it starts.
		MSVSoundManager.getInstance().wake();
	}

	@Test
	public void aRoomNumberThatIsNoNumberJoinsNothing()
	{
		MSVDanceRoom room = MSVDanceRoom.getInstance();
		// Empty, a letter inside, a leading space, and twenty digits (more than a long can hold):
		// none of these may leave a pending room.
		for (String number : new String[] { "", "12a4", " 42", "99999999999999999999" })
		{
			room.tryJoiningRoom(number, null, false);
			assertEquals(MSVDanceRoom.EMPTY_DANCE_ROOM, room.getPendingRoomNumber());
		}
	}

	@Test
	public void theDialerTakesTenDigitsAndDeletingTheLastOneBringsBackThePrompt()
	{
		MSVOnboardingRoomDialerView dialer = new MSVOnboardingRoomDialerView(app);
		TextView number = (TextView) dialer.findViewById(R.id.onboarding_dialer_number_label);
		View join = dialer.findViewById(R.id.onboarding_keypad_join);
		View keypad = dialer.findViewById(R.id.onboarding_room_keypad);
		// Twelve digits are pressed but only the first ten are kept, and ten digits enable Join.
		for (char digit : "123456789012".toCharArray())
			keypad.findViewWithTag(String.valueOf(digit)).performClick();
		assertEquals("1234567890", number.getText().toString());
		assertTrue(join.isEnabled());
		// Ten deletes empty the number, which brings the prompt back and disables Join.
		for (int i = 0; i < 10; i++)
			dialer.findViewById(R.id.onboarding_keypad_del).performClick();
		assertEquals("Enter the room number", number.getText().toString());
		assertFalse(join.isEnabled());
		// The first digit after the prompt replaces it.
		keypad.findViewWithTag("7").performClick();
		assertEquals("7", number.getText().toString());
	}

	@Test
	public void songsToFilterAreLeftOutOfTheCategoriesAndTheSongLists() throws Exception
	{
		WebServer web = new WebServer();
		web.start();
		MSVSongCollection songs = MSVSongCollection.getInstance();
		songs.setContentAPIBasePath(web.getApiUrl());
		// As the hello gives it, before the catalogue is read.
		songs.setSongsToFilter(new ArrayList<String>(Arrays.asList("CardboardComet")));
		// A one-element array lets the callback lambda set the result; runUntil then waits up to
		// 10 seconds for a successful fetch.
		boolean[] done = new boolean[1];
		songs.fetch(app, succeeded -> done[0] = succeeded);
		assertTrue(AppHarness.runUntil(() -> done[0], 10000));
		// With CardboardComet filtered before the read, the new category keeps only VelvetCompass,
		// and the track map, the id list and trackExists all miss CardboardComet.
		assertEquals(Arrays.asList("VelvetCompass"), idents(category(songs, "new")));
		assertFalse(songs.getTracks().containsKey("CardboardComet"));
		assertFalse(songs.getAllSongIds().contains("CardboardComet"));
		assertFalse(songs.trackExists("CardboardComet"));
		assertTrue(songs.trackExists("VelvetCompass"));

		// A filter that comes later takes the song out of the categories read before it.
		songs.setSongsToFilter(new ArrayList<String>(Arrays.asList("CardboardComet", "NeonSteps")));
		assertEquals(0, category(songs, "free").getTracks().size());
		assertFalse(idents(category(songs, "all")).contains("NeonSteps"));
		assertEquals(new ArrayList<String>(), songs.getAvailableSongIds());
		web.stop();
	}

	@Test
	public void searchRelevanceAddsWhereTheWordsMatchInTheirOrder() throws Exception
	{
		MSVTrackInfo comet = track("Cardboard Comet", "The Sample Set");
		assertEquals(0, comet.calculateSearchMatchRelevance("cardboard", new String[] { "cardboard" }));
		// "the" at 16 of "cardboard comet the sample set", then "s" at 0 of "sample set".
		assertEquals(16, comet.calculateSearchMatchRelevance("the s", new String[] { "the", "s" }));
		// Words found out of their order, or not found at all, give -1.
		assertEquals(-1, comet.calculateSearchMatchRelevance("comet cardboard", new String[] { "comet", "cardboard" }));
		assertEquals(-1, comet.calculateSearchMatchRelevance("zebra", new String[] { "zebra" }));

		MSVTrackInfo dont = track("Don't Stop", "Mr. Nobody");
		// dont is found at 0 only if the apostrophe is left out of the name; don't, which holds
		// one, is matched against the name as written, also at 0.
		assertEquals(0, dont.calculateSearchMatchRelevance("dont", new String[] { "dont" }));
		assertEquals(0, dont.calculateSearchMatchRelevance("don't", new String[] { "don't" }));
		// A query with '.' or '\'' is matched against the name as written.
		assertEquals(11, dont.calculateSearchMatchRelevance("mr.", new String[] { "mr." }));
		// dont. holds a '.', so it is matched against the written name, which has no dont, giving
		// -1.
		assertEquals(-1, dont.calculateSearchMatchRelevance("dont.", new String[] { "dont." }));
	}

	@Test
	public void filtersKeepTheSongsNeverPlayedOrTheOnesNearAReward() throws Exception
	{
		MSVTrackInfo maxed = track("Maxed", "A");
		MSVTrackInfo half = track("Half", "B");
		MSVTrackInfo most = track("Most", "C");
		MSVTrackInfo never = track("Never", "D");
		// Maxed is fully completed, Half and Most are part way (0.4 and 0.8), and Never has no
		// high score.
		JSONArray highscores = new JSONArray()
				.put(new JSONObject().put("song", "Maxed").put("score", 9000).put("level", 6).put("completed", 1.0))
				.put(new JSONObject().put("song", "Half").put("score", 3000).put("level", 2).put("completed", 0.4))
				.put(new JSONObject().put("song", "Most").put("score", 6000).put("level", 4).put("completed", 0.8));
		MSVPlayerState.getInstance().parseDancerCard(new JSONObject().put("highscores", highscores));

		List<MSVTrackInfo> list = new ArrayList<MSVTrackInfo>(Arrays.asList(maxed, half, most, never));
		// NEVER_PLAYED keeps only the song with no high score.
		SearchFilter.NEVER_PLAYED.filter(list);
		assertEquals(Arrays.asList(never), list);

		list = new ArrayList<MSVTrackInfo>(Arrays.asList(maxed, half, most, never));
		// NEAR_REWARD drops the completed song and the unplayed one, and returns Most before Half,
		// the reverse of their input order.
		SearchFilter.NEAR_REWARD.filter(list);
		assertEquals(Arrays.asList(most, half), list);

		list = new ArrayList<MSVTrackInfo>(Arrays.asList(maxed, half, most, never));
		SearchFilter.ALL.filter(list);
		assertEquals(4, list.size());
	}

	@Test
	public void aCountdownStartedAgainAfterACancelRunsToItsEnd()
	{
		CountdownView countdown = new CountdownView(app);
		// Counts calls to onCountdownFinished; the wait below needs exactly one.
		int[] finished = new int[1];
		CountdownView.OnCountdownListener listener = new CountdownView.OnCountdownListener()
		{
			@Override
			public void onCountdownFinished()
			{
				finished[0]++;
			}

			@Override
			public void onTick()
			{
			}
		};
		// startCountdown takes an absolute end in wall-clock milliseconds, here one second ahead.
		countdown.startCountdown(System.currentTimeMillis() + 1000, listener);
		assertTrue(countdown.isRunning());
		countdown.cancel();
		assertFalse(countdown.isRunning());

		// Restarted after the cancel, the countdown must reach its end within 3 seconds and stop
		// running.
		countdown.startCountdown(System.currentTimeMillis() + 1000, listener);
		assertTrue(AppHarness.runUntil(() -> finished[0] == 1, 3000));
		assertFalse(countdown.isRunning());
	}

	/**
	 * Builds a one-coach track whose ident is its name, with base URLs on the loopback address.
	 */
	private static MSVTrackInfo track(String name, String artist) throws Exception
	{
		JSONObject song = new JSONObject().put("name", name).put("artist", artist).put("coaches", 1).put("duration", 1000)
				.put("base", "http://127.0.0.1:1/cdn/songs/" + name).put("app_avatars", "http://127.0.0.1:1/cdn/avatars");
		return new MSVTrackInfo(name, song);
	}

	/**
	 * Finds a category by id, failing the test if none matches.
	 */
	private static MSVCategoryTracks category(MSVSongCollection songs, String id)
	{
		for (MSVCategoryTracks category : songs.getCategories())
			if (category.getId().equals(id))
				return category;
		throw new AssertionError("no category " + id);
	}

	/**
	 * The song idents of a category, in its track order.
	 */
	private static List<String> idents(MSVCategoryTracks category)
	{
		List<String> idents = new ArrayList<String>();
		for (MSVTrackInfo track : category.getTracks())
			idents.add(track.getSongIdent());
		return idents;
	}
}
