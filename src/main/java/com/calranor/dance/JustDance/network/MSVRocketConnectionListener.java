package com.calranor.dance.JustDance.network;

/*
 * A interface created to help facilitate clean 
 * program flow if the connection succeeds or fails.
 */
public interface MSVRocketConnectionListener {

    /**
     * Called when a connection attempt fails, with text describing the failure.
     */
    public void connectionDidFail(String message);

    public void connectionDidSucceed();

}
