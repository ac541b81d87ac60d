/*
 * Singleton TCP client that opens a connection to the configured host and port on a background
 * thread with the naga NIO library and receives that library's socket callbacks. On open it sends
 * a hello carrying PROTOCOL_VERSION. Incoming bytes are buffered in the stream reader and handed
 * to the function relay, and outgoing JSON is encoded by the same reader. send(msg) drops messages
 * until client sync is marked complete. A broken connection is broadcast locally as
 * kNotifConnectionError and ends both the socket and the thread.
 */
package com.calranor.dance.JustDance.network;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.utility.Log;

import java.io.IOException;

import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVSocket implements SocketObserver
{
	/**
	 * Created on the first getInstance call.
	 */
	private static MSVSocket instance = null;
	private static String NETWORK_TAG = "NET";
	
	private NIOSocket socket;
	private Thread thread;
	private long serverTimeOffset;

	private String host = null;
	private String port;
	private boolean running = false;
	private boolean isConnected = false;
	/**
	 * Gates send(msg); it is set by setIsClientSyncComplete and cleared on a broken connection or
	 * close.
	 */
	private boolean isClientSyncCompleted = false;
	public static int PROTOCOL_VERSION = 11;

	private MSVStreamReader streamReader = new MSVStreamReader();
	private final MSVFuncRelay funcRelay = new MSVFuncRelay();

	public static MSVSocket getInstance()
	{
		if(instance == null)
			instance = new MSVSocket();
		return instance;
	}
	
	public MSVSocket()
	{
		serverTimeOffset = 0;
		MSVZlibCompressor zlibCompressor = new MSVZlibCompressor();
		// Each compressor object is passed for both arguments.
		streamReader.addCompressionCapabilities(zlibCompressor, zlibCompressor);
		
		MSVZlibCompressor2 zlibCompressor2 = new MSVZlibCompressor2();
		streamReader.addCompressionCapabilities(zlibCompressor2, zlibCompressor2);
	}

	private class MSVSocketThread implements Runnable
	{
		@Override
		public void run()
		{
			NIOService service = null;
			try
			{
				running = true;
				service = new NIOService();

				// A socket left from an earlier connection is closed before the new one opens.
				if(socket != null)
				{
					socket.close();
					socket = null;
				}
				
				socket = service.openSocket(host, Integer.parseInt(port));
				// Disabling Nagle's algorithm sends small messages at once instead of batching
				// them.
				socket.socket().setTcpNoDelay(true);
				socket.listen(MSVSocket.this);
				
				while(Thread.interrupted()==false)
				{
					// The 100 ms timeout bounds how long the loop runs before it checks the
					// interrupt flag again.
					service.selectBlocking(100);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Failing to open or select broadcasts a connection error; finally then closes the
				// service.
				Intent i = new Intent("kNotifConnectionError");
				LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(i);
			}
			finally
			{
				if(service != null)
					service.close();
			}
			running = false;
		}
	}
	
	public void connect()
	{
		// Interrupting the old thread ends its select loop, and the new thread closes the old
		// socket.
		if(thread != null)
			thread.interrupt();
		thread = new Thread(new MSVSocketThread());
		thread.start();
	}
	
	public void setSatelliteInfo(String ip, String port)
	{
		this.host = ip;
		this.port = port;
	}

	public boolean hasSatellite()
	{
		return(host!=null);
	}

	public boolean hasServerInfo()
	{
		return host.length() > 0;
	}

	public String getHost()
	{
		return host;
	}

	public boolean isOpen()
	{
		// Requires a socket, naga's open state, and a connectionOpened callback that has already
		// run.
		return(socket!=null && socket.isOpen() && isConnected);
	}

	public void send(JSONObject msg, boolean sendToServer)
	{
		// When sendToServer is false the message is dropped without logging; send(msg) therefore
		// drops everything until client sync completes.
		if(sendToServer)
		{
			sendNoLog(msg);

			Log.d(NETWORK_TAG, "sending: " + msg.toString());
			Log.d(NETWORK_TAG, "-isConnected: " + (socket!=null? String.valueOf(isOpen()) : "false!"));
		}
	}

	public void send(JSONObject msg)
	{
		// Before sync completes, sendToServer is false, so the message is dropped.
		send(msg, isClientSyncCompleted);
	}

	public void sendNoLog(JSONObject msg)
	{
		if(isOpen())
		{
			byte[] msgData = streamReader.makeReadableMessage(msg);
			socket.write(msgData);
		}
		else
		{
			// Passing the current socket gets past the identity check in connectionBroken, which
			// then clears the flags and stops the thread.
			connectionBroken(socket, null);
		}
	}

	@Override
	public void connectionBroken(NIOSocket nioSocket, Exception e)
	{
		Log.i(NETWORK_TAG, "connectionBroken, socket: " + socket);
		// Callbacks for a socket that is no longer the current one are ignored.
		if(nioSocket != socket)
			return;
		isConnected = false;
		isClientSyncCompleted = false;

		// unexpected socket disconnection
		if (this.socket != null)
		{
			Intent i = new Intent("kNotifConnectionError");
			LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(i);
			
			socket.close();
			socket = null;
		}

		// The interrupt ends the run loop, and its finally block closes the service.
		if(thread != null)
		{
			thread.interrupt();
			thread = null;
		}
	}

	@Override
	public void connectionOpened(NIOSocket nioSocket)
	{
		Log.i(NETWORK_TAG, "connectionOpened");
		isConnected = true;

		MSVServerConnectionManager.getInstance().clearHello();

		JSONObject json = MSVFuncFactory.createHelloObject(PROTOCOL_VERSION);
		// Passing true bypasses the sync gate, which a fresh connection has not yet passed.
		send(json, true);
	}

	@Override
	public void packetReceived(NIOSocket nioSocket, byte[] bytes)
	{
		Log.d(NETWORK_TAG, "packetReceived");
		// Bytes are appended first, because one TCP packet may carry part of a message or several
		// messages.
		streamReader.addDataToBuffer(bytes);
		try
		{
			funcRelay.processMessages(streamReader);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void packetSent(NIOSocket nioSocket, Object o)
	{

	}

	public void close()
	{
		// Acts only when a socket exists; with no socket, the thread is left alone.
		if(socket != null)
		{
			socket.close();
			socket = null;
			isConnected = false;
			isClientSyncCompleted = false;
			if(thread!=null)
			{
				thread.interrupt();
				thread = null;
			}
		}
	}

	public void setIsClientSyncComplete()
	{
		isClientSyncCompleted = true;
	}

	public boolean isClientSyncComplete()
	{
		return isClientSyncCompleted;
	}

	public long getServerTimeOffset()
	{
		return serverTimeOffset;
	}

	public void setServerTimeOffset(long serverTimeOffset)
	{
		this.serverTimeOffset = serverTimeOffset;
	}
}
