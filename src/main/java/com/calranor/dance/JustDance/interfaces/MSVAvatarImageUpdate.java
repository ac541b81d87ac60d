/*
 * Reports the result of an avatar image update as a bitmap or an exception.
 */
package com.calranor.dance.JustDance.interfaces;

import android.graphics.Bitmap;

public interface MSVAvatarImageUpdate {
	void onAvatarImageUpdateError(Exception e);
	void onAvatarImageUpdateSuccess(Bitmap bitmap);
}
