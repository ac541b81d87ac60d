/*
 * Wraps one named, private SharedPreferences file with typed getters and setters. Load must run
 * before any other call: it opens the file and creates the single editor that every setter, Save
 * and Reset share, and until then both are null. Each setter applies its change at once with
 * apply(), which writes asynchronously, while Save and Reset commit synchronously.
 */
package com.calranor.privacycore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.Set;

public class KeyValueStore
{
	/**
	 * Set only by Load; getters read prefs, and every write goes through the one editor.
	 */
	private SharedPreferences	prefs;
	private SharedPreferences.Editor	editor;

	private final String	fileName;
	private final Activity	activity;
	/**
	 * Per-instance flag, on by default; the constructor's log ignores it.
	 */
	private boolean debugLog = true;

	public	KeyValueStore(@NonNull Activity paramActivity, @NonNull String paramFileName)
	{
		fileName = paramFileName;

		Logger.logVerbose(true, "KeyValueStore()");

		activity = paramActivity;
	}

	/**
	 * A key stored under a different type makes SharedPreferences throw ClassCastException instead
	 * of returning the default.
	 */
	public boolean	GetBoolean(@NonNull String paramName, boolean paramDefaultValue)
	{
		Logger.logVerbose(debugLog, "GetBoolean: Name: '" + paramName + "'");

		return	prefs.getBoolean(paramName, paramDefaultValue);
	}

	public float	GetFloat(@NonNull String paramName, float paramDefaultValue)
	{
		Logger.logVerbose(debugLog, "GetFloat: Name: '" + paramName + "'");

		return	prefs.getFloat(paramName, paramDefaultValue);
	}

	public int	GetInt(@NonNull String paramName, int paramDefaultValue)
	{
		Logger.logVerbose(debugLog, "GetInt: Name: '" + paramName + "'");

		return	prefs.getInt(paramName, paramDefaultValue);
	}

	public long	GetLong(@NonNull String paramName, long paramDefaultValue)
	{
		Logger.logVerbose(debugLog, "GetLong: Name: '" + paramName + "'");

		return	prefs.getLong(paramName, paramDefaultValue);
	}

	@NonNull
	public String	GetString(@NonNull String paramName, String paramDefaultValue)
	{
		Logger.logVerbose(debugLog, "GetString: Name: '" + paramName + "'");

		// When the key is absent, the given default is returned as is.
		return	prefs.getString(paramName, paramDefaultValue);
	}

	public void Load()
	{
		Logger.logVerbose(debugLog, "Load");
			/*
				Always create the editor after getting preferences
			*/

		prefs = activity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// Calling Load again replaces both objects; every setter has already applied its change,
		// so no pending edit is lost.
		editor = prefs.edit();
	}

	public void Reset()
	{
		Logger.logVerbose(debugLog, "Reset");

		// clear() removes every key in the file, and commit() writes the result synchronously.
		editor.clear();
		editor.commit();
	}

	public void Save()
	{
		Logger.logVerbose(debugLog, "Save");
		// Each setter has already applied its own change, so this commit carries no edits of its
		// own.
		editor.commit();
	}

	public void SetBoolean(@NonNull String paramName, boolean paramValue)
	{
			Logger.logVerbose(debugLog, "SetBoolean: Name: '" + paramName + "' , Value: '" + paramValue + "'");

			// apply() updates memory at once and writes to disk in the background, so the getters
			// see the new value immediately.
			editor.putBoolean(paramName, paramValue).apply();
	}

	public void	SetDebugLog(boolean value)
	{
		debugLog = value;
	}

	public void SetFloat(@NonNull String paramName, float paramValue)
	{
			Logger.logVerbose(debugLog, "SetFloat: Name: '" + paramName + "' , Value: '" + paramValue + "'");

			editor.putFloat(paramName, paramValue).apply();
	}

	public void SetInt(@NonNull String paramName, int paramValue)
	{
			Logger.logVerbose(debugLog, "SetInt: Name: '" + paramName + "' , Value: '" + paramValue + "'");

			editor.putInt(paramName, paramValue).apply();
	}

	public void SetLong(@NonNull String paramName, long paramValue)
	{
			Logger.logVerbose(debugLog, "SetLong: Name: '" + paramName + "' , Value: '" + paramValue + "'");

			editor.putLong(paramName, paramValue).apply();
	}

	public void SetString(@NonNull String paramName, String paramValue)
	{
			Logger.logVerbose(debugLog, "SetString: Name: '" + paramName + "' , Value: '" + paramValue + "'");

			editor.putString(paramName, paramValue).apply();
	}

	public void SetStringSet(@NonNull String paramName, Set<String> paramValue)
	{
			Logger.logVerbose(debugLog, "SetStringSet: Name: '" + paramName + "' , Value: '" + paramValue + "'");

			editor.putStringSet(paramName, paramValue).apply();
	}
}
