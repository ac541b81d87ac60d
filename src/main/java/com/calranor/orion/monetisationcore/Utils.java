/*
 * Keeps process-wide static settings: a debug switch that gates debug-level logging, and an
 * integer environment value stored for other code to read; error and warning messages are written
 * under the same tag whatever the switch says.
 */
package com.calranor.orion.monetisationcore;

import android.util.Log;

public class Utils {
    // Debug
    private static final String TAG = "MonetisationCore";
    private static boolean enableDebug = false;

    // Houston environment
    private static int houstonEnv = 0;

    public static void Log(String msg) {
        // Debug messages are dropped until setEnableDebug(true) is called, since the flag starts
        // false.
        if(isEnableDebug())
            Log.d(TAG, msg);
    }

    public static void LogError(String msg) {
        Log.e(TAG, msg);
    }

    public static void LogWarning(String msg) {
        Log.w(TAG, msg);
    }

    public static int getHoustonEnv() {
        return houstonEnv;
    }

    public static boolean isEnableDebug() {
        return enableDebug;
    }

    public static void setEnableDebug(boolean enableDebug) {
        Utils.enableDebug = enableDebug;
    }

    public static void setHoustonEnv(int houstonEnv) {
        Utils.houstonEnv = houstonEnv;
    }
}
