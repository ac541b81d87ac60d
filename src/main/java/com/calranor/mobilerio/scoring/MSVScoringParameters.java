package com.calranor.mobilerio.scoring;

/**
 * Holds the scoring parameters
 *
 */
public class MSVScoringParameters {

	/**
	 * Single shared instance; scoring tasks read these values at the start of each move.
	 */
	private static MSVScoringParameters instance = null;
	
	// Variable setting for scaling the energy factor values
	protected boolean scalingEnabled = true;

	// Variable setting for applying clamping
	protected boolean clampingEnabled = true;

	// Use this multiplier to take values outside of their default ranges.
	protected float thdScaling = 1.1f;

	protected float clampValue = 3.4f;

	/**
	 * Milliseconds; the scoring task looks back twice this value for candidate windows.
	 */
	protected int slidingWindowsLength = 75;
	/**
	 * When disabled, the scoring task reports the best window; when enabled, it uses the adjusting
	 * pointer.
	 */
	protected boolean autoAdjustEnabled = false;

	private MSVScoringParameters() {
	}

	public static MSVScoringParameters getInstance() {
		if (instance == null) {
			instance = new MSVScoringParameters();
		}

		return instance;
	}
	
	
	/**
	 * @return The length in milliseconds of each window to check when scoring.
	 */
	public int getSlidingWindowsLength() {
		return slidingWindowsLength;
	}

	/**
	 * Set the length in milliseconds of each window to check when scoring.
	 */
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

	/**
	 * Enables or disables clamping of the energy factor.
	 */
	public void setClampingEnabled(boolean clampingEnabled) {
		this.clampingEnabled = clampingEnabled;
	}

	public float getThdScaling() {
		return thdScaling;
	}

	public void setThdScaling(float energyScaling) {
		this.thdScaling = energyScaling;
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
