package com.calranor.dance.JustDance.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.calranor.dance.JustDance.MSVApplication;

/**
 * The app's settings, kept in the SharedPreferences file "MobileRio" (the file MSVBackupAgent
 * backs up). The base activity creates it; the newest instance is the one getInstance returns.
 * Missing keys read as 0, false or "" unless a default is given. Setters apply at once; commit
 * writes to disk before returning.
 */
public class MSVPreferences {
	public static final String PREFS_NAME = "MobileRio";

	private static MSVPreferences instance;

	private final SharedPreferences prefs;

	public MSVPreferences(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		instance = this;
	}

	/**
	 * Before the base activity has made one, an instance is made on the application context.
	 */
	public static synchronized MSVPreferences getInstance() {
		if (instance == null) {
			new MSVPreferences(MSVApplication.getContext());
		}
		return instance;
	}

	public String getString(String key) {
		return prefs.getString(key, "");
	}

	public String optString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void setString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public int optInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public void setInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public synchronized void incrementInt(String key, int amount) {
		setInt(key, getInt(key) + amount);
	}

	public long getLong(String key) {
		return prefs.getLong(key, 0);
	}

	public void setLong(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	public synchronized void incrementLong(String key, long amount) {
		setLong(key, getLong(key) + amount);
	}

	public float getFloat(String key) {
		return prefs.getFloat(key, 0);
	}

	public float getFloat(String key, float defaultValue) {
		return prefs.getFloat(key, defaultValue);
	}

	public void setFloat(String key, float value) {
		prefs.edit().putFloat(key, value).apply();
	}

	public synchronized void incrementFloat(String key, float amount) {
		setFloat(key, getFloat(key) + amount);
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void setBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public void remove(String key) {
		prefs.edit().remove(key).apply();
	}

	/**
	 * Blocks until the values set so far are on disk.
	 */
	public boolean commit() {
		return prefs.edit().commit();
	}
}
