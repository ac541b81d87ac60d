package com.calranor.dance.JustDance.motion;

/**
 * this is used to notify a class of consistent accelerometer updates
 * at a specified hertz rate.
 */
public interface MSVOnAccelerometerUpdate {
    /**
     * on a hertz change.
     *
     * @param hertz the new hertz rate
     */
    public void onHertzUpdate(int hertz);
}
