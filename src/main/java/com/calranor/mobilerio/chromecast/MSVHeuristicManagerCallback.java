/*
 * Receives heuristic results and cast device found and lost events.
 */
package com.calranor.mobilerio.chromecast;

public interface MSVHeuristicManagerCallback
{
	public void foundHeuristicWithType(MSVHeuristicType aHeuristicType);
	public void chromecastFound();
	public void chromecastLost();
}
