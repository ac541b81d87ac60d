package com.calranor.dance.JustDance.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.applidium.headerlistview.HeaderListView;
import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.MSVScoreResultsFragment;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.dance.DanceSteps;
import com.calranor.dance.JustDance.data.MSVAfterDanceData;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.utility.MSVOasis;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.Player;
import standin.SocialHandlers;
import standin.TestPhone;

/** The friends drawer lists friends and recent players; after a song the player challenges one of them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FriendsDrawerTest
{
	@Test
	public void friendsRecentPlayersAndChallenge() throws Exception
	{
		AppHarness harness = new AppHarness();
		Player alex = harness.server.createPlayer();
		alex.setName("Alex");
		harness.firstRun("Robin");
		Player robin = harness.server.getPlayerByPublicId(MSVPlayerState.getInstance().getPublicID());
		SocialHandlers.addFriend(robin, alex);
		// Sam danced a song with the player as Samuel, and has renamed himself since.
		TestPhone samPhone = DanceSteps.danceWith(harness, "Samuel");
		Player sam = samPhone.player;
		sam.setName("Sam");

		// Friends first, then the recent players under their own header, with the names the server has now.
		HeaderListView friends = Screens.openFriends(harness);
		List<String> texts = AppHarness.visibleTexts(friends);
		MSVOasis oasis = MSVOasis.getInstance();
		assertEquals(0, texts.indexOf(oasis.getStringFromId("FB_SignIn_Friends_Headline")));
		assertTrue(texts.toString(), texts.indexOf("Alex") < texts.indexOf(oasis.getStringFromId("Friends_List_Recent")));
		assertTrue(texts.toString(), texts.indexOf(oasis.getStringFromId("Friends_List_Recent")) < texts.indexOf("Sam"));
		// The app goes to the background and back while the list is shown (a stopped app draws no frame,
		// so the drawer is still out when it returns): the list still holds its players.
		harness.controller.pause().stop().restart().resume();
		assertTrue(Screens.friendRow(friends, "Alex") >= 0 && Screens.friendRow(friends, "Sam") >= 0);
		// The drawer counts as closed once it has told the list so.
		MSVBaseActivity.getActivity().closeDrawerMenu();
		assertTrue(harness.idleUntil(() -> !drawerOpen(), 5000));

		// A finished song, as the dance screen leaves it, then the challenge of its score panel.
		MSVAfterDanceData.MSVAfterDancePanels panels = new MSVAfterDanceData.MSVAfterDancePanels(
				new ArrayList<MSVAfterDanceData.MSVAfterDanceXP>(), new ArrayList<MSVAfterDanceData.MSVAfterDanceXP>(), 7200, 1, 1);
		MSVAfterDanceData afterDance = new MSVAfterDanceData(1, 100, 0, 1000, 1, 0, panels, new ArrayList<MSVAfterDanceData.MSVAfterDanceReward>());
		afterDance.setTrackInfo(MSVSongCollection.getInstance().getTrackInfo("NeonSteps"));
		afterDance.setGhostData(new HashMap<Integer, JSONObject>());
		MSVPlayerState.getInstance().setAfterDance(afterDance);
		MSVScoreResultsFragment results = new MSVScoreResultsFragment();
		results.setScoreResults(new ArrayList<com.calranor.dance.JustDance.data.MSVPlayerScoreResult>(), 1);
		MSVBaseActivity.pushFragment(results);
		harness.idle(1000);
		// What the challenge button of the score panel does.
		MSVBaseActivity.getActivity().slidingMenuChallenge();
		MSVBaseActivity.getActivity().showFriendsList();
		MSVBaseActivity.getActivity().openDrawerMenu();
		assertTrue(harness.idleUntil(() -> drawerOpen(), 5000));
		harness.idle(2500);

		friends = (HeaderListView) harness.find(R.id.friends_list_view);
		Screens.tapRow(harness, (android.widget.AdapterView) friends.getListView(), Screens.friendRow(friends, "Alex"));
		Screens.tapRow(harness, (android.widget.AdapterView) friends.getListView(), Screens.friendRow(friends, "Sam"));
		harness.click(R.id.friends_list_item_send_button);
		assertTrue(harness.idleUntil(() -> SocialHandlers.findActive(sam, "NeonSteps", robin.getPublicId()) != null
				&& SocialHandlers.findActive(alex, "NeonSteps", robin.getPublicId()) != null, 5000));
		assertEquals(7200, SocialHandlers.findActive(alex, "NeonSteps", robin.getPublicId()).getJSONObject("challenger").getInt("score"));
		assertTrue(harness.idleUntil(() -> harness.find(R.id.friends_list_send_check).isShown(), 3000));
		samPhone.close();
		harness.stop();
	}

	private static boolean drawerOpen()
	{
		MSVBaseActivity activity = MSVBaseActivity.getActivity();
		return activity.getDrawerLayout().isDrawerOpen(activity.findViewById(R.id.activity_base_drawer_frame));
	}
}
