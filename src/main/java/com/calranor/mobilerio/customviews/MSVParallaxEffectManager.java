/*
 * Shifts registered views slightly as the device tilts, using the gravity sensor. When no
 * "rioParallaxEnabled" preference is stored, construction first runs a one-second benchmark that
 * counts sensor callbacks; 20 or more marks the device as capable, and the result is saved so
 * later instances skip the test. After that, each gravity sample is smoothed, turned into roll and
 * pitch in degrees, and compared with the angles from the first sample. The difference is clamped,
 * halved and applied to every registered view as a short TranslateAnimation posted to the main
 * thread. While the benchmark runs, start and stop only record whether sampling should continue
 * once it ends.
 */
package com.calranor.mobilerio.customviews;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVPreferences;

import java.util.ArrayList;

public class MSVParallaxEffectManager implements SensorEventListener
{
	private static MSVParallaxEffectManager ourInstance;

	private SensorManager		sensorManager;
	private Sensor				gravitySensor;
	private float[]				gravityVector;
	/**
	 * Low-pass filter that keeps 20% of the old value and takes 80% of the new sample, so new
	 * readings dominate. For example, old 9.0 and sample 8.0 give 1.8 + 6.4 = 8.2.
	 */
	private static final float	ourGravityFilterK	= 0.2f;
	private static final float	ourGravityFilterKInv= 1-ourGravityFilterK;

	// benchmarking
	private boolean		shouldStartSampling;
	/**
	 * Encodes the benchmark state. -1 means the benchmark has started and awaits its first sample,
	 * a positive value is the wall-clock deadline, and 0 means no benchmark is running.
	 */
	private long		benchmarkEndTime;
	private int			numSamplesCollected;
	private boolean		isDeviceGoodEnough	= false;

	private ArrayList<View> parallaxingViews = new ArrayList<View>();

	public static MSVParallaxEffectManager getInstance()
	{
		if (ourInstance == null)
			ourInstance = new MSVParallaxEffectManager();

		return ourInstance;
	}

	public void start()
	{
		// During the benchmark, the sensor is already registered, so only the wish to keep
		// sampling afterwards is recorded.
		if (benchmarkEndTime != 0)
			shouldStartSampling = true;
		else
		{
			// Zeroing rollStart makes updateViews capture a fresh baseline from the next sample,
			// so views restart centred.
			benchmarkEndTime = 0;
			oldDiffX = 0;
			oldDiffY = 0;
			roll = 0;
			pitch = 0;
			rollStart = 0;
			pitchStart = 0;
			
			// The sensor is registered here only if the device passed the benchmark or the stored
			// preference enabled parallax.
			if (isDeviceGoodEnough)
				startSensor();
		}
	}

	public void stop()
	{
		// Stopping mid-benchmark leaves the listener registered so the benchmark can finish.
		// onSensorChanged unregisters it afterwards unless sampling is wanted.
		if (benchmarkEndTime != 0)
			shouldStartSampling = false;
		else
		{
			if (sensorManager != null)
				sensorManager.unregisterListener(this);
		}
	}
	
	public void addView(View view)
	{
		parallaxingViews.add(view);
	}
	
	public void removeView(View view)
	{
		if (view != null)
			parallaxingViews.remove(view);
	}

	public MSVParallaxEffectManager()
	{
		isDeviceGoodEnough = false;

		// -1 is the default for a missing key, which triggers the benchmark. A stored 0 disables
		// parallax and any other value enables it.
		int rioParallaxEnabled = MSVPreferences.getInstance().optInt("rioParallaxEnabled", -1);
		if (rioParallaxEnabled == -1)
		{
			// launch benchmark
			startAccelerometerBenchmark();
		}
		else
		{
			isDeviceGoodEnough = (rioParallaxEnabled == 0) ? false : true;
		}
	}

	private void startAccelerometerBenchmark()
	{
		numSamplesCollected = 0;

		// -1 tells onSensorChanged that the next sample starts the timed window.
		benchmarkEndTime = -1;

		startSensor();
	}

	private void startSensor()
	{
		if (sensorManager == null)
		{
			// The manager and sensor are looked up once and reused on later starts.
			sensorManager = (SensorManager) MSVApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
			gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		}

		sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// The first sample of a run or of the benchmark seeds the vector with raw values instead
		// of blending with stale data.
		if (gravityVector == null || benchmarkEndTime == -1)
		{
			gravityVector = new float[] { event.values[0], event.values[1], event.values[2] };

			if (benchmarkEndTime == -1)
			{
				// set end time
				benchmarkEndTime = System.currentTimeMillis() + 1000;

				// init num of callbacks
				numSamplesCollected = 1;
			}
		}
		else
		{
			gravityVector[0] = gravityVector[0] * ourGravityFilterK + event.values[0] * ourGravityFilterKInv;
			gravityVector[1] = gravityVector[1] * ourGravityFilterK + event.values[1] * ourGravityFilterKInv;
			gravityVector[2] = gravityVector[2] * ourGravityFilterK + event.values[2] * ourGravityFilterKInv;

			if (benchmarkEndTime > 0)
			{
				numSamplesCollected++;

				// For example, 25 callbacks counted before the deadline passes pass the test,
				// while 12 do not.
				if (System.currentTimeMillis() > benchmarkEndTime)
				{
					benchmarkEndTime = 0;

					if (numSamplesCollected >= 20)
						isDeviceGoodEnough = true;

					Log.d("parallax", "numSamples: " + String.valueOf(numSamplesCollected));
					Log.d("parallax", "isDeviceGoodEnough: " + String.valueOf(isDeviceGoodEnough));
					Log.d("parallax", String.format("(%f, %f, %f", gravityVector[0], gravityVector[1], gravityVector[2]));

					MSVPreferences.getInstance().setInt("rioParallaxEnabled", isDeviceGoodEnough ? 1 : 0);

					// benchmarkEndTime is already 0 here, so stop() takes its unregister branch.
					// The sensor stays on only if start() was requested and the device passed.
					if (!shouldStartSampling || !isDeviceGoodEnough)
					{
						stop();
					}
				}
			}
			else
			{
				// Angles are computed only once the benchmark is over.
				calculateRollAndPitch();
			}
		}
	}
	private double dgX;
	private double dgY;
	private double roll,pitch;
	private double rollStart, pitchStart;
	private double[] lastGravity = new double[2];
	
	private void calculateRollAndPitch()
	{
		double gX = (double) gravityVector[0];
		double gY = (double) gravityVector[1];
		double gZ = (double) gravityVector[2];

		// normalize the gravity vector
		double rollPitchRadius = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		// A zero-length vector is left as is to avoid dividing by zero.
		if (rollPitchRadius != 0)
		{
			gX /= rollPitchRadius;
			gY /= rollPitchRadius;
			gZ /= rollPitchRadius;
		}

		// roll
		if (gZ != 0)
		{
			// Roll is the angle of gravity within the X/Z plane. When gZ is exactly 0, roll keeps
			// its previous value.
			roll = Math.atan2(gX, gZ) * 180 / Math.PI;
		}

		// pitch
		pitch = Math.sqrt(gX * gX + gZ * gZ);
		if (pitch != 0)
		{
			pitch = Math.atan2(gY, pitch) * 180 / Math.PI;
		}

		dgX = roll - lastGravity[0];
		dgY = pitch - lastGravity[1];
		
		// When gravity lies almost entirely along Y, the X and Z parts are tiny and roll swings
		// wildly, so its delta is zeroed.
		if (gY > 0.99)
			dgX = 0;
		
		// A jump beyond ±180° comes from atan2 wrapping around, and is treated as no motion.
		if (dgX > 180 || dgX < -180)
		{
			dgX = 0;
		}
		if (dgY > 180 || dgY < -180)
		{
			dgY = 0;
		}

		lastGravity[0] = roll;
		lastGravity[1] = pitch;

		updateViews();
	}

	/**
	 * Caps are in degrees of tilt before halving. For example, 15 gives round(7.5) = 8 px and -15
	 * gives round(-7.5) = -7 px.
	 */
	private final int maxDiffX = 15;
	private final int maxDiffY = 10;
	private int oldDiffX = 0;
	private int oldDiffY = 0;
	
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Throttle: no new animation is started until the posted runnable has run, so samples arriving
	 * meanwhile are dropped.
	 */
	private boolean acceptingNewAnimation = true;
	private void updateViews()
	{
		if (acceptingNewAnimation)
		{
			// A zero rollStart means no baseline yet, so the current angles become the neutral
			// position.
			if (rollStart == 0)
			{
				rollStart = roll;
				pitchStart = pitch;
			}
			// The int cast truncates toward zero. For example, rollStart 10 and roll -5.7 give
			// 15.7, which becomes 15.
			int tmpDx = (int) (rollStart - roll);
			int tmpDy = (int) (pitch - pitchStart);
			
			int diffX = tmpDx;
			int diffY = tmpDy;

			if (diffX > maxDiffX)
				diffX = maxDiffX;
			else if (diffX < -maxDiffX)
				diffX = -maxDiffX;
			
			if (diffY > maxDiffY)
				diffY = maxDiffY;
			else if (diffY < -maxDiffY)
				diffY = -maxDiffY;
			
			// Views are animated only when the clamped whole-degree offset changes.
			if (diffX != oldDiffX || diffY != oldDiffY)
			{
				final int newDiffX = diffX;
				final int newDiffY = diffY;
				
				final int prevX = oldDiffX;
				final int prevY = oldDiffY;
				
				oldDiffX = diffX;
				oldDiffY = diffY;
				
				acceptingNewAnimation = false;

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Each animation runs from the previous offset to the new one, and
						// fillAfter holds the end position. For example, prevX 15 becomes 8 px and
						// newDiffX -3 becomes round(-1.5) = -1 px.
						int px = (int)(Math.round(prevX*0.5));
						int sx = (int)(Math.round(newDiffX*0.5));
						int py = (int)(Math.round(prevY*0.5));
						int sy = (int)(Math.round(newDiffY*0.5));
						for (int i = 0; i < parallaxingViews.size(); i++) {
							TranslateAnimation animation = new TranslateAnimation(px, sx, py, sy);
							animation.setDuration(33);
							animation.setFillEnabled(true);
							animation.setFillAfter(true);
							parallaxingViews.get(i).startAnimation(animation);
						}
						
						acceptingNewAnimation = true;
					}
				});
			}
		}
	}
}
