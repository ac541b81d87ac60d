// Stand-in for a cast receiver device on the network (the TV side of Google Cast) and for the receiver
// app running on it. Tests and the launcher put devices on this machine's "network" with
// ReceiverDevice.add(id, name), which also publishes the device's media route; senders connect to it
// through Cast.API. The receiver app's side is driven from here: sendMessage(namespace, text) delivers
// a message to the senders listening on that namespace (e.g. the room number), a MessageListener
// sees what the senders send, stopApplication() ends the app, setVolume changes the device volume.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.common.api.CommonStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReceiverDevice
{
    static final int APPLICATION_NOT_FOUND = 2004;
    static final int APPLICATION_NOT_RUNNING = 2005;

    /**
     * Sees each message a sender sends to the receiver app.
     */
    public interface MessageListener
    {
        void onMessage(ReceiverDevice device, String namespace, String message);
    }

    /**
     * A run of a receiver app on the device.
     */
    static final class Session
    {
        final String id;
        final ApplicationMetadata metadata;
        final String statusText;

        Session(String id, ApplicationMetadata metadata)
        {
            this.id = id;
            this.metadata = metadata;
            this.statusText = metadata.getName();
        }
    }

    private static final Map<String, ReceiverDevice> devices = new LinkedHashMap<String, ReceiverDevice>();
    private static final Map<String, String> applicationNames = new HashMap<String, String>();
    private static int sessionCount;

    private final CastDevice castDevice;
    private final List<CastClient> clients = new ArrayList<CastClient>();
    private final List<String[]> receivedMessages = new ArrayList<String[]>();
    private Session session;
    private double volume = 1.0;
    private MessageListener messageListener;

    private ReceiverDevice(CastDevice castDevice)
    {
        this.castDevice = castDevice;
    }

    // * the network ****************************************************************************************

    /**
     * Puts a cast device on the network (replacing one with the same id) and publishes its media
     * route, whose id is the device id and whose name is the friendly name.
     */
    public static ReceiverDevice add(String deviceId, String friendlyName)
    {
        ReceiverDevice device = new ReceiverDevice(new CastDevice(deviceId, friendlyName));
        remove(deviceId);
        synchronized (ReceiverDevice.class)
        {
            devices.put(deviceId, device);
        }
        Bundle extras = new Bundle();
        extras.putString(CastDevice.EXTRA_DEVICE_ID, deviceId);
        MediaRouter.addRoute(deviceId, friendlyName, null, extras, CastMediaControlIntent.CATEGORY_CAST);
        return device;
    }

    /**
     * Takes a device off the network: its route goes away and the senders in its app session are
     * told the app disconnected (network error).
     */
    public static void remove(String deviceId)
    {
        ReceiverDevice device;
        synchronized (ReceiverDevice.class)
        {
            device = devices.remove(deviceId);
        }
        if (device == null)
            return;
        MediaRouter.removeRoute(deviceId);
        device.endSession(null, CommonStatusCodes.NETWORK_ERROR);
        synchronized (device)
        {
            device.clients.clear();
        }
    }

    public static void removeAll()
    {
        List<String> ids;
        synchronized (ReceiverDevice.class)
        {
            ids = new ArrayList<String>(devices.keySet());
        }
        for (String id : ids)
            remove(id);
    }

    public static synchronized ReceiverDevice get(String deviceId)
    {
        return deviceId == null ? null : devices.get(deviceId);
    }

    /**
     * Names a receiver app (as its registration would); an app without a name is named by its id.
     */
    public static synchronized void setApplicationName(String applicationId, String name)
    {
        applicationNames.put(applicationId, name);
    }

    private static synchronized String applicationName(String applicationId)
    {
        String name = applicationNames.get(applicationId);
        return name == null ? applicationId : name;
    }

    private static synchronized String newSessionId()
    {
        sessionCount++;
        return "session-" + sessionCount;
    }

    // * the device and its receiver app ******************************************************************

    public CastDevice getCastDevice()
    {
        return castDevice;
    }

    public synchronized String getRunningApplicationId()
    {
        return session == null ? null : session.metadata.getApplicationId();
    }

    public synchronized String getSessionId()
    {
        return session == null ? null : session.id;
    }

    public synchronized double getVolume()
    {
        return volume;
    }

    /**
     * Sets the device volume (0 to 1) and tells every connected sender.
     */
    public void setVolume(double volume)
    {
        List<CastClient> targets;
        synchronized (this)
        {
            this.volume = Math.max(0, Math.min(1, volume));
            targets = new ArrayList<CastClient>(clients);
        }
        for (CastClient client : targets)
            client.volumeChanged();
    }

    public synchronized void setMessageListener(MessageListener listener)
    {
        messageListener = listener;
    }

    /**
     * Messages the senders sent, as { namespace, message }, oldest first.
     */
    public synchronized List<String[]> getReceivedMessages()
    {
        return new ArrayList<String[]>(receivedMessages);
    }

    /**
     * The receiver app sends a message to every sender in its session listening on the namespace.
     * Returns false if no app runs.
     */
    public boolean sendMessage(String namespace, String message)
    {
        List<CastClient> targets = new ArrayList<CastClient>();
        synchronized (this)
        {
            if (session == null)
                return false;
            for (CastClient client : clients)
            {
                if (session.id.equals(client.getSessionId()))
                    targets.add(client);
            }
        }
        for (CastClient client : targets)
            client.deliverMessage(namespace, message);
        return true;
    }

    /**
     * The receiver app closes by itself; its senders are told (status SUCCESS).
     */
    public void stopApplication()
    {
        endSession(null, CommonStatusCodes.SUCCESS);
    }

    // * sender side (Cast.CastApi) ***********************************************************************

    synchronized Session getSession()
    {
        return session;
    }

    synchronized void attach(CastClient client)
    {
        if (!clients.contains(client))
            clients.add(client);
    }

    synchronized void detach(CastClient client)
    {
        clients.remove(client);
    }

    /**
     * Launches the app (ending the one running) when launch is set, else joins the running app if
     * it is applicationId. Returns the session joined, or null.
     */
    Session join(CastClient client, String applicationId, boolean launch)
    {
        if (applicationId == null || applicationId.isEmpty())
            return null;
        Session joined;
        if (launch)
        {
            endSession(client, CommonStatusCodes.SUCCESS);
            joined = new Session(newSessionId(), new ApplicationMetadata(applicationId, applicationName(applicationId)));
            synchronized (this)
            {
                session = joined;
            }
            MediaRouter.setRouteDescription(castDevice.getDeviceId(), joined.metadata.getName());
        }
        else
        {
            synchronized (this)
            {
                joined = session;
            }
            if (joined == null || !joined.metadata.getApplicationId().equals(applicationId))
                return null;
        }
        client.setSessionId(joined.id);
        return joined;
    }

    boolean leave(CastClient client)
    {
        synchronized (this)
        {
            if (session == null || !session.id.equals(client.getSessionId()))
                return false;
        }
        client.setSessionId(null);
        return true;
    }

    /**
     * Stops the running app if sessionId is null or names it; the other senders in the session are
     * told.
     */
    boolean stop(CastClient client, String sessionId)
    {
        synchronized (this)
        {
            if (session == null || (sessionId != null && !session.id.equals(sessionId)))
                return false;
        }
        client.setSessionId(null);
        endSession(client, CommonStatusCodes.SUCCESS);
        return true;
    }

    /**
     * A message from a sender in the app session. Returns false if the sender is in none.
     */
    boolean receive(CastClient client, String namespace, String message)
    {
        MessageListener listener;
        synchronized (this)
        {
            if (session == null || !session.id.equals(client.getSessionId()))
                return false;
            receivedMessages.add(new String[] { namespace, message });
            listener = messageListener;
        }
        if (listener != null)
            listener.onMessage(this, namespace, message);
        return true;
    }

    /**
     * Ends the running app; each sender in it but the one asking is told with statusCode.
     */
    private void endSession(CastClient asking, int statusCode)
    {
        List<CastClient> targets = new ArrayList<CastClient>();
        synchronized (this)
        {
            if (session == null)
                return;
            for (CastClient client : clients)
            {
                if (client != asking && session.id.equals(client.getSessionId()))
                    targets.add(client);
            }
            session = null;
        }
        if (get(castDevice.getDeviceId()) == this)
            MediaRouter.setRouteDescription(castDevice.getDeviceId(), null);
        for (CastClient client : targets)
            client.applicationDisconnected(statusCode);
    }

    @Override
    public String toString()
    {
        return "ReceiverDevice " + castDevice;
    }
}
