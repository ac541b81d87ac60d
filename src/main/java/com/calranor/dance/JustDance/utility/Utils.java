package com.calranor.dance.JustDance.utility;

import android.os.Build;

/**
 * Checks of the platform version the app runs on.
 */
public class Utils {

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
