package com.calranor.mobilerio.network;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.utility.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible of all the communication between the server and the
 * game. It's a singleton, there can only be one class at a time, connecting to
 * the game. It receives all the messages from the game and passes them on to
 * the MSVFuncRelay. It's possible to send messages to the game through this
 * class. It always needs to know at least the host of the game before it can
 * work.
 */
public class MSVGameConnection implements SocketObserver {

    /**
     * Ubisoft protocol version
     */
    public static int PROTOCOL_VERSION = 11;
    private static String NETWORK_TAG = "NET";

    /**
     * In milliseconds: the first keepalive goes 50 s after the connection opens, then every 50 s.
     */
    private static final long KEEP_ALIVE_INTERVAL = 50000;
    private static MSVGameConnection instance = null;
    private final MSVFuncRelay funcRelay = new MSVFuncRelay();
    private NIOSocket socket;
    private String host = null;
    private String port;
    private Thread thread;
    private Timer keepAliveTimer;
    private MSVStreamReader streamReader;
    private boolean running = false;
    private boolean isConnected = false;
    private boolean isClientSyncCompleted = false;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private long serverTimeOffset = 0;

    /**
     * Constructor. It creates an instance of MSVStreamReader and adds to it the
     * supported compression algorithms.
     */
    public MSVGameConnection() {

        // Each compressor object serves as both compressor and decompressor of its pair.
        streamReader = new MSVStreamReader();

        MSVZlibCompressor compressor = new MSVZlibCompressor();
        streamReader.addCompressionCapabilities(compressor, compressor);

        MSVZlibCompressor2 compressor2 = new MSVZlibCompressor2();
        streamReader.addCompressionCapabilities(compressor2, compressor2);
    }

    /**
     * This class is a singleton, this is how to create a new instance of it
     * 
     * @return An instance of this class
     */
    public static MSVGameConnection getInstance() {

        if (instance == null) instance = new MSVGameConnection();
        return instance;
    }

    /**
     * It creates a new connection through a thread.
     */
    public void connect() {

        // Interrupting ends the old thread's select loop; the new thread closes any leftover
        // socket before opening its own.
        if (running && thread != null) thread.interrupt();

        thread = new Thread(new MSVSocketThread());
        thread.start();
    }

    /**
     * It sets the information necessary to connect to the app server. It's
     * important to call this method before connect.
     * 
     * @param host The server's host address
     * @param port The port where the server is listening
     */
    public void setSatelliteInfo(String host, String port) {

        this.host = host;
        this.port = port;
    }

    /**
     * @return True if there is already server information
     */
    public boolean hasSatellite() {

        return host != null;
    }

    /**
     * Requires host to be set: a null host throws here, so check hasSatellite first.
     */
    public boolean hasServerInfo() {

        return host.length() > 0;
    }

    /**
     * @return The Server's host name or IP address
     */
    public String getHost() {

        return host;
    }

    /**
     * @return True if the socket is open and the connection was opened
     */
    public boolean isOpen() {

        // isConnected is set only in connectionOpened, so a socket that is open but not yet
        // reported counts as closed.
        return socket != null && socket.isOpen() && isConnected;
    }

    /*
     * Send JSON Object to socket. It uses the internal send method but requires
     * a forceSend paramater; the message is only sent when it is true.
     */
    public void send(JSONObject json, boolean forceSend) {

        // When forceSend is false the message is dropped, not queued.
        if (forceSend) {
            sendNoLog(json);
            Log.d(NETWORK_TAG, "sending: " + json.toString());
            Log.d(NETWORK_TAG, "-isConnected: " + (socket != null ? String.valueOf(isOpen()) : "false!"));
        }
    }

    /**
     * Sends a message to the game server. The message is only sent once the
     * client sync has completed.
     * 
     * @param json The message in JSONObject format
     */
    public void send(JSONObject json) {

        // Until clientSyncCompleted arrives, messages sent through this overload are discarded.
        send(json, isClientSyncCompleted);
    }

    /**
     * Sends a message to the game server. This will only work if there
     * is a valid connection currently open, otherwise the connection is
     * treated as broken.
     * 
     * @param json The message in JSONObject format
     */
    public synchronized void sendNoLog(JSONObject json) {

        // Sending on a closed connection triggers connectionBroken, which broadcasts an error only
        // if a socket object still exists.
        if (this.isOpen()) {
            byte[] request = streamReader.makeReadableMessage(json);
            socket.write(request);
        } else
            connectionBroken(socket, null);
    }

    /*
     * Handles the result of a failed connection or broken connection
     */
    public synchronized void connectionBroken(NIOSocket sock, Exception ex) {

        Log.i(NETWORK_TAG, "connectionBroken, socket: " + this.socket);

        // Callbacks for a socket that is no longer the current one are ignored.
        if (sock != this.socket) {
            return;
        }

        // Clearing the sync flag means that after a reconnect unforced sends are dropped until the
        // server sends clientSyncCompleted again.
        isConnected = false;
        isClientSyncCompleted = false;

        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer.purge();
            keepAliveTimer = null;
        }

        // The socket is nulled afterwards, so the error broadcast goes out at most once per
        // socket.
        if (socket != null) {

            // Broadcast the connection lost event
            Intent intent = new Intent(MSVFuncRelay.NOTIF_CONNECTION_ERROR);
            LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(intent);

            socket.close();
            socket = null;
        }

        if (thread != null) {
            thread.interrupt();
            thread = null;
        }

    }


    /**
     * Responsible for handling when the connection was opened
     */
    public void connectionOpened(NIOSocket sock) {

        Log.i(NETWORK_TAG, "connectionOpened");
        isConnected = true;
        // Hello state is cleared before the new hello below is sent.
        MSVServerConnectionManager.getInstance().clearHello();

        // Any previous timer is cancelled so only one keepalive timer runs at a time.
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer.purge();
            keepAliveTimer = null;
        }

        keepAliveTimer = new Timer();
        keepAliveTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                // This uses the unforced send, so keepalives go out only after client sync; the
                // task cancels itself once isConnected turns false.
                if (MSVGameConnection.getInstance().isConnected) MSVGameConnection.getInstance().send(MSVFuncFactory.createKeepAliveObject());
                else
                    cancel();
            }

        }, KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL);

        // Hello must be forced because client sync cannot have completed on a fresh connection.
        JSONObject helloObj = MSVFuncFactory.createHelloObject(PROTOCOL_VERSION);
        // force message sending by setting forceSend boolean to true.
        send(helloObj, true);
    }

    /**
     * Responsible for handling when a packet was successfully sent
     */
    public void packetSent(NIOSocket sock, Object tag) {

    }

    /**
     * Responsible for handling when a packet was received.
     * It implements an internal loop to parse all messages received
     */
    public void packetReceived(NIOSocket sock, byte[] packet) {

        Log.d(NETWORK_TAG, "packetReceived");


        // Add to internal buffer
        streamReader.addDataToBuffer(packet);

        try {

            // Read and execute meaningful calls (will not execute incomplete
            // messages)
            funcRelay.processMessages(streamReader);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Tears down the application server connection. This should be
     * called when either a new connection will be established or the app is to
     * be shut down.
     */
    public void disconnect() {

        // Does nothing at all when socket is null, including leaving the timer and thread as they
        // are.
        if (socket != null) {
            socket.close();
            socket = null;
            isConnected = false;
            isClientSyncCompleted = false;

            if (keepAliveTimer != null) {
                try {
                    keepAliveTimer.cancel();
                    keepAliveTimer.purge();
                } catch (RuntimeException e) {
                    Log.d("MSVGameConnection", "cancel keepalive timer fail");
                }
                keepAliveTimer = null;
            }
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        }
    }

    public void setIsClientSyncComplete() {

        isClientSyncCompleted = true;
    }

    public boolean isClientSyncComplete() {

        return isClientSyncCompleted;
    }

    public long getServerTimeOffset() {

        return serverTimeOffset;
    }

    public void setServerTimeOffset(long serverTimeOffset) {

        this.serverTimeOffset = serverTimeOffset;
    }

    private class MSVSocketThread implements Runnable {

        @Override
        public void run() {

            NIOService service = null;
            try {
                // Set before the socket opens, so connect() will interrupt this thread even while
                // it is still connecting.
                running = true;

                service = new NIOService();

                if (socket != null) {
                    socket.close();
                    socket = null;
                }

                // port must hold a decimal number.
                socket = service.openSocket(host, Integer.parseInt(port));
                // Disables Nagle's algorithm so small JSON messages are sent at once instead of
                // being batched.
                socket.socket().setTcpNoDelay(true);
                socket.listen(MSVGameConnection.this);

                // select wakes every 100 ms to check for interruption. NIOService callbacks such
                // as connectionOpened and packetReceived run on this thread.
                while (!Thread.interrupted()) {
                    service.selectBlocking(100);
                }

            } catch (IOException e) {
                e.printStackTrace();
                Intent intent = new Intent(MSVFuncRelay.NOTIF_CONNECTION_ERROR);
                LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(intent);
            } finally {
                if (service != null) service.close();
            }

            if (thread == Thread.currentThread()) running = false;

        }

    }

}
