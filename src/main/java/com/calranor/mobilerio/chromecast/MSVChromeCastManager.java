/*
 * Finds Chromecast routes, connects to one, launches or joins the receiver app on it, and
 * exchanges string messages over a fixed namespace. Scanning registers MediaRouterCallback, which
 * fills routeInfoList and reports devices coming and going. connectDevice builds a
 * GoogleApiClient, and its onConnected runs startApplication. That method's success handler
 * registers this object for messages and sends "roomNumber", and the reply reaches the callback as
 * roomNumberReceived. apiClient, selectedDevice and selectedRouteInfo are the shared connection
 * state, and setSelectedDevice(null) clears them together on disconnect, stop and failure.
 */
package com.calranor.mobilerio.chromecast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.util.Log;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.Cast.ApplicationConnectionResult;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MSVChromeCastManager implements Cast.MessageReceivedCallback {
	private static final String TAG = MSVChromeCastManager.class.getSimpleName();
	private String applicationId;
	private String applicationName;
	private String namespace;
	private String sessionID;

	private MSVChromeCastManagerCallback chromeCastMangerCallback; 

	private Context savedContext;

	private CastDevice selectedDevice = null;
	private RouteInfo selectedRouteInfo = null;
	private MediaRouter mediaRouter; 
	private MediaRouteSelector mediaRouteSelector;
	private MediaRouter.Callback mediaRouterCallback;
	private GoogleApiClient apiClient;

	private ConnectionCallbacks connectionCallbacks;
	private ConnectionFailedListener connectionFailedListener;

	/**
	 * Last volume read from or sent to the receiver, as the Cast API's 0.0 to 1.0 fraction.
	 */
	private double volume = 0;

	private List<RouteInfo> routeInfoList = new ArrayList<RouteInfo>();

	/**
	 * Needs MSVBaseActivity's current activity, but keeps only its application context. The
	 * selector matches routes that support the app's cast category or live video.
	 */
	public MSVChromeCastManager(String chromeCastApplicationId, MSVChromeCastManagerCallback callback) {
		Log.d(TAG, "initWithContext");

		applicationId = chromeCastApplicationId;
		chromeCastMangerCallback = callback;

		savedContext = MSVBaseActivity.getActivity().getApplicationContext();

		mediaRouter = MediaRouter.getInstance(savedContext);
		mediaRouterCallback = new MediaRouterCallback();

		mediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent
						      .categoryForCast(applicationId))
						  .addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
						  .build();

		namespace = savedContext.getString(R.string.chromecast_namespace);
	}

	/**
	 * Rebuilds the selector with only this app's cast category, dropping live video; the new
	 * selector takes effect at the next startScan.
	 */
	public void createNewSelector(String chromeCastApplicationId) {
		applicationId = chromeCastApplicationId;
		mediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent
					      .categoryForCast(applicationId))
					  .build();

	}

	/**
	 * Reads from the receiver only when a client exists; otherwise returns the cached value, which
	 * is 0 before any connection.
	 */
	public double getVolume() {
		if (apiClient != null) {
			volume = Cast.CastApi.getVolume(apiClient);
		}
		return volume;
	}
	
	/**
	 * With no client the call is ignored and the cached value stays unchanged. Send errors are
	 * logged, not thrown, after the cache already holds the new value.
	 */
	public void setVolume(double volume) {
		if (apiClient != null) {
			this.volume = volume;
			try {
				Cast.CastApi.setVolume(apiClient, this.volume);
			} catch (Exception e) {
				Log.e(TAG, "Failed to set volume",e);
			}
		}
	}

	public String currentDeviceName() {
		return (selectedDevice == null ? "" : selectedDevice.getFriendlyName());
	}

	public String currentApplicationName() {
		return applicationName;
	}

	/**
	 * True only if a client exists and the receiver returns application metadata. The null-pointer
	 * and illegal-state exceptions are caught, logged and yield false.
	 */
	public boolean isConnectedToApp() {
		boolean retVal = false;
		if (apiClient != null) {
			try
			{
				ApplicationMetadata applicationMetadata = Cast.CastApi.getApplicationMetadata(apiClient);
				if (applicationMetadata != null)
				{
					retVal = true;
				}
			}
			catch (NullPointerException nulle)
			{
				Log.e(TAG, "Cast.CastApi.getApplicationMetadata is null", nulle);
			}
			catch (IllegalStateException stateE)
			{
				Log.e(TAG, "Cast.CastApi.getApplicationMetadata called while not connected", stateE);
			}

		}

		return retVal;
	} 

	/**
	 * Active scanning continues until stopScan removes the callback; routes that are found arrive
	 * through MediaRouterCallback.
	 */
	public void startScan() {
		Log.d(TAG, "scan");

		mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
	}

	/**
	 * After the list is cleared, hasFoundDevices and deviceCount read zero until routes are
	 * reported again.
	 */
	public void stopScan() {
		Log.d(TAG, "stopScan");

		mediaRouter.removeCallback(mediaRouterCallback);
		routeInfoList.clear();
	}

	/**
	 * Tears down any existing session first, so only one client exists at a time, and a null route
	 * returns after that teardown. The new client uses castClientListener and logs verbosely
	 * outside release mode. connect() is asynchronous, and the flow continues in
	 * ConnectionCallbacks or ConnectionFailedListener.
	 */
	public void connectDevice(RouteInfo device) {
		if (apiClient != null)
		{
			disconnectFromApplication();
		}

		if (device == null) {
			Log.d(TAG, "RouteInfo should not be null??");
			return;
		}
		else {
			Log.d(TAG, "connectApiClient index: " + device.getName());
		}

		setSelectedDevice(device);

		try {
			if (selectedDevice != null) {
				connectionCallbacks = new ConnectionCallbacks();
				connectionFailedListener = new ConnectionFailedListener();

				Cast.CastOptions.Builder apiOptionsBuilder = 
						Cast.CastOptions.builder(selectedDevice, castClientListener).setVerboseLoggingEnabled(!MSVApplication.isInReleaseMode());

				apiClient = new GoogleApiClient.Builder(savedContext)
		            .addApi(Cast.API, apiOptionsBuilder.build())
		            .addConnectionCallbacks(connectionCallbacks)
		            .addOnConnectionFailedListener(connectionFailedListener)
		            .build();

				apiClient.connect();
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Failed launchReceiver", e);
		}
	}

	/**
	 * If the receiver reports no application status, the app is launched without relaunching;
	 * otherwise the running app is joined. Both paths share resultCallBack.
	 */
	private void startApplication() {
		Log.d(TAG, "startApplication");

		try {
			ResultCallback<ApplicationConnectionResult> resultCallBack =
					new ResultCallback<ApplicationConnectionResult>() {
			@Override
			public void onResult(ApplicationConnectionResult result) {
				Status status = result.getStatus();
				Log.d(TAG, "ApplicationConnectionResultCallback.onResult: statusCode" +
				status.getStatusCode());
				// On success this stores the name and session id, listens on the namespace and
				// sends "roomNumber" to ask for the room. On failure it clears the selection and
				// client, dismisses the current popup and reports the error.
				if (status.isSuccess())
				{
					ApplicationMetadata applicationMetaData = result.getApplicationMetadata();
					Log.d(TAG, "application name: " + applicationMetaData.getName() + ", status: " +
					                result.getApplicationStatus() + ", wasLaunched: " +
					                result.getWasLaunched());
					applicationName = applicationMetaData.getName();

					sessionID = result.getSessionId();

					try {
						Cast.CastApi.setMessageReceivedCallbacks(apiClient, namespace, MSVChromeCastManager.this);
					} catch (IOException e) {
						Log.e(TAG, "Exception while creating channel", e);
					}

					sendMessage("roomNumber");
				} else {
					setSelectedDevice(null);
					MSVBaseActivity.getActivity().dismissCurrentPopup();
					chromeCastMangerCallback.chromecastConnectionFailed("Could not launch on Chromecast");
				}
			}};

				if (Cast.CastApi.getApplicationStatus(apiClient) == null) {
					LaunchOptions launchOptions = new LaunchOptions();
					launchOptions.setRelaunchIfRunning(false);
				Cast.CastApi.launchApplication(apiClient, applicationId, launchOptions)
						.setResultCallback(resultCallBack);
			}
			else
			{
				Cast.CastApi.joinApplication(apiClient, applicationId).setResultCallback(resultCallBack);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to launch application", e);
		}
	}

	/**
	 * Does nothing without a client, and a failed delivery is only logged, so callers are never
	 * told of it.
	 */
	public void sendMessage(String message) {
		Log.d(TAG, "send message");

		if (apiClient != null) {
			try {
				Cast.CastApi.sendMessage(apiClient, namespace, message)
						.setResultCallback(
								new ResultCallback<Status>() {
									@Override
									public void onResult(Status result) {
											if (!result.isSuccess()) {
												Log.e(TAG, "Sending message failed" );
											}
									 }
								});
			} catch (Exception e) {
				Log.e(TAG, "Exception while sending message", e);
			}
		}
	}

	/**
	 * Every message on the namespace is passed on unchanged as a room number.
	 */
	@Override
	public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
		Log.i("RIO", message);
		chromeCastMangerCallback.roomNumberReceived(message);
	}

	/**
	 * Stops the receiver app for the stored session, whereas disconnectFromApplication leaves it
	 * running. The stop result is only logged because disconnect follows at once. The selection
	 * and client are cleared even when no connection was active.
	 */
	public void stopApplication() {
		if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
			try {
				Cast.CastApi.removeMessageReceivedCallbacks(apiClient, namespace);

				Cast.CastApi.stopApplication(apiClient, sessionID).setResultCallback(
						new ResultCallback< Status >() {
		
							@Override
							public void onResult(Status result) {
							if (!result.isSuccess()) {
								Log.d(TAG, "stopApplication -> onResult: stopping application failed statusCode: " +
								           String.valueOf(result.getStatusCode()));
							}
							else {
								Log.d(TAG, "stopApplication -> onResult Stopped application successfully");
							}
						}
		
					}
				);
			
				apiClient.disconnect();
			} catch (Exception e) {
				Log.e(TAG, "Exception while removing channel", e);
			}
		}

		setSelectedDevice(null);
		apiClient = null;
	}

	/**
	 * leaveApplication needs a connected client, so a client that is still connecting is only
	 * disconnected.
	 */
	public void disconnectFromApplication() {
		if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting()))
		{
			try {
				Cast.CastApi.removeMessageReceivedCallbacks(apiClient, namespace);

				if (apiClient.isConnected()) {
					Cast.CastApi.leaveApplication(apiClient);
				}
				
				apiClient.disconnect();
			} catch (Exception e) {
				Log.e(TAG, "Exception while removing channel", e);
			}
		}

		setSelectedDevice(null);
		apiClient = null;
	}

	/**
	 * Returns a copy, so later route callbacks do not change the caller's list; the RouteInfo
	 * objects themselves are shared.
	 */
	public List<RouteInfo> getDevices() {
		List<RouteInfo> srcList = routeInfoList;
		List<RouteInfo> clonedList = new ArrayList<RouteInfo>(routeInfoList.size());
		for( int i=0; i<srcList.size(); i++ )
			clonedList.add(srcList.get(i));
		return clonedList;
	}

	public boolean hasFoundDevices() {
		return (routeInfoList.size() > 0);
	}

	public int deviceCount() {
		return routeInfoList.size();
	}

	/**
	 * The selection and client are always cleared; only status codes other than 0, 15 and 2004 are
	 * reported as failures.
	 */
	private final Cast.Listener castClientListener = new Cast.Listener() {
		@Override
		public void onApplicationDisconnected(int statusCode) {
			Log.d(TAG, "application has stopped");
			setSelectedDevice(null);

			if (statusCode != 0 && statusCode != 15 && statusCode != 2004) {
				chromeCastMangerCallback.chromecastConnectionFailed("disconnect statuscode: " + Integer.toString(statusCode));
			}
		}

		@Override
		public void onVolumeChanged()
		{
		}
	};

	/**
	 * Disconnects set apiClient to null, so a connection that completes after one is ignored. The
	 * broadcast is sent right after the launch or join request, before its result arrives.
	 */
	private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
		@Override
		public void onConnected(Bundle connectionHint) {
			Log.d(TAG, "onConnected");

			if (apiClient == null) {
				// The client was released before the connection completed.
				Log.d(TAG, "onConnected: mApiClient=null");
				return;
			}

			startApplication();

			LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(new Intent("didConnectToChromecast"));
		}

		/**
		 * Only hides the cast icon; the client and the selection are kept.
		 */
		@Override
		public void onConnectionSuspended(int cause) {
			Log.d(TAG, "onConnectionSuspended");
			MSVBaseActivity.getActivity().setChromecastIconVisible(false);
		}
	}

	private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Log.e(TAG, "onConnectionFailed ");
			setSelectedDevice(null);
			chromeCastMangerCallback.chromecastConnectionFailed(result.toString());
		}
	}

	private void disconnectApiClient() {
		Log.d(TAG, "disconnectApiClient");
		if (apiClient != null) {
			apiClient.disconnect();
			apiClient = null;
		}
	}

	/**
	 * A non-null route takes its CastDevice from the route extras and disconnects any existing
	 * client, so connectDevice must build a new one afterwards. Null disconnects the client, hides
	 * the icon only if a device was selected, and clears both fields.
	 */
	private void setSelectedDevice(RouteInfo device) {
		Log.d(TAG, "setSelectedDevice: " + device);
		if (device != null) {
			selectedDevice = CastDevice.getFromBundle(device.getExtras());
			selectedRouteInfo = device;
			try {
				disconnectApiClient();
			}
			catch (IllegalStateException e) {
				Log.w(TAG, "Exception while connecting API client", e);
			}
		}
		else
		{
			if (apiClient != null) {
				disconnectApiClient();
			}
			if (selectedDevice != null) {
				MSVBaseActivity.getActivity().setChromecastIconVisible(false);
			}
			selectedDevice = null;
			selectedRouteInfo = null;
		}
	}

	/**
	 * Default routes are skipped; each other added or removed route updates routeInfoList and
	 * notifies the callback.
	 */
	public class MediaRouterCallback extends MediaRouter.Callback {

		@Override
		public void onRouteAdded(MediaRouter router, RouteInfo info) {
			if (!info.isDefault()) {
				Log.d(TAG, "Chromecast - Found device: " + info.getName());
				routeInfoList.add(info);

				chromeCastMangerCallback.chromecastDidComeOnline();
			}
		}

		@Override
		public void onRouteRemoved(MediaRouter router, RouteInfo info) {
			if (!info.isDefault()) {
				Log.d(TAG, "Chromecast - Removed device: " + info.getName());
				routeInfoList.remove(info);
				chromeCastMangerCallback.chromecastDidGoOffline();
			}
		}
	}
}
