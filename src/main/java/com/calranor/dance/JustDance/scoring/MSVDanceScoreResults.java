package com.calranor.dance.JustDance.scoring;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVHoroscope;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVJSONEvent;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVMath;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sums per-move results into a raw total and scales it against the best raw total this song
 * allows, plus an optional base score.
 */
public class MSVDanceScoreResults {

  /**
   * Indexed by the ordinal of a move's unmodified rating, in the order BAD, OK, GOOD, PERFECT.
   */
  protected static int[] ON_FIRE_RATING_SCORES = { -2, -2, 1, 2 };
  protected static int ON_FIRE_MAX_GAUGE = 20;
  /**
   * 20 / 2 = 10; the on-fire multiplier applies only while the gauge is strictly above this.
   */
  protected static int ON_FIRE_THRESHOLD = ON_FIRE_MAX_GAUGE / 2;

  protected static float ON_FIRE_MULTIPLIER = 1.5f;
  protected static float GOLD_MOVE_SCORE = 5.0f;
  protected static float MAX_SCORE = 13333.0f;
  protected boolean shouldSendEndResults;
  protected boolean lockEndResults;

  private float songDurationInMinutes;
  private static int PERFECT_STREAK_COUNT = 5;

  protected Activity parentActivity;

  protected int onFireGauge;

  protected float totalRawScore;

  protected int startMoveNumber;
  private int serverSongNumber;

  private float maxRawScore;

  protected ArrayList<MSVMoveScoreResult> scoreResults;

  private boolean reportScore = true;

  private int currentPerfectStreak = 0;

  private int baseScore = 0;

  private int numberOfCompletedGoldMoves;
  private int maxGoldMoves;

  public MSVDanceScoreResults(Activity anActivity, int totalMoveCount, int maxGoldMovesCount,
      int firstMoveNumber, int serverSongNumber) {
    parentActivity = anActivity;
    startMoveNumber = firstMoveNumber;
    this.serverSongNumber = serverSongNumber;
    // Capacity is the count of moves from the first scored one; a first move number above the
    // total makes it negative and ArrayList throws IllegalArgumentException.
    scoreResults = new ArrayList<MSVMoveScoreResult>(totalMoveCount - firstMoveNumber);
    maxGoldMoves = maxGoldMovesCount;
    // Saved as "<room>_<song>", so room 3 and song 42 give "3_42".
    String songId = String.format(Locale.ENGLISH, "%d_%d", MSVDanceRoom.getInstance()
        .getRoomNumber(), serverSongNumber);
    MSVPreferences.getInstance().setString("rioSavedScore_songId", songId);
    calculateMaxScore(totalMoveCount, maxGoldMovesCount);
  }

  public void setBaseScore(int scoreFromEditor) {
    baseScore = scoreFromEditor;
  }

  public void reportScore(boolean shouldReport) {
    reportScore = shouldReport;
  }

  // Called everytime a move has been scored
  // Thread : Score thread
  public void addScoreResult(MSVMoveScoreResult scoreRes) {
    // Read before the add, so this is the number of this move: start 10 with 3 stored results
    // gives 13.
    int moveNumber = scoreResults.size() + startMoveNumber;
    scoreResults.add(scoreRes);
    // Processing must come before notifying so the sent and saved score already include this move.
    processScoreResult(scoreRes);
    notifyScoreListeners(scoreRes, moveNumber);

    // While lockEndResults is set, sendEndResults only records a request; the request is replayed
    // here, with the duration it stored.
    boolean allowEndResult = false;
    synchronized (this) {
      allowEndResult = lockEndResults;
    }
    Log.i("addScoreResult", String.valueOf(allowEndResult));

    if (allowEndResult) {
      boolean shouldSendEndResultsTemp = false;
      synchronized (this) {
        // set to false so we do not go in the if() bloc on later frame
        lockEndResults = false;
        // local copy so the end results are sent outside the synchronized block
        shouldSendEndResultsTemp = shouldSendEndResults;
      }
      if (shouldSendEndResultsTemp) {
        sendEndResults(songDurationInMinutes);
      }
    }
  }

  // Thread: ScoreMoveTask
  public void rewindScoreToMoveNumber(int moveNumber) {

    // Make sure the size of the score will be maintained after popping the
    // rewound moves
    if (moveNumber < startMoveNumber
        || (moveNumber >= scoreResults.size() - 1 + startMoveNumber))
      return;

    // Keeps results up to and including moveNumber: start 10 with moves 10..14, rewinding to 12
    // removes 14 and then 13.
    while ((moveNumber < scoreResults.size() - 1 + startMoveNumber)) {
      scoreResults.remove(scoreResults.size() - 1);
    }
    // Quickly reprocess scores up to rewind to get the proper gauge/score
    onFireGauge = 0;
    totalRawScore = 0.0f;
    currentPerfectStreak = 0;
    numberOfCompletedGoldMoves = 0;
    // Kept results are not multiplied again, since their modified score no longer equals the raw
    // one. The gauge, total and gold count are rebuilt, but the perfect streak stays at zero.
    for (int i = 0; i < scoreResults.size(); ++i) {
      processScoreResult(scoreResults.get(i));
    }
  }

  private void processScoreResult(MSVMoveScoreResult scoreRes) {
    updateOnFireGauge(scoreRes);
    applyMultipliersToScore(scoreRes);
  }

  /**
   * Increases or decreases the On Fire Gauge depending on the Score_Rating of
   * the move
   */
  public void updateOnFireGauge(MSVMoveScoreResult scoreRes) {
    // Bad move = decrease of X to the On Fire Gauge
    // OK move = decrease of Y to the On Fire Gauge
    // Good move = increase of Z to the On Fire Gauge
    // Perfect move = increase of W to the On Fire Gauge
    int scoreRatingDelta = ON_FIRE_RATING_SCORES[scoreRes.getRating().ordinal()];
    onFireGauge = MSVMath.clamp(onFireGauge + scoreRatingDelta, 0, ON_FIRE_MAX_GAUGE);
  }

  /**
   * Multipliers apply only while the modified score still equals the raw one, which is what keeps
   * a reprocessed result from being multiplied twice.
   */
  private void applyMultipliersToScore(MSVMoveScoreResult scoreRes) {

    // If a gold move, set rating to 'Yeah!' with the gold move score when the
    // rating is 'good' or above, otherwise force a zero score and 'bad' rating
    if (scoreRes.getRawScore() == scoreRes.getModifiedScore()) {
      if (scoreRes.isGoldMove()) {
        // Uses the unmodified rating, so GOOD and anything above it earns the gold score.
        if (scoreRes.getRating().ordinal() >= MSVScoreRating.GOOD.ordinal()) {
          scoreRes.setModifiedScore(GOLD_MOVE_SCORE);
          scoreRes.setModifiedRating(MSVScoreRating.YEAH);
        } else {
          scoreRes.setModifiedScore(0.0f);
          scoreRes.setModifiedRating(MSVScoreRating.BAD);
        }

      }

      // If gauge is above half, apply ON_FIRE multiplier
      if (onFireGauge > ON_FIRE_THRESHOLD) {
        // An on-fire gold move scores 5 * 1.5 = 7.5.
        scoreRes.setModifiedScore(scoreRes.getModifiedScore() * ON_FIRE_MULTIPLIER);
      }

      // multipliers cas be applied between here and beginning of function

    }
    // Counted outside the guard, so every reprocessing counts again and the count must be reset
    // first.
    if (scoreRes.getModifiedRating() == MSVScoreRating.YEAH) {
      ++numberOfCompletedGoldMoves;
    }
    totalRawScore += scoreRes.getModifiedScore();
  }

  // /!\ changing the way multipliers are applied may change this function
  private void calculateMaxScore(int totalMoveCount, int maxGoldMoves) {
    int perfectIncr = ON_FIRE_RATING_SCORES[MSVScoreRating.PERFECT.ordinal()];
    // Integer division: 10 / 2 = 5 moves counted without the multiplier. For 100 moves with 2
    // gold, the maximum is 5 + 93 * 1.5 + 2 * 5 * 1.5 = 159.5.
    int burningMoveCount = ON_FIRE_THRESHOLD / perfectIncr;
    maxRawScore = burningMoveCount + (totalMoveCount - burningMoveCount - maxGoldMoves)
        * ON_FIRE_MULTIPLIER + maxGoldMoves * GOLD_MOVE_SCORE * ON_FIRE_MULTIPLIER;
  }

  // Called by UI
  // Thread: UI
  public int getScaledScore() {
    // With a 159.5 maximum, a total of 79.75 gives round(0.5 * 13333) = 6667, then the base score
    // is added.
    return Math.round((totalRawScore / maxRawScore) * MAX_SCORE) + baseScore;
  }

  // Notify listeners of new score
  private void notifyScoreListeners(MSVMoveScoreResult scoreRes, int moveNumber) {
    int score = getScaledScore();

    // TODO: if score data is going to contain additional information, a new
    // function in the FuncFactory
    // should be created
    JSONObject jsonData = MSVFuncFactory.createPlayerScoreObject(score, moveNumber, scoreRes
        .getModifiedRating().toString().toLowerCase(Locale.ENGLISH), serverSongNumber);

    if (reportScore) {
      MSVGameConnection.getInstance().send(jsonData);
    }
    checkPerfectStreak(scoreRes);
    checkAllGoldMoves(scoreRes);

    try {
      // Added after the server send, so only the local broadcast carries isGoldMove.
      jsonData.put("isGoldMove", scoreRes.isGoldMove());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    final MSVJSONEvent event = new MSVJSONEvent("scoring", jsonData);
    final Intent evtIntent = new Intent("scoring");
    evtIntent.putExtra(MSVApplication.PARCELABLE_DATA, event);

    // LocalBroadcastManager is called on the UI thread; the intent is built beforehand so the
    // runnable only sends it.
    parentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(evtIntent);
      }
    });

    saveScore(score);
  }

  private void saveScore(int score) {
    if (score == 0) {
      // a zero score only resets the saved total, the window number is not saved
      MSVPreferences.getInstance().setInt("rioSavedScore_totalScore", 0);
    } else {
      Log.d("savingScore", String.valueOf(score));
      MSVPreferences.getInstance().setInt("rioSavedScore_currentWindow",
          scoreResults.size() + startMoveNumber);
      MSVPreferences.getInstance().setInt("rioSavedScore_totalScore", score);
    }
  }

  // Verify if every 5 Perfect moves has been reached, and echo this event to
  // the server
  // Thread: ScoreMoveTask
  private void checkPerfectStreak(MSVMoveScoreResult scoreRes) {
    // Compares the modified rating, so a gold move turned YEAH also extends the streak. A notice
    // goes out at 5, 10, 15 and so on.
    if (scoreRes.getModifiedRating().ordinal() >= MSVScoreRating.PERFECT.ordinal()) {
      ++currentPerfectStreak;
      if ((currentPerfectStreak % PERFECT_STREAK_COUNT) == 0) {
        MSVGameConnection.getInstance().send(
            MSVFuncFactory.createNotifyData("perfectStreak", currentPerfectStreak));
      }
    } else {
      currentPerfectStreak = 0;
    }
  }

  // Verify if every Gold Moves has been reached, and echo this event to the
  // server
  // Thread: ScoreMoveTask
  private void checkAllGoldMoves(MSVMoveScoreResult scoreRes) {
    // Do not check if this current move is not a gold move
    if (!scoreRes.isGoldMove()) return;

    // Checked only on gold moves, so it fires on the gold move that brings the count up to the
    // maximum.
    if (numberOfCompletedGoldMoves == maxGoldMoves) {
      MSVGameConnection.getInstance().send(MSVFuncFactory.createNotifyData("allGoldMoves"));
    }
  }

  /**
   * Defers sendEndResults until the next addScoreResult, which clears this flag.
   */
  public synchronized void lockEndResults() {
    lockEndResults = true;
  }

  // Thread: UI
  public void sendEndResults(float songDuration) {

    boolean lockResults = false;

    // Stored before the check so a deferred send from addScoreResult reuses this duration.
    songDurationInMinutes = songDuration;

    // same than in addScoreResult
    synchronized (this) {
      lockResults = lockEndResults;
      if (lockResults) {
        shouldSendEndResults = true;
      }
    }
    Log.d("sendEndResults", String.valueOf(lockResults));

    if (lockResults == false) {
      int score = getScaledScore();
      String horoscope = MSVHoroscope.getStringFromScore(score);
      int kCalBurned = getBurnedKiloCalories(songDuration);
      JSONObject jsonData = MSVFuncFactory.createPlayerEndScoreObject(score, horoscope,
          serverSongNumber, kCalBurned);
      MSVGameConnection.getInstance().send(jsonData);
      MSVPlayerState.getInstance().addKcalBurned(kCalBurned);
      synchronized (this) {
        // set to false so we do not go in the if bloc in addScoreResult
        shouldSendEndResults = false;
      }

    } else {
      synchronized (this) {
        shouldSendEndResults = true;
      }
    }
  }

  // Calculate the value that will be used to calculate calories burned by the
  // players
  public float getBurnedCaloriesPerformance() {
    // Weights per modified rating: BAD 0.4, OK 0.7, GOOD 0.9, PERFECT and YEAH 1.0. BAD, GOOD,
    // PERFECT sum to 2.3.
    float totalPerformance = 0.0f;

    for (int i = 0; i < scoreResults.size(); ++i) {
      switch (scoreResults.get(i).getModifiedRating()) {
        case BAD:
          totalPerformance += 0.4f;
          break;
        case OK:
          totalPerformance += 0.7f;
          break;
        case GOOD:
          totalPerformance += 0.9f;
          break;
        case YEAH:
        case PERFECT:
          totalPerformance += 1.0f;
        default:
          break;
      }
    }

    return totalPerformance;
  }

  public int getFirstMove() {
    return startMoveNumber;
  }

  public int getLastMove() {
    // With no results this returns the first move, so the calorie move count becomes 1.
    return startMoveNumber + (scoreResults.size() > 0 ? scoreResults.size() - 1 : 0);
  }

  // this value is sent back with the player end score data
  public int getBurnedKiloCalories(float duration) {
    float burnedCaloriesPerformance = getBurnedCaloriesPerformance();
    float kCal = 0.0f;
    float numMoves = 1.0f;

    int firstMove = getFirstMove();
    int lastMove = getLastMove();

    final float kCalPerDancingHour = 432.0f;
    // 432 / 60 = 7.2 kcal per minute.
    final float kCalPerDancingMinute = kCalPerDancingHour / 60.0f;

    Log.d("performance", String.valueOf(burnedCaloriesPerformance));
    Log.d("firstMoveIndex", String.valueOf(firstMove));
    Log.d("lastMoveIndex", String.valueOf(lastMove));

    // every move is assumed to last the same time, which is less true for the
    // first and last move
    numMoves = (lastMove - firstMove) + 1.0f;

    // 10 PERFECT moves over 3 minutes give (10 / 10) * 3 * 7.2 = 21.6, truncated to 21.
    kCal = (burnedCaloriesPerformance / numMoves) * duration * kCalPerDancingMinute;
    kCal = (int)kCal;
    Log.d("numMoves", String.valueOf(numMoves));
    Log.d("duration", String.valueOf(duration));
    Log.d("kCal", String.valueOf((int)kCal));
    return (int)kCal;
  }
}
