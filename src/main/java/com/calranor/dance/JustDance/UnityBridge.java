package com.calranor.dance.JustDance;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.unity3d.player.UnityPlayer;

/**
 * Static methods called from Unity, and notifications sent back to the
 * registered Unity game object.
 */
public class UnityBridge {

    /**
     * Class TAG for logging.
     */
    private static final String TAG = "UnityBridge";

    /**
     * Name of the game object (usually a script) registered as the message callback
     */
    private static String sCallbackGameObjectName;

    /**
     * Gets the number of available Routes
     */
    public static int _native_get_DeviceCount() {
        // Delegates to the helper singleton; nothing is cached here.
        final int deviceCount = ChromecastHelper.getInstance().getDeviceCount();
        return deviceCount;
    }

    /**
     * Callback from Unity to chromecast
     *
     * @return if app is connected to chromecast
     */
    public static boolean _native_has_IsConnectedToApp() {
        return ChromecastHelper.getInstance().isAppConnected();
    }

    /**
     * Fetches device info about our available devices; currently always null.
     */
    public static String[] _native_getCastDevices() {
        Log.d(TAG, "Fetching routes.");
        String[] deviceInfo = null;
        return deviceInfo;
    }

    public static String[] _native_getselectedCastDevice() {
        Log.d(TAG, "Chromecast _native_getselectedCastDevice.");
        String[] deviceInfo = new String[2];
        deviceInfo[0] = "test";
        deviceInfo[1] = "sfdsf";
        return deviceInfo;
    }

    public static String _native_get_SelectedCastDeviceName() {
        return ChromecastHelper.getInstance().getDeviceName();
    }

    /**
     * Returns TRUE if one or more cast devices were found.
     */
    public static boolean _native_has_foundDevices() {
        // True only for a count of at least one; zero gives false.
        boolean hasDevices = ChromecastHelper.getInstance().getDeviceCount() > 0;
        return hasDevices;
    }


    public static void _native_switch_android_app_icon(String prevIcon, String nextIcon) {
        // String.valueOf turns a null icon name into "null", so prev and next are never null when
        // passed to the helper.
        String prev = String.valueOf(prevIcon);
        Log.d(TAG, prev.length() != 0 ? "[ICONSWITCH] Android app icon prev ::: " + prev
                : "[ICONSWITCH] Android app icon prev :: ");
        String next = String.valueOf(nextIcon);
        Log.d(TAG, next.length() != 0 ? "[ICONSWITCH] Android app icon ::: " + next
                : "[ICONSWITCH] Android app icon :: ");
        ChromecastHelper.getInstance().switchAppIcon(prev, next);
    }

    /**
     * Starts scanning: sets the receiver app id and the callback game object
     */
    public static void _native_startScan(String castAppId, String gameObjectCallbackName) {
        // A null app id becomes the text "null" rather than null.
        String appId = String.valueOf(castAppId);
        Log.d(TAG, "CHROME_CAST " + "StartScan. Setting the cast app id to " + appId);
        // Makes sure the cast manager exists before the receiver id is set below.
        initializeIfNeeded();
        // Every notify method drops its event until this name is set; each new scan replaces the
        // previous name.
        sCallbackGameObjectName = gameObjectCallbackName;
        ChromecastHelper.getInstance().setChromecastReceiverAppId(appId);
        UnityBridge._native_get_DeviceCount();
    }

    /**
     * Logs the requested volume; the volume is not applied
     */
    public static void _native_setCastVolume(float volume) {
        Log.e(TAG, "Setting volume to: " + volume);
        initializeIfNeeded();
    }

    /**
     * Returns -1, the volume of the Cast Device is not read
     */
    public static double _native_getCastVolume() {
        Log.e(TAG, "Getting volume");
        initializeIfNeeded();
        return -1;
    }

    /**
     * Logs the selected Route name
     */
    public static void _native_selectCastDevice(String routeName) {
        Log.d(TAG, "Route selected: " + routeName);
    }

    /**
     * Stops the remote display session
     */
    public static void _native_stopRemoteSession() {
        Log.d(TAG, "Stopping the current remote  session as requested by Unity.");
        ChromecastHelper.getInstance().stopRemoteSession();
    }

    /**
     * Initializes the cast connection manager if needed
     */
    public static void _native_teardownRemoteSession() {
        Log.d(TAG, "Stopping the remote display service as requested by Unity");
        initializeIfNeeded();
    }

    public static void _native_show_ChromeCastDialog() {
        ChromecastHelper.getInstance().showCastDialog();
    }

    public static void _native_show_ChromecastButton() {
        ChromecastHelper.getInstance().showChromecastButton();
    }

    public static void _native_hide_ChromecastButton() {
        ChromecastHelper.getInstance().hideChromecastButton();
    }

    private static void initializeIfNeeded() {
        Activity activity = UnityPlayer.currentActivity;
        // The manager is created only when getInstance returns null; later calls reuse the
        // existing one.
        if (CastConnectionManager.getInstance() == null) {
            // Uses Unity's current activity at the moment of the first call.
            CastConnectionManager.init(activity);
        }
    }

    /**
     * Notifies the unity-app of disconnection
     */
    public static void notifyAppDisconnected() {
        Log.d(TAG, "Notified Unity of App disconnection");
        // With no registered name there is no target object, so the event is dropped with a
        // warning, not queued.
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }
        // The payload is empty; the callback name alone carries the meaning.
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnAppDisconnected", "");
    }

    /**
     * Notifies the unity-app of volume update
     */
    public static void notifyVolumeChanged(double volume) {
        Log.d(TAG, "Notify volume updated!");
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }
        // Double.toString formats the volume, so 0.5 is sent as "0.5" and must be parsed back on
        // the Unity side.
        String message = Double.toString(volume);
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnVolumeUpdated", message);
    }

    public static void notifyCastDeviceListUpdated() {
        Log.d(TAG, "Notify Routes updated!");
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnCastDevicesUpdated", "");
    }

    /**
     * Notifies the unity-app of play service update requirement
     */
    public static void notifyPlayServiceUpdateRequired(CastDevice device) {
        Log.d(TAG, "Notified Unity of Play Service update required");
        // The device is checked before the callback name because its id is the message payload.
        if (device == null) {
            Log.d(TAG, "Selected device was null.");
            return;
        }
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }
        String deviceId = device.getDeviceId();
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnPlayServicesUpdateRequired", deviceId);
    }

    /**
     * Notifies the unity-app of a room number successfully fetched
     */
    public static void notifyRoomNumberFetched(String roomNumber) {
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }
        // The room number is sent unchanged as the message text.
        String deviceId = roomNumber;
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnRoomNumberFetched", deviceId);
    }

    public static void showCastConnectingPopup() {
        Log.d(TAG, "Chromecast showCastConnectingPoup");
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }
        String deviceId = "testes";
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnStartChromecastSession", deviceId);

    }
    /**
     * Notifies the unity-app of remote display session start
     *
     * @param device The selected device for the remote display session
     */
    public static void notifyApplicationLaunchedSuccessfully(CastDevice device) {
        Log.d(TAG, "Notified Unity of RD session start.");
        if (device == null) {
            Log.d(TAG, "Selected device was null.");
            return;
        }

        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }
        String deviceId = device.getDeviceId();
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnAppSuccessfullyLaunched", deviceId);
    }

    /**
     * Notifies the unity-app that the application failed to launch
     *
     * @param device The selected device for the remote display session
     */
    public static void notifyApplicationLaunchFailed(CastDevice device) {
        Log.d(TAG, "Notified Unity of RD session start.");
        if (device == null) {
            Log.d(TAG, "Selected device was null.");
        }
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnAppFailedLaunched", "");
    }

    /**
     * Notifies the unity-app of remote display session error
     */
    public static void notifyError(int errorCode, String errorMessage) {
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }
        // Code and message are joined by a colon, so 7 and "timeout" give "7:timeout"; a null
        // message gives "7:null".
        String message = errorCode + ":" + errorMessage;
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnCastError", message);
    }
}
