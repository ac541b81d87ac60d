package com.calranor.mobilerio.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;

/**
 * Picasso transformation that crops the source to a size x size square and clips it to the
 * album-art mask.
 */
public class MSVThumbImageTransformation implements Transformation {
	/**
	 * Decoded once and shared by all instances.
	 */
	private static Bitmap mask = null;
	private int size;

	public MSVThumbImageTransformation(int size) {
		this.size = size;
	}

	@Override public Bitmap transform(Bitmap source) {
		if (source == null) {
			return null;
		}

		if (mask == null)
		{
			mask = BitmapFactory.decodeResource(MSVApplication.getContext().getResources(), R.drawable.album_art_mask);
		}

		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Rect srcRect = new Rect(0, 0, source.getWidth(), source.getHeight());

		// Scale the source to fill the square, centred on the longer side
		RectF destRect;

		if (source.getHeight() > source.getWidth()) {
			// Example: size 100 with a 200x400 source gives scaledHeight 200 and halfDiff 50. The
			// destination spans -50 to 150, so the middle 100 px show.
			int scaledHeight = size * source.getHeight() / source.getWidth();
			int halfDiff = (scaledHeight - size) / 2;
			destRect = new RectF(0, -halfDiff, size, scaledHeight - halfDiff);
		} else if (source.getHeight() < source.getWidth()) {
			int scaledWidth = size * source.getWidth() / source.getHeight();
			int halfDiff = (scaledWidth - size) / 2;
			destRect = new RectF(-halfDiff, 0, scaledWidth - halfDiff, size);
		} else {
			destRect = new RectF(0, 0, size, size);
		}

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		// Fill the canvas with transparent color.
		canvas.drawARGB(0, 0, 0, 0);

		// Only the top-left size x size region of the mask is used, unscaled.
		canvas.drawBitmap(mask, new Rect(0, 0, size, size), new Rect(0, 0, size, size), paint);

		// SRC_IN keeps source pixels only where the mask drawn above has alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(source, srcRect, destRect, paint);

		return output;
	}

	/**
	 * The cache key is constant and does not include size.
	 */
	@Override public String key() {
		return "ThumbImageTrans";
	}

}
