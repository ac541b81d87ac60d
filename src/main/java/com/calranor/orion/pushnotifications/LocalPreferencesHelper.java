package com.calranor.orion.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the scheduled local notifications in SharedPreferences, so that they survive a reboot. Each
 * one is a JSON object under "notification_<id>": mx_notificationId, mx_title, mx_content, mx_time
 * (ms since 1970), mx_payload and mx_tapIntent (the tap intent as an intent: URI, so only its
 * primitive and string extras are kept; absent if the intent carries nothing). They are read back
 * as intents whose extras carry the same keys, mx_tapIntent being an Intent.
 */
public class LocalPreferencesHelper {

    private static final String PREFS_NAME = "OrionLocalNotifications";
    private static final String KEY_PREFIX = "notification_";
    private static final String KEY_LAST_ID = "lastNotificationId";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A new notification id: "1", "2", ...
     */
    static synchronized String nextNotificationId(Context context) {
        SharedPreferences preferences = preferences(context);
        int id = preferences.getInt(KEY_LAST_ID, 0) + 1;
        preferences.edit().putInt(KEY_LAST_ID, id).apply();
        return String.valueOf(id);
    }

    static void saveNotification(Context context, String notificationId, Intent tapIntent, String title, String content, long time, String payload) {
        JSONObject json = new JSONObject();
        try {
            json.put("mx_notificationId", notificationId);
            json.put("mx_title", title);
            json.put("mx_content", content);
            json.put("mx_time", time);
            json.put("mx_payload", payload);
            // an intent that carries nothing is not stored; it is read back as none
            String tapUri = tapIntent == null ? "" : tapIntent.toUri(Intent.URI_INTENT_SCHEME);
            if (tapUri.contains("#Intent;")) {
                json.put("mx_tapIntent", tapUri);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        preferences(context).edit().putString(KEY_PREFIX + notificationId, json.toString()).apply();
    }

    /**
     * The stored notification with this id, or null.
     */
    static Intent getNotification(Context context, String notificationId) {
        return toIntent(preferences(context).getString(KEY_PREFIX + notificationId, null));
    }

    /**
     * Every stored notification, earliest first.
     */
    public static List<Intent> getNotifications(Context context) {
        List<Intent> notifications = new ArrayList<Intent>();
        for (Map.Entry<String, ?> entry : preferences(context).getAll().entrySet()) {
            if (entry.getKey().startsWith(KEY_PREFIX) && entry.getValue() instanceof String) {
                Intent notification = toIntent((String) entry.getValue());
                if (notification != null) {
                    notifications.add(notification);
                }
            }
        }
        Collections.sort(notifications, new Comparator<Intent>() {
            @Override
            public int compare(Intent a, Intent b) {
                return Long.compare(a.getLongExtra("mx_time", 0), b.getLongExtra("mx_time", 0));
            }
        });
        return notifications;
    }

    public static void clearNotification(Context context, String notificationId) {
        preferences(context).edit().remove(KEY_PREFIX + notificationId).apply();
    }

    private static Intent toIntent(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Intent notification = new Intent();
            notification.putExtra("mx_notificationId", json.optString("mx_notificationId", "0"));
            notification.putExtra("mx_title", json.optString("mx_title", ""));
            notification.putExtra("mx_content", json.optString("mx_content", ""));
            notification.putExtra("mx_time", json.optLong("mx_time", System.currentTimeMillis()));
            notification.putExtra("mx_payload", json.optString("mx_payload", ""));
            if (json.has("mx_tapIntent")) {
                String tapUri = json.getString("mx_tapIntent");
                Intent tapIntent = Intent.parseUri(tapUri, Intent.URI_INTENT_SCHEME);
                // parseUri gives ACTION_VIEW to an intent stored without an action
                if (!tapUri.contains(";action=")) {
                    tapIntent.setAction(null);
                }
                notification.putExtra("mx_tapIntent", tapIntent);
            }
            return notification;
        } catch (JSONException | URISyntaxException e) {
            Logger.logInfo("Dropping an unreadable stored notification: " + e);
            return null;
        }
    }
}
