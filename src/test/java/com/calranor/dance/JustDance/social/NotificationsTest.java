package com.calranor.dance.JustDance.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.network.MSVPushService;
import com.calranor.dance.JustDance.utility.MSVOasis;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import standin.Player;
import standin.SocialHandlers;

/** Push registration with Houston, the in-app challenge notification, local reminders and push messages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationsTest
{
	@Test
	public void pushChallengeAndReminders() throws Exception
	{
		AppHarness harness = new AppHarness();
		harness.firstRun("Robin");
		Application app = RuntimeEnvironment.getApplication();
		String publicId = MSVPlayerState.getInstance().getPublicID();
		// Connected: the device is registered with the Houston server of the hello.
		assertTrue(harness.idleUntil(() -> harness.web.getPushRegistrations().size() == 1, 5000));
		JSONObject registration = harness.web.getPushRegistrations().get(0);
		assertEquals(publicId, registration.getString("publicId"));
		assertEquals("android", registration.getString("platform"));

		// Alex challenges Robin while Robin is away; back in the app, a notification tells him.
		Player alex = harness.server.createPlayer();
		alex.setName("Alex");
		SocialHandlers.createChallenge(alex, harness.server.getPlayerByPublicId(publicId), "NeonSteps", 6000, System.currentTimeMillis());
		harness.controller.pause().stop();
		harness.idle(200);
		harness.controller.restart().resume();
		String title = MSVOasis.getInstance().getStringFromId("New_Challenge_Notif");
		assertTrue(harness.idleUntil(() -> shownNotificationTexts(app).contains(title), 15000));
		assertTrue(shownNotificationTexts(app).toString(), shownNotificationTexts(app).toString().contains("Alex"));
		assertEquals(1, harness.web.getPushRegistrations().size());

		// The reminders are alarms; a due one becomes a notification of the system.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertTrue(alarms.getScheduledAlarms().size() > 0);
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		harness.idle(200);
		NotificationManager system = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(system).getAllNotifications().size());

		// A push message: the receiver hands it to the push service, which shows it.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "Alex is waiting"), null);
		harness.idle(200);
		Intent toService = shadowOf(app).getNextStartedService();
		while (toService.getComponent() == null || !MSVPushService.class.getName().equals(toService.getComponent().getClassName()))
			toService = shadowOf(app).getNextStartedService();
		Robolectric.buildService(MSVPushService.class, toService).create().startCommand(0, 1);
		assertTrue(harness.idleUntil(() -> shadowOf(system).getAllNotifications().size() == 2, 5000));
		List<String> texts = new ArrayList<String>();
		for (Notification shown : shadowOf(system).getAllNotifications())
			texts.add(shown.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(texts.toString(), texts.contains("Alex is waiting"));
		harness.stop();
	}

	@Test
	public void fiveStarsOnEverySongStillLoads() throws Exception
	{
		AppHarness harness = new AppHarness();
		harness.firstRun("Robin");
		// Robin has danced, alone, and has 5 stars on every song: no song is left for "can you get 5 stars".
		Player robin = harness.server.getPlayerByPublicId(MSVPlayerState.getInstance().getPublicID());
		robin.setStats(10000, 30, 1, 2, 400);
		for (String song : MSVSongCollection.getInstance().getAllSongIds())
			robin.getHighscores().put(new JSONObject().put("song", song).put("score", 10000));

		// Back in the app, the hello brings the card and the song list loads again, with the reminders.
		harness.controller.pause().stop();
		harness.idle(200);
		harness.controller.restart().resume();
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		String getBack = MSVOasis.getInstance().getStringFromId("Rmndr_getBack");
		assertTrue(harness.idleUntil(() -> alarms.getScheduledAlarms().stream()
				.anyMatch(a -> getBack.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("message"))), 15000));
		// The loading ended.
		assertFalse(MSVBaseActivity.getProgressDialog().isShowing());
		harness.stop();
	}

	private static List<String> shownNotificationTexts(Application app)
	{
		List<String> texts = new ArrayList<String>();
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windows.getViews())
			texts.addAll(AppHarness.visibleTexts(view));
		return texts;
	}
}
