// Stand-in for the Unity engine's Android player: the activity the engine runs in, and the
// channel plug-ins use to call scripts. There is no engine here, so every message is printed
// and kept, in order, for whoever plays the engine's part.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

	public static Activity currentActivity;

	private static final List<String> messages = new ArrayList<String>();

	/**
	 * Calls method on the script of gameObject with one string argument; here it is recorded as
	 * "gameObject.method(message)".
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		synchronized (messages) {
			messages.add(line);
		}
		System.out.println("UnitySendMessage " + line);
	}

	/**
	 * Every message sent so far, oldest first.
	 */
	public static List<String> getSentMessages() {
		synchronized (messages) {
			return Collections.unmodifiableList(new ArrayList<String>(messages));
		}
	}
}
