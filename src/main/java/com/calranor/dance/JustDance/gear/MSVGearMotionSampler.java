package com.calranor.dance.JustDance.gear;

import com.calranor.dance.JustDance.motion.MSVDanceMotionSampler;

/**
 * Turns the watch's motion messages into samples for the scorer while the watch is connected.
 * The watch sends {"action": "motion", "x": .., "y": .., "z": ..} at its own rate, each axis in
 * thousandths of g (1000 = 1 g). Between two messages less than MAX_GAP_MS apart, samples are
 * filled in by straight-line interpolation every SAMPLE_INTERVAL_MS, so the scorer sees a steady
 * stream as it does from the phone's own accelerometer. Timestamps are in milliseconds and the
 * axes passed on are in g.
 */
public class MSVGearMotionSampler {
	
	private static final float AXIS_UNITS_PER_G = 1000.0f;
	private static final long SAMPLE_INTERVAL_MS = 10;
	/**
	 * A longer silence (a reconnect, a pause of the link) is not bridged: the next message starts
	 * afresh.
	 */
	private static final long MAX_GAP_MS = 250;
	
	private long lastTime = 0;
	private float lastX, lastY, lastZ;

	public void interpolateAxisAndHandleSamples(float x, float y, float z, MSVDanceMotionSampler.MSVSampleListener listener) {
		if (!MSVGearConnection.getInstance().isGearConnected()) {
			lastTime = 0;
			return;
		}
		
		long now = System.currentTimeMillis();
		x /= AXIS_UNITS_PER_G;
		y /= AXIS_UNITS_PER_G;
		z /= AXIS_UNITS_PER_G;
		
		if (listener != null) {
			long gap = now - lastTime;
			if (lastTime > 0 && gap <= MAX_GAP_MS) {
				// e.g. messages 40 ms apart give samples at +10, +20 and +30 ms, then this one.
				for (long t = SAMPLE_INTERVAL_MS; t < gap; t += SAMPLE_INTERVAL_MS) {
					float f = (float) t / gap;
					listener.onHandleSample(lastTime + t, lastX + (x - lastX) * f, lastY + (y - lastY) * f, lastZ + (z - lastZ) * f);
				}
			}
			listener.onHandleSample(now, x, y, z);
		}
		
		lastTime = now;
		lastX = x;
		lastY = y;
		lastZ = z;
	}
}
