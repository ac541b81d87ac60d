/*
 * Singleton that owns the MSVChromeCastManager, forwards scan and connection commands to it, and
 * turns its device events into higher-level callbacks. initialize() must run before the calls that
 * use chromecastManager, and setChromecastAppId only takes effect if it is called before
 * initialize(). determinedSecondScreen picks one of the four MSVHeuristicType outcomes from the
 * device count and from whether a suggested dance room exists. Connection failures go out as a
 * local broadcast, and received room numbers are passed to MSVDanceRoom.
 */
package com.calranor.dance.JustDance.chromecast;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.customviews.MSVConfirmationDialog;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;

public class MSVHeuristicManager implements MSVChromeCastManagerCallback
{
    private MSVChromeCastManager chromecastManager = null;
    private MSVHeuristicManagerCallback heuristicManagerCallback;
    private MSVConfirmationDialog confirmDialog = null;
    private MSVChromecastDetectedDialog chromecastDetectedDialog = null;
    private String chromecastAppId;

    /**
     * Package-visible. getInstance() creates it on the first call.
     */
    static MSVHeuristicManager instance;

    private static final String TAG = MSVHeuristicManager.class.getSimpleName();

    public void initialize()
    {
        Log.d(TAG, "Created MSVHeuristicManager");

        String applicationID = "CAST_APP_ID_PLACEHOLDER";

        // A null or empty id falls back to the default string. A non-empty id set earlier is kept.
        if (chromecastAppId == null || chromecastAppId.isEmpty())
        {
            chromecastAppId = applicationID;
        }

        // The new manager reports back through this object's callback methods. Calling
        // initialize() again replaces the previous manager.
        chromecastManager = new MSVChromeCastManager(chromecastAppId, this);
    }

    public void setChromecastAppId(String aChromecastAppId)
    {
        chromecastAppId = aChromecastAppId;
    }

    public static MSVHeuristicManager getInstance()
    {
        if(instance == null){
            instance = new MSVHeuristicManager();
        }

        return instance;
    }

    public MSVChromeCastManager getChromeCastManager()
    {
        return chromecastManager;
    }

    public void setHeuristicManagerCallback(MSVHeuristicManagerCallback callback)
    {
        heuristicManagerCallback = callback;
    }

    public void startScan()
    {
        if (chromecastManager != null)
            chromecastManager.startScan();
    }

    public void stopScan()
    {
        if (chromecastManager != null)
            chromecastManager.stopScan();
    }

    public void stopChromecast()
    {
        chromecastManager.stopApplication();
    }

    public void disconnectChromecast()
    {
        if (chromecastManager != null)
            chromecastManager.disconnectFromApplication();
    }

    public boolean hasFoundDevices()
    {
        if (chromecastManager != null)
            return chromecastManager.hasFoundDevices();
        return false;
    }

    public void onStop()
    {
        Log.d(TAG, "onStop");

        // Each open dialog is dismissed and its reference dropped, so this is harmless when no
        // dialog exists.
        if(confirmDialog != null){
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        if (chromecastDetectedDialog != null)
        {
            chromecastDetectedDialog.dismiss();
            chromecastDetectedDialog = null;
        }

    }

    // Determine what menu to show
    public void determinedSecondScreen()
    {
        // Without a callback nothing is decided. For example, 1 found device gives OneDevice, 3
        // give MultipleDevices, and none found with a suggested room gives SuggestedRoom.
        if(heuristicManagerCallback != null){

            if(chromecastManager != null && chromecastManager.hasFoundDevices()){

                // Any count other than 1, while devices are reported found, is treated as multiple
                // devices.
                if (chromecastManager.deviceCount() == 1)
                {
                    heuristicManagerCallback.foundHeuristicWithType(MSVHeuristicType.MSVHeuristicTypeChromeCastOneDevice);
                }
                else
                {
                    heuristicManagerCallback.foundHeuristicWithType(MSVHeuristicType.MSVHeuristicTypeChromeCastMultipleDevices);
                }
            }
            else{

                // If we have a suggested danceroom
                if(MSVDanceRoom.getInstance().hasSuggestedRoom()){
                    heuristicManagerCallback.foundHeuristicWithType(MSVHeuristicType.MSVHeuristicTypeSuggestedRoom);
                }
                // Must enter room number
                else{
                    heuristicManagerCallback.foundHeuristicWithType(MSVHeuristicType.MSVHeuristicTypeEnterRoomNumber);
                }
            }

        }
    }


    // MSVChromeCastManagerCallback Section

    public void chromecastDidComeOnline()
    {
        if(heuristicManagerCallback != null){
            heuristicManagerCallback.chromecastFound();
        }
        // The "Detected" analytics status is sent even when no callback is registered.
        MSVFlurryManager.getInstance().chromecastStatus("Detected");
    }

    public void chromecastDidGoOffline()
    {
        // No more Chromecast found.
        if (chromecastManager.deviceCount() == 0 && heuristicManagerCallback != null)
            heuristicManagerCallback.chromecastLost();
    }

    public void chromecastConnectionFailed(String error)
    {
        // Receivers listen for this action string and read the failure text from the "error"
        // extra.
        Intent intent = new Intent("kNotifHeuristicConnectionFailed");
        intent.putExtra("error", error);
        LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(intent);
    }

    public void roomNumberReceived(String roomNumberString)
    {
        Log.d(TAG, "MSVChomecastHomeCallback: onRoomNumberReceived: " + roomNumberString);
        // Whitespace is trimmed before the number is used to join.
        String roomNumberTrimed = roomNumberString.trim();
		MSVDanceRoom r = MSVDanceRoom.getInstance();

		// A join is attempted only while the current room number is 0. Otherwise the received
		// number is ignored and no "Activated" status is sent.
		if (r.getRoomNumber() == 0) {

			r.tryJoiningRoom(roomNumberTrimed, null, true);

            MSVFlurryManager.getInstance().chromecastStatus("Activated");
		}
    }

    public void connectToChromeCastByIndex(int index)
    {
        // When Play services are unavailable, nothing happens and no connecting dialog is shown.
        if (MSVChromeCastManager.checkGooglePlayServices())
        {
            MSVBaseActivity.showChromecastConnectingDialog();
            // index must address an entry of getDevices(). The connecting dialog is already on
            // screen before the connection starts.
            MediaRouter.RouteInfo info = (MediaRouter.RouteInfo) chromecastManager.getDevices().get(index);
            chromecastManager.connectDevice(info);
        }
    }
}
