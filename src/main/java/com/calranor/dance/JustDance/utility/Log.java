package com.calranor.dance.JustDance.utility;

import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;

/**
 * Logs through android.util.Log. Messages at or above the remote level set by the server's hello
 * ("debug") are also printed in the server console while the game connection is open.
 */
public class Log {

	/**
	 * Ordered from silent to most verbose; the server's debug number indexes values().
	 */
	public enum LogLevel {
		NONE(0), ERROR(1), WARNING(2), INFO(3), DEBUG(4), VERBOSE(5);

		private final int value;

		LogLevel(int value) {
			this.value = value;
		}

		public int intValue() {
			return value;
		}
	}

	private static volatile LogLevel remoteLogLevel = LogLevel.NONE;

	// Set while a line is being sent, so that logging done by the sending itself is not sent.
	private static final ThreadLocal<Boolean> sending = new ThreadLocal<Boolean>();

	public static void setRemoteLogLevel(LogLevel level) {
		remoteLogLevel = level;
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
		sendRemote(LogLevel.VERBOSE, tag, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
		sendRemote(LogLevel.DEBUG, tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
		sendRemote(LogLevel.INFO, tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
		sendRemote(LogLevel.WARNING, tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
		sendRemote(LogLevel.ERROR, tag, msg);
	}

	private static void sendRemote(LogLevel level, String tag, String msg) {
		LogLevel remote = remoteLogLevel;
		if (remote == LogLevel.NONE || level.intValue() > remote.intValue() || sending.get() != null) {
			return;
		}
		sending.set(Boolean.TRUE);
		try {
			MSVGameConnection connection = MSVGameConnection.getInstance();
			if (connection.isOpen()) {
				connection.sendNoLog(MSVFuncFactory.createLogObject(tag + ": " + msg, level));
			}
		} finally {
			sending.remove();
		}
	}
}
