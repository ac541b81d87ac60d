package com.calranor.dance.JustDance.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;
import android.widget.ListView;

import com.applidium.headerlistview.HeaderListView;
import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVPlayerState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.Player;
import standin.SocialHandlers;

/** The challenges list from the dancer card: open ones oldest first, finished ones; declining one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChallengesListTest
{
	@Test
	public void activeCompletedAndDecline() throws Exception
	{
		AppHarness harness = new AppHarness();
		harness.firstRun("Robin");
		Player robin = harness.server.getPlayerByPublicId(MSVPlayerState.getInstance().getPublicID());
		Player alex = harness.server.createPlayer();
		alex.setName("Alex");
		Player sam = harness.server.createPlayer();
		sam.setName("Sam");
		long now = System.currentTimeMillis();
		// 3600000L is one hour in milliseconds: Sam's challenge is 1 h old, Alex's 3 h and Robin's
		// own 5 h, so the open ones, oldest first, read Neon Steps and then Velvet Compass.
		SocialHandlers.createChallenge(sam, robin, "VelvetCompass", 5000, now - 3600000L);
		SocialHandlers.createChallenge(alex, robin, "NeonSteps", 6000, now - 3 * 3600000L);
		JSONObject done = SocialHandlers.createChallenge(robin, alex, "CardboardComet", 7000, now - 5 * 3600000L);
		// Only Robin's challenge to Alex is completed, with 8100 against the 7000 it was created
		// with, so it lands among the finished ones and both scores appear.
		SocialHandlers.completeChallenge(robin, alex, done, 8100);

		// The dancer card fetches the latest card; its challenges row opens the list.
		harness.click(R.id.home_btn_profile);
		harness.idle(1000);
		Screens.tapRow(harness, (AdapterView) harness.find(R.id.dancer_card_stats_list), 1);
		HeaderListView list = (HeaderListView) harness.find(R.id.challenge_list_header_list);
		List<String> texts = Screens.listTexts(list.getListView());
		assertTrue(texts.toString(), texts.indexOf("Neon Steps") < texts.indexOf("Velvet Compass"));
		assertTrue(texts.toString(), texts.indexOf("Velvet Compass") < texts.indexOf("Cardboard Comet"));
		assertTrue(texts.toString(), texts.contains("8100") && texts.contains("7000"));

		// Declining Alex's challenge: the server drops it and the list, refreshed from getChallenges, shows only Sam's.
		ListView rows = list.getListView();
		int alexRow = 1;
		// getView with a null convertView builds a new row view for adapter position 1; the click
		// reaches the listener the adapter binds to that row, though the view is not attached to
		// the list.
		rows.getAdapter().getView(alexRow, null, rows).findViewById(R.id.challenge_list_active_decline_button).performClick();
		assertTrue(harness.idleUntil(() -> !Screens.listTexts(rows).contains("Neon Steps"), 5000));
		assertNull(SocialHandlers.findActive(robin, "NeonSteps", alex.getPublicId()));
		// Two challenges were open before the decline, so one remains.
		assertEquals(1, MSVPlayerState.getInstance().getActiveChallengesCount());
		assertTrue(Screens.listTexts(rows).contains("Velvet Compass"));
		harness.stop();
	}
}
