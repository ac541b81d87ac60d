package com.calranor.dance.JustDance.scoring;

import android.os.AsyncTask;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.data.MSVSongData;
import com.calranor.dance.JustDance.motion.MSVBufferedMove;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MSVScoreMoveTask extends AsyncTask<Void, Void, Void> {
  /**
   * Extremes of elapsed time over every task run since the class was loaded.
   */
  private static int maxTime = Integer.MIN_VALUE;
  private static int minTime = Integer.MAX_VALUE;
  /**
   * Shared by all tasks so the chosen position carries from move to move. 0 selects the
   * latest-ending window and 1 the earliest; a task for window 0 resets it to 0.5.
   */
  private static float scorePointer = 0.5f;

  private static final float AUTO_ADJUST_STEP = 0.2f;

  private List<MSVBufferedMove> buffer;
  private MSVSongData songData;
  private int duration;

  private OnTaskCompletionListener taskCompletionListener;

  private String moveName;

  private int lastBufferIndex;

  private boolean resetPointer;

  public MSVScoreMoveTask(List<MSVBufferedMove> buffer, MSVSongData songData, int moveDuration,
      int currentWindow, String moveName, int lastBufferIndex,
      OnTaskCompletionListener completionListener) {
    this.buffer = buffer;
    this.songData = songData;
    this.duration = moveDuration;
    this.moveName = moveName;
    this.lastBufferIndex = lastBufferIndex;
    this.taskCompletionListener = completionListener;

    // To make sure each scoring window start at correct offset
    this.resetPointer = (currentWindow == 0);
  }

  @Override
  protected Void doInBackground(Void... params) {
    long st = System.currentTimeMillis();

    // Applied when the task runs, after any earlier task has finished updating the pointer
    if (resetPointer) scorePointer = 0.5f;

    long currTime = 0;
    long refTime = 0;
    ArrayList<MSVBufferedMove> bufferCopy;

    // Copied under the buffer's lock so scoring runs without holding it.
    synchronized (buffer) {
      // Use the timestamp of the last buffered move as reference time
      refTime = buffer.get(lastBufferIndex).getCurrTime();
      currTime = refTime;
      bufferCopy = new ArrayList<MSVBufferedMove>(buffer.size());
      bufferCopy.addAll(buffer);
    }

    int slidingWindowsLength = MSVScoringParameters.getInstance().getSlidingWindowsLength();
    ArrayList<MSVMoveScoreResult> windows = new ArrayList<MSVMoveScoreResult>(20);
    ArrayList<MSVBufferedMove> data = new ArrayList<MSVBufferedMove>(200);

    // stores the 'start' bufferIndex of the successful scoring-window
    int bufferSuccessfulStart = 0;

    // Each pass scores a window ending at one buffered move, stepping back while that move is
    // within 2 * slidingWindowsLength of the reference time (150 with the default 75). A
    // non-negative length always allows the first pass, so windows is never empty.
    while (currTime >= (refTime - 2 * slidingWindowsLength)) {
      data.clear();

      // Collect moves covering the duration, with at least 2 moves
      int i = lastBufferIndex;
      long currentBufferTime = bufferCopy.get(lastBufferIndex).getCurrTime();
      // Stops once the span exceeds duration, but only after two moves are taken, or at the start
      // of the buffer.
      while ((i >= 0) && ((currentBufferTime - bufferCopy.get(i).getCurrTime() <= duration) || (data.size() < 2))) {
        data.add(bufferCopy.get(i));
        // Overwritten by every window, so after the loop it holds the start of the last window
        // built, the earliest in time.
        bufferSuccessfulStart = i;
        i--;
      }

      // Reverse the data list to put the first moves as first (in time) in the buffer
      Collections.reverse(data);

      // Extract actual score from score factory for this window
      MSVMoveScoreResult tempScoreRes =
          MSVScoringManager.getInstance().scoreMove(songData.getSongIdent(), moveName,
              currTime - duration, duration, data.toArray(new MSVBufferedMove[data.size()]));
      if (!MSVApplication.isInReleaseMode() && (MSVApplication.getDebugLevel() > 0)) {
        Log.i("SCORING rawScore energyAmount energyFactor",
            String.valueOf(tempScoreRes.getRawScore()) + " --- "
                + String.valueOf(tempScoreRes.getEnergyAmount()) + " --- "
                + String.valueOf(tempScoreRes.getEnergyFactor()));
      }
      windows.add(tempScoreRes);

      // Exit from loop if the first move has been scored
      if (lastBufferIndex == 0) {
        break;
      }
      lastBufferIndex--;
      // Go back in time to the previous buffered move
      currTime = bufferCopy.get(lastBufferIndex).getCurrTime();
    }

    // Returns the first window holding the highest raw score, the same one indexOf finds below.
    MSVMoveScoreResult maxScore = Collections.max(windows, new Comparator<MSVMoveScoreResult>() {
      @Override
      public int compare(MSVMoveScoreResult e1, MSVMoveScoreResult e2) {
        return (e1.getRawScore() < e2.getRawScore()) ? -1 : ((e1.getRawScore() > e2.getRawScore())
            ? 1 : 0);
      }
    });

    boolean allScoresEqual = true;
    // Also catches a single window, where size - 1 below would be a zero divisor.
    for (int j = 1; j < windows.size(); j++) {
      if (windows.get(j - 1).getRawScore() != windows.get(j).getRawScore()) {
        allScoresEqual = false;
        break;
      }
    }

    // If autoAdjust (Density Percentile Configuration) is disabled, use the max score
    MSVMoveScoreResult scoreRes = maxScore;

    // If autoAdjust (Density Percentile Configuration) is enabled, use the entry at the score
    // pointer, and move the pointer towards the max score position
    if (MSVScoringParameters.getInstance().isAutoAdjustEnabled()) {
      // Picks with the pointer as it was before this move's update: 11 windows and pointer 0.5
      // select index 5.
      scoreRes = windows.get(Math.round(scorePointer * (windows.size() - 1)));

      if (!allScoresEqual) {
        int idMaxScore = windows.indexOf(maxScore);
        float maxScorePointer = (float) idMaxScore / (windows.size() - 1);
        // Moves 20% of the way toward the best window: pointer 0.5 with the best at index 10 of 11
        // gives 0.5 + 0.5 * 0.2 = 0.6.
        float next = scorePointer + (maxScorePointer - scorePointer) * AUTO_ADJUST_STEP;
        scorePointer = (float) MSVMath.clamp(next, 0.0, 1.0);
      }
    }

    Log.i("SCORING", "Max score found is: " + maxScore.getRawScore() + " on position "
        + windows.indexOf(maxScore));
    Log.i("SCORING", "Windows array size=" + windows.size());
    Log.i("SCORING", "Current scorePointer is now =" + scorePointer + ", pointing to entry ="
        + Math.round(scorePointer * (windows.size() - 1)));

    long elapsedTime = System.currentTimeMillis() - st;
    Log.i("SCORING TASK TIME ELAPSED", String.valueOf(elapsedTime));

    maxTime = (int) Math.max(maxTime, elapsedTime);
    minTime = (int) Math.min(minTime, elapsedTime);

    Log.i("SCORING TASK TIME MIN-MAX", String.valueOf(minTime) + " - " + String.valueOf(maxTime));

    if (taskCompletionListener != null) {
      // Both indices come from where the window loop stopped, not from the chosen window.
      taskCompletionListener.onScoreMoveTaskCompleted(scoreRes, bufferSuccessfulStart,
          lastBufferIndex);
    }

    return null;
  }

  public interface OnTaskCompletionListener {
    public void onScoreMoveTaskCompleted(MSVMoveScoreResult result, int startIndex, int endIndex);
  }
}
