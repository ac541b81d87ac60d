// Stand-in for the Google Cast SDK's com.google.android.gms.cast.LaunchOptions: how a receiver app is
// launched.
package com.google.android.gms.cast;

public class LaunchOptions
{
    private boolean relaunchIfRunning;

    /**
     * With false (the default) an app that is already running on the device is joined, not
     * restarted.
     */
    public void setRelaunchIfRunning(boolean relaunchIfRunning)
    {
        this.relaunchIfRunning = relaunchIfRunning;
    }

    public boolean getRelaunchIfRunning()
    {
        return relaunchIfRunning;
    }
}
