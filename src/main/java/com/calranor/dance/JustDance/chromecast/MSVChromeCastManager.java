/*
 * Wraps the Cast SDK and the support MediaRouter so the app can find Cast devices, connect to one,
 * run or join the receiver app whose id is given at construction, and exchange string messages on
 * one namespace. Discovery runs between startScan and stopScan and reports devices through
 * MSVChromeCastManagerCallback. connectDevice builds a GoogleApiClient, and its onConnected
 * callback launches or joins the receiver app. A successful result registers this object for
 * messages and sends a first message, and replies arrive in onMessageReceived. apiClient,
 * selectedDevice and selectedRouteInfo are shared state: setSelectedDevice and the stop,
 * disconnect and failure paths clear them.
 */
package com.calranor.dance.JustDance.chromecast;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MSVChromeCastManager implements Cast.MessageReceivedCallback
{
  // * consts *****************************************************************************************************************************
  // ***************************************************************************************************************************************

  private static final String TAG = MSVChromeCastManager.class.getSimpleName();
  // * members declaration ****************************************************************************************************************
  // ***************************************************************************************************************************************

  // the application id is received from the app
  private String applicationId;
  /**
   * Application context taken once in the constructor. It is used for the MediaRouter, the
   * GoogleApiClient builder and the namespace string lookup.
   */
  private Context savedContext;

  /**
   * selectedDevice is read from the route's extras bundle. It and selectedRouteInfo are set and
   * cleared together in setSelectedDevice.
   */
  private CastDevice selectedDevice = null;
  private MediaRouter.RouteInfo selectedRouteInfo = null;

  private MediaRouter mediaRouter;
  private MediaRouter.Callback mediaRouterCallback;
  private MediaRouteSelector mediaRouteSelector;

  /**
   * Non-null from connectDevice until a stop, disconnect or failure path nulls it. onConnected
   * treats a null here as a sign that a disconnect happened in between.
   */
  private GoogleApiClient apiClient;
  private ConnectionFailedListener connectionFailedListener;
  private ConnectionCallbacks connectionCallbacks;

  private String applicationName;
  /**
   * Set when the receiver app launch or join succeeds; stopApplication passes it to stop that
   * session.
   */
  private String sessionID;
  /**
   * One namespace serves for sending, for registering the message callback and for removing it.
   */
  private String namespace;

  // volume of the device (from 0 to 1)
  private double volume = 0;

  private MSVChromeCastManagerCallback chromeCastMangerCallback;

  // * life cycle *************************************************************************************************************************
  // ***************************************************************************************************************************************

  public MSVChromeCastManager(String applicationId, MSVChromeCastManagerCallback chromecastCallBack)
  {
    Log.d(TAG, "initWithContext. AppId: " + applicationId);
    this.applicationId = applicationId;
    this.chromeCastMangerCallback = chromecastCallBack;

    // Construction reads the current activity from MSVBaseActivity, so one must be available at
    // that moment.
    this.savedContext = MSVBaseActivity.getActivity().getApplicationContext();

    mediaRouter = MediaRouter.getInstance(savedContext);
    // The same callback instance is passed to addCallback and removeCallback, which is what lets
    // startScan and stopScan pair up.
    mediaRouterCallback = new MediaRouterCallback();

    // we also need to check for live video
    mediaRouteSelector = new MediaRouteSelector.Builder()
      .addControlCategory(CastMediaControlIntent.categoryForCast(this.applicationId))
      .addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
      .build();

    namespace = savedContext.getString(R.string.chromecast_namespace);
  }

  // * methods ****************************************************************************************************************************
  // ***************************************************************************************************************************************

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * Method to control the volume of the device (from 0 to 1)
   */
  public double getVolume()
  {
    // The live device volume, in the range 0 to 1, is cached in volume. Without apiClient, the
    // cached value is returned.
    if (apiClient != null)
    {
      volume = Cast.CastApi.getVolume(apiClient);
    }
    return volume;
  }

  public void setVolume(double value)
  {
    // The value is stored and forwarded only while apiClient exists; otherwise the call is
    // ignored. A failed Cast call is logged and swallowed, and the cached volume still holds the
    // requested value.
    if (apiClient != null)
    {
      this.volume = value;
      try
      {
        Cast.CastApi.setVolume(apiClient, this.volume);
      }
      catch (Exception e)
      {
        Log.e(TAG, "Failed to set volume", e);
      }
    }
  }

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * Returns the name of the selected device
   */
  public String currentDeviceName()
  {
    // Returns an empty string, not null, when nothing is selected.
    return selectedDevice == null ? "" : selectedDevice.getFriendlyName();
  }

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * Returns the name of the application
   */
  public String currentApplicationName()
  {
    // Null until the first successful launch or join, and not cleared on disconnect.
    return applicationName;
  }

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * Returns true if we are currently connected to an application on a chromecast device
   */
  public boolean isConnectedToApp()
  {
    boolean isConnected = false;

    if (apiClient != null)
    {
      try
      {
        // Connected means the client returns application metadata. Any exception from that call is
        // logged and counts as not connected.
        isConnected = Cast.CastApi.getApplicationMetadata(apiClient) != null;
      }
      catch (Exception e)
      {
        Log.e(TAG, "Cast.CastApi.getApplicationMetadata is null", e);
      }
    }

    return isConnected;
  }

  // * CC lib methods *********************************************************************************************************************
  // ***************************************************************************************************************************************
  
  /*
   * Tells the chromeCast manager to start the scan callbacks.
   */
  public void startScan()
  {
    Log.d(TAG, "scan");
    // 4: request discovery
    mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, 4);
  }

  /*
   * Tells the chromeCast manager to stop the scan callbacks.
   */
  public void stopScan()
  {
    Log.d(TAG, "stopScan");
    mediaRouter.removeCallback(mediaRouterCallback);
  }

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * Connect to a device
   * 
   * @param routeInfo
   *          : the device
   */
  public void connectDevice(MediaRouter.RouteInfo routeInfo)
  {
    if (apiClient != null)
    {
      // Any existing client is torn down first (leave the app, disconnect, clear the selection),
      // so only one client exists at a time.
      disconnectFromApplication();
    }

    if (routeInfo == null)
    {
      Log.d(TAG, "RouteInfo should not be null??");
    }
    else
    {
      Log.d(TAG, "connectApiClient index: " + routeInfo.getName());
      // Selecting the route also disconnects any apiClient still present before the new one is
      // built.
      setSelectedDevice(routeInfo);

      try
      {
        // If no CastDevice was read from the route, no client is built and the call ends here.
        if (selectedDevice != null)
        {
          connectionCallbacks = new ConnectionCallbacks();
          connectionFailedListener = new ConnectionFailedListener();
          Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(selectedDevice, castClientListener);
          apiClient =
            new GoogleApiClient.Builder(savedContext)
              .addApi(Cast.API, apiOptionsBuilder.build())
              .addConnectionCallbacks(connectionCallbacks)
              .addOnConnectionFailedListener(connectionFailedListener)
              .build();

          // connect is asynchronous. Success reaches ConnectionCallbacks.onConnected, which starts
          // the receiver app. Failure reaches ConnectionFailedListener, which clears the selection
          // and reports the error.
          apiClient.connect();
        }
      }
      catch (Exception e)
      {
        Log.e(TAG, "Failed launchReceiver", e);
      }
    }
  }

  /**
   * Called only from onConnected after its apiClient null check. It launches the receiver app if
   * none is running on the device and joins it otherwise; both paths share one result callback.
   */
  private void startApplication()
  {
    Log.d(TAG, "startApplication");
    try
    {
      ResultCallback<Cast.ApplicationConnectionResult>
        resultCallBack = new ResultCallback<Cast.ApplicationConnectionResult>()
          {
            @Override
            public void onResult(Cast.ApplicationConnectionResult result)
            {
              Status status = result.getStatus();
              Log.d(TAG, "ApplicationConnectionResultCallback.onResult: statusCode" + status.getStatusCode());
              // successful
              if (status.isSuccess())
              {
                ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
                Log.d(TAG,
                      "application name: " +applicationMetadata.getName() + ", status: " +result.getApplicationStatus() + ", wasLaunched: " + result.getWasLaunched()
                 );
                // Name and session id are kept for currentApplicationName and stopApplication. The
                // message callback is registered before the first message is sent, so a reply to
                // it can reach onMessageReceived.
                applicationName = applicationMetadata.getName();
                sessionID = result.getSessionId();

                try
                {
                  Cast.CastApi.setMessageReceivedCallbacks(apiClient, namespace, MSVChromeCastManager.this);
                }
                catch (IOException e)
                {
                  Log.e(TAG, "Exception while creating channel", e);
                }

                // inform the remote display
                sendMessage("roomNumber");
              }
              else
              {
                // On failure the selection and client are cleared, the current popup is dismissed
                // and the failure is reported through the callback.
                setSelectedDevice(null);
               MSVBaseActivity.getActivity().dismissCurrentPopup();
                chromeCastMangerCallback.chromecastConnectionFailed("Could not launch on Chromecast");
              }
            }
          };

      // apiClient exists
      if (Cast.CastApi.getApplicationStatus(apiClient) == null)
      {
        // application not running
        LaunchOptions launchOptions = new LaunchOptions();
        // With relaunch off, a launch request does not restart the app if it is already running
        // when the request arrives.
        launchOptions.setRelaunchIfRunning(false);
        Cast.CastApi.launchApplication(apiClient, applicationId, launchOptions).setResultCallback(resultCallBack);
      }
      else
      {
        // application running => join it
        Cast.CastApi.joinApplication(apiClient, applicationId).setResultCallback(resultCallBack);
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "Failed to launch application", e);
    }
  }

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * SendMessage
   * 
   * @param message
   *          : the message to send
   */
  public void sendMessage(String message)
  {
    Log.d(TAG, "send message");
    // Without a client the message is dropped. Send failures are only logged, never retried or
    // reported to the callback.
    if (apiClient != null)
    {
      try
      {
        Cast.CastApi.sendMessage(apiClient, this.namespace, message).setResultCallback(new ResultCallback<Status>()
          {
            @Override
            public void onResult(Status result)
            {
              if (!result.isSuccess())
              {
                Log.e(TAG, "Sending message failed");
              }
            }
          }
        );
      }
      catch (Exception e)
      {
        Log.e(TAG, "Exception while sending message", e);
      }
    }
  }

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * Stop connection with the device
   */
  public void stopApplication()
  {
    // Unlike disconnectFromApplication, this stops the receiver session instead of just leaving
    // it. The stop result is only logged, and disconnect is called right after the request without
    // waiting for that result.
    if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting()))
    {
      try
      {
        Cast.CastApi.removeMessageReceivedCallbacks(apiClient, namespace);
        Cast.CastApi.stopApplication(apiClient, sessionID).setResultCallback(new ResultCallback<Status>()
          {
            @Override
            public void onResult(Status result)
            {
              if (!result.isSuccess())
              {
                Log.d(TAG, "stopApplication -> onResult: stopping application failed statusCode: " + String.valueOf(result.getStatusCode()));
              }
              else
              {
                Log.d(TAG, "stopApplication -> onResult Stopped application successfully");
              }
            }
          }
        );

        // Disconnect from the application.
        apiClient.disconnect();
      }
      catch (Exception e)
      {
        Log.e(TAG, "Exception while removing channel", e);
      }
    }
    // Runs even when no client is connected, so the selection is cleared and apiClient nulled in
    // every case.
    setSelectedDevice(null);

    apiClient = null;
  }

  public void disconnectFromApplication()
  {
    if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting()))
    {
      try
      {
        Cast.CastApi.removeMessageReceivedCallbacks(apiClient, namespace);

        // leaveApplication needs a connected client; a client that is still connecting is only
        // disconnected.
        if (apiClient.isConnected())
        {
          Cast.CastApi.leaveApplication(apiClient);
        }

        // Disconnect from the application.
        apiClient.disconnect();
      }
      catch (Exception e)
      {
        Log.e(TAG, "Exception while removing channel", e);
      }
    }
    setSelectedDevice(null);

    apiClient = null;
  }

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * Get the list of devices found by the scan
   * 
   * @return : list of devices found
   */
  public List<MediaRouter.RouteInfo> getDevices()
  {
    // Returns a copy of the router's current routes with the default route removed. For example,
    // routes [default, A, B] give [A, B].
    List<MediaRouter.RouteInfo> list = mediaRouter.getRoutes();
    List<MediaRouter.RouteInfo> clonedList = new ArrayList<MediaRouter.RouteInfo>(mediaRouter.getRoutes().size());
    for (int i = 0; i < list.size(); i++)
      clonedList.add(list.get(i));

    clonedList.remove(mediaRouter.getDefaultRoute());

    return clonedList;
  }

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * If there are one or more devices
   * 
   * @return : true if there are one or more devices
   */
  public boolean hasFoundDevices()
  {
    // Each call builds a fresh copy, so the answer reflects the router's routes at call time.
    return getDevices().size() > 0;
  }

  /*
   * Returns the number of devices found on the network.
   */
  public int deviceCount()
  {
    // Same copy as hasFoundDevices, so the count excludes the default route.
    return getDevices().size();
  }

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * Disconnect from the device
   */
  private void disconnectApiClient()
  {
    Log.d(TAG, "disconnectApiClient");
    // Plain disconnect without leaving or stopping the receiver app.
    if (apiClient != null)
    {
      apiClient.disconnect();
      apiClient = null;
    }
  }

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * Set the device as selected
   * 
   * @param device
   *          : the device to set
   */
  private void setSelectedDevice(MediaRouter.RouteInfo device)
  {
    Log.d(TAG, "setSelectedDevice: " + device);
    // Selecting a device stores it and disconnects any existing client, logging and ignoring an
    // IllegalStateException from that. Clearing hides the Chromecast icon, but only if a device
    // was selected.
    if (device != null)
    {
      selectedDevice = CastDevice.getFromBundle(device.getExtras());
      selectedRouteInfo = device;
      try
      {
        disconnectApiClient();
      }
      catch (IllegalStateException e)
      {
        Log.w(TAG, "Exception while connecting API client", e);
      }
    }
    else
    {
      if (apiClient != null)
      {
        disconnectApiClient();
      }
      if (selectedDevice != null)
      {
       MSVBaseActivity.getActivity().setChromecastIconVisible(false);
      }
      selectedDevice = null;
      selectedRouteInfo = null;
    }
  }

  // * cast manager callback **************************************************************************************************************
  // ***************************************************************************************************************************************

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * Cast.Listener callback class
   */
  private final Cast.Listener castClientListener = new Cast.Listener()
  {
    @Override
    public void onApplicationDisconnected(int statusCode)
    {
      Log.d(TAG, "application has stopped");
      setSelectedDevice(null);

      // A non-success code is reported as a connection failure, except codes 15 and 2004, which
      // only clear the selection.
      if (statusCode != CommonStatusCodes.SUCCESS)
      {
        if (statusCode != 15 && statusCode != 2004)
        {
          chromeCastMangerCallback.chromecastConnectionFailed("disconnect statuscode: "+ Integer.toString(statusCode));
        }
      }
    }

    // Left empty: getVolume reads the device volume on each call instead.
    @Override
    public void onVolumeChanged()
    {
    }
  };

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * Class for connection callbacks
   */
  private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks
  {
    @Override
    public void onConnected(Bundle connectionHint)
    {
      Log.d(TAG, "onConnected");

      if (apiClient == null)
      {
        // apiClient is null, then disconnect() was called
        Log.d(TAG, "onConnected: mApiClient=null");
        return;
      }

      // startApplication only sends the launch or join request, so this broadcast goes out before
      // its result is known.
      startApplication();

      // Receivers registered with LocalBroadcastManager for the action didConnectToChromecast get
      // this.
      LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(new Intent("didConnectToChromecast"));
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
      Log.d(TAG, "onConnectionSuspended");
     // Only hides the icon; the client and the selection are kept.
     MSVBaseActivity.getActivity().setChromecastIconVisible(false);
    }

  }

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * Class for Connection Failed Listener
   */
  private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener
  {
    @Override
    public void onConnectionFailed(ConnectionResult connectionError)
    {
      Log.e(TAG, "onConnectionFailed ");
      // Clearing the selection also disconnects the client before the error text is passed to the
      // callback.
      setSelectedDevice(null);
      
      chromeCastMangerCallback.chromecastConnectionFailed(connectionError.toString());
    }
  }

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * Class for Media Router Callback
   */
  public class MediaRouterCallback extends MediaRouter.Callback
  {
    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info)
    {
      // The default route is skipped, matching getDevices, so only non-default routes trigger the
      // online and offline callbacks.
      if (!info.isDefault())
      {
        Log.d(TAG, "Chromecast - Found device: " + info.getName());
        chromeCastMangerCallback.chromecastDidComeOnline();
      }
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info)
    {
      if (!info.isDefault())
      {
        Log.d(TAG, "Chromecast - Removed device: " + info.getName());
        chromeCastMangerCallback.chromecastDidGoOffline();
      }
    }
  }

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * This is called when the Chromecast has received a message 
   * We assume that the message is always a room number so we pass it to the callback
   */
  @Override
  public void onMessageReceived(CastDevice castDevice, String namespace, String message)
  {
    // The message body is passed on unchanged; the namespace and device are not checked.
    Log.i("RIO", message);
    chromeCastMangerCallback.roomNumberReceived(message);
  }

  /* +--------------------------------------------------------------------------------------------------------------------------------------
   * Check Google Play Services is available
   * 
   * @return : TRUE if it is available otherwise FALSE
   */
  public static boolean checkGooglePlayServices()
  {
    // Any result other than SUCCESS shows the Play Services error dialog with request code 0 and
    // returns false. Cancelling that dialog finishes the current activity.
    int googlePlayServicesCheck = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MSVBaseActivity.getActivity());
    switch (googlePlayServicesCheck)
    {
      case ConnectionResult.SUCCESS:
        return true;
      default:
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesCheck, MSVBaseActivity.getActivity(), 0);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {

            @Override
            public void onCancel(DialogInterface paramAnonymousDialogInterface)
            {
              MSVBaseActivity.getActivity().finish();
            }
          }
        );
        dialog.show();
    }

    return false;
  }
}
