/*
 * Java bindings to a native scoring engine whose behaviour lives in the loaded native library. The
 * manager calls SetParameters first, then LoadClassifiers and AddMove for each move, then
 * BeginScoring. It then feeds AddSample and reads GetScore each time AddSample returns true. It
 * ends with GetPeakAccelerometerFromLastRun and ResetScoring.
 */
package com.calranor.dance.JustDance.scoring;

public class MSVScoring
{
    public native void LoadClassifiers(String theMoveClassifierID, byte[] theClassifierData);
    
    
    public native void SetParameters(float theStartingScore, float theStartingCalories, float thePeakAccelerometer, float theScoringWindowsLength);
    
    public native boolean HasClassifier(String theMoveClassifierID);
    
    public native void AddMove(String theMoveClassifierID, float theStartTimeInSeconds, float theDurationInSeconds, boolean theIsGold);
    
    public native void BeginScoring(boolean theIsUsingGearSensor);
    
    public native boolean AddSample(float theEvalTimeInSeconds, float theX, float theY, float theZ);
    
    public native void ResetScoring();
    
    public native float GetPeakAccelerometerFromLastRun();
    
    public native MSVMoveResult GetScore();
}
