/*
 * scheduleNotificationWithUnixTime takes the next sequential id, stores the notification under it
 * and sets a wake-up alarm whose broadcast carries only that id. When the alarm fires,
 * AlarmReceiver looks the id up, deletes the stored entry, rebuilds the tap intent with the stored
 * extras and passes it to showNotification. numericId turns the string id into the int used for
 * the alarm's request code, the tap PendingIntent's request code and the notification id, so one
 * id maps to one alarm and one notification slot.
 */
package com.calranor.orion.pushnotifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Shows local notifications and schedules them with AlarmManager. A scheduled notification is kept
 * by LocalPreferencesHelper until it is shown, so that OrionNotificationOnBootBroadcastReceiver can
 * replay it after a reboot; AlarmReceiver shows it when its time comes.
 */
public class LocalNotificationHelper {

    private static final String CHANNEL_ID = "orion_local_notifications";
    private static final String CHANNEL_NAME = "Notifications";

    /**
     * Posts a notification; tapping it starts tapIntent (the app's launcher activity if tapIntent
     * names no target).
     */
    public static void showNotification(Context context, Intent tapIntent, String title, String content, String notificationId) {
        Logger.logInfo("Showing notification " + notificationId + ": " + title);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The launcher component is filled in only when the intent has neither a component nor an
        // action. An intent with an action is left for the system to resolve, and if there is no
        // launch intent the intent stays as given.
        if (tapIntent.getComponent() == null && tapIntent.getAction() == null) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                tapIntent.setComponent(launchIntent.getComponent());
            }
        }
        // Reusing the id means a second post with the same id replaces the shown notification.
        // FLAG_UPDATE_CURRENT then gives the existing PendingIntent the new intent's extras.
        int id = numericId(notificationId);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every post is allowed by the platform; a channel that
            // already exists is kept.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // icon is 0 when the app declares no icon, and a notification needs a valid small icon, so
        // the system info icon is used instead.
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }

    /**
     * Stores the notification and sets an alarm for unixTime (ms since 1970). Returns its new id.
     */
    public static String scheduleNotificationWithUnixTime(Context context, Intent tapIntent, String title, String content, long unixTime, String payload) {
        String notificationId = LocalPreferencesHelper.nextNotificationId(context);
        Logger.logInfo("Scheduling notification " + notificationId + " at " + unixTime);
        // The entry is saved before the alarm is set, so it exists whenever the receiver fires.
        LocalPreferencesHelper.saveNotification(context, notificationId, tapIntent, title, content, unixTime, payload);

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.putExtra("mx_notificationId", notificationId);
        // With a distinct request code per id, each scheduled alarm keeps its own PendingIntent
        // instead of replacing another's.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, numericId(notificationId), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set is inexact from API 19 on, so the system may deliver the alarm somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, unixTime, pendingIntent);
        return notificationId;
    }

    /**
     * Ids from nextNotificationId parse directly, for example "7" gives 7. Any other string falls
     * back to its hash code.
     */
    private static int numericId(String notificationId) {
        try {
            return Integer.parseInt(notificationId);
        } catch (NumberFormatException e) {
            return notificationId.hashCode();
        }
    }

    private static int immutableFlag() {
        // FLAG_IMMUTABLE exists only from API 23; below that, 0 leaves the other flags unchanged.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /**
     * The alarm of a scheduled notification: shows it (its extras added to the tap intent) and
     * removes it from storage. One already shown or cleared is ignored.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String notificationId = intent.getStringExtra("mx_notificationId");
            Intent notification = notificationId == null ? null : LocalPreferencesHelper.getNotification(context, notificationId);
            if (notification == null) {
                Logger.logInfo("No stored notification for alarm " + notificationId);
                return;
            }
            // Clearing before showing means a repeated delivery of the same alarm finds nothing
            // and shows nothing twice.
            LocalPreferencesHelper.clearNotification(context, notificationId);
            Bundle extras = notification.getExtras();
            Intent tapIntent = (Intent) extras.get("mx_tapIntent");
            // The copy leaves the stored intent untouched. With no stored intent, an empty one is
            // used, which showNotification points at the launcher.
            Intent actualTapIntent = tapIntent == null ? new Intent() : new Intent(tapIntent);
            // The launched activity receives mx_payload and the other stored keys as extras.
            actualTapIntent.putExtras(extras);
            // NEW_TASK is needed to start an activity from outside one. SINGLE_TOP delivers the
            // intent to an instance already on top instead of creating another.
            actualTapIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            showNotification(context, actualTapIntent, extras.getString("mx_title", ""), extras.getString("mx_content", ""), notificationId);
        }
    }
}
