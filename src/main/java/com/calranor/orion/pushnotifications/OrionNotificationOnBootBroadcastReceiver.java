/*
 * Restores saved local notifications after the device finishes booting. For each stored intent, it
 * reads the id, title, content, time and tap intent from the extras and removes the stored entry.
 * It then either posts the notification at once when its time has passed, or hands it to
 * LocalNotificationHelper to be scheduled for the saved time.
 */
package com.calranor.orion.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

public class OrionNotificationOnBootBroadcastReceiver extends BroadcastReceiver {

    /**
     * Determines if the time at which the alarm was set
     * has past.
     *
     * @param extras The bundle extras of the notification.
     * @return true if the alarm time is now or earlier.
     */
    private boolean alarmOverdue(Bundle extras) {
        long currentTime = System.currentTimeMillis();
        long alarmTime = extras.getLong("mx_time", currentTime);
        // A missing mx_time defaults to the current time, so that entry counts as overdue. For
        // example, a time 5000 ms before now gives true and one 5000 ms ahead gives false.
        return currentTime >= alarmTime;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.logInfo("OrionNotificationOnBootBroadcastReceiver.onReceive: " + intent.getAction());
        // Any other broadcast action is only logged.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            List<Intent> intents = LocalPreferencesHelper.getNotifications(context);
            for (int i = 0; i < intents.size(); i++) {
                final Intent intent1 = intents.get(i);
                final Bundle notificationBundle = intent1.getExtras();
                final String notificationId = notificationBundle.getString("mx_notificationId", "0");
                Intent tapIntent = (Intent) notificationBundle.get("mx_tapIntent");
                if (tapIntent == null) {
                    tapIntent = new Intent();
                }
                // Works on a copy so the stored tap intent keeps its own extras and flags; an
                // absent tap intent becomes an empty one.
                Intent actualTapIntent = new Intent(tapIntent);

                LocalPreferencesHelper.clearNotification(context, notificationId);
                if (alarmOverdue(notificationBundle)) {
                    Logger.logInfo("Notification expired: " + notificationId);
                    actualTapIntent.putExtras(notificationBundle);
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity
                    // context such as this receiver.
                    actualTapIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    LocalNotificationHelper.showNotification(context, actualTapIntent, notificationBundle.getString("mx_title", ""), notificationBundle.getString("mx_content", ""), notificationBundle.getString("mx_notificationId", "0"));
                } else {
                    Logger.logInfo("Rescheduling notification: " + notificationId);
                    // The fallback to the current time never applies here, because an entry with
                    // no mx_time already took the overdue branch.
                    LocalNotificationHelper.scheduleNotificationWithUnixTime(context, actualTapIntent, notificationBundle.getString("mx_title", ""), notificationBundle.getString("mx_content", ""),
                            notificationBundle.getLong("mx_time", System.currentTimeMillis()), notificationBundle.getString("mx_payload", ""));
                }
            }
        }
    }
}
