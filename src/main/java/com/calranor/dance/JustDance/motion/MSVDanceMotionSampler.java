/*
 * Turns motion into timestamped samples for a single MSVSampleListener, taken from either the
 * phone accelerometer or a gear device. start() registers for accelerometer events and sets the
 * polling flag that both input paths check. stop() clears that flag, unregisters from the sensor
 * and the gear connection, and falls back to phone mode. setUseGear switches the source: while
 * useGear is true, onSensorChanged ignores phone readings and onGearEvent passes "motion" events
 * through MSVGearMotionSampler instead.
 */
package com.calranor.dance.JustDance.motion;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVSongData;
import com.calranor.dance.JustDance.gear.MSVGearConnection;
import com.calranor.dance.JustDance.gear.MSVGearJsonFactory;
import com.calranor.dance.JustDance.gear.MSVGearListener;
import com.calranor.dance.JustDance.gear.MSVGearMotionSampler;
import com.calranor.dance.JustDance.utility.Log;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class MSVDanceMotionSampler implements SensorEventListener, MSVGearListener {
	
	private SensorManager sensorManager;
	private Sensor sensor;
	private long lastRefresh;
	private int sampleCount;
	private MSVSampleListener sampleListener;
	private boolean isSensorPolling = false;
	private MSVSongData songData;
	private boolean useGear = false;
	private MSVGearMotionSampler gearMotionSampler;
	
	private View gearDialog;
	private WindowManager windowManager;

	/**
	 * The sensor is the default accelerometer, and the song data is kept so the coach image can be
	 * found when gear mode is switched on.
	 */
	public MSVDanceMotionSampler(SensorManager manager, MSVSongData song) {
		sensorManager = manager;
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		songData = song;
		gearMotionSampler = new MSVGearMotionSampler();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Readings are dropped when not polling or when the gear is the active source, so only one
		// source ever reaches the listener.
		if (!isSensorPolling || useGear) return;
		
		long currTime = System.currentTimeMillis();
		sampleCount++;

		// Dividing the m/s² readings by 9.81 converts them to units of gravity; for example, a
		// reading of 19.62 on x becomes dX = 2.0.
		float dX = event.values[0] / 9.81f;
		float dY = event.values[1] / 9.81f;
		float dZ = event.values[2] / 9.81f;
		
		if (sampleListener != null) sampleListener.onHandleSample(currTime, dX, dY, dZ);

	}

	@Override
	public void onAccuracyChanged(Sensor changedSensor, int accuracy) {
		Log.i("ACCURACY", "Accuracy changed to "+accuracy);
	}

	public void start() {
		Log.d("motion", "start()");
		isSensorPolling = true;
		// SENSOR_DELAY_FASTEST requests readings as often as the hardware can deliver them.
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
		lastRefresh = System.currentTimeMillis();
		sampleCount = 0;
	}

	public void stop() {
		Log.d("motion", "stop(): " + String.valueOf(isSensorPolling));
		// The polling check makes a second stop() call, or a stop() before any start(), do
		// nothing.
		if (isSensorPolling) {
			isSensorPolling = false;
			sensorManager.unregisterListener(this);
			MSVGearConnection.getInstance().removeListener(this);
			useGear = false;
		}
	}

	public void setSampleListener(MSVSampleListener listener) {
		sampleListener = listener;
	}
	
	public void setGearDialog(View dialog) {
		gearDialog = dialog;
	}
	
	@Override
	public void setUseGear(boolean shouldUseGear) {
		// Turning gear on shows the gear dialog if one was set, then reads this song's low-res
		// coach image into a Base64 string with no line breaks; if the read fails, the error is
		// printed and the string stays empty.
		if (shouldUseGear) {
			if (gearDialog != null) gearDialog.setVisibility(View.VISIBLE);
			
			File file = new File(MSVSongCollection.getInstance().getTrackInfo(songData.getSongIdent()).getLowResCoachImagePath(songData.getCoachNumber()));
			byte[] bytes = new byte[(int) file.length()];
			
			String imageDataBytes = "";
			try (FileInputStream fis = new FileInputStream(file)) {
				fis.read(bytes);

				imageDataBytes = Base64.encodeToString(bytes, Base64.NO_WRAP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			MSVGearJsonFactory.createSendCoachToDanceObject(imageDataBytes);
		} else {
			if (gearDialog != null) gearDialog.setVisibility(View.GONE);
		}
		
		useGear = shouldUseGear;
	}

	@Override
	public void onGearEvent(JSONObject event) {
		if (!isSensorPolling) return;
		
		if (useGear && event.optString("action").equalsIgnoreCase("motion")) {
			// optInt truncates each axis to a whole number and returns 0 for a missing axis, and
			// the result is then widened to float.
			float x = event.optInt("x");
			float y = event.optInt("y");
			float z = event.optInt("z");
			
			gearMotionSampler.interpolateAxisAndHandleSamples(x, y, z, sampleListener);
		}
	}

	public interface MSVSampleListener {
		public void onHandleSample(long timestamp,
								   float dX, float dY, float dZ);
	}
}
