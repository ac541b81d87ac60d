package com.calranor.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.time.Duration;

/**
 * Does the Unity engine's part for its Android video player: creates the listener with the
 * engine's event queue handle (as the engine's JNI code does), hands it to a MediaPlayer and to
 * the SurfaceTexture the video plays into, and plays a 10 s clip: a frame arrives, the stream
 * stalls (buffering start and end), the video track lags (an info code the listener leaves), the
 * engine seeks to 9 s and the clip plays to its end; played again, it fails after half a second.
 * The listener posts to the native library "videoPlayerEvents", which the caller loads.
 */
public class UnityVideoPlayer
{
	public static void play(long eventQueue) throws Exception
	{
		String url = "https://cdn.example/clip.mp4";
		ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(10000, 0);
		clip.scheduleInfoAtOffset(1000, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		clip.scheduleInfoAtOffset(2000, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		clip.scheduleInfoAtOffset(3000, MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), clip);

		MediaPlayerListener listener = new MediaPlayerListener(eventQueue);
		SurfaceTexture texture = new SurfaceTexture(0);
		texture.setOnFrameAvailableListener(listener);
		MediaPlayer player = new MediaPlayer();
		player.setOnCompletionListener(listener);
		player.setOnErrorListener(listener);
		player.setOnInfoListener(listener);
		player.setOnPreparedListener(listener);
		player.setOnSeekCompleteListener(listener);
		player.setSurface(new Surface(texture));
		player.setDataSource(url);
		player.prepare();
		idleFor(0);
		player.start();
		idleFor(100);
		// a frame arrives: the platform's native side calls this
		ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
				ClassParameter.from(WeakReference.class, new WeakReference<SurfaceTexture>(texture)));
		idleFor(3400);
		player.seekTo(9000);
		idleFor(2000);
		clip.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		player.start();
		idleFor(11000);
		player.release();
		texture.release();
	}

	private static void idleFor(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
