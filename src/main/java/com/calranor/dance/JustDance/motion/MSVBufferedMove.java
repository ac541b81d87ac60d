/*
 * Holds a timestamp with three double readings x, y and z. All four are set once in the
 * constructor and only read after that.
 */
package com.calranor.dance.JustDance.motion;

public class MSVBufferedMove {
	private long currTime;
	private double x,y,z;
	
	public MSVBufferedMove(long currTime_, double x_, double y_, double z_) {
		currTime = currTime_;
		x = x_;
		y = y_;
		z = z_;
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
