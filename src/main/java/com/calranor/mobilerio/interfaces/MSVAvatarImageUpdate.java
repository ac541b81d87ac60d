/*
 * Callback reporting an avatar image update's resulting bitmap or the exception that stopped it.
 */
package com.calranor.mobilerio.interfaces;

import android.graphics.Bitmap;

public interface MSVAvatarImageUpdate {
    void onAvatarImageUpdateSuccess(Bitmap bitmap);
    void onAvatarImageUpdateError(Exception e);
}
