/*
 * Receives the accelerometer sample rate in hertz measured by the sampler.
 */
package com.calranor.mobilerio.motion;

public interface MSVOnAccelerometerUpdate {
    void onHertzUpdate(int hertz);
}
