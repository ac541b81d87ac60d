/*
 * Plain unit checks on the after-dance data and score results, with no servers involved. XP gain
 * comes from a list of XP steps, challenges come back in the order they were added, stars follow
 * the score in 2000-point steps, and players parsed from a JSON array are placed counting up from
 * a given index. The cases cover edges: empty or null inputs, the exact step boundary, the cap at
 * five stars and a player without a score.
 */
package com.calranor.dance.JustDance.dance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calranor.dance.JustDance.challenge.MSVChallenge;
import com.calranor.dance.JustDance.data.MSVAfterDanceData;
import com.calranor.dance.JustDance.data.MSVAfterDanceData.MSVAfterDancePanels;
import com.calranor.dance.JustDance.data.MSVAfterDanceData.MSVAfterDanceXP;
import com.calranor.dance.JustDance.data.MSVPlayerScoreResult;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the score results rest on: XP gained, the challenges shown next, stars and places. */
@RunWith(RobolectricTestRunner.class)
public class AfterDanceRulesTest
{
	/**
	 * Every argument except the XP steps is fixed, so cases differ only in scoreXP.
	 */
	private static MSVAfterDanceData afterDance(List<MSVAfterDanceXP> scoreXP)
	{
		return new MSVAfterDanceData(2, 1322, 1000, 2500, 2, 1, new MSVAfterDancePanels(null, scoreXP, 2222, 1, 1), null);
	}

	@Test
	public void xpGainRunsFromTheFirstStepsStartToTheLastStepsEnd()
	{
		MSVAfterDanceXP completion = new MSVAfterDanceXP("mapCompletion", 1, 900, 0, 1000, 2, 1122, 1000, 2500, 222);
		MSVAfterDanceXP beaten = new MSVAfterDanceXP("beatPlayers", 2, 1122, 1000, 2500, 2, 1322, 1000, 2500, 200);
		// 422 is 1322 minus 900: the last step's 1322 less the first step's 900, as the test's
		// name describes.
		assertEquals(422, afterDance(Arrays.asList(completion, beaten)).getXPGain());
		assertEquals(0, afterDance(new ArrayList<MSVAfterDanceXP>()).getXPGain());
		// Null panels give no gain instead of failing.
		assertEquals(0, new MSVAfterDanceData(1, 0, 0, 1000, 1, 0, null, null).getXPGain());
	}

	@Test
	public void challengesAreShownInTheOrderTheyWereCompleted()
	{
		MSVAfterDanceData data = afterDance(null);
		MSVChallenge first = new MSVChallenge(), second = new MSVChallenge();
		data.addChallenge(first);
		data.addChallenge(second);
		assertSame(first, data.pullNextChallenge());
		assertSame(second, data.pullNextChallenge());
		// Once every challenge has been pulled, the next pull returns null.
		assertNull(data.pullNextChallenge());
	}

	@Test
	public void aStarForEachFullTwoThousandPointsUpToFive()
	{
		// 1999 is one point short of the first step, so no star.
		assertEquals(0, MSVPlayerScoreResult.getStarsFromScore(1999));
		assertEquals(1, MSVPlayerScoreResult.getStarsFromScore(2000));
		// 9999 / 2000 is 4.9995; only full steps count, so 4.
		assertEquals(4, MSVPlayerScoreResult.getStarsFromScore(9999));
		// 13333 holds six full steps but is capped at five.
		assertEquals(5, MSVPlayerScoreResult.getStarsFromScore(13333));
	}

	@Test
	public void songEndPlayersArePlacedFromTheirIndex() throws Exception
	{
		// Single quotes and unquoted keys are accepted by org.json's lenient parser. Alex's avatar
		// is a number and Robin's a URL, and Sam has no score.
		JSONArray players = new JSONArray("[{name: 'Alex', scaledScore: 9000, avatar: 5, vip: true},"
				+ "{name: 'Robin', scaledScore: 4100, avatar: 'http://pics/robin.png'}, {name: 'Sam'}]");
		// The index 3 places the players at 3, 4 and 5 in array order.
		List<MSVPlayerScoreResult> results = MSVPlayerScoreResult.playerResultsFromJSONArray(players, 3);
		assertEquals(3, results.get(0).getPosition());
		assertEquals(4, results.get(0).getStars());
		assertTrue(results.get(0).isVipMember());
		assertEquals(4, results.get(1).getPosition());
		assertEquals("http://pics/robin.png", results.get(1).getControllerAvatarUrl());
		// 4100 holds two full 2000-point steps.
		assertEquals(2, results.get(1).getStars());
		// a player without a score is kept in its place but not valid
		assertEquals(5, results.get(2).getPosition());
		assertFalse(results.get(2).isValid());
	}
}
