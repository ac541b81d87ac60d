/*
 * Static _native_ methods forward Unity's requests to the CastConnectionManager singleton, and the
 * notify methods send results back to a Unity game object by name with
 * UnityPlayer.UnitySendMessage. Most entry points first call initializeIfNeeded, which creates the
 * manager from Unity's current activity on first use. The target object name is static state set
 * only by _native_startScan, so a notify method called before a start scan has been accepted logs
 * a warning and sends nothing. The getters that skip initialization fall back to 0 or false while
 * no manager exists.
 */
package com.calranor.jdnow.chromecastandroidplugin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.unity3d.player.UnityPlayer;

/**
 * UnityBridge is the collection of methods called from Unity and uses the CastConnectionManager under the hood.
 * These currently also handle storing the value of the Unity callback object and notifying Unity of relevant updates.
 */
public class UnityBridge {
    private static final String TAG = "UnityBridge";
    /**
     * Name of the Unity game object that receives every callback; it stays null until
     * _native_startScan accepts a non-empty app id and name, and each later accepted call
     * overwrites it.
     */
    private static String sCallbackGameObjectName;

    /**
     * The native methods used by Unity to interact with the CastConnectionManager.
     */
    public static void _native_startScan(String appId, String callbackGameObjectName) {
        Log.d(TAG, "StartScan. Setting the cast app id to " + appId);

        // Initialization runs before the argument checks, so even a rejected call creates the
        // manager.
        initializeIfNeeded();

        // TextUtils.isEmpty treats null and "" alike; returning here leaves the previous app id
        // and callback name in place and starts no scan.
        if(TextUtils.isEmpty(appId)) {
            Log.d(TAG, "Cannot start scan, castAppId was empty.");
            return;
        }

        if(TextUtils.isEmpty(callbackGameObjectName)) {
            Log.d(TAG, "Cannot start scan, callbackGameObjectName was empty.");
            return;
        }

        CastConnectionManager castConnectionManager = CastConnectionManager.getInstance();
        castConnectionManager.setCastAppId(appId);
        // The name is stored before the scan starts, so device-list notifications raised by the
        // scan already have a target.
        UnityBridge.sCallbackGameObjectName = callbackGameObjectName;
        castConnectionManager.startScanOnMainThread();
    }

    public static void _native_teardownRemoteSession() {
        Log.d(TAG, "Stopping the remote display service as requested by Unity");

        initializeIfNeeded();

        CastConnectionManager castConnectionManager = CastConnectionManager.getInstance();
        // Full teardown issues three requests in this order: end the session, stop discovery, then
        // stop the receiver application.
        castConnectionManager.terminateSessionOnMainThread();
        castConnectionManager.stopScanOnMainThread();
        castConnectionManager.stopApplicationOnMainThread();
    }

    public static void _native_stopRemoteSession() {
        Log.d(TAG, "Stopping the current remote  session as requested by Unity.");

        initializeIfNeeded();

        CastConnectionManager castConnectionManager = CastConnectionManager.getInstance();
        // Unlike _native_teardownRemoteSession, this only stops the receiver application and
        // leaves the session and scanning as they are.
        castConnectionManager.stopApplicationOnMainThread();
    }

    public static String[] _native_getCastDevices() {
        Log.d(TAG, "Fetching routes.");

        initializeIfNeeded();

        // The manager decides which section of the device list is next; this method passes its
        // array back to Unity unchanged.
        return CastConnectionManager.getInstance().getNextCastDeviceListSection();
    }

    public static void _native_selectCastDevice(String id) {
        Log.d(TAG, "Route selected: " + id);

        initializeIfNeeded();

        CastConnectionManager.getInstance().selectRouteOnMainThread(id);
    }

    public static void _native_setCastVolume(float volume) {
        Log.e(TAG, "Setting volume to: " + volume);

        initializeIfNeeded();

        CastConnectionManager castConnectionManager = CastConnectionManager.getInstance();
        // Guards against init having produced no instance; in that case the volume request is
        // dropped.
        if (castConnectionManager != null) {
            castConnectionManager.setCastVolume(volume);
        }
    }

    public static int _native_get_DeviceCount() {
        // No initializeIfNeeded here, so before any initializing call getInstance may return null
        // and 0 is reported.
        CastConnectionManager castConnectionManager = CastConnectionManager.getInstance();
        if (castConnectionManager != null) {
            // deviceCount is called twice, once for the log and once for the return value.
            Log.e(TAG, "Device count is: " + castConnectionManager.deviceCount());
            return castConnectionManager.deviceCount();
        }
        return 0;
    }

    public static boolean _native_has_foundDevices() {
        CastConnectionManager castConnectionManager = CastConnectionManager.getInstance();
        if (castConnectionManager != null) {
            // Like the device count, this falls back to false when no manager has been created
            // yet.
            return castConnectionManager.hasFoundDevices();
        }
        return false;
    }

    public static boolean _native_has_IsConnectedToApp() {
        CastConnectionManager castConnectionManager = CastConnectionManager.getInstance();
        if (castConnectionManager != null) {
            return castConnectionManager.isConnectedToApp();
        }
        return false;
    }

    public static double _native_getCastVolume() {
        Log.e(TAG, "Getting volume");

        initializeIfNeeded();

        // -1 is returned when no manager exists, which Unity can tell apart from a real volume.
        double volume = -1;
        CastConnectionManager castConnectionManager = CastConnectionManager.getInstance();
        if (castConnectionManager != null) {
            volume = castConnectionManager.getCastVolume();
        }

        return volume;
    }

    /**
     * The Unity callbacks used by the CastConnectionManager to interact with Unity.
     */
    public static void notifyCastDeviceListUpdated() {
        Log.d(TAG, "Notify Routes updated!");
        // The device-list callback carries no data, only an empty string, so Unity must fetch the
        // list itself through _native_getCastDevices.
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }

        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnCastDevicesUpdated", "");
    }

    public static void notifyVolumeChanged(double volume) {
        Log.d(TAG, "Notify volume updated!");
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }

        // The volume travels as text, for example 0.5 becomes "0.5".
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnVolumeUpdated", Double.toString(volume));
    }

    public static void notifyApplicationLaunchedSuccessfully(CastDevice device) {
        Log.d(TAG, "Notified Unity of RD session start.");

        // A null device is checked before the callback name, and either case returns without
        // telling Unity anything.
        if (device == null) {
            Log.d(TAG, "Selected device was null.");
            return;
        }

        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }

        // The device id is the message argument, matching the id Unity passes back to
        // _native_selectCastDevice.
        String id = device.getDeviceId();
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnAppSuccessfullyLaunched", id);
    }

    public static void notifyApplicationLaunchFailed(CastDevice device) {
        Log.d(TAG, "Notified Unity of RD session start.");

        if (device == null) {
            Log.d(TAG, "Selected device was null.");
            return;
        }

        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }

        String id = device.getDeviceId();
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnAppFailedLaunched", id);
    }

    public static void notifyRoomNumberFetched(String roomNumber) {

        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }

        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnRoomNumberFetched", roomNumber);
    }

    public static void notifyPlayServiceUpdateRequired(CastDevice device) {
        Log.d(TAG, "Notified Unity of Play Service update required");

        if (device == null) {
            Log.d(TAG, "Selected device was null.");
            return;
        }

        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }

        String id = device.getDeviceId();
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnPlayServicesUpdateRequired", id);
    }

    public static void notifyAppDisconnected(CastDevice device) {
        Log.d(TAG, "Notified Unity of App disconnection");

        if (device == null) {
            Log.d(TAG, "Selected device was null.");
            return;
        }

        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }

        String id = device.getDeviceId();
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnAppDisconnected", id);
    }

    public static void notifyAppDisconnected(String id) {
        // This overload takes the device id directly and sends it as the message argument.
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnAppDisconnected", id);
    }

    public static void notifyError(final int errorCode, final String errorMessage) {
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }

        // Unity receives code and message joined by a colon, for example 7 and "Timeout" become
        // "7:Timeout".
        final String errorCodeMessage = errorCode + ":" + errorMessage;
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnCastError", errorCodeMessage);
    }

    private static void initializeIfNeeded() {
        // Uses whatever activity Unity currently reports; init runs only while getInstance returns
        // null, so repeated calls do not re-create the manager.
        final Activity activity = UnityPlayer.currentActivity;
        if (CastConnectionManager.getInstance() == null) {
            CastConnectionManager.init(activity);
        }
    }
}
