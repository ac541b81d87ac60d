package com.calranor.dance.JustDance.dance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.rooms.RoomSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Map;

import standin.DanceHandlers;
import standin.Player;
import standin.Room;
import standin.RoomHandlers;

/**
 * With recording enabled, the player drags the record icon onto the target; the app asks
 * for the video status, films 16 beats through the camera preview, tells the server, uploads the
 * clip, and the server's videoRecAvailable is offered for sharing on the results. The host's part:
 * a back camera with a 640x480 profile, mounted storage, and a recorder that writes the clip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = FilmingMediaRecorder.class)
public class VideoRecordingTest
{
	@Test
	public void aDroppedIconRecordsUploadsAndOffersTheClip() throws Exception
	{
		AppHarness h = new AppHarness();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CamcorderProfile high = ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 2);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, high);
		shadowOf(h.firstRun("Robin").getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Room room = DanceSteps.joinRoom(h, 4321);
		Player me = room.getController();
		DanceHandlers dance = DanceHandlers.of(h.server);
		dance.setVideoRecording(true, true);
		// A clip needs 16 beats and 33 s of song after it: the long song.
		RoomHandlers.of(h.server).selectSong(me, "WholeNightWaltz");
		h.idleUntil(() -> RoomSteps.showing("MSVCoachSelectionFragment"), 10000);
		dance.startSong(room);
		h.idleUntil(() -> RoomSteps.showing("MSVDanceFragment"), 5000);
		h.idle(500);

		// The record icon is dragged from its place onto the target in the top right corner.
		View icon = h.find(R.id.dragIcon), target = h.find(R.id.video_drag_target);
		View screen = (View) icon.getParent();
		float x0 = icon.getLeft() + icon.getWidth() / 2f, y0 = icon.getTop() + icon.getHeight() / 2f;
		float x1 = screen.getWidth() - target.getWidth() / 2f, y1 = (target.getHeight() + icon.getHeight()) / 2f;
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));

		// 3 s countdown, 16 beats of 625 ms, then the upload.
		assertTrue(h.idleUntil(() -> h.web.getVideoUploads().getUploads().size() == 1, 20000));
		Map<String, Object> upload = h.web.getVideoUploads().getUploads().get(0);
		assertEquals("WholeNightWaltz", upload.get("song"));
		assertEquals(me.getId(), upload.get("player_id"));
		assertEquals("recorded clip", new String((byte[]) upload.get("video")));
		assertTrue(dance.getScore(me).getBoolean("videoRecDone"));
		h.idle(1000);

		dance.endSong(room);
		assertTrue(h.idleUntil(() -> AppHarness.popupTexts().contains("Share your video"), 5000));
		assertTrue(AppHarness.popupTexts().contains("Robin"));
		h.stop();
	}
}
