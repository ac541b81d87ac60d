package com.calranor.dance.JustDance.chromecast;

import com.google.android.gms.cast.ReceiverDevice;

import standin.GameServer;

/**
 * A cast device on this machine's network with the game's receiver app, as the TV side runs it:
 * asked for the room number, the app opens that room on the game server (if one is given) and
 * answers with its number.
 */
public final class CastTv
{
	private CastTv()
	{
	}

	public static ReceiverDevice add(String deviceId, String name, final GameServer server, final long roomNumber)
	{
		ReceiverDevice tv = ReceiverDevice.add(deviceId, name);
		tv.setMessageListener((device, namespace, message) -> {
			if (!"roomNumber".equals(message))
				return;
			if (server != null && server.getRoom(roomNumber) == null)
				server.createRoom(roomNumber);
			device.sendMessage(namespace, String.valueOf(roomNumber));
		});
		return tv;
	}
}
