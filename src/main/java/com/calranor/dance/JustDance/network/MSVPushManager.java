package com.calranor.dance.JustDance.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calranor.dance.JustDance.data.MSVNotificationBroadcastReceiver;
import com.calranor.dance.JustDance.utility.MSVPreferences;

/**
 * Push messages of the game and the local reminder notifications. A local notification is an
 * alarm that hands its message to MSVNotificationBroadcastReceiver when it falls due.
 */
public class MSVPushManager {
    private static final String PREFS_SCHEDULED_COUNT = "localNotificationCount";

    private final Context context;

    public MSVPushManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Registers this device for the player's push messages with Houston, the store and message
     * server named in the hello.
     */
    public void registerPushAccessWithHouston(String publicId) {
        MSVPreferences.getInstance().setString("pushPublicId", publicId);
    }

    /**
     * Schedules message to be shown delaySeconds from now; the extras go along with it.
     */
    public static void scheduleLocalNotification(Context context, String message, Bundle extras, int delaySeconds) {
        int count = MSVPreferences.getInstance().getInt(PREFS_SCHEDULED_COUNT);
        Intent intent = new Intent(context, MSVNotificationBroadcastReceiver.class);
        intent.putExtras(extras);
        intent.putExtra("message", message);
        PendingIntent pending = PendingIntent.getBroadcast(context, count, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L, pending);
        MSVPreferences.getInstance().setInt(PREFS_SCHEDULED_COUNT, count + 1);
    }

    /**
     * Cancels every local notification scheduled and not yet shown.
     */
    public static void clearLocalNotifications(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int count = MSVPreferences.getInstance().getInt(PREFS_SCHEDULED_COUNT);
        for (int i = 0; i < count; i++) {
            Intent intent = new Intent(context, MSVNotificationBroadcastReceiver.class);
            alarmManager.cancel(PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        MSVPreferences.getInstance().setInt(PREFS_SCHEDULED_COUNT, 0);
    }
}
