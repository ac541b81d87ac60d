/*
 * Keeps the single TCP link to the game server and routes data both ways. connect starts a
 * background thread that opens a socket to the host and port given by setSatelliteInfo, which must
 * be called first, and runs the naga select loop until interrupted. connectionOpened sends the
 * hello, and packetReceived feeds bytes to the stream reader so the relay can dispatch the decoded
 * messages. connectionBroken or disconnect tear down the socket and the thread. Outgoing messages
 * sent before the connection manager reports the hello reply are queued and flushed in order by a
 * one-shot hello listener.
 */
package com.calranor.dance.JustDance.network;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVGameConnection implements SocketObserver {
	
	private static final String TAG = "NET";

	/**
	 * Passed to the hello builder each time a connection opens.
	 */
	public static int PROTOCOL_VERSION = 16;
	
	private static MSVGameConnection instance = null;
	
	/////////////////////////////////////////////////////////////////////////////
	
	private final MSVFuncRelay funcRelay = new MSVFuncRelay();
	/**
	 * Messages held until the hello reply, oldest first.
	 */
	private final List<JSONObject> sendQueue = new ArrayList<JSONObject>();
	private Thread thread;
	private MSVStreamReader streamReader;
	/**
	 * Non-null while a flush listener is registered, so all sends queued before one hello share a
	 * single listener.
	 */
	private MSVServerConnectionManager.OnHelloListener helloListener;
	private long serverTimeOffset = 0;
	
    private String host = null;
    private String port;

	private boolean running = false;
	private boolean isConnected = false;
	private boolean isClientSyncCompleted = false;

	/**
	 * The current socket; callbacks that carry any other socket are stale.
	 */
	private NIOSocket socket;

	/////////////////////////////////////////////////////////////////////////////
	
	public MSVGameConnection() {
		streamReader = new MSVStreamReader();
		
		// TODO: should we create in zlib here?
		MSVZlibCompressor compressor = new MSVZlibCompressor();
		// Each compressor object is registered as both compressor and decompressor, and two
		// schemes are added.
		streamReader.addCompressionCapabilities(compressor, compressor);
		
		// TODO: should we create in zlib2 here?
		MSVZlibCompressor2 compressor2 = new MSVZlibCompressor2();
		streamReader.addCompressionCapabilities(compressor2, compressor2);
	}
	
	public static MSVGameConnection getInstance() {
		if (instance == null) {
			instance = new MSVGameConnection();
		}
		
		return instance;
	}

    /**
     * Interrupting the old thread ends its select loop and closes its service. The relay reset
     * drops broadcasts withheld for the old session, and the new thread replaces any socket still
     * held.
     */
    public void connect() {
    	if (thread != null) {
    		thread.interrupt();
    	}
    	funcRelay.reset();
    	thread = new Thread(new MSVSocketThread());
    	thread.start();
	}
    
    public void setSatelliteInfo(String host, String port) {
        this.host = host;
        this.port = port;
    }
    
    public boolean hasSatellite() {
    	return host != null;
    }
    
    /**
     * True once a non-empty host has been set.
     */
    public boolean hasServerInfo() {
    	return host.length() > 0;
    }
    
    public String getHost() {
    	return host;
    }
    
    /**
     * isConnected is set only by connectionOpened, so a socket that exists but has not finished
     * connecting counts as closed.
     */
    public boolean isOpen() {
    	return socket!=null && socket.isOpen() && isConnected;
    }
    
    /**
     * Example: three sends before the hello reply queue three messages and register one listener.
     * onHello sends them in order, then unregisters itself and clears the field, so a later
     * pre-hello send registers a new one.
     */
    public void send(JSONObject object) {
    	if (MSVServerConnectionManager.getInstance().getHelloReceived()) {
    		doSend(object);
		} else {
			// Hold messages until the server has answered the hello
        	sendQueue.add(object);
        	Log.d(TAG, "Queueing: " + object.toString());
        	if (helloListener == null) {
        		final MSVServerConnectionManager connectionManager = MSVServerConnectionManager.getInstance();
	        	helloListener = new MSVServerConnectionManager.OnHelloListener() {
					@Override
					public void onHello() {
						if (sendQueue.size() > 0) {
							Log.d(TAG, "Executing sendQueue");
							while (sendQueue.size() > 0) {
								doSend(sendQueue.remove(0));
							}
						}
						connectionManager.setHelloListener(null);
						helloListener = null;
					}
	        	};
	        	connectionManager.setHelloListener(helloListener);
        	}
		}
    }
    
    /**
     * A forced message goes out at once, without waiting for the hello reply; otherwise it is
     * dropped.
     */
    public void send(JSONObject object, boolean forceSend) {
    	if (forceSend) {
    		doSend(object);
    	}
    }

    private void doSend(JSONObject object) {
    	Log.d(TAG, "Sending: " + object.toString());
    	sendNoLog(object);
    	Log.d(TAG, "-isConnected: " + (socket != null ? String.valueOf(isOpen()) : "false!"));
    }
    
    /**
     * With no open socket, the message is not written and connectionBroken runs for the current
     * socket. That broadcasts the connection error if a socket exists and stops the thread.
     */
    public void sendNoLog(JSONObject object) {
    	if (isOpen()) {
    		byte[] message = streamReader.makeReadableMessage(object);
	    	socket.write(message);
    	} else {
	    	connectionBroken(socket, null);
	    }
    }
    
    public void setBroadcastPaused(boolean paused) {
    	funcRelay.setBroadcastPaused(paused);
    }

	@Override
	public void connectionBroken(NIOSocket sock, Exception e) {
		Log.i(TAG, "connectionBroken, socket: " + socket);
		// Callbacks for a socket that is no longer the current one are ignored.
		if (sock != socket) {
			return;
		}
		// Sync state belongs to a live connection and must be earned again after reconnecting.
		isConnected = false;
		isClientSyncCompleted = false;
		if (socket != null) {
			Intent connectionError = new Intent(MSVFuncRelay.NOTIF_CONNECTION_ERROR);
			LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(connectionError);
			socket.close();
			socket = null;
		}
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	@Override
	public void connectionOpened(NIOSocket sock) {
		Log.i(TAG, "connectionOpened");
		isConnected = true;
		// Clearing the hello state makes send queue again until this server answers. The hello
		// itself uses doSend, so it is never queued behind the messages waiting on it.
		MSVServerConnectionManager.getInstance().clearHello();
		JSONObject message = MSVFuncFactory.createHelloObject(PROTOCOL_VERSION);
		doSend(message);
	}

	@Override
	public void packetReceived(NIOSocket sock, byte[] packet) {
		Log.d(TAG, "packetReceived");
		// Bytes accumulate in the reader; processMessages then takes whatever complete messages it
		// yields.
		streamReader.addDataToBuffer(packet);
		try {
			funcRelay.processMessages(streamReader);
		} catch(JSONException e) {
			// A malformed message is logged and the connection stays up.
			e.printStackTrace();
		}
		
	}

	@Override
	public void packetSent(NIOSocket sock, Object msg) {
		
	}
	
	public void disconnect() {
		// Because socket is nulled here, the later broken callback for the closed socket fails the
		// identity check. So no connection-error broadcast follows a deliberate disconnect.
		if (socket != null) {
			socket.close();
			socket = null;
	    	isConnected = false;
			isClientSyncCompleted = false;
			if (thread != null) {
		    	thread.interrupt();
		    	thread = null;
			}
		}
		funcRelay.reset();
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
	
	public void setServerTimeOffset(long timeOffset) {
		serverTimeOffset = timeOffset;
	}
	
	/**
	 * Runs on the thread started by connect. Each selectBlocking waits at most 100 ms, so an
	 * interrupt is noticed within about that time. An IOException while opening or selecting
	 * broadcasts the connection error, and the service is closed either way.
	 */
	private class MSVSocketThread implements Runnable {

		@Override
		public void run() {
			NIOService service = null;
			try {
				running = true;
				service = new NIOService();
				if (socket != null) {
					socket.close();
					socket = null;
				}
				socket = service.openSocket(host, Integer.parseInt(port));
				
				// Disable Nagle's algorithm
				socket.socket().setTcpNoDelay(true);
				socket.listen(MSVGameConnection.this);
				
				while (!Thread.interrupted()) {
					service.selectBlocking(100L);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Intent connectionError = new Intent(MSVFuncRelay.NOTIF_CONNECTION_ERROR);
				LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(connectionError);
			} finally {
				if (service != null) {
					service.close();
				}
			}
			
			running = false;
		}
		
	}
}
