/*
 * Holds tunable scoring settings in one lazily created shared instance that callers reach through
 * getInstance. A change made through a setter is seen by every later reader. In the scoring task,
 * slidingWindowsLength limits how far back windows are tried, and autoAdjustEnabled chooses
 * between the best window and the adaptive pointer.
 */
package com.calranor.dance.JustDance.scoring;

public class MSVScoringParameters {
  private static MSVScoringParameters instance = null;

  // scaling and clamping can be disabled
  protected boolean scalingEnabled = true;
  protected boolean clampingEnabled = true;
  protected float thdScaling = 1.1f;
  protected float clampValue = 3.4f;
  /**
   * The task tries windows while their reference time stays within twice this value of the last
   * buffered move, so the default reaches back 150 timestamp units.
   */
  protected int slidingWindowsLength = 75;
  /**
   * Off by default, so the task keeps the highest-scoring window's result.
   */
  protected boolean autoAdjustEnabled = false;

  /**
   * Private, so the only instance comes from getInstance.
   */
  private MSVScoringParameters() {
  }

  public static MSVScoringParameters getInstance() {
    if (instance == null) {
      instance = new MSVScoringParameters();
    }
    return instance;
  }

  public int getSlidingWindowsLength() {
    return slidingWindowsLength;
  }

  public void setSlidingWindowsLength(int slidingWindowsLength) {
    this.slidingWindowsLength = slidingWindowsLength;
  }

  public boolean isAutoAdjustEnabled() {
    return autoAdjustEnabled;
  }

  public void setAutoAdjustEnabled(boolean autoAdjustEnabled) {
    this.autoAdjustEnabled = autoAdjustEnabled;
  }

  public boolean isClampingEnabled() {
    return clampingEnabled;
  }

  public void setClampingEnabled(boolean clampingEnabled) {
    this.clampingEnabled = clampingEnabled;
  }

  public float getThdScaling() {
    return thdScaling;
  }

  public void setThdScaling(float thdScaling) {
    this.thdScaling = thdScaling;
  }

  public boolean isScalingEnabled() {
    return scalingEnabled;
  }

  public void setScalingEnabled(boolean scalingEnabled) {
    this.scalingEnabled = scalingEnabled;
  }

  public float getClampValue() {
    return clampValue;
  }

  public void setClampValue(float clampValue) {
    this.clampValue = clampValue;
  }
}
