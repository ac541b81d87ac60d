package com.calranor.dance.JustDance.utility;

import android.graphics.Bitmap;

/**
 * Bitmap and color helpers.
 */
public class MSVBitmapHelper {

	/**
	 * The pressed look of a text color, as MSVTintableButton makes it: half transparent, each
	 * channel darkened to 70%. For example, 0xFFFFFFFF gives 0x80B2B2B2.
	 */
	public static int getTintColor(int color) {
		return 0x80000000 | (int) ((color & 0xFF) * 0.7)
				| (int) (((color & 0xFF00) >> 8) * 0.7) << 8
				| (int) (((color & 0xFF0000) >> 16) * 0.7) << 16;
	}

	/**
	 * Scales the bitmap to the given width, keeping its aspect ratio. The source is left as is.
	 */
	public static Bitmap scaleToFitWidth(Bitmap source, int width) {
		int height = Math.max(1, Math.round((float) source.getHeight() * width / source.getWidth()));
		return Bitmap.createScaledBitmap(source, width, height, true);
	}
}
