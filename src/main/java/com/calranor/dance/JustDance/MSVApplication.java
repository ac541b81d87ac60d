/*
 * Android application object that serves as a process-wide singleton. The constructor stores
 * itself in a static field and sets IPv4 networking properties. attachBaseContext installs
 * multidex before onCreate runs. onCreate then sets up the HTTP client singleton, loads the
 * language file for the default locale and the country flags, and listens for "neverDanceAlone"
 * broadcasts to keep the ghost count. Static fields also hold the debug level and a one-shot JSON
 * hand-off between activities.
 */
package com.calranor.dance.JustDance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.calranor.dance.JustDance.network.MSVHttpClient;
import com.calranor.dance.JustDance.network.MSVJSONEvent;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVCountryFlagCollection;
import com.calranor.dance.JustDance.utility.MSVOasis;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Custom application to offer a context at all time
 */
public class MSVApplication extends MultiDexApplication {
	public final static String APP_LOG_TAG = "RIO";
	public final static String PARCELABLE_DATA = "data";
	public int ghostsCount = 0;
	private AsyncHttpClient httpClient;

	/**
	 * Get current locale language.
	 * 
	 * @return the language code of the default locale
	 */
	public static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	// singleton implementation
	private static MSVApplication instance;

	public MSVApplication()
	{
		// Assigned in the constructor, so getContext already returns this object during
		// attachBaseContext and onCreate.
		instance = this;
		
		// Makes Java networking created later in this process prefer IPv4 addresses over IPv6.
		System.setProperty("java.net.preferIPv4Stack" , "true");
		System.setProperty("java.net.preferIPv6Addresses" , "false");
		
		
	}
	
	/**
	 * Debug level, always reported as 0 in release mode.
	 */
	private static int debugLevel = 0;


	@Override
	public void onCreate()
	{
		super.onCreate();

		// Register http on create.
		MSVHttpClient.getInstance();

		// Load oasis language file
		Locale locale = Locale.getDefault();
		MSVOasis.getInstance().loadLanguageFile(this.getApplicationContext(), locale.getLanguage(), locale.getCountry());

		MSVCountryFlagCollection.get();

		// Listen to never dance alone events
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MSVApplication.getContext());
		// getContext returns this same object here, because the constructor has already run.
		lbm.registerReceiver(onNeverDanceAlone, new IntentFilter("neverDanceAlone"));
	}


	@Override
	protected void attachBaseContext(Context base)
	{
			super.attachBaseContext(base);
			try {
				// Must run in attachBaseContext so that classes in secondary dex files can load. A
				// RuntimeException is logged instead of ending startup.
				MultiDex.install(this);
			} catch (final RuntimeException multiDexException) {
				Log.e("MultiDex", "" + multiDexException);
			}
	}


	public static MSVApplication getContext()
	{
		return instance;
	}


	public static int getDebugLevel() {
		// isInReleaseMode returns true, so this returns 0 whatever setDebugLevel stored.
		return isInReleaseMode() ? 0 : debugLevel;
	}


	public static void setDebugLevel(int lvl) {
		debugLevel = lvl;
	}


	public static boolean isInReleaseMode() {
		return true;
	}


	public static final String getGameUrl() {
		return "www.justdancenow.com";
	}

	// Used to pass data from activity to activity.
	private static JSONObject resumeUploadData = null;

	public static void pushResumeUploadData(JSONObject object) {
		resumeUploadData = object;
	}


	/**
	 * One-shot read: a push then two pops gives the object and then null.
	 */
	public static JSONObject popResumeUploadData() {
		JSONObject tmp = resumeUploadData;
		resumeUploadData = null;
		return tmp;
	}

	//use to update local ghosts' count and can be used elsewhere.
	private BroadcastReceiver onNeverDanceAlone = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MSVJSONEvent jsonEvent = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			JSONObject json = jsonEvent.getJSONObject();
			// If the "ghosts" key is absent, the count is overwritten with 0.
			final int ghostsNb = json.optInt("ghosts", 0);
			MSVApplication.this.ghostsCount = ghostsNb;
		}
	};

	// ghosts count accessors
	public void resetGhostsCount() {
		ghostsCount = 0;
	}

	public int getGhostsCount() {
		return ghostsCount;
	}


	public AsyncHttpClient getHttpClient() {
		// Built lazily on first call, with at most 10 connections and a 2000 ms timeout.
		if (MSVApplication.this.httpClient == null) {
			MSVApplication.this.httpClient = new AsyncHttpClient();
			MSVApplication.this.httpClient.setMaxConnections(10);
			MSVApplication.this.httpClient.setTimeout(2000);
		}

		return MSVApplication.this.httpClient;
	}
}
