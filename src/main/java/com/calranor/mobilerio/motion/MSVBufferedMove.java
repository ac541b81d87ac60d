/*
 * Immutable timestamped three-axis sample; the dance sampler fills it with wall-clock milliseconds
 * and axis values already converted to units of gravity.
 */
package com.calranor.mobilerio.motion;

public class MSVBufferedMove {

    private long currTime;
    private double x;
    private double y;
    private double z;

    public MSVBufferedMove(long currTime, double x, double y, double z) {
        this.currTime = currTime;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public long getCurrTime() {
        return currTime;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
