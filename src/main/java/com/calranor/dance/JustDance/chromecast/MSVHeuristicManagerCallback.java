/*
 * Receives heuristic decisions and Chromecast found or lost notices.
 */
package com.calranor.dance.JustDance.chromecast;

public interface MSVHeuristicManagerCallback
{
    void foundHeuristicWithType(MSVHeuristicType type);
    void chromecastLost();
    void chromecastFound();
}
