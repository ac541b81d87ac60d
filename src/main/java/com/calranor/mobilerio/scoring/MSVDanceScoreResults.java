package com.calranor.mobilerio.scoring;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.data.MSVHoroscope;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.network.MSVFuncFactory;
import com.calranor.mobilerio.network.MSVGameConnection;
import com.calranor.mobilerio.network.MSVJSONEvent;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVMath;
import com.calranor.mobilerio.utility.MSVPreferences;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the move scores of a song AND calculates the general score. This
 * class is also responsible for communicating with the game through the game
 * connection and displaying general move scores in the phone UI.
 *
 */
public class MSVDanceScoreResults {

	/**
	 * Determines the contribution for each move towards the "on fire" effect.
	 */
	protected static int[]	ON_FIRE_RATING_SCORES	= { -2, -2, 1, 2 };
	/**
	 * Max value for the "on fire" gauge.
	 */
	protected static int	ON_FIRE_MAX_GAUGE		= 20;
	/**
	 * "On fire" gauge threshold for score multiplier.
	 */
	protected static int	ON_FIRE_THRESHOLD		= ON_FIRE_MAX_GAUGE / 2;
	/**
	 * The "on fire" mode score muliplier.
	 */
	protected static float	ON_FIRE_MULTIPLIER		= 1.5f;
	/**
	 * The GOLD move score value.
	 */
	protected static float	GOLD_MOVE_SCORE			= 5f;
	/**
	 * The max score to report to the game
	 */
	protected static float	MAX_SCORE				= 13333f;

	/**
	 * The number of consecutive perfect moves required to send a notification
	 * to the game
	 */
	private static int		PERFECT_STREAK_COUNT	= 5;

	/**
	 * The parent activity managing this object.
	 */
	protected Activity				parentActivity;

	/**
	 * The list of move scores associated to the song.
	 */
	protected ArrayList< MSVMoveScoreResult >	scoreResults;

	/**
	 * The number of the first score shown to the player.
	 */
	protected int				startMoveNumber;

	/**
	 * Sent to the game to identify the song for showing the score on the
	 * timeline.
	 */
	private int serverSongNumber;

	/**
	 * The overall game score modifier gauges for "on fire" mode.
	 */
	protected int						onFireGauge;

	private int currentPerfectStreak;
	/**
	 * The raw (unscaled) total score.
	 */
	protected float totalRawScore;
	private float maxRawScore;
	private int maxGoldMoves;
	private int numberOfCompletedGoldMoves;
	private int baseScore;
	private boolean reportScore;

	/**
	 * If set to true, the next song score will be send to the server after the
	 * result table has been shown
	 */
	protected boolean		shouldSendEndResults;
	/**
	 * If set to false, the next song score will be send to the server right away
	 * if necessary and the <i>shouldSendEndResults</i> will be disabled
	 */
	protected boolean		lockEndResults;

	/**
	 * The song duration in minutes, kept for sending the end results later.
	 */
	private float songDurationInMinutes;

	/**
	 * Constructor
	 * 
	 * @param parentActivity The parent activity owning this
	 *            object's.
	 * @param totalMoveCount The total move count associated to the dance song
	 */
	public MSVDanceScoreResults(Activity parentActivity, int totalMoveCount, int numberOfGoldMoves, int startMoveNumber, int serverSongNumber)
	{
		this.currentPerfectStreak = 0;// reset perfect streak
		this.baseScore = 0; // reset the base score
		this.reportScore = true; // enable score report to the game by default
		this.onFireGauge = 0;
		this.totalRawScore = 0;
		this.numberOfCompletedGoldMoves = 0;
		
		this.parentActivity = parentActivity;
		this.startMoveNumber = startMoveNumber;
		this.serverSongNumber = serverSongNumber;
		// The capacity is totalMoveCount - startMoveNumber, so startMoveNumber must not exceed
		// totalMoveCount or the ArrayList constructor throws.
		this.scoreResults = new ArrayList< MSVMoveScoreResult >(totalMoveCount - startMoveNumber);
		this.maxGoldMoves = numberOfGoldMoves;
		// Room and server song numbers form the saved id; room 3 and song 7 give "3_7". The
		// English locale keeps the digits ASCII.
		String uniqueSongId = String.format(Locale.ENGLISH, "%d_%d", MSVDanceRoom.getInstance().getRoomNumber(), serverSongNumber);
		MSVPreferences.getInstance().setString("rioSavedScore_songId", uniqueSongId);
		// This sets maxRawScore, which getScaledScore divides by, so it must run before any score
		// is added.
		this.calculateMaxScore(totalMoveCount, numberOfGoldMoves);
	}
	
	/**
	 * Sets the base score value used during score compilation
	 * 
	 * @param baseScore the base score value
	 */
	public void setBaseScore(int baseScore)
	{
		this.baseScore = baseScore;
	}
	/**
	 * Enable or disable the score report to the game
	 * 
	 * @param reportScore 
	 */
	public void reportScore(boolean reportScore)
	{
		this.reportScore = reportScore;
	}

	/**
	 * Adds a move score and updates the complete song score.
	 * 
	 * @param moveScoreResult The move score to add to the song's score.
	 */
	public void addScoreResult(MSVMoveScoreResult moveScoreResult)
	{
		// Update arrays and data
		int moveNumber = this.scoreResults.size() + this.startMoveNumber;
		// The move is added before notifying because saveScore reads scoreResults.size() to store
		// the current window.
		this.scoreResults.add(moveScoreResult);
		// The move is processed before notifying so the scaled score sent to the game already
		// includes it.
		processScoreResult(moveScoreResult);

		notifyScoreListeners(moveScoreResult, moveNumber);
		
		// While end results are locked, the first move scored afterwards releases the lock and
		// sends any end results that were deferred.
		boolean lockEndResults;
		synchronized (this)
		{
			lockEndResults = this.lockEndResults;
		}
		Log.i("addScoreResult", String.valueOf(lockEndResults));
		if (lockEndResults)
		{
			boolean shouldSendEndResults;
			synchronized (this)
			{
				this.lockEndResults = false;
				shouldSendEndResults = this.shouldSendEndResults;
			}
			if (shouldSendEndResults)
			{
				// The lock was cleared above, so this call sends at once instead of deferring
				// again.
				sendEndResults(this.songDurationInMinutes);
			}
		}
	}

	/**
	 * Removes all scores AFTER a specified move number
	 * 
	 * @param lastMoveNumberToKeep
	 */
	public void rewindScoreToMoveNumber(int lastMoveNumberToKeep)
	{
		// This only acts when the kept move lies between the first move and the second-to-last
		// one. With start 10 and moves 10..14, keeping 12 drops 13 and 14; keeping 14 or more does
		// nothing.
		if (lastMoveNumberToKeep >= this.startMoveNumber
				&& lastMoveNumberToKeep < this.scoreResults.size() - 1 + this.startMoveNumber)
		{
			// Remove moves after the specified index
			while (lastMoveNumberToKeep < this.scoreResults.size() - 1 + this.startMoveNumber)
			{
				this.scoreResults.remove(this.scoreResults.size() - 1);
			}
			// Reset gauge and scored and initialize from saved score
			this.onFireGauge = 0;
			this.totalRawScore = 0;
			this.currentPerfectStreak = 0;
			this.numberOfCompletedGoldMoves = 0;
			for (int i = 0; i < this.scoreResults.size(); ++i)
			{
				processScoreResult(this.scoreResults.get(i));
			}
		}
	}

	/**
	 * Updates all values related to song score.
	 * 
	 * @param moveScoreResult the score result of the latest performed move.
	 */
	private void processScoreResult(MSVMoveScoreResult moveScoreResult)
	{
		// The gauge is updated first, so the current move's rating already decides whether the
		// multiplier applies to it.
		updateOnFireGauge(moveScoreResult);
		applyMultipliersToScore(moveScoreResult);
	}

	/**
	 * Updates the on fire gauge with the corresponding value for the specified
	 * rating.
	 * 
	 * @param moveScoreResult The latest move score.
	 */
	public void updateOnFireGauge(MSVMoveScoreResult moveScoreResult)
	{
		// This uses the original rating, not the modified one, to index the four-entry table.
		// PERFECT adds 2 and BAD removes 2, and the result is clamped to 0..20.
		int ratingIncrease = ON_FIRE_RATING_SCORES[moveScoreResult.getRating().ordinal()];
		this.onFireGauge = MSVMath.clamp(this.onFireGauge + ratingIncrease, 0, ON_FIRE_MAX_GAUGE);
	}

	/**
	 * Updates the move's score with the multipliers that are in effect, if any.
	 * Does nothing if the score has been modified before.
	 * 
	 * @param moveScoreResult The move score to multiply.
	 */
	private void applyMultipliersToScore(MSVMoveScoreResult moveScoreResult)
	{
		// Ensure we didnt apply modifiers yet
		if (moveScoreResult.getRawScore() == moveScoreResult.getModifiedScore())
		{
			// A gold move rated GOOD or better scores 5 and becomes YEAH; otherwise it scores 0
			// and becomes BAD.
			if (moveScoreResult.isGoldMove())
			{
				if (moveScoreResult.getRating().ordinal() >= MSVScoreRating.GOOD.ordinal())
				{
					moveScoreResult.setModifiedScore(GOLD_MOVE_SCORE);
					moveScoreResult.setModifiedRating(MSVScoreRating.YEAH);
				}
				else
				{
					moveScoreResult.setModifiedScore(0);
					moveScoreResult.setModifiedRating(MSVScoreRating.BAD);
				}
			}
			// The gauge must be strictly above 10. A gold move at gauge 12 scores 5 * 1.5 = 7.5.
			if (this.onFireGauge > ON_FIRE_THRESHOLD)
			{
				// Apply multiplier
				moveScoreResult.setModifiedScore(moveScoreResult.getModifiedScore() * ON_FIRE_MULTIPLIER);
			}
		}
		// These counts sit outside the guard so a replay after a rewind recounts them.
		if (moveScoreResult.getModifiedRating() == MSVScoreRating.YEAH)
		{
			this.numberOfCompletedGoldMoves++;
		}
		this.totalRawScore += moveScoreResult.getModifiedScore();
	}

	/**
	 * Compute the maximum score that can be achieved for this song. We make the
	 * assumption that the player will perform perfect moves without qualifying
	 * "on fire" mode until the gauge threshold is reached. After this "warmup"
	 * period, we'll simply assume "on fire" mode is in effect until the end.
	 * 
	 * @param totalMoveCount
	 */
	private void calculateMaxScore(int totalMoveCount, int numberOfGoldMoves)
	{
		// A regular perfect move counts as 1 point here. PERFECT adds 2 to the gauge, so 10 / 2 =
		// 5 moves pass before the multiplier.
		int perfectScore = ON_FIRE_RATING_SCORES[MSVScoreRating.PERFECT.ordinal()];
		int numInitialMoves = ON_FIRE_THRESHOLD / perfectScore;
		// For 100 moves with 4 gold: 5 + 91 * 1.5 + 4 * 5 * 1.5 = 171.5.
		this.maxRawScore = numInitialMoves + (totalMoveCount - numInitialMoves - numberOfGoldMoves)
				* ON_FIRE_MULTIPLIER + numberOfGoldMoves * GOLD_MOVE_SCORE * ON_FIRE_MULTIPLIER;
	}

	/**
	 * @return the unity-scaled score value
	 */
	public int getScaledScore()
	{
		// With 85.75 of 171.5 raw points: 0.5 * 13333 = 6666.5, which rounds to 6667, and then
		// baseScore is added.
		int scaledScore = Math.round(this.totalRawScore / this.maxRawScore * MAX_SCORE);
		return scaledScore + this.baseScore;
	}

	/**
	 * Notifies all UI and the game connection of the updated score.
	 * 
	 * @param moveScoreResult The score result of the latest performed move.
	 * @param moveNumber The move number associated to this score.
	 */
	private void notifyScoreListeners(MSVMoveScoreResult moveScoreResult, int moveNumber)
	{
		// Populate object
		int scaledScore = getScaledScore();
		// The rating is lowercased with the English locale, e.g. "perfect", whatever the device
		// locale.
		JSONObject output = MSVFuncFactory.createPlayerScoreObject(scaledScore, moveNumber, moveScoreResult
				.getModifiedRating().toString().toLowerCase(Locale.ENGLISH), this.serverSongNumber);

		// Send update to the game
		if(reportScore == true)
		    MSVGameConnection.getInstance().send(output);

		// Check if auch streaks or combos have been reached
		checkPerfectStreak(moveScoreResult);
		// This runs after processScoreResult, so the count already includes this move.
		checkAllGoldMoves(moveScoreResult);

		// Update UI (through event broadcast to registered handlers)
		try
		{
			// The UI broadcast reads this flag.
			output.put("isGoldMove", moveScoreResult.isGoldMove());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Creates the event object
		final MSVJSONEvent event = new MSVJSONEvent("scoring", output);
		final Intent intent = new Intent("scoring");
		intent.putExtra(MSVApplication.PARCELABLE_DATA, event);

		// Broadcasts the event on the UI thread
		parentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(intent);
			}
		});

		// Save score (for recovery)
		saveScore(scaledScore);
	}

	/**
	 * Remembers the score for recovery purposes
	 * 
	 * @param scaledScore
	 */
	private void saveScore(int scaledScore)
	{
		// A zero score resets only the saved total and leaves the saved window untouched.
		if (scaledScore == 0)
		{
			MSVPreferences.getInstance().setInt("rioSavedScore_totalScore", 0);
		}
		else
		{
			Log.d("savingScore", String.valueOf(scaledScore));
			// This stores the move number after the last scored one: start 10 with 3 moves gives
			// 13.
			MSVPreferences.getInstance().setInt("rioSavedScore_currentWindow",
					this.scoreResults.size() + this.startMoveNumber);
			MSVPreferences.getInstance().setInt("rioSavedScore_totalScore", scaledScore);
		}
	}

	/**
	 * Checks for perfect move streaks and sends them to the game if
	 * necessary.
	 * 
	 * @param moveScoreResult The score result of the latest performed move.
	 */
	private void checkPerfectStreak(MSVMoveScoreResult moveScoreResult)
	{
		// Find out if a perfect streak has been reached
		if (moveScoreResult.getModifiedRating().ordinal() >= MSVScoreRating.PERFECT.ordinal())
		{
			// Uses the modified rating, so a completed gold move (YEAH) extends the streak.
			currentPerfectStreak++;
			// A notice is sent at every fifth consecutive move: 5, 10, 15 and so on.
			if (this.currentPerfectStreak % PERFECT_STREAK_COUNT == 0)
			{
				MSVGameConnection.getInstance().send(
						MSVFuncFactory.createNotifyData("perfectStreak", currentPerfectStreak));
			}
		}
		else
		{
			currentPerfectStreak = 0;
		}
	}
	/**
	 * Checks for gold move completion and sends them to the game if
	 * necessary.
	 * 
	 * @param moveScoreResult The score result of the latest performed move.
	 */

	private void checkAllGoldMoves(MSVMoveScoreResult moveScoreResult)
	{
		// This fires only on the gold move that brings the completed count to the total.
		if (moveScoreResult.isGoldMove() && this.numberOfCompletedGoldMoves == this.maxGoldMoves)
		{
			MSVGameConnection.getInstance().send(
					MSVFuncFactory.createNotifyData("allGoldMoves"));
		}
	}

	/**
	 * Forces the score results to be locked to prevent scores command to be
	 * emitted before the result window showed on screen
	 */
	public synchronized void lockEndResults()
	{
		this.lockEndResults = true;
	}

	/**
	 * Sends the end score of the song to the game.
	 * If the <i>lockEndResults</i> occurs, the scores will be sent after the
	 * result table showed on screen
	 *
	 *@param songDurationInMinutes a float indicating the approximative song
	 *               duration in minutes
	 */
	public void sendEndResults(float songDurationInMinutes)
	{
		// The duration is stored before the lock check so a deferred send from addScoreResult can
		// reuse it.
		this.songDurationInMinutes = songDurationInMinutes;
		boolean lockEndResults;
		synchronized (this)
		{
			lockEndResults = this.lockEndResults;
			if (lockEndResults)
			{
				// Marked pending together with the lock check so the next added move sees it.
				this.shouldSendEndResults = true;
			}
		}
		Log.d("sendEndResults", String.valueOf(lockEndResults));
		if (!lockEndResults)
		{
			int scaledScore = getScaledScore();
			String horoscopeString = MSVHoroscope.getStringFromScore(scaledScore);
			int kCalCount = getBurnedKiloCalories(songDurationInMinutes);
			JSONObject output = MSVFuncFactory.createPlayerEndScoreObject(scaledScore, horoscopeString,
					serverSongNumber, kCalCount);
			MSVGameConnection.getInstance().send(output);
			
			// Calories are added to the player state only when the results are actually sent.
			MSVPlayerState.getInstance().addKcalBurned(kCalCount);
			synchronized (this)
			{
				this.shouldSendEndResults = false;
			}
		}
		else
		{
			synchronized (this)
			{
				// Marked pending; the next added move sends them once the lock is cleared.
				this.shouldSendEndResults = true;
			}
		}
	}
	
	/**
	 * @return the burned calories performance value for the moves associated with this score results object
	 */
	public float getBurnedCaloriesPerformance()
	{
		// Weights per modified rating: PERFECT, GOOD and BAD give 1 + 0.9 + 0.4 = 2.3.
		float performance = 0f;
		for (int i = 0; i < this.scoreResults.size(); ++i)
		{
			switch (this.scoreResults.get(i).getModifiedRating())
			{
				case BAD:
					performance += .4f;
					break;
				case OK:
					performance += .7f;
					break;
				case GOOD:
					performance += .9f;
					break;
				case PERFECT:
				case YEAH:
					performance += 1f;
					break;
			}
		}
		return performance;
	}
	
	/**
	 * @return the number of the first move associated with this score result object
	 */
	public int getFirstMove()
	{
		return this.startMoveNumber;
	}
	/**
	 * @return the number of the last move associated with this score result object
	 */
	public int getLastMove()
	{	
		// With no moves the last move equals the first, so getBurnedKiloCalories divides by 1, not
		// 0.
		return this.startMoveNumber + (this.scoreResults.size() > 0 ? this.scoreResults.size() - 1 : 0);
	}
	
	/**
	 * Gets the burned calories amount
	 *
	 * @param duration in minutes of the song
	 * @return		the burned calories count
	 */
	public int getBurnedKiloCalories(float duration)
	{
		// calories =~ performance / # moves * song duration * 7.2
		float performance = getBurnedCaloriesPerformance();
		int firstMoveIndex = getFirstMove();
		int lastMoveIndex = getLastMove();
		
		//useful debug logs
		Log.d("performance", String.valueOf(performance));
		Log.d("firstMoveIndex", String.valueOf(firstMoveIndex));
		Log.d("lastMoveIndex", String.valueOf(lastMoveIndex));
		
		float numMoves = (lastMoveIndex - firstMoveIndex + 1);
		// For 2.3 over 3 moves in 3.5 minutes: 2.3 / 3 * 3.5 * 7.2 = 19.32, which truncates to 19.
		int kCal = (int) (performance / numMoves * duration * 7.2f);
		
		Log.d("numMoves", String.valueOf(numMoves));
		Log.d("duration", String.valueOf(duration));
		Log.d("kCal", String.valueOf(kCal));
		
		return kCal;
	}
}
