package com.calranor.dance.JustDance.chromecast;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: a phone with current Google Play services. The real check looks for the Play
 * services package signed with Google's certificate, which no package on this machine carries, so
 * the host answers as such a phone does. Use with @Config(shadows = ShadowPlayServices.class).
 */
@Implements(GooglePlayServicesUtilLight.class)
public class ShadowPlayServices
{
	@Implementation
	protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion)
	{
		return ConnectionResult.SUCCESS;
	}
}
