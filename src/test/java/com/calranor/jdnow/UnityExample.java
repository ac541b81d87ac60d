package com.calranor.jdnow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import app.numeric.FloatConverter;

import com.calranor.dance.JustDance.chromecast.CastTv;
import com.calranor.jdnow.chromecastandroidplugin.UnityBridge;
import com.calranor.jdnow.externalstorageoptimisationlib.JDNowApplication;
import com.calranor.jdnow.smartpermission.MainNativeActivity;
import com.calranor.orion.pushnotifications.LocalNotificationHelper;
import com.calranor.orion.pushnotifications.OrionNotificationOnBootBroadcastReceiver;
import com.calranor.videoplayer.UnityVideoPlayer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.VideoPlayerEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Does the Unity engine's part for the plug-ins of the Unity host (com.calranor.jdnow, Orion's push
 * notifications) and prints what comes back: the engine's calls run on its own thread, as in Unity;
 * each UnitySendMessage is printed by the UnityPlayer stand-in. The host's part (the process start,
 * the permission dialog, the storage, two cast devices with the receiver app, a reboot) is done
 * here too; so are the engine's video player and the numeric library.
 * Run: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = JDNowApplication.class)
public class UnityExample
{
	/** The engine's names of the video player's event numbers. */
	private static final String[] VIDEO_EVENTS = { "playback completed", "error", "buffering start", "buffering end", "prepared", "seek complete", "frame available" };

	private final ExecutorService engine = Executors.newSingleThreadExecutor(r -> new Thread(r, "UnityMain"));

	@Test
	public void run() throws Exception
	{
		// 5. The host process started (JDNowApplication.onCreate); the game downloads a song and an
		// avatar; the next start clears them.
		JDNowApplication app = (JDNowApplication) RuntimeEnvironment.getApplication();
		write(new File(app.getSongDataPath(), "song1/bundle.bin"));
		write(new File(app.getAvatarDataPath(), "12.png"));
		write(new File(app.getFilesDir(), "settings.json"));
		System.out.println("== 5. files before the next start: " + Arrays.toString(app.getFilesDir().list()));
		app.onCreate();
		System.out.println("   files after it:                " + Arrays.toString(app.getFilesDir().list()));

		// 4. The engine's activity: the id the phone app stored, a permission, the free space.
		app.getSharedPreferences("MobileRio", 0).edit().putString("rioUniqueId", "5f1e0c2a").apply();
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 4194304, 786432, 700000);
		ActivityController<MainNativeActivity> unity = Robolectric.buildActivity(MainNativeActivity.class).setup();
		MainNativeActivity activity = unity.get();
		System.out.println("== 4. MainNativeActivity");
		call("getUniqueId()", () -> activity.getUniqueId());
		call("HasPermissionGranted(5)", () -> activity.HasPermissionGranted(5));
		call("askPermission(5)", () -> { activity.askPermission(5); return null; });
		allow(activity, Manifest.permission.CAMERA);
		call("HasPermissionGranted(5)", () -> activity.HasPermissionGranted(5));
		call("getFreeSize()", () -> activity.getFreeSize());

		// 3. Cast: two devices with the game's receiver app, which sends the room number.
		System.out.println("== 3. UnityBridge");
		CastTv.add("tv-1", "Living Room", null, 4321);
		CastTv.add("tv-2", "Kitchen", null, 8765);
		call("_native_startScan(C0FFEE01, CastCallbacks)", () -> { UnityBridge._native_startScan("C0FFEE01", "CastCallbacks"); return null; });
		idleUntil(() -> UnityBridge._native_get_DeviceCount() == 2);
		call("_native_get_DeviceCount()", () -> UnityBridge._native_get_DeviceCount());
		call("_native_getCastDevices()", () -> Arrays.toString(UnityBridge._native_getCastDevices()));
		call("_native_selectCastDevice(tv-1)", () -> { UnityBridge._native_selectCastDevice("tv-1"); return null; });
		idleUntil(() -> UnityPlayer.getSentMessages().contains("CastCallbacks._callback_OnRoomNumberFetched(4321)"));
		call("_native_has_IsConnectedToApp()", () -> UnityBridge._native_has_IsConnectedToApp());
		call("_native_setCastVolume(0.5)", () -> { UnityBridge._native_setCastVolume(0.5f); return null; });
		idleUntil(() -> UnityPlayer.getSentMessages().contains("CastCallbacks._callback_OnVolumeUpdated(0.5)"));
		call("_native_getCastVolume()", () -> UnityBridge._native_getCastVolume());
		System.out.println("   (the Unity activity stops and ends)");
		unity.pause().stop().destroy();
		call("_native_has_IsConnectedToApp()", () -> UnityBridge._native_has_IsConnectedToApp());
		call("_native_teardownRemoteSession()", () -> { UnityBridge._native_teardownRemoteSession(); return null; });
		idleUntil(() -> UnityPlayer.getSentMessages().contains("CastCallbacks._callback_OnAppDisconnected(tv-1)"));

		// 6. The game schedules two notifications; the phone is off past the first one's time and
		// restarts (its alarms are gone), then Android sends BOOT_COMPLETED.
		System.out.println("== 6. Orion notifications after a reboot");
		long now = System.currentTimeMillis();
		call("scheduleNotificationWithUnixTime(now + 1 s)", () -> LocalNotificationHelper.scheduleNotificationWithUnixTime(app, new Intent(), "Your daily gift", "Come and get it", now + 1000, "gift"));
		call("scheduleNotificationWithUnixTime(now + 1 day)", () -> LocalNotificationHelper.scheduleNotificationWithUnixTime(app, new Intent(), "New song", "Out tomorrow", now + 86400000L, "song"));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			alarms.cancel(alarm.operation);
		Thread.sleep(1500);
		new OrionNotificationOnBootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println("   shown: " + shadowOf(shown).getContentTitle() + " / " + shadowOf(shown).getContentText());
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			System.out.println("   scheduled: in " + (alarm.getTriggerAtMs() - now) / 1000 + " s");

		// 7. The engine's video player plays a clip (UnityVideoPlayer); its native side receives the
		// listener's events.
		System.out.println("== 7. video player");
		System.loadLibrary("videoPlayerEvents");
		UnityVideoPlayer.play(0x7f3a2c1040L);
		long[] events = VideoPlayerEvents.take();
		for (int i = 0; i < events.length; i += 2)
			System.out.println("   native: postMediaPlayerEvent(0x" + Long.toHexString(events[i]) + ", " + events[i + 1] + ") " + VIDEO_EVENTS[(int) events[i + 1]]);

		// 8. The numeric library.
		System.out.println("== 8. FloatConverter");
		for (float f : new float[] { 2.7f, -2.7f, Float.NaN })
			System.out.println("   floatToInt(" + f + ") -> " + FloatConverter.floatToInt(f));
		engine.shutdown();
	}

	/** The engine calls the plug-in on its own thread; the main looper runs meanwhile. */
	private <T> void call(String what, Callable<T> call) throws Exception
	{
		Future<T> result = engine.submit(call);
		idleUntil(result::isDone);
		T value = result.get();
		System.out.println("engine: " + what + (value == null ? "" : " -> " + value));
		idleUntil(() -> false, 100);
	}

	/** The system's permission dialog: the player allows the permission asked for. */
	private static void allow(Activity activity, String permission)
	{
		Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity.getApplication()).grantPermissions(permission);
		Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { permission })
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { PackageManager.PERMISSION_GRANTED });
		System.out.println("   (the player allows " + permission + ")");
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, result);
	}

	private static void idleUntil(BooleanSupplier condition)
	{
		idleUntil(condition, 5000);
	}

	private static void idleUntil(BooleanSupplier condition, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static void write(File file) throws Exception
	{
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write("data");
		out.close();
	}
}
