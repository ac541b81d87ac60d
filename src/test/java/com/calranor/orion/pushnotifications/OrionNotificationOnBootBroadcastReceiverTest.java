/*
 * Checks OrionNotificationOnBootBroadcastReceiver using two notifications stored through
 * LocalPreferencesHelper: one an hour overdue and one due tomorrow. A locked-boot intent must
 * leave both stored. The boot-completed intent must then show the overdue one, schedule exactly
 * one alarm at tomorrow's time for the other, and keep only that later notification stored, with
 * its title and payload.
 */
package com.calranor.orion.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calranor.jdnow.externalstorageoptimisationlib.JDNowApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = JDNowApplication.class)
public class OrionNotificationOnBootBroadcastReceiverTest
{
	/** After a reboot the overdue notification is shown and the later one is scheduled again (and kept). */
	@Test
	public void bootShowsDueNotificationsAndSchedulesTheRest()
	{
		Context context = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// 24 × 3600 × 1000L is 86,400,000 ms, one day after now.
		long tomorrow = now + 24 * 3600 * 1000L;
		// Notification times are epoch milliseconds, so now minus 3,600,000 is one hour ago and
		// already due.
		LocalPreferencesHelper.saveNotification(context, "1", null, "Due", "an hour ago", now - 3600 * 1000L, "a");
		LocalPreferencesHelper.saveNotification(context, "2", null, "Later", "tomorrow", tomorrow, "b");

		OrionNotificationOnBootBroadcastReceiver receiver = new OrionNotificationOnBootBroadcastReceiver();
		// This intent arrives before the user unlocks the device, and the assertion shows the
		// receiver neither shows nor removes the stored notifications on it.
		receiver.onReceive(context, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
		assertEquals(2, LocalPreferencesHelper.getNotifications(context).size());
		receiver.onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

		List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Due", shadowOf(shown.get(0)).getContentTitle());
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		// The alarm fires at the stored time exactly, not at a time recomputed from the moment of
		// the boot.
		assertEquals(tomorrow, alarms.get(0).getTriggerAtMs());
		List<Intent> stored = LocalPreferencesHelper.getNotifications(context);
		assertEquals(1, stored.size());
		assertEquals("Later", stored.get(0).getStringExtra("mx_title"));
		assertEquals("b", stored.get(0).getStringExtra("mx_payload"));
	}
}
