/*
 * Reads accelerometer events, rescales and clamps each axis, converts it to units of gravity and
 * appends the timestamped sample to a shared buffer. While no stall is active, each sample is
 * checked against the current JSON move window. Once that window's end (song start + time +
 * duration + sliding window length) has passed, an asynchronous task scores the buffered samples
 * for that move and adds the result to the dance score results. Local broadcasts shift the song
 * start for video delay, pause window advancement during a stall and, when the stall ends, rewind
 * and rescore from the stall point. setMoveWindows() and setSensorValuesUpdater() must run before
 * start().
 */
package com.calranor.mobilerio.motion;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.data.MSVSongData;
import com.calranor.mobilerio.data.MSVStallState;
import com.calranor.mobilerio.network.MSVJSONEvent;
import com.calranor.mobilerio.scoring.MSVDanceScoreResults;
import com.calranor.mobilerio.scoring.MSVMoveScoreResult;
import com.calranor.mobilerio.scoring.MSVScoreMoveTask;
import com.calranor.mobilerio.scoring.MSVScoringManager;
import com.calranor.mobilerio.scoring.MSVScoringParameters;
import com.calranor.mobilerio.scoring.MSVSensorValuesUpdater;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVMath;
import com.calranor.mobilerio.utility.MSVPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVDanceMotionSampler implements SensorEventListener {
    /**
     * Told the current move index on every sample after a move's start plus the sliding window
     * length; may be null.
     */
    private MSVOnMoveUpdate moveListener;
    /**
     * Receives the measured sample rate only in non-release builds; may be null.
     */
    private MSVOnAccelerometerUpdate hertzListener;

    /**
     * Rebuilt on each start() and null before the first one, which the report-score receiver
     * checks for.
     */
    private MSVDanceScoreResults danceScoreResults;

    private Activity parentActivity;
    /**
     * Each entry needs int "time" and "duration", as millisecond offsets added to the song start,
     * and a "name"; an optional "goldMove" marks gold moves.
     */
    private JSONArray moveWindows; // Array of the moves and their properties
    /**
     * Only appended to in this class and never trimmed, so indices into it stay valid; guarded by
     * synchronizing on the list itself, and handed whole to each scoring task.
     */
    private List<MSVBufferedMove> buffer = new ArrayList<>();
    private SensorManager sensorManager;
    private Sensor sensor;
    private MSVSensorValuesUpdater sensorValuesUpdater;
    /**
     * Set by the bufferStart broadcast; its stall end time is the point reprocessMoveBuffer
     * rewinds to.
     */
    private MSVStallState stallState;

    /**
     * Index of the next move window still to be scored; read and written under this object's
     * monitor so that a stale snapshot can be detected in tryProcessMove.
     */
    private int currentWindow = 0;
    private int goldMoveCount;
    private MSVSongData songData;
    /**
     * True only between start() and stop(); sensor events and tryProcessMove do nothing while it
     * is false.
     */
    private boolean isSensorPolling = false;
    /**
     * While true, samples are still buffered but no window is advanced or scored.
     */
    private boolean isStalling = false;

    // Hertz debug data
    private int sampleCount;
    /**
     * Wall-clock time of the last hertz report; samples counted since then give the rate.
     */
    private long lastRefresh;
    private MSVAccuracyManager accuracyManager;

    /**
     * Running maximum of the signed raw readings and the top of the scaling input range; start()
     * replaces this initial value with the updater's stored maximum.
     */
    private float maxSensorValue = 19.6133F; // Max sensor values
    /**
     * Upper bound of the scaled output and the clamp limit; the constructor overwrites this
     * initializer with the configured clamp value times gravity.
     */
    private float wiiMaxSensorValue = 33.342613F;
    /**
     * Magnitude in m/s² below which axis values pass through unscaled.
     */
    private float thdScaling;
    private boolean scalingEnabled = true;
    private boolean clampingEnabled = true;

    public MSVDanceMotionSampler(Activity activity, SensorManager sensorManager, MSVSongData songData) {
        this.parentActivity = activity;
        this.songData = songData;

        this.sensorManager = sensorManager;
        this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Receivers are registered once here, so an instance created only to be stopped still
        // unregisters cleanly.
        LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        broadcast.registerReceiver(onStallBegin, new IntentFilter("bufferStart"));
        broadcast.registerReceiver(onStallEnd, new IntentFilter("bufferEnd"));
        broadcast.registerReceiver(onVideoDelay, new IntentFilter("videoDelay"));
        broadcast.registerReceiver(onReportScore, new IntentFilter("reportScore"));

        scalingEnabled = MSVScoringParameters.getInstance().isScalingEnabled();
        clampingEnabled = MSVScoringParameters.getInstance().isClampingEnabled();
        // The clamp and threshold parameters are in units of gravity; multiplying by GRAVITY_EARTH
        // puts them in m/s² like the raw readings.
        wiiMaxSensorValue = MSVScoringParameters.getInstance().getClampValue() * SensorManager.GRAVITY_EARTH;
        thdScaling = MSVScoringParameters.getInstance().getThdScaling() * SensorManager.GRAVITY_EARTH;

        Log.i("CONFIG", "Playing with settings: scalingEnabled=" + scalingEnabled + ", clampingEnabled=" + clampingEnabled
                + ", wiiMaxSensorValue=" + wiiMaxSensorValue + ", thdScaling=" + thdScaling);
    }

    public void setMoveListener(MSVOnMoveUpdate listener) {
        moveListener = listener;
    }

    public void setHertzListener(MSVOnAccelerometerUpdate listener) {
        hertzListener = listener;
    }

    public MSVSensorValuesUpdater getSensorValuesUpdater() {
        return sensorValuesUpdater;
    }

    public void setSensorValuesUpdater(MSVSensorValuesUpdater updater) {
        sensorValuesUpdater = updater;
    }

    /**
     * Modify the axis for the Wii style data (±GRAVITY)
     * @param inAxis        the input axis (±maxSensorValue)
     * @param justClamp     flag to clamp without scaling
     * @return clamped axis value
     */
    private double axisModifier(double inAxis, boolean justClamp) {
        double axisValue = inAxis;

        // The range from the threshold to the running max is stretched onto the range from the
        // threshold to the output bound, keeping the sign. Example with thd 9.8, max 19.6, input
        // 14.7: p = 4.9 / 9.8 = 0.5, and if noEasing yields 0.5 with a bound of 29.4, the output
        // is 9.8 + 0.5 × 19.6 = 19.6.
        if (Math.abs(axisValue) > thdScaling && !justClamp && scalingEnabled) {
            float p = (float)(Math.abs(axisValue) - thdScaling) / (maxSensorValue - thdScaling);

            float p2 = MSVMath.noEasing(p, 0, 1f, 1f);
            axisValue = Math.signum(axisValue) * (thdScaling + p2 * (wiiMaxSensorValue - thdScaling));
        }

        // Clamping applies in both modes; when justClamp is set, it is the only change made.
        if (clampingEnabled) {
            axisValue = MSVMath.clamp(axisValue, -wiiMaxSensorValue, wiiMaxSensorValue);
        }

        return axisValue;
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events outside start()/stop() are ignored, since the listener may still deliver until it
        // is unregistered.
        if (isSensorPolling) {
            long currTime = System.currentTimeMillis();

            // Send accelerometer Hertz to listener
            if (!MSVApplication.isInReleaseMode()) {
                try {
                    // Rate is 1000 divided by the average milliseconds per sample. Example: 300 ms
                    // and 60 samples give 300 / 60 = 5 ms, so 200 Hz.
                    if (currTime - lastRefresh > 250 && sampleCount > 0) {
                        int hertz = (int)((1000 / ((currTime - lastRefresh) / sampleCount)));

                        if (hertzListener != null) {
                            hertzListener.onHertzUpdate(hertz);
                        }

                        lastRefresh = currTime;
                        sampleCount = 0;

                        Log.d("maxSensorValue", String.valueOf(maxSensorValue));
                        Log.d("xyz", String.format(Locale.ENGLISH, "%f, %f, %f", -event.values[0], -event.values[1], event.values[2]));
                    }
                }
                catch(Exception e) { }
            }

            sampleCount++;
            // event.accuracy is Android's 0–3 status, one counter per value.
            accuracyManager.addSample(event.accuracy);

            // For wii, Z is usually flipped
            double x = -event.values[0];
            double y = -event.values[1];
            double z = +event.values[2];

            for (int i = 0; i < 3; i++) {
                // Tracks the signed maximum, so large negative readings do not raise it.
                maxSensorValue = Math.max(maxSensorValue, event.values[i]);
            }

            // Variable to track if the max value has been reached before. Used to compare the numbers and choose how to scale the input.
            boolean justClamp = (maxSensorValue >= wiiMaxSensorValue);

            // Dividing by GRAVITY_EARTH gives units of gravity; a reading of 9.80665 m/s² becomes
            // 1.0.
            x = axisModifier(x, justClamp) / SensorManager.GRAVITY_EARTH;
            y = axisModifier(y, justClamp) / SensorManager.GRAVITY_EARTH;
            z = axisModifier(z, justClamp) / SensorManager.GRAVITY_EARTH;

            MSVBufferedMove bufferedMove = new MSVBufferedMove(currTime, x, y, z);
            int moveBufferIndex;

            // Add this move to our buffer
            synchronized (buffer) {
                buffer.add(bufferedMove);
                moveBufferIndex = buffer.size() - 1;
            }

            // Add move to the current move window
            if (!isStalling) {
                boolean tryingToStop = false;

                int localCurrentWindow;

                // Snapshot passed to tryProcessMove, which compares it against the field to avoid
                // scoring the same window twice.
                synchronized (this) {
                    localCurrentWindow = currentWindow;
                }

                // A true result means the window was closed and advanced; if that window was the
                // last one, capture ends with end results. Example: with 10 windows, closing index
                // 9 calls stop(true).
                if (tryProcessMove(localCurrentWindow, moveBufferIndex, currTime) && (localCurrentWindow + 1) >= moveWindows.length()) {
                    tryingToStop = true;
                }

                // If trying to stop, we will stop motion capture as well
                if (tryingToStop) {
                    stop(true);
                }
            }
        }
    }

    /**
     * Returns true only when the given window's end has passed, currentWindow was advanced, and a
     * scoring task was launched or rejected. Any other case leaves the window open for the next
     * sample.
     */
    private boolean tryProcessMove(int localCurrentMove, int moveBufferIndex, long currTime) {
        if ((currentWindow >= moveWindows.length()) || (!isSensorPolling)) {
            return false;
        }

        boolean success = false;

        JSONObject currMoveJSON;

        try {
            currMoveJSON = moveWindows.getJSONObject(localCurrentMove); // Current window

            // Load move time and properties
            int moveTime = currMoveJSON.getInt("time");
            int moveDuration = currMoveJSON.getInt("duration");
            String moveName = currMoveJSON.getString("name");

            // Notify the GUI that the window is updated
            if (moveListener != null && (currTime > songData.getSongStart() + moveTime + MSVScoringParameters.getInstance().getSlidingWindowsLength())) {
                moveListener.onMoveUpdate(localCurrentMove);
            }

            // Time has reached end of current window (including extended time)
            if (currTime > songData.getSongStart() + moveTime + moveDuration + MSVScoringParameters.getInstance().getSlidingWindowsLength()) {
                synchronized (this) {
                    // Compare stored local move index with the current window
                    // Only really useful when jumping + fast forwarding where we will try processing multiple moves at once
                    if (localCurrentMove != currentWindow) {
                        return false;
                    }

                    currentWindow++;
                }

                // Score the current move
                final boolean isGoldMove = currMoveJSON != null && currMoveJSON.optString("goldMove").length() > 0;

                danceScoreResults.lockEndResults();
                try {
                    // The task gets the shared buffer and the index of the sample that closed the
                    // window; its callback tags the result with the gold flag before adding it.
                    new MSVScoreMoveTask(buffer, songData, moveDuration, localCurrentMove, moveName, moveBufferIndex, new MSVScoreMoveTask.OnTaskCompletionListener() {
                        @Override
                        public void onScoreMoveTaskCompleted(MSVMoveScoreResult moveScoreResult) {
                            moveScoreResult.setIsGoldMove(isGoldMove);
                            danceScoreResults.addScoreResult(moveScoreResult);
                        }
                    }).execute();
                }
                // We're trying to score more events than the thread pool executor can handle
                catch(RejectedExecutionException re) {
                    Log.w("scoreTask", "Too many MSVScoreMoveTasks, probably due to fast forwarding the song with S. If not, this is a problem!");
                }

                success = true;
            }
        }
        catch(JSONException je) {
            return false;
        }

        return success;
    }

    /**
     * Replays buffered samples from the stall end through the move windows. Each timestamp is
     * shifted by stallDelay to match the song start that onStallEnd has already moved. This
     * rescores moves that closed after the stall ended, up to the window that was current on
     * entry.
     */
    private void reprocessMoveBuffer(int stallDelay) {
        long localSongStart = songData.getSongStart();
        // Sample times are wall-clock milliseconds, so a zero threshold matches no sample and
        // nothing is reprocessed.
        long rewindThreshold = 0;
        if (stallState != null) {
            rewindThreshold = stallState.getStallEnd();
        }

        int firstMoveBufferIndex = -1;
        int lastMoveBufferIndex;

        synchronized (buffer) {
            lastMoveBufferIndex = buffer.size() - 1;

            // Look for the move buffer entry that has the closest time to our "rewindThreshold"
            for (int i = buffer.size() - 2; i >= 0; i--) {
                MSVBufferedMove b1 = buffer.get(i);

                if (b1.getCurrTime() <= rewindThreshold) {
                    firstMoveBufferIndex = i;
                    break;
                }
            }
        }

        Log.d("STALL", String.format(Locale.ENGLISH, "firstMoveBufferIndex: %d, lastMoveBufferIndex: %d", firstMoveBufferIndex, lastMoveBufferIndex));

        if (firstMoveBufferIndex >= 0) {
            int localCurrentWindow;
            int closestMove;

            synchronized (this) {
                localCurrentWindow = currentWindow;
                closestMove = currentWindow;
            }

            // Find the move that's closest to this time
            for (int i = localCurrentWindow; i >= 0; i--) {
                try {
                    long moveStartTime = moveWindows.getJSONObject(i).getLong("time");
                    long moveDuration = moveWindows.getJSONObject(i).getLong("duration");
                    long moveEndTime = localSongStart + moveStartTime + moveDuration + MSVScoringParameters.getInstance().getSlidingWindowsLength();

                    if (rewindThreshold >= moveEndTime) {
                        break;
                    }

                    closestMove = i;
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
            }

            Log.d("STALL", String.format(Locale.ENGLISH, "closestMove: %d, localCurrentWindow: %d", closestMove, localCurrentWindow));

            // Rewind score! We will find the score that is closest to "closestMove" without going over.
            danceScoreResults.rewindScoreToMoveNumber(closestMove - 1);

            synchronized (this) {
                currentWindow = closestMove;
            }

            // Replay cursor into the buffer, starting at the sample found at the stall end.
            int moveBufferCurrentIndex = firstMoveBufferIndex;

            // Finds the closest move and starts rescoring
            for (int localPreviousWindow = closestMove; localPreviousWindow < localCurrentWindow; localPreviousWindow++) {
                boolean skippingRemainingMoves = false;

                // Each failed attempt moves to the next sample. tryProcessMove advances
                // currentWindow itself on success, so the loop index and the field stay equal
                // between calls.
                while (!tryProcessMove(localPreviousWindow, moveBufferCurrentIndex, buffer.get(moveBufferCurrentIndex).getCurrTime() + stallDelay)) {
                    moveBufferCurrentIndex++;

                    // Reached the end of the buffer!
                    if (moveBufferCurrentIndex >= lastMoveBufferIndex) {
                        skippingRemainingMoves = true;
                        break;
                    }
                }

                // End of buffer encountered, no data left to process!
                if (skippingRemainingMoves) {
                    break;
                }

                // Process next move if possible (to continue past this window)
                moveBufferCurrentIndex++;
            }
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.i("ACCURACY", "Accuracy changed to " + accuracy);
    }

    /**
     * Order matters: handleHotJoin may advance currentWindow, the score results are built from
     * that window, and a saved score is restored only after that. The sensor is registered only
     * once all of this is in place.
     */
    public void start() {
        Log.d("motion", "start()");
        isSensorPolling = true;
        isStalling = false;

        // Reset/Init/Restore scoring on start (if appropriate)
        try {
            // On a malformed or empty move list the error is only logged, and start continues with
            // currentWindow unchanged.
            handleHotJoin();
        }
        catch(JSONException je) {
            je.printStackTrace();
        }

        // Create the initial state of the danceScoreResults
        danceScoreResults = new MSVDanceScoreResults(parentActivity, moveWindows.length(), goldMoveCount, currentWindow, songData.getServerSongNumber());
        // Initial score-reporting flag from the song data; later reportScore broadcasts can change
        // it.
        danceScoreResults.reportScore(songData.reportScore());

        restorePreviousScore();

        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        // Resumes the running maximum from the updater, which stop() hands the final maximum to.
        maxSensorValue = sensorValuesUpdater.getMaxSensorValue();

        // Hertz debug data
        lastRefresh = System.currentTimeMillis();
        sampleCount = 0;

        accuracyManager = new MSVAccuracyManager();
    }

    /**
     * Always releases the broadcast receivers; everything else acts only while polling, so
     * repeated calls do nothing more. Receivers are registered only in the constructor, so a
     * start() after stop() gets no broadcasts.
     */
    public void stop(boolean sendEndResults) {
        Log.d("motion", "stop(): " + String.valueOf(isSensorPolling));

        LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        broadcast.unregisterReceiver(onStallBegin);
        broadcast.unregisterReceiver(onStallEnd);
        broadcast.unregisterReceiver(onVideoDelay);
        broadcast.unregisterReceiver(onReportScore);

        // Guards against double stopping, so the sensor is unregistered and end results are sent
        // at most once per start().
        if (isSensorPolling) {
            isSensorPolling = false;
            sensorManager.unregisterListener(this);

            sensorValuesUpdater.updateMaxSensorValue(maxSensorValue);

            if (sendEndResults) {
                sendEndResults();
            }
        }
    }

    private void sendEndResults() {
        // Duration spans from the first scored move's start to the last one's end, converted from
        // milliseconds to minutes. Example: 12,000 to 192,000 + 3,000 gives 183,000 ms, which is
        // 3.05 minutes. A JSONException leaves any time not yet read at 0.
        int firstMoveIndex = danceScoreResults.getFirstMove();
        int lastMoveIndex = danceScoreResults.getLastMove();
        int startTime = 0;
        int endTime = 0;

        try {
            // Get first score move time
            startTime = moveWindows.getJSONObject(firstMoveIndex).getInt("time");

            // Get last score move time + duration
            JSONObject lastMove = moveWindows.getJSONObject(lastMoveIndex);
            endTime = lastMove.getInt("time") + lastMove.getInt("duration");
        }
        catch(JSONException je) { }

        // Total move time in minutes
        float durationInMins = (endTime - startTime) / 60000.0F;

        danceScoreResults.sendEndResults(durationInMins);
    }

    /**
     * Skips windows whose end has already passed when play begins mid-song. Example: song start
     * 1,000,000, now 1,010,000, slide 500, and windows ending at 7,000 and 10,000 offsets.
     * 1,007,500 has passed, so the first is skipped; 1,010,500 has not, so currentWindow stays at
     * 1. A JSON error propagates with the progress made so far kept.
     */
    private void handleHotJoin() throws JSONException {
        long currTime  = System.currentTimeMillis();
        long songStart = songData.getSongStart();
        int slidingWindowsLength = MSVScoringParameters.getInstance().getSlidingWindowsLength();

        // Extract the "time" and "duration" values for the current move
        int time = moveWindows.getJSONObject(currentWindow).getInt("time");
        int duration = moveWindows.getJSONObject(currentWindow).getInt("duration");

        // Look at the first (current) move
        while (true) {
            if (currTime > songStart + time + duration + slidingWindowsLength) {
                // Catch us up!
                currentWindow++;
            } else {
                break;
            }

            if (currentWindow >= moveWindows.length()) {
                break;
            }

            // Move forward to the next move
            time = moveWindows.getJSONObject(currentWindow).getInt("time");
            duration = moveWindows.getJSONObject(currentWindow).getInt("duration");
        }
    }

    // Set the move windows for confronting the sensor values when capturing
    public void setMoveWindows(JSONArray moveWindows, AssetManager mgr) {
        // Must run before start(). For each move it loads the classifier file
        // "<trackDir>/classifiers/<name>.msm". A present "goldMove" key of any value counts toward
        // goldMoveCount. A bad entry is logged and skipped, so it is neither counted nor loaded.
        this.moveWindows = moveWindows; // Moves and their properties

        goldMoveCount = 0;
        // Loop all the move windows and load their classifiers
        final String ident = songData.getSongIdent();
        final String trackDir = MSVSongCollection.getInstance().getTrackInfo(ident).getTrackDirectory();
        final String baseClassifierPath = String.format(Locale.ENGLISH, "%s/classifiers/", trackDir);

        for (int i = 0; i < moveWindows.length(); i++) {
            try {
                String moveName = moveWindows.getJSONObject(i).getString("name");
                boolean goldMove = (moveWindows.getJSONObject(i).opt("goldMove") != null);

                if (goldMove) {
                    goldMoveCount++;
                }

                MSVScoringManager.getInstance().load(mgr, songData.getSongIdent(), moveName, baseClassifierPath + moveName + ".msm");
            } catch (JSONException je) {
                Log.e("LOADING SCORING MOVES", "E: Error parsing move name from JSON");
                je.printStackTrace();
            }
        }

        Log.i("LOADING SCORING MOVES", "Done Loading!");
    }

    private void restorePreviousScore() {
        // Key is room number and server song number joined by an underscore, such as "12_3". A
        // score is restored only for the same song, with a saved window above 0 that hot join has
        // already passed. It is then set as the base score and broadcast as a "scoring" event
        // carrying totalScore.
        String uniqueSongId = String.format(Locale.ENGLISH, "%d_%d", MSVDanceRoom.getInstance().getRoomNumber(), songData.getServerSongNumber());
        String savedSongId = MSVPreferences.getInstance().optString("rioSavedScore_songId", "");

        Log.d("restoreScore", String.format(Locale.ENGLISH, "uniqueSongId: %s", uniqueSongId));

        if (uniqueSongId.equals(savedSongId)) {
            Log.d("restoreScore", "verifying currentWindow value");
            int savedCurrentWindow = MSVPreferences.getInstance().optInt("rioSavedScore_currentWindow", -1);

            if (savedCurrentWindow > 0 && (currentWindow > savedCurrentWindow)) {
                int savedScore = MSVPreferences.getInstance().getInt("rioSavedScore_totalScore");

                // Restore score
                danceScoreResults.setBaseScore(savedScore);

                // Send out the simulated results from the restored score
                try {
                    JSONObject eventData = new JSONObject();
                    eventData.put("totalScore", savedScore);

                    MSVJSONEvent scoringEvent = new MSVJSONEvent("scoring", eventData);

                    Intent iScoreReport = new Intent("scoring");
                    iScoreReport.putExtra(MSVApplication.PARCELABLE_DATA, scoringEvent);

                    LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(iScoreReport);
                }
                catch(JSONException je) {
                    je.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the song start to the initial start plus the delay, which replaces rather than adds to
     * earlier shifts, including ones from stall ends; a missing delay resets to the initial start.
     */
    private BroadcastReceiver onVideoDelay = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MSVJSONEvent jsonEvent = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);

            // Update song time value
            long newDelay = jsonEvent.getJSONObject().optLong("delay", 0);
            long newSongStart = songData.getInitialSongStart() + newDelay;

            songData.setSongStart(newSongStart);
        }
    };

    /**
     * Called on the 'bufferStart' event
     */
    private BroadcastReceiver onStallBegin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MSVJSONEvent jsonEvent = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
            stallState = MSVStallState.fromJSONObject(jsonEvent.getJSONObject());
            isStalling = true;
        }
    };

    /**
     * Ignored if no stall began. The song start is shifted before rescoring because
     * reprocessMoveBuffer reads it. Stalling is cleared last, so live samples resume from the
     * rewound window.
     */
    private BroadcastReceiver onStallEnd = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (stallState != null) {
                MSVJSONEvent jsonEvent = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
                int stallDelay = stallState.getDelayFromStallEnd(jsonEvent.getJSONObject());

                Log.i("MOTION", stallState.toString());

                // Update song time value
                songData.setSongStart(songData.getSongStart() + stallDelay);

                // Reprocess move buffer with new delay value
                reprocessMoveBuffer(stallDelay);

                isStalling = false;
            }
        }
    };

    /**
     * Ignored before the first start(); a missing "sendScore" is only logged and leaves the flag
     * unchanged.
     */
    private BroadcastReceiver onReportScore = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (danceScoreResults != null) {
                MSVJSONEvent jsonEvent = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
                JSONObject jsonData = jsonEvent.getJSONObject();

                try {
                    boolean sendScore = jsonData.getBoolean("sendScore");

                    danceScoreResults.reportScore(sendScore);
                    Log.i("reportScore", (sendScore ? "YES" : "NO"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
