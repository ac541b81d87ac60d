/*
 * Contract for reading and updating a stored maximum sensor value.
 */
package com.calranor.dance.JustDance.scoring;

public interface MSVSensorValuesUpdater
{
    public float getMaxSensorValue();

    public void updateMaxSensorValue(float value);
}
