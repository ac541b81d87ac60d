// Stand-in for the Google Cast SDK's com.google.android.gms.cast.CastDevice: the description of one
// cast receiver device, as carried in the extras of its media route.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice
{
    static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";

    private final String deviceId;
    private final String friendlyName;

    CastDevice(String deviceId, String friendlyName)
    {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    /**
     * The device a route's extras name, or null when the extras hold none or the device has left
     * the network.
     */
    public static CastDevice getFromBundle(Bundle extras)
    {
        if (extras == null)
            return null;
        ReceiverDevice device = ReceiverDevice.get(extras.getString(EXTRA_DEVICE_ID));
        return device == null ? null : device.getCastDevice();
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    @Override
    public String toString()
    {
        return "\"" + friendlyName + "\" (" + deviceId + ")";
    }
}
