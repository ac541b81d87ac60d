/*
 * Sets up scores on the game server, then walks the UI to a song's comparison list and checks its
 * contents. Robin has 6100 on NeonSteps, a non-friend has 9900, and the friends Alex and Sam have
 * 9100 and 4300. The walk goes through the friends drawer, the dancer card's first stats row and
 * the NeonSteps cell of the all-songs grid. The ranking must list friends' and own scores from
 * high to low, and leave out the non-friend and the friends' scores on another song.
 */
package com.calranor.dance.JustDance.social;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.dancercard.MSVHighscoresListAdapter;
import com.calranor.dance.JustDance.data.MSVPlayerState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.Player;
import standin.SocialHandlers;

/** From the dancer card's highscores a song's ranking against the friends, whose scores come from getHighscores. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HighscoresTest
{
	@Test
	public void compareWithFriends() throws Exception
	{
		AppHarness harness = new AppHarness();
		harness.firstRun("Robin");
		Player robin = harness.server.getPlayerByPublicId(MSVPlayerState.getInstance().getPublicID());
		// Robin's own 6100 lies between the two friends' scores, so the ordering check covers
		// placement both above and below him.
		robin.getHighscores().put(new JSONObject().put("song", "NeonSteps").put("score", 6100));
		Player stranger = harness.server.createPlayer();
		stranger.setName("Stranger");
		// This player is never made a friend, so 9900 must not reach the ranking.
		stranger.getHighscores().put(new JSONObject().put("song", "NeonSteps").put("score", 9900));
		for (Object[] friend : new Object[][] { { "Alex", 9100 }, { "Sam", 4300 } })
		{
			Player p = harness.server.createPlayer();
			p.setName((String) friend[0]);
			p.getHighscores().put(new JSONObject().put("song", "NeonSteps").put("score", friend[1]));
			// Each friend also has 100 on another song; only the chosen song's scores may appear.
			p.getHighscores().put(new JSONObject().put("song", "VelvetCompass").put("score", 100));
			SocialHandlers.addFriend(robin, p);
		}

		// The friends drawer brings the friends list; the dancer card the own highscores.
		Screens.openFriends(harness);
		MSVBaseActivity.getActivity().closeDrawerMenu();
		harness.idle(1000);
		harness.click(R.id.home_btn_profile);
		harness.idle(1000);
		Screens.tapRow(harness, (AdapterView) harness.find(R.id.dancer_card_stats_list), 0);
		RecyclerView songs = (RecyclerView) harness.find(R.id.allsongs_list);
		MSVHighscoresListAdapter adapter = (MSVHighscoresListAdapter) songs.getAdapter();
		// The grid's order is whatever the adapter holds, so NeonSteps' position is found by
		// scanning its items from 0; the song must be present.
		int neonSteps = 0;
		while (!adapter.getItem(neonSteps).getSongIdent().equals("NeonSteps"))
			neonSteps++;
		Screens.tapCell(harness, songs, neonSteps);

		ListView ranking = (ListView) harness.find(R.id.highscore_compare_listview);
		// At least 3 rows are expected: Robin plus the two friends.
		assertTrue(harness.idleUntil(() -> ranking.getAdapter() != null && ranking.getAdapter().getCount() >= 3, 5000));
		List<String> texts = Screens.listTexts(ranking);
		// Descending order: Alex's 9100, then Robin's 6100, then Sam's 4300.
		assertTrue(texts.toString(), texts.indexOf("9100") < texts.indexOf("6100") && texts.indexOf("6100") < texts.indexOf("4300"));
		// contains compares whole texts, so "100" matches only a row text of exactly 100, not 9100
		// or 6100.
		assertTrue(texts.toString(), texts.contains("Alex") && !texts.contains("9900") && !texts.contains("100"));
		harness.stop();
	}
}
