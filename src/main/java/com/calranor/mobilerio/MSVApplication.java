package com.calranor.mobilerio;

import android.app.Application;
import android.content.Context;

import com.calranor.mobilerio.network.MSVHttpClient;
import com.calranor.mobilerio.utility.MSVOasis;

import java.util.Locale;

import org.json.JSONObject;

public class MSVApplication extends Application 
{
	private static MSVApplication      instance;    
	
	public  static String              APP_LOG_TAG 		 = "RIO";
	public  static String 		 	   PARCELABLE_DATA   = "data"; 
	private static int                 debugLevel        = 0x0;
	private static JSONObject          resumeUploadData  = null;
	    
	public MSVApplication() 
	{
        super();
        // Until this runs, instance is null and getContext would throw.
        instance = this;
        
        // Prefer IPv4 networking
        System.setProperty("java.net.preferIPv4Stack" ,  "true" );
        // Set in the constructor so they are in place before onCreate creates the HTTP client.
        System.setProperty("java.net.preferIPv6Addresses", "false" );        
    }
	
	@Override
    public void onCreate() 
	{
     // Initialize the HTTP client
        MSVHttpClient.getInstance();

     // Get system language file
 		Locale LocaleCurrent = Locale.getDefault();
 		
 		// With oasis
		MSVOasis.getInstance().loadLanguageFile(getApplicationContext(), LocaleCurrent.getLanguage(), LocaleCurrent.getCountry());
    }	
	
	public static Context getContext()
	{
		// Return application context 
		return instance.getApplicationContext();
	}
	
	
	
	/**
	 * While isInReleaseMode returns true, this returns 0 whatever setDebugLevel stored.
	 */
	public static int getDebugLevel()
	{
		// If in release mode return 0 debug level 
		if(MSVApplication.isInReleaseMode())
			return 0;
		
		// If not in release mode return set debug level
		return MSVApplication.debugLevel;
	}
	public static void setDebugLevel(int level)
	{
		// Set debug level
		MSVApplication.debugLevel = level;			
	}
	
	// Are we in release mode?
	public static boolean isInReleaseMode()
	{
		 return true;
	}
	
	public final static String getGameUrl(){
		return "www.game-host.example";
	}

	public static void pushResumeUploadData(JSONObject an_JSONObjectData){
		resumeUploadData    = an_JSONObjectData;
	}

	/**
	 * Hands the stored object out once and clears it; a later call gives null until the next push.
	 */
	public static JSONObject popResumeUploadData(){
		JSONObject temp     = resumeUploadData;
		resumeUploadData    = null;
		return temp;
	}
	

}
