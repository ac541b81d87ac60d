/*
 * Events from the Chromecast manager: routes found or lost, connection failures, and received room
 * numbers.
 */
package com.calranor.mobilerio.chromecast;

public interface MSVChromeCastManagerCallback {
	public void chromecastDidComeOnline();

	public void chromecastDidGoOffline();
	
	public void chromecastConnectionFailed(String error);
	
	public void roomNumberReceived(String roomNumber);
}
