/*
 * Plays a song's video preview from the URL passed in the intent, adding an HLS cookie header when
 * one is given, and closes after 30 seconds of playback, at the video's end, on back navigation,
 * or when a "songDeselected" local broadcast arrives. onCreate reads the extras and registers both
 * receivers, onStart builds a fresh SurfaceView and MediaPlayer and prepares it asynchronously,
 * and onStop releases the player, so each start rebuilds playback from lastPlayerPosition. A
 * one-second Timer reads the player position on a background thread and shares currentPosition and
 * mediaPlayer with the UI thread under the activity's monitor. isNavigatingBack, set only by
 * closeActivity, decides in onDestroy between restoring the room's join timer and tearing the
 * whole session down.
 */
package com.calranor.dance.JustDance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.calranor.dance.JustDance.customviews.AutoResizeOasisTextView;
import com.calranor.dance.JustDance.customviews.MSVButtonLayout;
import com.calranor.dance.JustDance.customviews.MSVProgressDialog;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVServerConnectionManager;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVInterstitialAdsManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * Activity responsible for previewing songs
 *
 */
public class MSVPreviewSongActivity
    extends AppCompatActivity
{

    /**
     * Maximum song preview time in milliseconds;
     */
    private static final int MAX_PREVIEW_TIME = 30000;

    /**
     * Time in milliseconds to warn the user the video will stop playing.
     */
    private static final int PREVIEW_END_WARNING_TIME = 5000;

    /**
     * Timer interval in milliseconds, used to check when to close the preview
     * activity.
     */
    private static final int VIDEO_TIMER_INTERVAL = 1000;

    /**
     * 
     * Media player used to play the video.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Video player view.
     */
    private SurfaceView videoPlayerSurfaceView;

    /**
     * Root layout view.
     */
    private RelativeLayout rootLayout;

    /**
     * Url of the video to play.
     */
    private String videoUrl;

    /**
     * Cookie to is used to access the video if it is a HLS stream.
     * The video is a HLS stream if the cookie is not null.
     */
    private String cookie;

    /**
     * Song duration (in milliseconds).
     */
    private int videoDuration;

    /**
     * Current song position in the video (in milliseconds).
     */
    private int currentPosition;

    /**
     * Normal song preview timer.
     */
    private Timer timer;

    /**
     * Text used to indicate the remaining time until the song ends.
     */
    private AutoResizeOasisTextView timeLeftText;

    /**
     * Progress dialog shows to the user while we are preparing the media
     * player.
     */
    private MSVProgressDialog progressDialog;

    /**
     * Bundle name for the video position (in milliseconds).
     */
    private static final String EXTRA_VIDEO_POSITION = "lastVideoPosition";

    /**
     * Intent extras key.
     */
    public static final String EXTRA_URL = "url";

    /**
     * Intent extras key.
     */
    public static final String EXTRA_COOKIE = "cookie";

    /**
     * Intent extras key.
     */
    public static final String EXTRA_AUTO_JOIN = "auto_join";

    /**
     * Intent extras key.
     */
    public static final String EXTRA_TRACK_ID = "trackId";

    /**
     * Indicates if the instance state was saved, e.g. for a configuration change.
     */
    private boolean configurationChange;

    /**
     * Indicates if the activity is navigating back in the application and is not
     * just being destroyed by the system.
     */
    private boolean isNavigatingBack = false;

    /**
     * The last saved player position.
     */
    private int lastPlayerPosition;

    /**
     * The back button menu item in the menu bar. 
     */
    private MSVButtonLayout backButtonMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The window feature must be requested before setContentView; the overlay lets the video
        // draw beneath the transparent action bar set below.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_song);

        MSVBaseActivity activity = MSVBaseActivity.getActivity();

        activity.setActionBarVisible(true);
        firstTimeResize = true;

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(null);
        actionBar.setIcon(null);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        Drawable d = getResources().getDrawable(R.drawable.actionbar_transparent);
        actionBar.setBackgroundDrawable(d);

        actionBar.show();
        
        activity.setDisconnectOnStop(false);

        // The join timer is stopped only for users who have not onboarded; onDestroy restarts it
        // under the same condition when the user navigates back.
        if (!MSVDanceRoom.getInstance().hasOnBoarded())
        {
        	MSVDanceRoom.getInstance().stopJoinRoomTimer();
        }

        progressDialog = new MSVProgressDialog(this);
        
        // After recreation, onPrepared seeks to this saved position, so a rotation resumes
        // playback where it was.
        if (savedInstanceState != null)
        {
            lastPlayerPosition = savedInstanceState.getInt(EXTRA_VIDEO_POSITION);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            videoUrl = extras.getString(EXTRA_URL);

            // A missing URL ends the preview through closeActivity, which counts as navigating
            // back.
            if (videoUrl == null)
            {
                closeActivity();
            }

            cookie = extras.getString(EXTRA_COOKIE);

            // Kept until onDestroy, which writes this value back to the dance room.
            autoJoin = extras.getBoolean(EXTRA_AUTO_JOIN);

            trackId = extras.getString(EXTRA_TRACK_ID);
        }
        else
        {
            closeActivity();
        }

        timeLeftText = (AutoResizeOasisTextView)findViewById(R.id.preview_time_left_text);
        timeLeftText.setVisibility(View.INVISIBLE);

        // Cleared here and set by onSaveInstanceState; onDestroy reads it to skip restarting the
        // join timer when the activity is only being recreated.
        this.configurationChange = false;
        
        // Registered with the context here and unregistered in onDestroy; a screen-on event
        // finishes the preview as a non-back exit.
        registerReceiver(mScreenOn, new IntentFilter(Intent.ACTION_SCREEN_ON));
        
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        manager.registerReceiver(deselectSongBroadcast, 
                new IntentFilter("songDeselected"));
        
        // Broadcasts stay paused while the preview is shown.
        MSVGameConnection.getInstance().setBroadcastPaused(true);
    }
    
    /**
     * Reports the preview statistics before finishing.
     */
    @Override
    public void finish()
    {   
        // videoDuration is only set in onPrepared, so finishing before the player is prepared
        // reports nothing. currentPosition comes from the timer and can lag playback by up to one
        // second.
        if (videoDuration > 0)
        {
            // Counts as fully seen within one second of the end: duration 200000 and position
            // 199500 gives 500, which is at most 1000, so true.
            boolean isFullSongSeen = (videoDuration - currentPosition) <= 1000;

            // Integer division truncates: 29999 ms reports 29 seconds.
            int timePlayedInSeconds = currentPosition / 1000;
            MSVFlurryManager.getInstance().
                    previewStop(trackId, isFullSongSeen, timePlayedInSeconds);
        }
        
        super.finish();
    }

    void closeActivity()
    {
        // Must be set before finish so onDestroy takes the back-navigation path instead of ending
        // the session.
        isNavigatingBack = true;
        finish();

        // The ad attempt starts after finish; game broadcasts, paused in onCreate, resume only
        // when the ad manager calls onContinue.
        MSVInterstitialAdsManager.getInstance().attemptShowAdAndContinue(new MSVInterstitialAdsManager.PostAdHandler()
        {
            @Override
            public void onContinue()
            {
                MSVGameConnection.getInstance().setBroadcastPaused(false);                    
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Hides the navigation and status bars in sticky immersive mode; the flags are set again
        // on every resume.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        MSVPreferences.getInstance().setBoolean(
            "rioInterstitialAdsPreviewedSongOnce", true);

        // The dialog stays up until onPrepared, onCompletion or onError dismisses it, or onStop
        // does.
        progressDialog.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Status_Syncing"));
        progressDialog.show();
        // Runs on every start because onStop releases the player.
        setupMediaPlayer();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // lastPlayerPosition is updated only here; with no player the previously saved value is
        // written again.
        if (mediaPlayer != null)
        {
            lastPlayerPosition = mediaPlayer.getCurrentPosition();
        }

        outState.putInt(EXTRA_VIDEO_POSITION, lastPlayerPosition);
        // Marks this teardown as a state save so onDestroy will not restart the join timer.
        configurationChange = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        progressDialog.dismiss();
        if (timer != null)
        {
            // Cancelled first so no new tick reads the player while it is released.
            timer.cancel();
        }
        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }
            // Release and null happen under the same lock the timer task holds while reading the
            // position, so a tick sees either a live player or null.
            synchronized (this)
            {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Both receivers are unregistered before the deselection broadcast below is sent, so this
    	// activity does not receive its own broadcast.
    	unregisterReceiver(mScreenOn);
    	
    	LocalBroadcastManager manager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
    	manager.unregisterReceiver(deselectSongBroadcast);
    	
    	// Restores the auto-join setting read from the intent extras.
    	MSVDanceRoom.getInstance().setAutoJoinEnabled(autoJoin);

        // Restarts the join timer stopped in onCreate only for a user who has not onboarded, has
        // auto join on, and is really leaving by navigation rather than recreation.
        if (!MSVDanceRoom.getInstance().hasOnBoarded()
            && MSVDanceRoom.getInstance().isAutoJoinEnabled() && !configurationChange
            && isNavigatingBack)
        {
            MSVDanceRoom.getInstance().startJoinRoomTimer();
        }

        // Reached when the activity was finished by the screen-on receiver or destroyed by the
        // system: analytics, game connection, room membership and the server hello are all ended.
        if (!isNavigatingBack)
        {
            MSVFlurryManager.getInstance().endSession();
            FlurryAgent.onEndSession(this);
            
            MSVGameConnection.getInstance().disconnect();

            MSVDanceRoom.getInstance().stopJoinRoomTimer();
            MSVDanceRoom.getInstance().leaveRoom(false);

            MSVServerConnectionManager.getInstance().clearHello();

            MSVBaseActivity.setIsChangingActivity(true);
        }
        else 
        {
        	// Passes a deselection received during the preview on to the other local listeners
        	// once this activity is gone.
        	if (hasDeselectedSong)
        	{
        		manager.sendBroadcast(new Intent("songDeselected"));
        	}
        }
    }

    @Override
    public void onBackPressed()
    {
        // Timer and playback are stopped first so a pending tick cannot run the 30-second close
        // again.
        if (timer != null)
        {
            timer.cancel();
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            mediaPlayer.stop();
        }
        closeActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Replaces the action bar content with the custom preview view before looking up its back
        // button.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_preview_view);

        backButtonMenuItem = (MSVButtonLayout)getSupportActionBar().getCustomView()
            .findViewById(R.id.actionbar_back_button);

        backButtonMenuItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The custom back button follows the same stop-and-close path as the system back
                // key.
                onBackPressed();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Creates the MediaPlayer object, used to play the video.
     */
    private void setupMediaPlayer()
    {
        // A SurfaceView left from an earlier start is removed so only one video surface is in the
        // layout.
        rootLayout = (RelativeLayout)findViewById(R.id.preview_song_root_layout);

        if (videoPlayerSurfaceView != null)
        {
            rootLayout.removeView(videoPlayerSurfaceView);
            videoPlayerSurfaceView = null;
        }

        videoPlayerSurfaceView = new SurfaceView(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        videoPlayerSurfaceView.setLayoutParams(params);

        rootLayout.addView(videoPlayerSurfaceView);
        
        // The new surface was added after the countdown text, so the text is raised back above it.
        timeLeftText.bringToFront();

        mediaPlayer = new MediaPlayer();
        // Reset so the first resize for this player sizes by layout width.
        firstTimeResize = true;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {

            @Override
            public void onPrepared(MediaPlayer mp)
            {

                progressDialog.dismiss();

                // Cached for the statistics reported in finish.
                videoDuration = mediaPlayer.getDuration();
                startTimer();

                // Playback is started only in onSeekComplete, so this seek, even to 0 on a first
                // start, is what triggers play.
                mp.seekTo(lastPlayerPosition);

                // The video size is known once prepared, which resizeVideo needs.
                resizeVideo();
            }
        });

        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
        {

            @Override
            public void onSeekComplete(MediaPlayer mp)
            {
                mp.start();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {

            @Override
            public void onCompletion(MediaPlayer mp)
            {
                progressDialog.dismiss();
                // Reaching the end of the video closes the preview like a back press.
                closeActivity();
            }

        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                progressDialog.dismiss();
                Log.e("MEDIA", "MediaPlayer error (" + what + ", " + extra + ")");
                // Returning false makes MediaPlayer call the completion listener, so an error also
                // closes the preview.
                return false;
            }
        });

        mediaPlayer.setScreenOnWhilePlaying(true);

        SurfaceHolder videoHolder = videoPlayerSurfaceView.getHolder();
        videoHolder.addCallback(new SurfaceHolder.Callback()
        {
            public void surfaceCreated(SurfaceHolder holder)
            {
                // onStop may have released the player before the surface is created, so the
                // display is only attached to a live player.
                if (mediaPlayer != null)
                {
                    mediaPlayer.setDisplay(holder);
                }

            }

            public void surfaceChanged(SurfaceHolder holder, int format,
                int width, int height)
            {

            }

            public void surfaceDestroyed(SurfaceHolder holder)
            {

            }
        });

        try
        {
            // Without a cookie the map stays empty and the request has no extra headers.
            HashMap<String, String> headers = new HashMap<String, String>(1);
            if (cookie != null)
            {
                headers.put("Cookie", "hlscookie=" + cookie);
            }
            mediaPlayer.setDataSource(this, Uri.parse(videoUrl), headers);

            // Errors found while preparing arrive through the error listener, not this catch.
            mediaPlayer.prepareAsync();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A data source that cannot be set ends the preview.
            closeActivity();
        }
    }

    /**
     * Indicates if the resize is being done for the first time.
     */
    private boolean firstTimeResize;

    /**
     * Resizes the video view according to the video's aspect ratio. Nothing
     * is done while the video height is unknown.
     */
    private void resizeVideo()
    {
        // Both values are 0 until the video size is known, which the height check below guards
        // against.
        float videoWidth = mediaPlayer.getVideoWidth();
        float videoHeight = mediaPlayer.getVideoHeight();

        if (videoHeight != 0)
        {
            float videoProportion = videoWidth / videoHeight;
            float screenWidth = rootLayout.getWidth();
            float screenHeight = rootLayout.getHeight();
            ViewGroup.LayoutParams lp = videoPlayerSurfaceView.getLayoutParams();

            // The first resize sizes by layout width, later ones by layout height. A 1920x1080
            // video gives proportion 1.778; a layout 1080 wide gives height 607.
            if (firstTimeResize)
            {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = (int)(screenWidth / videoProportion);
            }
            else
            {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = (int)(screenHeight / videoProportion);
            }

            videoPlayerSurfaceView.setLayoutParams(lp);

            // Cleared only after a real resize, so a call made while the size is unknown keeps the
            // first-time branch.
            firstTimeResize = false;
        }
    }

    /**
     * Starts the normal song preview timer.
     */
    void startTimer()
    {
        // A new timer is made each time the player is prepared, since onStop cancels the old one;
        // ticks start at once and repeat every second.
        timer = new Timer("VideoTimer");
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // Same monitor as the release in onStop, so the position is read only from a
                // player that has not been released.
                synchronized (MSVPreviewSongActivity.this)
                {
                    if (mediaPlayer == null)
                    {
                        return;
                    }
                    currentPosition = mediaPlayer.getCurrentPosition();
                }

                // At 30000 ms or more the close runs on the UI thread; the isPlaying check makes
                // it run once even if several ticks are queued.
                if (currentPosition >= MAX_PREVIEW_TIME)
                {
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if (mediaPlayer != null && mediaPlayer.isPlaying())
                            {
                                mediaPlayer.stop();
                                timer.cancel();
                                closeActivity();
                            }
                        }
                    });
                }
                else if (currentPosition >= MAX_PREVIEW_TIME - PREVIEW_END_WARNING_TIME)
                {
                    // Between 25000 and 30000 ms a countdown is shown: position 26400 gives (30000
                    // - 26400) / 1000 = 3 seconds.
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // The player may be released between the tick and this UI run.
                            if (mediaPlayer == null)
                            {
                                return;
                            }
                            timeLeftText.setVisibility(View.VISIBLE);
                            timeLeftText.setText(String.valueOf((
                                MAX_PREVIEW_TIME - mediaPlayer.getCurrentPosition()) / 1000));
                        }
                    });

                }
            }
        }, 0, VIDEO_TIMER_INTERVAL);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Resizes only while a player exists; resizeVideo reads its video size.
        if (mediaPlayer != null)
        {
            resizeVideo();
        }
    }
    
    private BroadcastReceiver mScreenOn = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) 
    	{
    		// Leaves isNavigatingBack false so onDestroy ends the session and disconnects.
    		isNavigatingBack = false;
    		finish();
    	}
    };
    
	/**
	 * The song to be played in this activity.
	 */
	private String trackId;
	
	/**
	 * If the song was deselected while previewing. 
	 */
	private boolean hasDeselectedSong = false;

	/**
	 * If auto join was enabled before entering this activity.
	 */
	private boolean autoJoin;
        
    /**
     * The broadcast to receive that the song was deselected. 
     */
    private BroadcastReceiver deselectSongBroadcast = new BroadcastReceiver() 
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		// The flag is set on the UI thread before onBackPressed so onDestroy re-sends the
    		// deselection broadcast.
    		runOnUiThread(new Runnable()
    		{
    			@Override
    			public void run()
    			{
            		hasDeselectedSong = true;
            		onBackPressed();
    			}
    		});
    	}
    };
}
