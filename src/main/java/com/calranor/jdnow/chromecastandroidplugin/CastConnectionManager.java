package com.calranor.jdnow.chromecastandroidplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans for cast devices, connects to the one Unity selects, launches (or joins) the receiver app
 * there and asks it for the room number. Everything it learns goes back to Unity through
 * UnityBridge. The cast work runs on the main thread; the getters may be called from Unity's thread.
 */
public class CastConnectionManager {
    private static final String TAG = "CastConnectionManager";
    // The receiver app's channel; it answers ROOM_NUMBER_REQUEST with the room number.
    private static final String NAMESPACE = "urn:x-cast:com.calranor.dance";
    private static final String ROOM_NUMBER_REQUEST = "roomNumber";
    // Each device takes two entries of a section: its id, then its name.
    private static final int DEVICES_PER_SECTION = 8;

    private static CastConnectionManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final MediaRouter mMediaRouter;
    private final MediaRouter.Callback mMediaRouterCallback = new MediaRouterCallback();
    private MediaRouteSelector mMediaRouteSelector;
    private String mCastAppId;
    private boolean mScanning;

    private List<CastDevice> mDevices = new ArrayList<CastDevice>();
    private int mNextSectionStart;

    private volatile GoogleApiClient mApiClient;
    private CastDevice mSelectedDevice;
    private volatile String mSessionId;
    // set when the client connects only to stop the receiver app
    private boolean mStopOnConnect;
    // last known device volume, -1 until one is known
    private volatile double mVolume = -1;

    private CastConnectionManager(Activity activity) {
        mContext = activity.getApplicationContext();
        mMediaRouter = MediaRouter.getInstance(mContext);
    }

    public static CastConnectionManager getInstance() {
        return sInstance;
    }

    /**
     * Creates the manager once and follows the lifecycle of the Unity activity.
     */
    public static synchronized void init(Activity activity) {
        if (sInstance != null) {
            return;
        }
        sInstance = new CastConnectionManager(activity);
        activity.getApplication().registerActivityLifecycleCallbacks(new UnityActivityLifecycleCallbacks(activity));
    }

    public void setCastAppId(final String appId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (appId.equals(mCastAppId)) {
                    return;
                }
                mCastAppId = appId;
                mMediaRouteSelector = new MediaRouteSelector.Builder()
                        .addControlCategory(CastMediaControlIntent.categoryForCast(appId))
                        .build();
                if (mScanning) {
                    startScan();
                }
            }
        });
    }

    // * scan ***********************************************************************************************

    public void startScanOnMainThread() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        });
    }

    public void stopScanOnMainThread() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "stopScan");
                mMediaRouter.removeCallback(mMediaRouterCallback);
                mScanning = false;
            }
        });
    }

    private void startScan() {
        if (mMediaRouteSelector == null) {
            Log.w(TAG, "Cannot scan without a cast app id.");
            return;
        }
        Log.d(TAG, "startScan");
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        mScanning = true;
        refreshDevices();
        UnityBridge.notifyCastDeviceListUpdated();
    }

    /**
     * Rebuilds the list of devices that can run the cast app; the section cursor starts over.
     */
    private void refreshDevices() {
        List<CastDevice> devices = new ArrayList<CastDevice>();
        if (mMediaRouteSelector != null) {
            for (MediaRouter.RouteInfo route : mMediaRouter.getRoutes()) {
                if (route.isDefault() || !route.matchesSelector(mMediaRouteSelector)) {
                    continue;
                }
                CastDevice device = CastDevice.getFromBundle(route.getExtras());
                if (device != null) {
                    devices.add(device);
                }
            }
        }
        synchronized (this) {
            mDevices = devices;
            mNextSectionStart = 0;
        }
    }

    public synchronized int deviceCount() {
        return mDevices.size();
    }

    public synchronized boolean hasFoundDevices() {
        return !mDevices.isEmpty();
    }

    /**
     * The next DEVICES_PER_SECTION devices as { id, name, id, name, ... }. After the last section an
     * empty array marks the end, and the next call starts from the first device again.
     */
    public synchronized String[] getNextCastDeviceListSection() {
        if (mNextSectionStart >= mDevices.size()) {
            mNextSectionStart = 0;
            return new String[0];
        }
        int end = Math.min(mDevices.size(), mNextSectionStart + DEVICES_PER_SECTION);
        String[] section = new String[(end - mNextSectionStart) * 2];
        for (int i = mNextSectionStart; i < end; i++) {
            CastDevice device = mDevices.get(i);
            section[(i - mNextSectionStart) * 2] = device.getDeviceId();
            section[(i - mNextSectionStart) * 2 + 1] = device.getFriendlyName();
        }
        mNextSectionStart = end;
        return section;
    }

    // * connection ***********************************************************************************

    public void selectRouteOnMainThread(final String id) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CastDevice device = null;
                synchronized (CastConnectionManager.this) {
                    for (CastDevice candidate : mDevices) {
                        if (candidate.getDeviceId().equals(id)) {
                            device = candidate;
                        }
                    }
                }
                if (device == null) {
                    Log.w(TAG, "No cast device with id " + id);
                    UnityBridge.notifyError(CommonStatusCodes.ERROR, "No cast device with id " + id);
                    return;
                }
                terminateSession();
                mSessionId = null;
                connect(device, false);
            }
        });
    }

    private void connect(CastDevice device, boolean stopOnly) {
        Log.d(TAG, "connect to " + device + (stopOnly ? " to stop the app" : ""));
        mSelectedDevice = device;
        mStopOnConnect = stopOnly;
        ClientCallbacks callbacks = new ClientCallbacks();
        Cast.CastOptions options = Cast.CastOptions.builder(device, callbacks.castListener).build();
        GoogleApiClient client = new GoogleApiClient.Builder(mContext)
                .addApi(Cast.API, options)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(callbacks)
                .build();
        callbacks.client = client;
        mApiClient = client;
        client.connect();
    }

    private void launchApplication(final GoogleApiClient client) {
        final CastDevice device = mSelectedDevice;
        LaunchOptions launchOptions = new LaunchOptions();
        // a receiver app that already runs is joined
        launchOptions.setRelaunchIfRunning(false);
        Cast.CastApi.launchApplication(client, mCastAppId, launchOptions).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
            @Override
            public void onResult(Cast.ApplicationConnectionResult result) {
                if (client != mApiClient) {
                    return;
                }
                Status status = result.getStatus();
                if (!status.isSuccess()) {
                    Log.w(TAG, "Launching the receiver app failed: " + status);
                    disconnectClient();
                    UnityBridge.notifyApplicationLaunchFailed(device);
                    UnityBridge.notifyError(status.getStatusCode(), "Could not launch the receiver app");
                    return;
                }
                mSessionId = result.getSessionId();
                Log.d(TAG, "Receiver app " + result.getApplicationMetadata().getName() + (result.getWasLaunched() ? " launched" : " joined"));
                try {
                    Cast.CastApi.setMessageReceivedCallbacks(client, NAMESPACE, new Cast.MessageReceivedCallback() {
                        @Override
                        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
                            Log.d(TAG, "Room number received: " + message);
                            UnityBridge.notifyRoomNumberFetched(message);
                        }
                    });
                    Cast.CastApi.sendMessage(client, NAMESPACE, ROOM_NUMBER_REQUEST);
                } catch (IOException e) {
                    Log.e(TAG, "Could not open the message channel", e);
                    UnityBridge.notifyError(CommonStatusCodes.NETWORK_ERROR, "Could not open the message channel");
                }
                mVolume = Cast.CastApi.getVolume(client);
                UnityBridge.notifyApplicationLaunchedSuccessfully(device);
                UnityBridge.notifyVolumeChanged(mVolume);
            }
        });
    }

    public boolean isConnectedToApp() {
        GoogleApiClient client = mApiClient;
        if (client == null || !client.isConnected() || mSessionId == null) {
            return false;
        }
        try {
            return Cast.CastApi.getApplicationMetadata(client) != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Ends this sender's session: it leaves the receiver app, which keeps running, and
     * disconnects. The device and session are remembered so that the app can still be stopped.
     */
    public void terminateSession() {
        GoogleApiClient client = mApiClient;
        if (client == null) {
            return;
        }
        Log.d(TAG, "terminateSession");
        if (client.isConnected() && mSessionId != null) {
            try {
                Cast.CastApi.removeMessageReceivedCallbacks(client, NAMESPACE);
            } catch (IOException e) {
                Log.e(TAG, "Could not close the message channel", e);
            }
            Cast.CastApi.leaveApplication(client);
        }
        disconnectClient();
    }

    public void terminateSessionOnMainThread() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                terminateSession();
            }
        });
    }

    /**
     * Stops the receiver app launched last, connecting to its device again if the session was
     * terminated. A launch still under way is given up.
     */
    public void stopApplicationOnMainThread() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                GoogleApiClient client = mApiClient;
                if (client != null && mSessionId == null) {
                    Log.d(TAG, "Giving up the launch on " + mSelectedDevice);
                    mSelectedDevice = null;
                    disconnectClient();
                } else if (client != null && client.isConnected()) {
                    stopApplication(client);
                } else if (client != null) {
                    mStopOnConnect = true;
                } else if (mSessionId != null && mSelectedDevice != null) {
                    connect(mSelectedDevice, true);
                } else {
                    Log.d(TAG, "No receiver app to stop.");
                }
            }
        });
    }

    private void stopApplication(final GoogleApiClient client) {
        final CastDevice device = mSelectedDevice;
        final String sessionId = mSessionId;
        Log.d(TAG, "stopApplication " + sessionId);
        try {
            Cast.CastApi.removeMessageReceivedCallbacks(client, NAMESPACE);
        } catch (IOException e) {
            Log.e(TAG, "Could not close the message channel", e);
        }
        Cast.CastApi.stopApplication(client, sessionId).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                client.disconnect();
                if (status.isSuccess()) {
                    UnityBridge.notifyAppDisconnected(device);
                } else {
                    Log.w(TAG, "Stopping the receiver app failed: " + status);
                }
            }
        });
        mSessionId = null;
        mSelectedDevice = null;
        mApiClient = null;
    }

    private void disconnectClient() {
        GoogleApiClient client = mApiClient;
        mApiClient = null;
        if (client != null) {
            client.disconnect();
        }
    }

    // * volume *****************************************************************************************

    public void setCastVolume(final double volume) {
        mVolume = volume;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                GoogleApiClient client = mApiClient;
                if (client == null || !client.isConnected()) {
                    return;
                }
                try {
                    Cast.CastApi.setVolume(client, volume);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to set the volume", e);
                    UnityBridge.notifyError(CommonStatusCodes.ERROR, "Failed to set the volume: " + e.getMessage());
                }
            }
        });
    }

    public double getCastVolume() {
        return mVolume;
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    // * callbacks ***************************************************************************************

    private class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "Route added: " + route.getName());
            refreshDevices();
            UnityBridge.notifyCastDeviceListUpdated();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "Route removed: " + route.getName());
            refreshDevices();
            UnityBridge.notifyCastDeviceListUpdated();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshDevices();
            UnityBridge.notifyCastDeviceListUpdated();
        }
    }

    /**
     * Callbacks of one client; those of a client that is no longer the current one are ignored.
     */
    private class ClientCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        GoogleApiClient client;

        final Cast.Listener castListener = new Cast.Listener() {
            @Override
            public void onApplicationDisconnected(int statusCode) {
                if (client != mApiClient) {
                    return;
                }
                Log.d(TAG, "Receiver app disconnected, status " + statusCode);
                CastDevice device = mSelectedDevice;
                mSessionId = null;
                disconnectClient();
                UnityBridge.notifyAppDisconnected(device);
            }

            @Override
            public void onVolumeChanged() {
                if (client != mApiClient) {
                    return;
                }
                mVolume = Cast.CastApi.getVolume(client);
                UnityBridge.notifyVolumeChanged(mVolume);
            }
        };

        @Override
        public void onConnected(Bundle connectionHint) {
            if (client != mApiClient) {
                return;
            }
            Log.d(TAG, "Connected to " + mSelectedDevice);
            if (mStopOnConnect) {
                stopApplication(client);
            } else {
                launchApplication(client);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "Connection suspended, cause " + cause);
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            if (client != mApiClient) {
                return;
            }
            Log.w(TAG, "Connection failed: " + result);
            CastDevice device = mSelectedDevice;
            mApiClient = null;
            if (mStopOnConnect) {
                // the receiver app could not be reached to be stopped
                mSessionId = null;
                mSelectedDevice = null;
            } else if (result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                UnityBridge.notifyPlayServiceUpdateRequired(device);
            } else {
                UnityBridge.notifyApplicationLaunchFailed(device);
                UnityBridge.notifyError(result.getErrorCode(), "Could not connect to " + device.getFriendlyName());
            }
        }
    }
}
