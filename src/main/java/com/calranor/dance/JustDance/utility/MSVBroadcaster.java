/*
 * Thin static wrappers over the app-local LocalBroadcastManager: register subscribes a receiver to
 * one action string, such as "avatarDownloaded", and unregister removes it from every action it
 * was registered for.
 */
package com.calranor.dance.JustDance.utility;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.dance.JustDance.MSVApplication;

public class MSVBroadcaster
{
	public static void register(BroadcastReceiver receiver, String filter)
	{
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
		manager.registerReceiver(receiver, new IntentFilter(filter));
	}

	public static void unregister(BroadcastReceiver receiver)
	{
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
		manager.unregisterReceiver(receiver);
	}

}
