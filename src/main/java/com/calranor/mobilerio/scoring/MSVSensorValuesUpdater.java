/*
 * Declares reading and updating of a maximum sensor value by implementers.
 */
package com.calranor.mobilerio.scoring;

public interface MSVSensorValuesUpdater {
	
	public float getMaxSensorValue();
	
	public void updateMaxSensorValue(float maxValue);
	
	
}
