/*
 * Keeps one framed JSON connection to a host and port. connect starts a thread that opens an NIO
 * socket and runs the selector loop, and the SocketObserver callbacks drive the session.
 * connectionOpened marks the link up, starts a keep-alive timer and sends a hello that carries
 * PROTOCOL_VERSION. packetReceived feeds bytes to the shared MSVStreamReader and lets MSVFuncRelay
 * process complete messages. Outgoing objects are framed by the same reader, so the strategy seen
 * on incoming data is reused for replies. setSatelliteInfo must run before connect, and
 * connectionBroken or close tear down the socket, the timer and the thread together.
 */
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

public class MSVSocket implements SocketObserver {
    public static int PROTOCOL_VERSION = 11;

    private static String NETWORK_TAG = "NET";

    /**
     * 1000*50 ms, so the first keep-alive goes out 50 seconds after the connection opens and then
     * one every 50 seconds.
     */
    private final static long KEEP_ALIVE_INTERVAL	= 1000*50;

    private NIOSocket             socket;
    private boolean               running;
    private boolean               isConnected;
    /**
     * Gates send(JSONObject): until setIsClientSyncComplete is called, messages sent without an
     * explicit flag are dropped rather than written, keep-alives included.
     */
    private boolean               isClientSyncCompleted;
    private MSVStreamReader       streamReader;
    private Timer                 keepAliveTimer;
    private final MSVFuncRelay    funcRelay = new MSVFuncRelay();
    private long                  serverTimeOffset = 0;
    private Thread thread;

    private String                host;
    private String port;

    static private MSVSocket instance = null;

    static public MSVSocket getInstance() {
        if (instance == null) {
            instance = new MSVSocket();
        }
        return instance;
    }

    public MSVSocket() {
        host = null;
        running = false;
        isConnected = false;
        isClientSyncCompleted = false;
        streamReader = new MSVStreamReader();
        socket = null;

        // Registration order fixes the strategy numbers: the reader registers itself as 0 (plain
        // UTF-8), so this compressor becomes 1 and the next one 2, which is also the default for
        // outgoing data until a message is received.
        MSVZlibCompressor compressor = new MSVZlibCompressor();
        streamReader.addCompressionCapabilities(compressor, compressor);

        MSVZlibCompressor2 compressor2 = new MSVZlibCompressor2();
        streamReader.addCompressionCapabilities(compressor2, compressor2);
    }

    /*****************************************************************
     * Connection Management
     */
    public void connect() {
        // Interrupting the previous thread makes its select loop exit within about 100 ms, and its
        // finally block then closes that thread's NIOService.
        if (thread != null) {
            thread.interrupt();
        }

        thread = new Thread(new MSVSocketThread());
        thread.start();
    }

    private class MSVSocketThread implements Runnable {
        public void run() {
            NIOService service = null;
            try {
                running = true;

                service = new NIOService();

                // A socket left from an earlier run is closed before a new one is opened, so the
                // field never refers to two live sockets.
                if (socket != null) {
                    socket.close();
                    socket = null;
                }

                // host and port must already be set through setSatelliteInfo; port is kept as a
                // string and parsed here.
                socket = service.openSocket(host, Integer.parseInt(port));
                socket.socket().setTcpNoDelay(true);
                // Registers this object as observer; the connection callbacks are then delivered
                // from inside selectBlocking on this thread.
                socket.listen(MSVSocket.this);
                while( ! Thread.interrupted())
                {
                    service.selectBlocking(100); // Blocks, wake up periodically to check interrupted flag
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failure while opening or selecting is reported with the same
                // kNotifConnectionError broadcast that connectionBroken sends.
                Intent intent = new Intent("kNotifConnectionError");
                LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(intent);
            } finally {
                if (service != null) {
                    service.close();
                }
            }
            running = false;
        }
    }

    public void setSatelliteInfo(String host, String port) {
        this.host = host;
        this.port = port;
    }

    public boolean hasSatellite() {
        return host != null;
    }

    public boolean hasServerInfo() {
        // Expects host to be set; hasSatellite is the null check.
        return host.length() > 0;
    }

    public String getHost() {
        return host;
    }

    public boolean isOpen() {
        // All three must hold: a socket object, an open channel, and connectionOpened having run
        // since the last break or close.
        return socket != null && socket.isOpen() && isConnected;
    }

    /*****************************************************************
     * Messaging Management
     */

    public void send(JSONObject message, boolean sendToServer) {
        // When sendToServer is false the message is silently discarded.
        if (sendToServer) {
            sendNoLog(message);
            Log.d(NETWORK_TAG, "sending: " + message.toString());
            Log.d(NETWORK_TAG, "-isConnected: " + (socket != null ? String.valueOf(isOpen()) : "false!"));
        }
    }

    /**
     * Messages sent this way reach the server only after client sync completes; the hello passes
     * an explicit true to get past this gate.
     */
    public void send(JSONObject message) {
        send(message, isClientSyncCompleted);
    }

    /**
     * Synchronized with connectionBroken, so a write and a teardown coming from the timer and
     * network threads run one at a time. Writing while the link is not open counts as a broken
     * connection. The current socket is passed, so the stale-socket check in connectionBroken lets
     * the call through.
     */
    public synchronized void sendNoLog(JSONObject message) {
        if (isOpen()) {
            byte[] data = streamReader.makeReadableMessage(message);
            socket.write(data);
        } else {
            connectionBroken(socket, null);
        }
    }

    @Override
    public synchronized void connectionBroken(NIOSocket socket, Exception exception) {
        Log.i(NETWORK_TAG, "connectionBroken, socket: " + this.socket);

        // Callbacks for a socket that is no longer the current one are ignored.
        if (socket != this.socket) {
            return;
        }

        // Clearing the sync flag means the next session must complete sync again before
        // send(JSONObject) transmits anything.
        isConnected = false;
        isClientSyncCompleted = false;

        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer.purge();
            keepAliveTimer = null;
        }

        // The error broadcast fires only while a current socket exists, so a second call after
        // teardown stays quiet.
        if (this.socket != null) {
            Intent intent = new Intent("kNotifConnectionError");
            LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(intent);

            this.socket.close();
            this.socket = null;
        }

        // Interrupting ends the select loop, and the thread's finally block then closes the
        // NIOService.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public void connectionOpened(NIOSocket socket) {
        Log.i(NETWORK_TAG, "connectionOpened");

        isConnected = true;
        MSVServerConnectionManager.getInstance().clearHello();

        // Keep alive
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        }
        keepAliveTimer = new Timer();
        keepAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Goes through send(JSONObject), so keep-alives are also held back until client
                // sync is complete.
                if (MSVSocket.getInstance().isConnected) {
                    MSVSocket.getInstance().send(MSVFuncFactory.createKeepAliveObject());
                }
            }
        }, KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL);

        JSONObject hello = MSVFuncFactory.createHelloObject(MSVSocket.PROTOCOL_VERSION);
        send(hello, true);
    }

    @Override
    public void packetReceived(NIOSocket socket, final byte[] packet) {
        Log.d(NETWORK_TAG, "packetReceived");

        // Bytes are appended first because one packet may hold part of a message or several
        // messages; the relay pulls only complete frames from the reader.
        streamReader.addDataToBuffer(packet);

        try {
            funcRelay.processMessages(streamReader);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void packetSent(NIOSocket socket, Object tag) {
        // do nothing
    }

    /*****************************************************************
     * Utilility Functions
     */
    public void close() {
        // Unlike connectionBroken, a deliberate close sends no error broadcast, and it does
        // nothing when there is no socket.
        if (socket != null) {
            socket.close();
            socket = null;
            isConnected = false;
            isClientSyncCompleted = false;

            if (keepAliveTimer != null) {
                keepAliveTimer.cancel();
                keepAliveTimer.purge();
                keepAliveTimer = null;
            }

            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        }
    }

    public void setIsClientSyncComplete() {
        this.isClientSyncCompleted = true;
    }

    public boolean isClientSyncComplete() {
        return this.isClientSyncCompleted;
    }

    public long getServerTimeOffset() {
        return serverTimeOffset;
    }

    public void setServerTimeOffset(long serverTimeOffset) {
        this.serverTimeOffset = serverTimeOffset;
    }
}
