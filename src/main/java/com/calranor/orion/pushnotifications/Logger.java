package com.calranor.orion.pushnotifications;

import android.util.Log;

/**
 * Log output of the push notification plug-in.
 */
public class Logger {

    private static final String TAG = "OrionPushNotifications";

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }
}
