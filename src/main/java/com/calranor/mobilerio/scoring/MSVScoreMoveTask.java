package com.calranor.mobilerio.scoring;

import android.os.AsyncTask;

import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.data.MSVSongData;
import com.calranor.mobilerio.motion.MSVBufferedMove;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Scores one move against windows ending at successive buffer entries, going back in time, and
 * reports one of those scores.
 */
public class MSVScoreMoveTask extends AsyncTask<Void, Void, Void> {
	/**
	 * These timing statistics are static, shared by all tasks and never reset.
	 */
	private static int maxTime = Integer.MIN_VALUE;
	private static int minTime = Integer.MAX_VALUE;
	
	/**
	 * This is static, so the adjustment carries over from move to move; index 0 is the window
	 * ending latest.
	 */
	private static float scorePointer = 0.5f;						// Relative position in the scored windows array, from 0 (first) to 1 (last)
	
	private List<MSVBufferedMove> buffer;
	private MSVSongData songData;
	private int duration;											// Size in milliseconds
	private String moveName;
	private int lastBufferIndex;
	private OnTaskCompletionListener taskCompletionListener;
	private boolean resetPointer;
	
	public interface OnTaskCompletionListener {
		public void onScoreMoveTaskCompleted(MSVMoveScoreResult scoreResult);
	}

	public MSVScoreMoveTask(List<MSVBufferedMove> bufferedMovesList, MSVSongData songData, int scoringWindowSize, int currentWindowCount,
			String moveName, int lastBufferIndex, OnTaskCompletionListener taskCompletionListener) {
		this.buffer = bufferedMovesList;
		this.songData = songData;
		this.duration = scoringWindowSize;
		this.moveName = moveName;
		this.lastBufferIndex = lastBufferIndex;
		this.taskCompletionListener = taskCompletionListener;
		
		// If we just restarted a new song, reset auto-adjust score pointer
		this.resetPointer = (currentWindowCount == 0);
	}

	
	@Override
	protected Void doInBackground(Void... notUsed) {
		long t1 = System.currentTimeMillis();																// Check initial time
		
		// Applied when the task runs, after any earlier task has finished updating the pointer
		if (resetPointer) {
			scorePointer = 0.5f;
		}
		
		long currTime = 0;
		long scoringbufferCurrTime = 0;																		// The current buffer read time
		ArrayList<MSVBufferedMove> bufferCopy;																// The copy of the whole recording buffer
		// Writers of the buffer must lock the same list; after this block only the copy is read.
		synchronized (buffer) {
			scoringbufferCurrTime = buffer.get(lastBufferIndex).getCurrTime();
			currTime = scoringbufferCurrTime;																// This is set as-is for creating a start copy of the time marker (used later)
			bufferCopy = new ArrayList<MSVBufferedMove>(buffer.size());										// IMPORTANT: During the next steps we should work only on this copy
			bufferCopy.addAll(buffer);
		}
		
		final int slidingWindowsLength = MSVScoringParameters.getInstance().getSlidingWindowsLength();		// Read for each move scored, in case it has been changed
		ArrayList<MSVMoveScoreResult> scoredWindowsArray = new ArrayList<MSVMoveScoreResult>(20);
		ArrayList<MSVBufferedMove> indexesBuffer = new ArrayList<MSVBufferedMove>(200);
		int i;
		
		// The loop steps back one entry at a time while within twice the sliding length of the
		// start; the default 75 gives 150 ms. It always runs at least once.
		while (currTime >= scoringbufferCurrTime - slidingWindowsLength*2) {
			// Prepare the indexesBuffer to contain a t-duration buffer obtained by searching from the end of the array (or a minimum of 2 bufferedMoves).
			indexesBuffer.clear();
			i = lastBufferIndex;
			long lastEntryMarker = bufferCopy.get(lastBufferIndex).getCurrTime();
			// This takes entries back to duration ms before the window end, but never fewer than
			// two while entries remain.
			for ( ; (i>=0 && (lastEntryMarker - bufferCopy.get(i).getCurrTime() <= duration || indexesBuffer.size() < 2)) ; --i) {
				indexesBuffer.add(bufferCopy.get(i));
			}
			
			Collections.reverse(indexesBuffer);															// The array is now in chronological order
			// The time passed is the window start, duration ms before its last entry.
			MSVMoveScoreResult tempScoreRes = MSVScoringManager.getInstance().scoreMove(songData.getSongIdent(), moveName, currTime-duration, duration, indexesBuffer.toArray(new MSVBufferedMove[indexesBuffer.size()]));

			// Notify results in Debug mode
			if (! MSVApplication.isInReleaseMode()) {
				if (MSVApplication.getDebugLevel() > 0) {
					Log.i("SCORING rawScore energyAmount energyFactor", (String.valueOf(tempScoreRes.getRawScore()) + " --- " + String.valueOf(tempScoreRes.getEnergyAmount()) + " --- " + String.valueOf(tempScoreRes.getEnergyFactor())));
				}
			}
			
			scoredWindowsArray.add(tempScoreRes);
			
			// Index decrement
			if (lastBufferIndex == 0)
				break;
			else
				--lastBufferIndex;
			
			// Set the current scoring/reading time
			currTime = bufferCopy.get(lastBufferIndex).getCurrTime();
		}
		
		// Find the best score obtained in the scored windows array
		final MSVMoveScoreResult maxScoreRes = Collections.max(scoredWindowsArray, new Comparator<MSVMoveScoreResult>() {				// Returns the maximum value in an array
	    	public int compare(MSVMoveScoreResult o1, MSVMoveScoreResult o2) {
	    		if (o1.getRawScore() < o2.getRawScore()) {
	    			return -1;
	    		} else if (o1.getRawScore() > o2.getRawScore()) {
	    			return 1;
	    		}
	    		return 0;
	    	};
	    });
		boolean allScoresTheSame = true;
		for (i=1; i<scoredWindowsArray.size(); ++i) {													// Get data to check if all scores are the same
			if (scoredWindowsArray.get(i-1).getRawScore() != scoredWindowsArray.get(i).getRawScore()) {
				allScoresTheSame = false;
				break;
			}
		}
		
		MSVMoveScoreResult scoreRes;
		if (!MSVScoringParameters.getInstance().isAutoAdjustEnabled()) {								// If auto-adjust is disabled, return the maximum score
			scoreRes = maxScoreRes;
		}
		else {																							// If the auto-adjust is enabled, return a score using the fixed scorePointer and calculate the new scorePointer for following moves 
			// A pointer of 0.5 over 7 windows picks index round(3.0) = 3; a single window picks
			// index 0.
			scoreRes = scoredWindowsArray.get(Math.round(scorePointer * (scoredWindowsArray.size() - 1)));
			// A single window leaves allScoresTheSame true, so the division below never has a zero
			// divisor.
			if (!allScoresTheSame) {
				int idMaxScore = scoredWindowsArray.indexOf(maxScoreRes);
				
				// Move the current score pointer value by 20% of the difference between the current scorePointer value and the new value
				float maxScorePointer = (float) idMaxScore / (float) (scoredWindowsArray.size() - 1);
				// The pointer moves 20% toward the best window: 0.5 with the best at index 6 of 7
				// gives 0.5 + 0.5 * 0.2 = 0.6.
				scorePointer = (float) MSVMath.clamp(scorePointer + (maxScorePointer - scorePointer)*0.2f, 0.0, 1.0);
			}
		}
		
		Log.i("SCORING", "Max score found is: " + maxScoreRes.getRawScore() + " on position " + scoredWindowsArray.indexOf(maxScoreRes));
		Log.i("SCORING", "Windows array size=" + scoredWindowsArray.size());
		Log.i("SCORING", "Current scorePointer is now =" + scorePointer + ", pointing to entry =" + Math.round(scorePointer * (scoredWindowsArray.size() - 1)));
		
		
		long tmp = System.currentTimeMillis() - t1;
		Log.i("SCORING TASK TIME ELAPSED", String.valueOf(tmp));
		maxTime = (int) Math.max(maxTime, tmp);
		minTime = (int) Math.min(minTime, tmp);
		Log.i("SCORING TASK TIME MIN-MAX", String.valueOf(minTime) + " - " + String.valueOf(maxTime) );
		
		if (taskCompletionListener != null) {
			// The listener is called on the background thread, not in onPostExecute.
			taskCompletionListener.onScoreMoveTaskCompleted(scoreRes);
		}
		
		return null;
	}
}
