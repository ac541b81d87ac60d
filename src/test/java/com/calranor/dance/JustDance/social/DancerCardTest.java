package com.calranor.dance.JustDance.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.dance.DanceSteps;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.popups.MSVFriendDancerCardFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.Player;
import standin.SocialHandlers;
import standin.TestPhone;

/** The player's own dancer card shows his stats; a recent player's card shows his and adds him as a friend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DancerCardTest
{
	@Test
	public void ownCardStatsAndFriendsCard() throws Exception
	{
		AppHarness harness = new AppHarness();
		// The app remembers an earlier dance.
		JSONObject dance = new JSONObject().put("songId", "NeonSteps").put("songName", "Neon Steps").put("score", 6100)
				.put("date", System.currentTimeMillis()).put("position", 1).put("players", 2);
		// commit writes synchronously before firstRun starts the app; the dance saved here is what
		// the latest row is later expected to show, with 6100.
		RuntimeEnvironment.getApplication().getSharedPreferences("MobileRio", Context.MODE_PRIVATE).edit()
				.putString("rioLast5", new JSONArray().put(dance).toString()).commit();
		harness.firstRun("Robin");

		Player robin = harness.server.getPlayerByPublicId(com.calranor.dance.JustDance.data.MSVPlayerState.getInstance().getPublicID());
		robin.setStats(5200, 12, 3, 2, 300);
		robin.setChallengeStats(4, 3, 1);
		robin.getHighscores().put(new JSONObject().put("song", "NeonSteps").put("score", 8500).put("level", 2).put("completed", 1));
		robin.getHoroscopes().put(new JSONObject().put("name", "Wild").put("total", 9));

		// The own card asks the server for the latest card and shows it.
		harness.click(R.id.home_btn_profile);
		harness.idle(1000);
		List<String> card = cardTexts(harness);
		int songs = MSVSongCollection.getInstance().songListCount();
		// Numbers of four digits or more are expected with a space between thousands, as in 5 200
		// and 8 500; the fraction texts follow the song count, so with 4 songs they would read 1/4
		// and 4/20.
		for (String shown : new String[] { "5 200", "12", "3", "8 500", "Neon Steps", "1/" + songs, "4/" + 5 * songs, "300" })
			assertTrue(shown + " in " + card, card.contains(shown));
		ListView stats = (ListView) harness.find(R.id.dancer_card_stats_list);
		// Row 2 holds the horoscope chart, with one child for the one horoscope put on the player.
		assertEquals(1, ((ViewGroup) stats.getAdapter().getView(2, null, stats).findViewById(R.id.dancer_card_horoscope_chart)).getChildCount());
		// Row 8 holds the list of latest dances, filled from the saved preference.
		List<String> latest = Screens.listTexts((ListView) stats.getAdapter().getView(8, null, stats).findViewById(R.id.latest_list));
		assertTrue(latest.toString(), latest.contains("Neon Steps") && latest.contains("6100"));
		harness.click(R.id.navigation_popup_close);

		// Alex, who danced a song with the player, is a recent player in the friends drawer: his card
		// comes from the server; adding him makes him a friend.
		TestPhone alexPhone = DanceSteps.danceWith(harness, "Alex");
		Player alex = alexPhone.player;
		alex.setStats(7400, 31, 6, 4, 950);
		alex.getHighscores().put(new JSONObject().put("song", "VelvetCompass").put("score", 9100));
		Screens.tapFriend(harness, Screens.openFriends(harness), "Alex");
		assertTrue(Screens.popupPage() instanceof MSVFriendDancerCardFragment);
		harness.idle(1000);
		card = cardTexts(harness);
		assertTrue(card.toString(), card.contains("7 400") && card.contains("31") && card.contains("6") && card.contains("9 100"));
		// The add button must be shown on the card of a player who is not yet a friend; after the
		// click the test waits until the server records the friendship.
		assertTrue(harness.find(R.id.dancer_card_add_button).isShown());
		harness.click(R.id.dancer_card_add_button);
		assertTrue(harness.idleUntil(() -> SocialHandlers.isFriend(robin, alex), 5000));
		alexPhone.close();
		harness.stop();
	}

	@Test
	public void ownCardOnAServerWithNoSongs() throws Exception
	{
		File data = Files.createTempDirectory("nosongs").toFile();
		Files.write(new File(data, "songs.json").toPath(), "[]".getBytes());
		Files.write(new File(data, "categories.json").toPath(), "{\"version\": 1, \"categories\": []}".getBytes());
		Files.write(new File(data, "offers.json").toPath(), "{}".getBytes());
		// The property is set only around the harness constructor and cleared right after, so
		// later tests start on their usual data.
		System.setProperty("standin.data", data.getPath());
		AppHarness harness = new AppHarness();
		System.clearProperty("standin.data");
		harness.launch();
		harness.createDancerCard("Robin");
		// The song list has loaded (its store offers come after it), empty.
		assertTrue(harness.idleUntil(() -> MSVGameConnection.getInstance().isOpen() && MSVSongCollection.getInstance().isTrackOffersSetup(), 20000));
		assertEquals(0, MSVSongCollection.getInstance().songListCount());

		// With no song to name, the highscore shows 0.
		harness.click(R.id.home_btn_profile);
		harness.idle(1000);
		List<String> card = cardTexts(harness);
		assertTrue(card.toString(), card.contains("0"));
		harness.stop();
	}

	private static List<String> cardTexts(AppHarness harness)
	{
		ListView stats = (ListView) harness.find(R.id.dancer_card_stats_list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < stats.getAdapter().getCount(); i++)
			texts.addAll(AppHarness.visibleTexts(stats.getAdapter().getView(i, null, stats)));
		return texts;
	}
}
