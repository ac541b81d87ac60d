/*
 * Lazily created singleton that owns the cast manager, chooses the debug or release app ID when
 * built, and receives the manager's callbacks. It turns device count and room state into one
 * heuristic type for the registered callback and reports when devices appear and when the last one
 * goes away. It also broadcasts connection failures locally and joins a room number sent from a
 * device when no room is joined. Scan and stop calls go straight to the cast manager.
 */
package com.calranor.mobilerio.chromecast;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.customviews.MSVConfirmationDialog;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.utility.MSVPreferences;

public class MSVHeuristicManager implements MSVChromeCastManagerCallback {
	private static final String TAG_ = MSVHeuristicManager.class.getSimpleName();
	
	static MSVHeuristicManager instance;
	private MSVChromeCastManager chromecastManager   	= null;
	private MSVHeuristicManagerCallback
								 heuristicManagerCallback;
	
	private MSVConfirmationDialog 
								 confirmDialog       		= null;
	private MSVChromecastDetectedDialog
						   		 chromecastDetectedDialog   = null;
	
	
	
	public MSVHeuristicManager() 
	{
		Log.d(TAG_, "Created MSVHeuristicManager");
		
		// Debug ID by default, replaced only when the app runs in release mode.
		String applicationID = "CAST_APP_ID_DEBUG";
		if ( MSVApplication.isInReleaseMode() )
			applicationID = "CAST_APP_ID_RELEASE";
		
		chromecastManager = new MSVChromeCastManager(applicationID, this);
	}
	
	public void reconnectToApplicationId()
	{
		// Reads the saved chromecastId preference, falling back to the debug ID, and rebuilds the
		// manager's selector with it.
		String idToUse = MSVPreferences.getInstance().optString("chromecastId", "CAST_APP_ID_DEBUG");
		chromecastManager.createNewSelector(idToUse);
	}
	
	public static MSVHeuristicManager getInstance()
	{
		if(instance == null)
		{
			instance = new MSVHeuristicManager();
		}
		
		return instance;
	}
	
	public MSVChromeCastManager getChromeCastManager()
	{
		return chromecastManager;
	}
	
	public void setHeuristicManagerCallback(MSVHeuristicManagerCallback aCallback)
	{
		heuristicManagerCallback = aCallback;
	}
	
	public void startScan()
	{
		chromecastManager.startScan();
	}
	
	public void stopScan()
	{
		chromecastManager.stopScan();
	}

	public void stopChromecast() {
		chromecastManager.stopApplication();
	}
	
	public void disconnectChromecast(){
		chromecastManager.disconnectFromApplication();
	}
	
	public boolean hasFoundDevices(){
		return chromecastManager.hasFoundDevices();
	}
	
	/**
	 * Dismisses and forgets any dialogs held; fields already null are skipped.
	 */
	public void onStop(){
		Log.d(TAG_, "onStop");
		
		if(confirmDialog != null){
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		
		if(chromecastDetectedDialog != null){
			chromecastDetectedDialog.dismiss();
			chromecastDetectedDialog = null;
		}
	}
	
	

	/**
	 * Sends nothing without a callback. Otherwise, for example: one device gives the one-device
	 * type, three give the multiple type, and with no devices a suggested room gives the
	 * suggested-room type, while no suggestion asks for a room number.
	 */
	public void determinedSecondScreen(){
		if(heuristicManagerCallback != null){
			
			if(chromecastManager.hasFoundDevices()){
				if(chromecastManager.deviceCount() == 1){
					heuristicManagerCallback.foundHeuristicWithType(MSVHeuristicType.MSVHeuristicTypeChromeCastOneDevice);
				}
				else{
					heuristicManagerCallback.foundHeuristicWithType(MSVHeuristicType.MSVHeuristicTypeChromeCastMultipleDevices);
				}
				
			}
			else
			{
				if(MSVDanceRoom.getInstance().hasSuggestedRoom())
				{
					heuristicManagerCallback.foundHeuristicWithType(MSVHeuristicType.MSVHeuristicTypeSuggestedRoom);
				}
				else
				{
					heuristicManagerCallback.foundHeuristicWithType(MSVHeuristicType.MSVHeuristicTypeEnterRoomNumber);
				}
			}
		}
	}

	@Override
	public void chromecastDidComeOnline() {
		if ( heuristicManagerCallback != null )
		{
			heuristicManagerCallback.chromecastFound();
		}
	}

	@Override
	public void chromecastDidGoOffline() {
		
		// Reports lost only when the last device disappears; going from two devices to one reports
		// nothing.
		if ( chromecastManager.deviceCount() == 0 && heuristicManagerCallback != null )
		{
			heuristicManagerCallback.chromecastLost();
		}
	}
	
	@Override
	public void chromecastConnectionFailed(String error) {
		// Listeners registered for this action with the local broadcast manager receive the error
		// text as the error extra.
		Intent intent = new Intent("kNotifHeuristicConnectionFailed");
		intent.putExtra("error", error);
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(intent);
	}


	@Override
	public void roomNumberReceived(String roomNumber) {
		
		Log.d(TAG_, "MSVChomecastHomeCallback: onRoomNumberReceived: " + roomNumber);
		
		// Whitespace around the received number is removed before joining.
		String roomTrimed = roomNumber.trim();

		MSVDanceRoom r = MSVDanceRoom.getInstance();
		
		// Joins only when the current room number is 0, so a number received while it is non-zero
		// is ignored.
		if( r.getRoomNumber() == 0 ){	
			r.tryJoiningRoom(roomTrimed); 
		}
	}
}
