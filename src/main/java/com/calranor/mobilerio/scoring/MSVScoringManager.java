/*
 * Keeps one native scorer per song name in a lazily created shared instance. load creates a song's
 * scorer on first use and loads its files. scoreMove and close are synchronized on the manager,
 * and close empties the map, so songs must be loaded again before scoring.
 */
package com.calranor.mobilerio.scoring;

import android.content.res.AssetManager;
import android.util.Log;

import com.calranor.mobilerio.motion.MSVBufferedMove;

import java.util.HashMap;
import java.util.Map;

public class MSVScoringManager {
	private static MSVScoringManager instance = null;

	protected HashMap<String, MSVScoring> scorings;

	private MSVScoringManager() {
		scorings = new HashMap<String, MSVScoring>();
	}

	public static MSVScoringManager getInstance() {
		if (instance == null) {
			instance = new MSVScoringManager();
		}
		return instance;
	}

	public boolean load(AssetManager mgr, String songName, String featureExtractorFileName, String classifierFileName) {
		// Loading a name again reuses its existing scorer instead of replacing it.
		if (!scorings.containsKey(songName)) {
			scorings.put(songName, new MSVScoring());
		}

		MSVScoring scoring = scorings.get(songName);
		boolean result = scoring.load(mgr, featureExtractorFileName, classifierFileName);

		if (!result)
			Log.e("scoring", "FAILED TO LOAD CLASSIFIER: " + classifierFileName);

		return result;
	}

	/**
	 * Expects load to have registered songName first.
	 */
	public synchronized MSVMoveScoreResult scoreMove(String songName, String moveName, double time, int duration, MSVBufferedMove[] buffer) {
		MSVScoring scoring = scorings.get(songName);
		MSVMoveScoreResult res = scoring.scoreMove(moveName, time, duration, buffer);

		return res;
	}

	public synchronized void close() {
		for (Map.Entry<String, MSVScoring> entry : scorings.entrySet()) {
			entry.getValue().close();
		}

		scorings.clear();
	}

}
