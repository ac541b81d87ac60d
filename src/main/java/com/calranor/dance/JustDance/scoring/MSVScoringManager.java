/*
 * Scores a dancer's phone accelerometer samples against a song's moves and publishes each move's
 * result. The constructor restores or clears a saved score and configures the native module.
 * start() creates a single-thread executor and registers broadcast receivers, then loads the moves
 * and classifiers into the module and starts the sampler. Each sample is queued to the executor.
 * When the module reports a finished move, the result is handled on the UI thread: it is recorded
 * in ghostData, sent and saved when reporting is on, checked for streaks and gold moves, and
 * passed to the listener. stop() reverses start.
 */
package com.calranor.dance.JustDance.scoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVHoroscope;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVSongData;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.gear.MSVGearConnection;
import com.calranor.dance.JustDance.motion.MSVDanceMotionSampler;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVJSONEvent;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVPreferences;
import com.calranor.dance.JustDance.utility.MSVStreamHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setMotionSampler must be called before start(), because start() calls motionSampler.start() and
 * stop() calls motionSampler.stop().
 */
public class MSVScoringManager implements MSVDanceMotionSampler.MSVSampleListener
{
    /**
     * Both callbacks run on the UI thread through runOnUiThread, and onAddSample is called only in
     * non-release builds while running.
     */
    public interface MSVScoringListener
    {
        public void onAddSample(long theElapsedTimeInMS);

        public void onHandleMoveResult(MSVMoveResult theResult);
    }

    /**
     * A saved score and calories count only while this key holds the same id the constructor
     * builds for the current song session.
     */
    private static final String SAVED_SCORE_UNIQUE_SONG_ID = "rioSavedScore_uniqueSongId";

    private static final String SAVED_SCORE_TOTAL_SCORE = "rioSavedScore_totalScore";

    private static final String SAVED_SCORE_TOTAL_CALORIES = "rioSavedScore_totalCalories";

    /**
     * A notification goes out at every fifth consecutive PERFECT-or-better result, that is at 5,
     * 10, 15 and so on.
     */
    private static final int PERFECT_STREAK_COUNT = 5;

    private MSVDanceMotionSampler motionSampler = null;

    private MSVScoringListener scoringListener = null;

    /**
     * Volatile because start() and stop() write it on the caller's thread while queued tasks read
     * it on the executor thread.
     */
    private volatile boolean isRunning = false;

    /**
     * A new executor is created on each start(). After stop() calls shutdownNow, further
     * submissions throw RejectedExecutionException, which onHandleSample catches.
     */
    private ExecutorService execQueue;

    /**
     * Reset and counted in loadScoringData; it is compared with numberOfCompletedGoldMoves in
     * checkAllGoldMoves.
     */
    private int maxGoldMoves;

    private int numberOfCompletedGoldMoves;

    /**
     * In milliseconds; the constructor divides by 1000, so the default of 150 is passed to the
     * module as 0.15 seconds.
     */
    private static final float DEFAULT_WINDOW_LENGTH = 150;

    /**
     * Set to the number of entries in the moves file; a result whose move number is nbrMoves - 1
     * triggers the end-score message.
     */
    private int nbrMoves = 0;

    private static final float DEFAULT_PEAK_ACC = 2;

    private MSVTrackInfo trackInfo;

    private MSVSongData songData;

    private MSVScoring phoneScoringModule;

    /**
     * Counts consecutive results at PERFECT or above; any lower rating resets it to 0.
     */
    private int currentPerfectStreak = 0;

    private boolean isDebug = !MSVApplication.isInReleaseMode();

    /**
     * Keyed by move number, each value holds totalScore and the lowercase rating. It is written
     * only on the UI thread and handed out by reference in getGhostData.
     */
    private HashMap<Integer, JSONObject> ghostData;

    private BroadcastReceiver onVideoDelay = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context theContext, Intent theIntent)
        {
            MSVJSONEvent e = theIntent.getParcelableExtra("data");
            JSONObject jo = e.getJSONObject();
            long delay = jo.optLong("delay",0L);
            // The delay is always added to the initial start, not to the current one, so it does
            // not accumulate. With an initial start of 1000, a delay of 200 gives 1200, and a
            // later delay of 300 gives 1300, not 1500. A missing "delay" restores the initial
            // start. Elapsed sample times shift with it.
            songData.setSongStart(songData.getInitialSongStart()+delay);
        }
    };

    private BroadcastReceiver onReportScore = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            MSVJSONEvent e = intent.getParcelableExtra("data");
            JSONObject jo = e.getJSONObject();
            try
            {
                // getBoolean throws if "sendScore" is missing or not a boolean; the reporting flag
                // then stays as it was.
                boolean newReportScore = jo.getBoolean("sendScore");
                songData.setReportScore(newReportScore);
                Log.i("reportScore",newReportScore?"YES":"NO");
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
        }
    };

    private BroadcastReceiver onDanceRoomEvent = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered for both "playerKicked" and "roomClosed"; it clears the saved score and
            // calories but leaves the saved song id.
            saveScore(0,0);
        }

    };

    public MSVScoringManager(MSVTrackInfo theTrackInfo, MSVSongData theSongData)
    {
        this.trackInfo = theTrackInfo;

        this.songData = theSongData;

        phoneScoringModule = new MSVScoring();

        // The window width and the peak from the last session both come from preferences; stop()
        // writes the peak value back.
        float windowSize = MSVPreferences.getInstance().getFloat("rioScoringWindowWidth", DEFAULT_WINDOW_LENGTH);

        float oldPeakAccelerometerValue = MSVPreferences.getInstance().getFloat("rioPeakAccelerometerFromLastSession",
                DEFAULT_PEAK_ACC);

        float preLoadedScore = 0;

        float preLoadedCalories = 0;

        // With room 3, server song 12, start time 5000 and ident "abc", the id is "3_12_5000_abc".
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        String uniqueSongId = String.format(Locale.ENGLISH, "%d_%d_%d_%s", MSVDanceRoom.getInstance().getRoomNumber(), theSongData.getServerSongNumber(),
                theSongData.getServerTimeWhenSongStarted(), theTrackInfo.getSongIdent());

        // A match means the same room, server song number, start time and ident, so scoring
        // resumes from the saved score and calories instead of 0.
        if (uniqueSongId.equals(MSVPreferences.getInstance().getString(SAVED_SCORE_UNIQUE_SONG_ID)))
        {
            preLoadedScore = MSVPreferences.getInstance().getFloat(SAVED_SCORE_TOTAL_SCORE);
            preLoadedCalories = MSVPreferences.getInstance().getFloat(SAVED_SCORE_TOTAL_CALORIES);
        }
        else
        {
            // A new session stores its id and clears any saved score left over from an earlier
            // session.
            MSVPreferences.getInstance().setString(SAVED_SCORE_UNIQUE_SONG_ID, uniqueSongId);
            saveScore(0, 0);
        }

        // The window is converted from milliseconds to seconds before it reaches the native
        // module.
        phoneScoringModule.SetParameters(preLoadedScore, preLoadedCalories, oldPeakAccelerometerValue, windowSize / 1000.0f);

        ghostData = new HashMap<Integer, JSONObject>();
    }

    public void setMotionSampler(MSVDanceMotionSampler theMotionSampler)
    {
        this.motionSampler = theMotionSampler;
    }

    public MSVDanceMotionSampler getMotionSampler()
    {
        return motionSampler;
    }

    public void setScoringListener(MSVScoringListener theScoringListener)
    {
        this.scoringListener = theScoringListener;
    }

    public HashMap<Integer, JSONObject> getGhostData()
    {
        return ghostData;
    }

    public long getTimeLeft()
    {
        // Milliseconds until the song ends, and negative once it has ended. With a start of 10000,
        // a duration of 180000 and a current time of 100000, the result is 90000.
        return songData.getSongStart()+trackInfo.getSongDuration()-System.currentTimeMillis();
    }

    /**
     * Returns true only if the moves file parses and every classifier loads. A parse, missing-file
     * or read error returns false, and start() then skips BeginScoring and the sampler.
     */
    private boolean loadScoringData()
    {
        boolean success = false;

        // With directory "t", ident "abc" and coach 2, the path is "t/moves/abc_moves2.json".
        String filePath = String.format("%s/moves/%s_moves%d.json", trackInfo.getTrackDirectory(), songData.getSongIdent(), songData.getCoachNumber());

        try
        {

            InputStream jsonStream = MSVTrackInfo.getInputStream(filePath);

            String jsonText = MSVStreamHelper.inputStreamToString(jsonStream, "UTF-8");

            JSONArray json = new JSONArray(jsonText);

            nbrMoves = json.length();

            maxGoldMoves = 0;

            numberOfCompletedGoldMoves = 0;

            // populate classifiers
            String trackSongIdent = songData.getSongIdent();

            // This local shadows the field: the classifier directory comes from the collection's
            // entry for the song ident, not from the trackInfo passed to the constructor.
            MSVTrackInfo trackInfo = MSVSongCollection.getInstance().getTrackInfo(trackSongIdent);

            String trackDirectory = trackInfo.getTrackDirectory();

            String classifierPathBeginning = String.format(Locale.ENGLISH, "%s/classifiers_WIIU/", trackDirectory);

            for (int i = 0; i < json.length(); i++)
            {
                JSONObject move = json.getJSONObject(i);

                String moveName = move.getString("name");

                // The same key, for example "abc-wave", links each classifier to its move in
                // LoadClassifiers and AddMove.
                String moveID = trackSongIdent + "-" + moveName;

                String classifierPath = classifierPathBeginning + moveName + ".msm";

                // Bundled tracks live in the assets, so the classifier is opened like the moves file.
                InputStream fileStream = MSVTrackInfo.getInputStream(classifierPath);
                // A null stream is turned into FileNotFoundException so the "classifier data
                // missing" catch handles it.
                if (fileStream == null) throw new FileNotFoundException(classifierPath);

                byte[] classifierData = MSVStreamHelper.getByteArray(fileStream);

                phoneScoringModule.LoadClassifiers(moveID, classifierData);
                // load moves
                int timeStamp = move.getInt("time");
                int duration = move.getInt("duration");
                // The presence of the "goldMove" key marks a gold move, whatever its value,
                // because opt returns null only when the key is absent.
                boolean isGoldMove = move.opt("goldMove") != null;
                if (isGoldMove)
                {
                    maxGoldMoves++;
                }
                Log.d("jdScoring", "AddMove #" + i + " name: " + moveName + " @ " + (timeStamp / 1000.0f) + " + " + (duration / 1000.0f) + " isGold: " + isGoldMove);
                // The moves file holds milliseconds, which are converted to seconds here; a time
                // of 12500 becomes 12.5.
                phoneScoringModule.AddMove(moveID, timeStamp / 1000.0f, duration / 1000.0f, isGoldMove);
            }

            Log.i("LOADING SCORING MOVES", "Done Loading!");

            success = true;

        }
        catch (JSONException e)
        {
            Log.e("LOADING SCORING MOVES", "E: Error parsing moves");

            e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
            Log.e("LOADING SCORING MOVES", "E: Classifier data missing");

            e.printStackTrace();
        }
        catch (IOException e)
        {
            Log.e("LOADING SCORING MOVES", "E: Error reading classifier data");

            e.printStackTrace();
        }

        return success;
    }

    /**
     * The executor and isRunning are set up before loading so samples can be queued. Receivers are
     * registered even if loading fails, and stop() unregisters them.
     */
    public void start()
    {
        execQueue = Executors.newSingleThreadExecutor();

        isRunning = true;
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        lbm.registerReceiver(onVideoDelay, new IntentFilter("videoDelay"));
        lbm.registerReceiver(onReportScore, new IntentFilter("reportScore"));
        lbm.registerReceiver(onDanceRoomEvent, new IntentFilter("playerKicked"));
        lbm.registerReceiver(onDanceRoomEvent, new IntentFilter("roomClosed"));

        // isRunning is checked again because stop() may have cleared it from another thread while
        // the data was loading.
        if (loadScoringData() && isRunning)
        {
            boolean isGearConnected = MSVGearConnection.getInstance().isGearConnected();

            phoneScoringModule.BeginScoring(isGearConnected);

            motionSampler.start();

        }
    }

    /**
     * Called by the sampler for each reading. The single-thread executor handles the readings in
     * arrival order, off the caller's thread.
     */
    @Override
    public void onHandleSample(final long theTimeStampInMS, final float theX, final float theY, final float theZ)
    {
        try
        {
            execQueue.submit(new Runnable()
            {
                public void run()
                {
                    // Measured from the current song start, which a videoDelay event can shift. A
                    // timestamp of 15000 with a start of 10000 gives 5000 ms, or 5.0 s.
                    final long elapsedTime = theTimeStampInMS - songData.getSongStart();

                    float elapsedTimeInSeconds = elapsedTime / 1000.0f;

                    if (isDebug && isRunning && scoringListener != null)
                    {
                        MSVBaseActivity.getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scoringListener.onAddSample(elapsedTime);
                            }
                        });
                    }

                    // The same lock as in stop(), so ResetScoring can't run between AddSample and
                    // GetScore. Because stop() clears isRunning before it takes the lock, any task
                    // that gets the lock later skips scoring.
                    synchronized (phoneScoringModule)
                    {
                    if (isRunning && phoneScoringModule.AddSample(elapsedTimeInSeconds, theX, theY, theZ))
                    {
                        final MSVMoveResult moveResult = phoneScoringModule.GetScore();

                        Log.d("jdScoring", "#" + moveResult.getMoveNum() + " @ " + elapsedTimeInSeconds + "s : " + moveResult.getRating().name() + " total: " + moveResult.getTotalScore());

                        // Results are handled on the UI thread, so ghostData, the streak and the
                        // gold counters change only there.
                        MSVBaseActivity.getActivity().runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run()
                            {

                                JSONObject data = new JSONObject();

                                try
                                {
                                    data.put("totalScore", moveResult.getTotalScore());
                                    data.put("rating", moveResult.getRating().name().toLowerCase(Locale.ENGLISH));
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }

                                ghostData.put(moveResult.getMoveNum(), data);

                                // When reporting is off, nothing is sent or saved, but ghostData,
                                // the counters and the listener are still updated.
                                if (songData.getReportScore())
                                {
                                    // The score is truncated to an int for the message; 1234.9
                                    // becomes 1234.
                                    JSONObject scoreObject = MSVFuncFactory.createPlayerScoreObject((int) moveResult.getTotalScore(), moveResult.getMoveNum(),
                                            moveResult.getRating().name().toLowerCase(Locale.ENGLISH), songData.getServerSongNumber());

                                    MSVGameConnection.getInstance().send(scoreObject);

                                    saveScore(moveResult.getTotalScore(), moveResult.getTotalCalories());

                                    // With 40 moves, the result for move 39 also sends the end
                                    // score, with a horoscope string and the calories truncated to
                                    // an int.
                                    if (moveResult.getMoveNum() == nbrMoves - 1)
                                    {
                                        JSONObject endScoreObject = MSVFuncFactory.createPlayerEndScoreObject(
                                                (int) moveResult.getTotalScore(),
                                                MSVHoroscope.getStringFromScore((int) moveResult.getTotalScore()),
                                                songData.getServerSongNumber(), 
                                                (int)moveResult.getTotalCalories());
                                        MSVGameConnection.getInstance().send(endScoreObject);
                                    }
                                }

                                if (moveResult.getRating() == MSVMoveResult.MoveEvalCategory.YEAH)
                                {
                                    // A YEAH rating is what counts as a completed gold move.
                                    ++numberOfCompletedGoldMoves;
                                }

                                // The counter is incremented first, so a gold move rated YEAH as
                                // the last one makes the counts equal within the same result.
                                checkAllGoldMoves(moveResult);
                                checkPerfectStreak(moveResult);

                                if (scoringListener != null)
                                {
                                    scoringListener.onHandleMoveResult(moveResult);
                                }
                            }
                        });
                    }
                    }
                }
            });
        }
        catch (RejectedExecutionException e)
        {
            // If the user fast-forwards the song, the Runnables fill up much quicker than they are consumed.
            Log.w("jdScoring", "Too many Runnables, probably due to fast forwarding the song with S. If not, this is a problem!");
        }
    }

    public void stop()
    {
        // Acts only while running, so a second call or a call before start() does nothing.
        if (isRunning == true)
        {
            isRunning = false;

            motionSampler.stop();

            // Drops queued samples, but UI runnables that were already posted still run.
            execQueue.shutdownNow();

            synchronized (phoneScoringModule)
            {
            float lastPeakAccelerometer = phoneScoringModule.GetPeakAccelerometerFromLastRun();

            // Saved under the key the constructor reads, so the next session starts from this
            // peak.
            MSVPreferences.getInstance().setFloat("rioPeakAccelerometerFromLastSession", lastPeakAccelerometer);

            phoneScoringModule.ResetScoring();
            }

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MSVApplication.getContext());
            lbm.unregisterReceiver(onVideoDelay);
            lbm.unregisterReceiver(onReportScore);
            lbm.unregisterReceiver(onDanceRoomEvent);
        }
    }

    /**
     * A zero score removes both keys instead of storing zeros, so saveScore(0, 12) also removes
     * the calories.
     */
    private void saveScore(float thePlayerScore, float thePlayerCalories)
    {
        MSVPreferences prefs = MSVPreferences.getInstance();
        if (thePlayerScore == 0)
        {
            prefs.remove(SAVED_SCORE_TOTAL_SCORE);
            prefs.remove(SAVED_SCORE_TOTAL_CALORIES);
        }
        else
        {
            Log.d("SCORING", "save score: " + thePlayerScore);
            prefs.setFloat(SAVED_SCORE_TOTAL_SCORE, thePlayerScore);
            prefs.setFloat(SAVED_SCORE_TOTAL_CALORIES, thePlayerCalories);
        }
    }

    private void checkPerfectStreak(MSVMoveResult theMoveResult)
    {
        // Compares enum order, so PERFECT and YEAH both extend the streak. Five of these in a row
        // send a notification with 5, and a GOOD in between starts the count again.
        if (theMoveResult.getRating().ordinal() >= MSVMoveResult.MoveEvalCategory.PERFECT.ordinal())
        {
            currentPerfectStreak++;
            if (currentPerfectStreak % PERFECT_STREAK_COUNT == 0)
            {
                MSVGameConnection.getInstance().send(MSVFuncFactory.createNotifyData("perfectStreak", currentPerfectStreak));
            }
        }
        else
        {
            currentPerfectStreak = 0;
        }
    }

    private void checkAllGoldMoves(MSVMoveResult theMoveResult)
    {
        // Runs only for a gold-move result. With 3 gold moves all rated YEAH, the third one sends
        // the notification.
        if (theMoveResult.isGoldMove())
        {
            if (numberOfCompletedGoldMoves == maxGoldMoves)
            {
                MSVGameConnection.getInstance().send(MSVFuncFactory.createNotifyData("allGoldMoves"));
            }
        }
    }
}
