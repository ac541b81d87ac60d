/*
 * Declares native calls that load a feature extractor and a classifier from assets, release them,
 * and score one move from buffered samples.
 */
package com.calranor.mobilerio.scoring;

import android.content.res.AssetManager;

import com.calranor.mobilerio.motion.MSVBufferedMove;

public class MSVScoring {
	public native boolean load(AssetManager mgr, String featureExtractorFileName, String classifierFileName);

	public native boolean close();

	public native MSVMoveScoreResult scoreMove(String moveName, double time, int duration, MSVBufferedMove[] buffer);
}
