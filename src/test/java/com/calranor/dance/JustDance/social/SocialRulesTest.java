/*
 * Checks, through MSVPlayerState, MSVChallenge and MSVFriendScore, the rules the social screens
 * rely on: how a player name is shortened, which side of a challenge the local player is on, when
 * a challenge counts as completed, and how a score becomes stars. The challenge test constructs
 * MSVPreferences on the Robolectric application and gives the MSVPlayerState singleton a public ID
 * before calling parseChallenge, because the side is decided against that ID.
 */
package com.calranor.dance.JustDance.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calranor.dance.JustDance.challenge.MSVChallenge;
import com.calranor.dance.JustDance.data.MSVFriendScore;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The rules the social screens rest on: names, challenge sides and completion, star ranks. */
@RunWith(RobolectricTestRunner.class)
public class SocialRulesTest
{
	@Test
	public void longNamesAreCutToTheFirstWordThenToTwentyCharacters()
	{
		// This name has 27 characters and is cut at its first space, while the 10-character "Robin
		// Hood" below is kept whole, so the cut to the first word only applies to long names.
		assertEquals("Alexandria", MSVPlayerState.capPlayerName("Alexandria Montgomery-Smith"));
		// With no space to cut at, 25 letters are truncated to the first 20.
		assertEquals("ABCDEFGHIJKLMNOPQRST", MSVPlayerState.capPlayerName("ABCDEFGHIJKLMNOPQRSTUVWXY"));
		assertEquals("Robin Hood", MSVPlayerState.capPlayerName("Robin Hood"));
		// Null gives the empty string rather than throwing.
		assertEquals("", MSVPlayerState.capPlayerName(null));
	}

	@Test
	public void aChallengeIsSeenFromThePlayersSide() throws Exception
	{
		new MSVPreferences(RuntimeEnvironment.getApplication());
		MSVPlayerState me = MSVPlayerState.getInstance();
		me.setPublicID("ROBIN123");
		// The challenger's publicID differs from the ID set above only in case, yet amIChallenger
		// is true, so the match ignores case.
		JSONObject robin = new JSONObject().put("publicID", "robin123").put("name", "Robin").put("avatar", 3).put("score", 7000);
		JSONObject alex = new JSONObject().put("publicID", "ALEX4567").put("name", "Alex").put("avatar", 5).put("score", 0);
		JSONObject sent = new JSONObject().put("_id", "c1").put("song", "NeonSteps").put("ts", "2026-03-04T05:06:07.089Z")
				.put("challenger", robin).put("challenged", alex);

		MSVChallenge challenge = me.parseChallenge(sent);
		assertTrue(challenge.amIChallenger());
		assertEquals("Alex", challenge.getOtherProfile().getPlayerName());
		assertEquals(7000, challenge.getOwnScore());
		assertSame(me, challenge.getOwnProfile());
		Calendar when = Calendar.getInstance();
		when.setTime(challenge.getDate());
		assertEquals(2026, when.get(Calendar.YEAR));
		assertEquals(4, when.get(Calendar.DAY_OF_MONTH));
		// Open until both have a score.
		assertFalse(challenge.isCompleted());

		// Alex's score is changed before the copy below is made, so the received challenge carries
		// 6900 for Alex and 7000 for Robin.
		alex.put("score", 6900);
		// The copy swaps the sides: Alex challenges and the player is challenged, so the other
		// score is the challenger's 6900, and with both scores set the challenge is completed.
		MSVChallenge received = me.parseChallenge(new JSONObject(sent.toString()).put("challenger", alex).put("challenged", robin));
		assertFalse(received.amIChallenger());
		assertEquals(6900, received.getOtherScore());
		assertTrue(received.isCompleted());
	}

	@Test
	public void rankingStarsComeEveryTwoThousandPointsUpToFive()
	{
		// The expected values follow score / 2000 rounded down and capped at 5: 1999 gives 0, 7999
		// gives 3, 8000 gives 4, and 13000 gives 6, which is capped to 5.
		assertEquals(0, new MSVFriendScore(1999, null).getStars());
		assertEquals(3, new MSVFriendScore(7999, null).getStars());
		assertEquals(4, new MSVFriendScore(8000, null).getStars());
		assertEquals(5, new MSVFriendScore(13000, null).getStars());
	}
}
