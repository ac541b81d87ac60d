package com.calranor.dance.JustDance.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.squareup.picasso.Transformation;

import java.lang.ref.WeakReference;

/**
 * Decodes the image file given to execute() off the UI thread, passes it through the
 * transformation (if any) and shows the result in the image view, unless the view is gone by
 * then. The view is held weakly so a pending task does not keep it alive.
 */
public class MSVLoadImageTask extends AsyncTask<String, Void, Bitmap> {
	private static final String TAG = MSVLoadImageTask.class.getName();

	private final WeakReference<ImageView> imageViewReference;
	private final Transformation transformation;

	public MSVLoadImageTask(ImageView imageView, Transformation transformation) {
		this.imageViewReference = new WeakReference<ImageView>(imageView);
		this.transformation = transformation;
	}

	@Override
	protected Bitmap doInBackground(String... paths) {
		Bitmap bitmap = BitmapFactory.decodeFile(paths[0]);
		if (bitmap == null) {
			Log.w(TAG, "Could not decode " + paths[0]);
			return null;
		}
		if (transformation != null && !isCancelled()) {
			bitmap = transformation.transform(bitmap);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = imageViewReference.get();
		if (bitmap != null && imageView != null && !isCancelled()) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
