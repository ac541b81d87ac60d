/*
 * Reports the result of a country flag image update as a bitmap or an exception.
 */
package com.calranor.dance.JustDance.interfaces;

import android.graphics.Bitmap;

public interface MSVCountryFlagImageUpdate {
	void onCountryFlagImageUpdateError(Exception e);
	void onCountryFlagImageUpdateSuccess(Bitmap bitmap);
}
