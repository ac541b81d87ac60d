/*
 * Plays a tutorial video bundled as a raw resource, drawn through a MediaPlayer onto a SurfaceView
 * created in code and sized to the video's aspect ratio. Whether the launching intent had extras
 * decides whether back is allowed and which auto-join value is later given to MSVDanceRoom in
 * onDestroy. The player is built on the first onStart, resumed on later starts and paused in
 * onStop, while game broadcasts stay paused between onStart and onStop. When playback completes,
 * the "HasShownHowToDance" preference is set and the activity finishes; once that preference is
 * set, onStop also finishes it. A static flag stays true from onCreate until onDestroy.
 */
package com.calranor.dance.JustDance;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.calranor.dance.JustDance.customviews.MSVButtonLayout;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.io.IOException;

public class MSVTutorialVideoActivity extends AppCompatActivity
{
	private static boolean isRunning = false;

	private MSVButtonLayout backButtonMenuItem;
	private Uri videoUri;
	private MediaPlayer mediaPlayer;
	private RelativeLayout rootLayout;
	private SurfaceView videoPlayerSurfaceView;
	/**
	 * Selects which root dimension resizeVideo divides by: the width on the first resize, the
	 * height on every later one.
	 */
	private boolean firstTimeResize;
	private boolean autoJoin;
	private boolean canPressBack;
	/**
	 * Tracks the visible period so that an asynchronous prepare finishing after onStop does not
	 * start playback.
	 */
	private boolean isStarted;
	
	public static boolean getIsRunning()
	{
		return isRunning;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before super.onCreate and setContentView, or the
		// request fails.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		firstTimeResize = true;
		setContentView(R.layout.activity_tutorial_video);

		Bundle b = getIntent().getExtras();
		// With no extras, auto-join stays true and back is blocked; any extras bundle allows back,
		// and a missing "auto_join" key then reads as false.
		autoJoin = true;
		canPressBack = false;
		if (b != null)
		{
			autoJoin = b.getBoolean("auto_join");
			canPressBack = true;
		}
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(null);
		actionBar.setIcon(null);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_transparent));
		actionBar.show();
		
		MSVBaseActivity activity = MSVBaseActivity.getActivity();
		activity.setActionBarVisible(false);
		activity.setDisconnectOnStop(false);
		
		// An android.resource URI points MediaPlayer at the raw video packaged with the app.
		videoUri = Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.tutorial_video);
		isRunning = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		//Hide everything
		getWindow().getDecorView().setSystemUiVisibility(
				  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		isStarted = true;
		// Paired with the unpause in onStop.
		MSVGameConnection.getInstance().setBroadcastPaused(true);
		MSVFlurryManager.getInstance().screenShown("TutorialVideo");
		if (!canPressBack)
		{
			getSupportActionBar().hide();
		}
		// Only the first start builds the player; later starts resume it if it is not already
		// playing.
		if (mediaPlayer != null)
		{
			if (!mediaPlayer.isPlaying())
			{
				mediaPlayer.start();
			}
		}
		else
		{
			setupMediaPlayer();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		isStarted = false;
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
		}
		// Once the tutorial counts as shown, leaving the screen ends it instead of pausing it for
		// later.
		if (MSVPreferences.getInstance().getBoolean("HasShownHowToDance", false))
		{
			finish();
		}
		MSVGameConnection.getInstance().setBroadcastPaused(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The custom action bar's back button is routed through onBackPressed, so it obeys
		// canPressBack too.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.actionbar_preview_view);
		backButtonMenuItem = (MSVButtonLayout) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_back_button);
		backButtonMenuItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		// When back is not allowed, the press is ignored.
		if (canPressBack)
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy()
	{
		isRunning = false;
		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
			{
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
		// The auto-join setting is written back however the activity ends.
		MSVDanceRoom.getInstance().setAutoJoinEnabled(autoJoin);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		resizeVideo();
	}

	@SuppressWarnings("deprecation")
	private void setupMediaPlayer()
	{
		rootLayout = (RelativeLayout) findViewById(R.id.tutorial_video_root_layout);
		// Any previous surface is removed first, so repeated setup does not stack SurfaceViews in
		// the root layout.
		if (videoPlayerSurfaceView != null)
		{
			rootLayout.removeView(videoPlayerSurfaceView);
			videoPlayerSurfaceView = null;
		}
		videoPlayerSurfaceView = new SurfaceView(this);
		RelativeLayout.LayoutParams surfaceViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		surfaceViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoPlayerSurfaceView.setLayoutParams(surfaceViewLayoutParams);
		rootLayout.addView(videoPlayerSurfaceView);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				resizeVideo();
				// Preparation is asynchronous, so playback starts only if the activity is still
				// between onStart and onStop.
				if (isStarted)
				{
					mp.start();
				}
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
				MSVPreferences.getInstance().setBoolean("HasShownHowToDance", true);
				finish();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				Log.e("MEDIA", "MediaPlayer error (" + what + ", " + extra + ")");
				// Returning false lets MediaPlayer call the completion listener, so an error also
				// sets the preference and finishes the activity.
				return false;
			}
		});
		mediaPlayer.setScreenOnWhilePlaying(true);
		SurfaceHolder surfaceHolder = videoPlayerSurfaceView.getHolder();
		surfaceHolder.addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				if (mediaPlayer != null)
				{
					// The player can draw only after the surface exists, so the display is
					// attached in this callback.
					mediaPlayer.setDisplay(holder);
				}
			}
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){}
			@Override
			public void surfaceDestroyed(SurfaceHolder holder){}
		});

		try
		{
			mediaPlayer.setDataSource(this, videoUri);
			mediaPlayer.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// If the data source cannot be set, the activity finishes without playing.
			finish();
		}
	}

	private void resizeVideo()
	{
		// Dimensions are 0 until the size is known, and the height check keeps the ratio from
		// dividing by zero.
		float videoWidth = mediaPlayer.getVideoWidth();
		float videoHeight = mediaPlayer.getVideoHeight();

		if (videoHeight != 0)
		{
			float videoRatio = videoWidth / videoHeight;

			float viewWidth = rootLayout.getWidth();
			float viewHeight = rootLayout.getHeight();

			ViewGroup.LayoutParams lp = videoPlayerSurfaceView.getLayoutParams();

			// Example: a 1920x1080 video has a ratio of about 1.78, so on the first resize a
			// 1280-wide root gives a height of 720; on later resizes a 720-high root gives a
			// height of 405.
			if (firstTimeResize)
			{
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = (int) (viewWidth / videoRatio);
			}
			else
			{
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = (int) (viewHeight / videoRatio);
			}
			videoPlayerSurfaceView.setLayoutParams(lp);
			firstTimeResize = false;
		}
	}
}
