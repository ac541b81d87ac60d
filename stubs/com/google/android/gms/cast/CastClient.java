// Stand-in for the Google Cast SDK's client behind Cast.API: what the real GoogleApiClient connects.
// Connecting reaches the ReceiverDevice of the options' CastDevice on this machine (no Google Play
// services involved); events of the device come back on the client's looper.
package com.google.android.gms.cast;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Connects, in a step posted on its looper, only to the ReceiverDevice then registered for its
 * CastDevice, and relays that device's messages, app-disconnect and volume events back on the same
 * looper for as long as it stays connected.
 */
final class CastClient implements Api.Client
{
    private final Handler handler;
    private final CastDevice device;
    private final Cast.Listener listener;
    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private final Map<String, Cast.MessageReceivedCallback> channels = new HashMap<String, Cast.MessageReceivedCallback>();

    private boolean connecting;
    private boolean connected;
    private String sessionId;

    CastClient(Looper looper, CastDevice device, Cast.Listener listener, GoogleApiClient.ConnectionCallbacks connectionCallbacks)
    {
        this.handler = new Handler(looper);
        this.device = device;
        this.listener = listener;
        this.connectionCallbacks = connectionCallbacks;
    }

    CastDevice getDevice()
    {
        return device;
    }

    synchronized String getSessionId()
    {
        return sessionId;
    }

    synchronized void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    synchronized void setChannel(String namespace, Cast.MessageReceivedCallback callback)
    {
        if (callback == null)
            channels.remove(namespace);
        else
            channels.put(namespace, callback);
    }

    /**
     * Runs an event on the client's looper if the client is still connected then.
     */
    void post(final Runnable event)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isConnected())
                    event.run();
            }
        });
    }

    void deliverMessage(final String namespace, final String message)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                Cast.MessageReceivedCallback callback;
                synchronized (CastClient.this)
                {
                    callback = channels.get(namespace);
                }
                if (callback != null)
                    callback.onMessageReceived(device, namespace, message);
            }
        });
    }

    void applicationDisconnected(final int statusCode)
    {
        synchronized (this)
        {
            sessionId = null;
        }
        if (listener != null)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onApplicationDisconnected(statusCode);
                }
            });
        }
    }

    void volumeChanged()
    {
        if (listener != null)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onVolumeChanged();
                }
            });
        }
    }

    // * Api.Client ***************************************************************************************

    @Override
    public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks)
    {
        synchronized (this)
        {
            connecting = true;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ReceiverDevice receiver = ReceiverDevice.get(device.getDeviceId());
                boolean reached = receiver != null && receiver.getCastDevice() == device;
                synchronized (CastClient.this)
                {
                    if (!connecting)
                        return;
                    connecting = false;
                    connected = reached;
                }
                if (!reached)
                {
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
                    return;
                }
                receiver.attach(CastClient.this);
                callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                connectionCallbacks.onConnected(null);
            }
        });
    }

    @Override
    public void disconnect()
    {
        boolean wasConnected;
        synchronized (this)
        {
            wasConnected = connected;
            connecting = false;
            connected = false;
            sessionId = null;
            channels.clear();
        }
        ReceiverDevice receiver = ReceiverDevice.get(device.getDeviceId());
        if (wasConnected && receiver != null)
            receiver.detach(this);
    }

    @Override
    public synchronized boolean isConnected()
    {
        return connected;
    }

    @Override
    public synchronized boolean isConnecting()
    {
        return connecting;
    }

    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes)
    {
    }

    @Override
    public boolean requiresSignIn()
    {
        return false;
    }

    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks)
    {
        callbacks.onSignOutComplete();
    }

    @Override
    public boolean requiresAccount()
    {
        return false;
    }

    @Override
    public boolean requiresGooglePlayServices()
    {
        // Unlike the Cast SDK's client, which runs on Google Play services, this one reports that
        // it needs none.
        return false;
    }

    @Override
    public boolean providesSignIn()
    {
        return false;
    }

    @Override
    public Intent getSignInIntent()
    {
        return null;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args)
    {
        writer.println(prefix + "CastClient " + device + (isConnected() ? " connected" : ""));
    }

    @Override
    public IBinder getServiceBrokerBinder()
    {
        return null;
    }

    @Override
    public Feature[] getRequiredFeatures()
    {
        return new Feature[0];
    }

    @Override
    public String getEndpointPackageName()
    {
        return "com.google.android.gms";
    }

    @Override
    public int getMinApkVersion()
    {
        return 0;
    }

    @Override
    public Feature[] getAvailableFeatures()
    {
        return new Feature[0];
    }
}
