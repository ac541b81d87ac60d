package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.util.ArrayList;

/**
 * Singleton listener that shifts registered views as the device tilts. On first use it runs a
 * one-second gravity-sensor benchmark and stores whether the device delivers enough samples.
 */
public class MSVParallaxEffectManager implements SensorEventListener
{
	/**
	 * Weight kept from the previous value, so each new sample counts 0.8; e.g. old 9.0 and new
	 * 10.0 give 9.8.
	 */
	private static final float ourGravityFilterK = 0.2f;
	private static final float ourGravityFilterKInv = 1.0f - ourGravityFilterK;
	private ArrayList<View> parallaxingViews = new ArrayList<>();

	private SensorManager sensorManager;
	private Sensor gravitySensor;

	/**
	 * -1 means waiting for the first event, >0 means the benchmark runs until this wall-clock time
	 * in ms, and 0 means no benchmark is active.
	 */
	private long benchmarkEndTime;
	private int numSamplesCollected;

	private boolean isDeviceGoodEnough = false;
	private boolean shouldStartSampling;

	private Handler handler = new Handler(Looper.getMainLooper());
	private float[] gravityVector;
	private double[] lastGravity = new double[2];
	private double roll;
	private double pitch;
	private double rollStart;
	private double pitchStart;
	private double dgX;
	private double dgY;
	private int oldDiffX = 0;
	private int oldDiffY = 0;
	// Restrict translations to [-X, X] pixels horizontally and [-Y, Y] pixels vertically.
	private final int maxDiffX = 15;
	private final int maxDiffY = 10;
	private boolean acceptingNewAnimation = true;

	private static MSVParallaxEffectManager ourInstance;

	public static MSVParallaxEffectManager getInstance()
	{
		if(ourInstance == null)
		{
			ourInstance = new MSVParallaxEffectManager();
		}

		return ourInstance;
	}

	public MSVParallaxEffectManager()
	{
		// -1 means no stored result, so the benchmark runs. A stored 0 disables parallax and any
		// other value enables it.
		int parallaxEnabled = MSVPreferences.getInstance().optInt("rioParallaxEnabled", -1);
		if(parallaxEnabled == -1)
		{
			startAccelerometerBenchmark();
		}
		else
		{
			isDeviceGoodEnough = (parallaxEnabled != 0);
		}
	}

	/**
	 * While the benchmark runs, this only records the request and the benchmark end decides
	 * whether to keep the listener. Otherwise it resets the offsets and registers only if the
	 * device passed.
	 */
	public void start()
	{
		// If the accelerometer benchmark is not over yet, keep sampling after it has completed.
		if(benchmarkEndTime != 0)
		{
			shouldStartSampling = true;
		}
		else
		{
			benchmarkEndTime = 0;
			oldDiffX = 0;
			oldDiffY = 0;
			roll = 0;
			pitch = 0;
			rollStart = 0;
			pitchStart = 0;

			if (isDeviceGoodEnough)
			{
				startSensor();
			}
		}
	}

	/**
	 * During the benchmark this only cancels the request, because the listener must stay
	 * registered until the benchmark ends.
	 */
	public void stop()
	{
		if(benchmarkEndTime != 0)
		{
			shouldStartSampling = false;
		}
		else if(sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}
	}

	public void addView(View aView)
	{
		parallaxingViews.add(aView);
	}

	public void removeView(View aView)
	{
		if(aView != null)
		{
			parallaxingViews.remove(aView);
		}
	}

	private void startAccelerometerBenchmark()
	{
		numSamplesCollected = 0;
		benchmarkEndTime = -1;   // the benchmark timer starts with the first sensor event
		startSensor();
	}

	private void startSensor()
	{
		if (sensorManager == null)
		{
			sensorManager = (SensorManager)MSVApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
			gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		}

		sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// On the first sample (or when the benchmark is about to start) take the raw gravity values.
		if (gravityVector == null || benchmarkEndTime == -1)
		{
			gravityVector = new float[3];
			gravityVector[0] = event.values[0];
			gravityVector[1] = event.values[1];
			gravityVector[2] = event.values[2];

			if(benchmarkEndTime == -1)
			{
				// Start the one-second benchmark window.
				benchmarkEndTime = System.currentTimeMillis() + 1000;
				// The first event counts as sample 1 of the window.
				numSamplesCollected = 1;
			}
		}
		else
		{
			// Low-pass filter the gravity samples.
			gravityVector[0] = gravityVector[0] * ourGravityFilterK + event.values[0] * ourGravityFilterKInv;
			gravityVector[1] = gravityVector[1] * ourGravityFilterK + event.values[1] * ourGravityFilterKInv;
			gravityVector[2] = gravityVector[2] * ourGravityFilterK + event.values[2] * ourGravityFilterKInv;

			// The benchmark is running.
			if(benchmarkEndTime > 0)
			{
				numSamplesCollected++;  // track how many samples we've gotten since the benchmark timer was set.

				if (System.currentTimeMillis() > benchmarkEndTime)
				{
					// disable timer, the benchmark is over.
					benchmarkEndTime = 0;

					// Enable the parallax effect only if at least 20 samples arrived within the benchmark window.
					if(numSamplesCollected >= 20)
					{
						isDeviceGoodEnough = true;
					}

					Log.d("parallax", "numSamples: " + String.valueOf(numSamplesCollected));
					Log.d("parallax", "isDeviceGoodEnough: " + String.valueOf(isDeviceGoodEnough));
					Log.d("parallax", String.format("(%f, %f, %f", gravityVector[0], gravityVector[1], gravityVector[2]));

					// Remember the result so the benchmark only runs once.
					MSVPreferences.getInstance().setInt("rioParallaxEnabled", (!isDeviceGoodEnough) ? 0 : 1);

					// The listener stays registered only if start() was requested during the
					// benchmark and the device passed. Later events then go to
					// calculateRollAndPitch.
					if (!shouldStartSampling || !isDeviceGoodEnough)
					{
						stop();
					}
				}
			}
			else
			{
				// Reached only once benchmarkEndTime is 0.
				calculateRollAndPitch();
			}
		}
	}

	/**
	 * Turns the filtered gravity into roll and pitch in degrees and their change since the last
	 * sample, then updates the views.
	 */
	private void calculateRollAndPitch()
	{
		// Compute pitch and roll.

		double gX = gravityVector[0];
		double gY = gravityVector[1];
		double gZ = gravityVector[2];
		double tmp = 0;

		double norm = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		// A zero vector is left as is to avoid dividing by zero.
		if (norm != 0)
		{
			gX /= norm;
			gY /= norm;
			gZ /= norm;
		}

		// With gZ exactly 0 the previous roll is kept.
		if (gZ != 0)
		{
			roll = Math.atan2(gX, gZ) * 180.0 / Math.PI;
		}

		tmp = Math.sqrt(gX * gX + gZ * gZ);
		pitch = 0;
		if (tmp != 0)
		{
			pitch = Math.atan2(gY, tmp) * 180.0 / Math.PI;
		}

		dgX = roll - lastGravity[0];
		dgY = pitch - lastGravity[1];

		// Near gY = 1 both gX and gZ are close to zero, so roll swings widely and its delta is
		// dropped.
		if (gY > 0.99)
		{
			dgX = 0;
		}

		// Ignore jumps across the 180 / -180 boundary.
		if (dgX > 180 || dgX < -180)
		{
			dgX = 0;
		}

		if (dgY > 180 || dgY < -180)
		{
			dgY = 0;
		}

		// Save the new rotation data for the next sample.
		lastGravity[0] = roll;
		lastGravity[1] = pitch;

		updateViews();
	}

	/**
	 * Moves all views by the tilt since the baseline, clamped to ±15 px horizontally and ±10 px
	 * vertically. Only one animation batch is pending at a time.
	 */
	private void updateViews()
	{
		if(acceptingNewAnimation)
		{
			// A rollStart of exactly 0 means no baseline, so the first sample after start()
			// becomes the reference.
			if (rollStart == 0)
			{
				rollStart = roll;
				pitchStart = pitch;
			}

			// Find translation in X & Y direction
			// Note: Since device's roll axis is inverse to pixels on the screen, minus in the line below is important.
			final int diffX = (int)(rollStart - roll);
			final int diffY = (int)(pitch - pitchStart);

			// E.g. diffX 22 becomes 15 and diffY -13 becomes -10.
			final int newX = (diffX > maxDiffX) ? maxDiffX : ((diffX < -maxDiffX) ? -maxDiffX : diffX);
			final int newY = (diffY > maxDiffY) ? maxDiffY : ((diffY < -maxDiffY) ? -maxDiffY : diffY);

			// Update animations only if translation in X or Y differs from previously set ones.
			if (newX != oldDiffX || newY != oldDiffY)
			{
				final int prevX = oldDiffX;
				final int prevY = oldDiffY;

				oldDiffX = newX;
				oldDiffY = newY;

				// Further samples are ignored until the posted runnable has started the animations
				// on the main thread.
				acceptingNewAnimation = false;

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Views move half the clamped offset. Math.round rounds halves up, so 15
						// gives 8 but -15 gives -7.
						int dX = (int) Math.round(prevX * 0.5);
						int cX = (int) Math.round(newX * 0.5);
						int dY = (int) Math.round(prevY * 0.5);
						int cY = (int) Math.round(newY * 0.5);

						for(int i = 0; i < parallaxingViews.size(); i++)
						{
							// The animation runs from the previous offset to the new one.
							// fillAfter keeps each view at the new offset after 33 ms, so the next
							// animation starts where this one ended.
							TranslateAnimation transAnim = new TranslateAnimation(dX, cX, dY, cY);
							transAnim.setDuration(33); // milliseconds
							transAnim.setFillEnabled(true);
							transAnim.setFillAfter(true);

							parallaxingViews.get(i).startAnimation(transAnim);
						}

						acceptingNewAnimation = true;
					}
				});
			}
		}
	}
}
