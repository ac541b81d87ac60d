package com.calranor.dance.JustDance.utility;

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
import com.calranor.dance.JustDance.MSVApplication;

/**
 * Picasso transformation that crops the source to a size x size square and clips it to the
 * album-art mask, or, once setRadius was called, to a square with corners of that radius. Made
 * without a size, it uses the shorter side of the (already resized) source.
 */
public class MSVThumbImageTransformation implements Transformation {
	/**
	 * Decoded once and shared by all instances.
	 */
	private static Bitmap mask = null;
	private int size;
	private int radius = 0;

	public MSVThumbImageTransformation() {
		this(0);
	}

	public MSVThumbImageTransformation(int size) {
		this.size = size;
	}

	public MSVThumbImageTransformation setRadius(int radius) {
		this.radius = radius;
		return this;
	}

	@Override public Bitmap transform(Bitmap source) {
		if (source == null) {
			return null;
		}

		int size = this.size > 0 ? this.size : Math.min(source.getWidth(), source.getHeight());

		if (mask == null && radius <= 0)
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

		if (radius > 0) {
			canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
		} else {
			// Only the top-left size x size region of the mask is used, unscaled.
			canvas.drawBitmap(mask, new Rect(0, 0, size, size), new Rect(0, 0, size, size), paint);
		}

		// SRC_IN keeps source pixels only where the mask drawn above has alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(source, srcRect, destRect, paint);

		// Picasso requires a transformation that returns a new bitmap to recycle its input.
		source.recycle();

		return output;
	}

	/**
	 * The cache key includes an explicit size; a rounded variant adds its radius.
	 */
	@Override public String key() {
		return (radius > 0 ? "ThumbImageTrans_r" + radius : "ThumbImageTrans") + (size > 0 ? "_s" + size : "");
	}

}
