package com.calranor.dance.JustDance.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calranor.dance.JustDance.data.MSVNotificationBroadcastReceiver;
import com.calranor.dance.JustDance.purchase.MSVInAppBillingManager;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.util.UUID;

/**
 * Push messages of the game and the local reminder notifications. A local notification is an
 * alarm that hands its message to MSVNotificationBroadcastReceiver when it falls due.
 */
public class MSVPushManager {
    private static final String PREFS_SCHEDULED_COUNT = "localNotificationCount";
    private static final String PREFS_DEVICE_TOKEN = "pushDeviceToken";

    private final Context context;

    public MSVPushManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Registers this device for the player's push messages with Houston, the store and message
     * server named in the hello: POST <houston>push/register with the public id and the device's
     * push token. Nothing is sent before a hello has named Houston.
     */
    public void registerPushAccessWithHouston(String publicId) {
        MSVPreferences.getInstance().setString("pushPublicId", publicId);
        String houstonUrl = MSVInAppBillingManager.getInstance(context).getHoustonManager().getHoustonUrl();
        if (publicId == null || publicId.length() == 0 || houstonUrl == null || houstonUrl.length() == 0) {
            return;
        }
        // The device's push address: made once, kept for every later registration.
        String token = MSVPreferences.getInstance().getString(PREFS_DEVICE_TOKEN);
        if (token.length() == 0) {
            token = UUID.randomUUID().toString();
            MSVPreferences.getInstance().setString(PREFS_DEVICE_TOKEN, token);
        }
        String url = houstonUrl + (houstonUrl.endsWith("/") ? "" : "/") + "push/register?publicId=" + Uri.encode(publicId)
                + "&platform=android&token=" + Uri.encode(token);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("PUSH", "Registered with Houston");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("PUSH", "Houston registration failed: " + error);
            }
        });
        request.setShouldCache(false);
        MSVHttpClient.getInstance().getRequestQueue().add(request);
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
