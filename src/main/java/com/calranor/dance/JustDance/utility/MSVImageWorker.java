package com.calranor.dance.JustDance.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from assets or files into image views off the UI thread, keeping decoded bitmaps
 * in a memory cache. While an image loads the view shows the loading image. A view given a new
 * path drops its earlier load. Loading can be paused (e.g. during a fling) and resumed.
 */
public class MSVImageWorker {
	private static final String TAG = MSVImageWorker.class.getName();

	private final Context context;
	private final LruCache<String, Bitmap> memoryCache;
	// Views and the load each is waiting for; used on the UI thread only.
	private final Map<ImageView, LoadTask> pendingLoads = new WeakHashMap<ImageView, LoadTask>();
	private final Object pauseWorkLock = new Object();
	private boolean pauseWork = false;
	private int loadingImageResId = 0;

	public MSVImageWorker(Context context) {
		this.context = context.getApplicationContext();
		// A sixteenth of the heap, counted in kilobytes.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public void setLoadingImage(int resId) {
		loadingImageResId = resId;
	}

	public void setPauseWork(boolean pause) {
		synchronized (pauseWorkLock) {
			pauseWork = pause;
			if (!pause) {
				pauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * @param path an asset path when isAsset is true, otherwise a file path
	 */
	public void loadImage(String path, ImageView imageView, boolean isAsset) {
		LoadTask pending = pendingLoads.get(imageView);
		if (pending != null) {
			if (pending.path.equals(path)) {
				return;
			}
			pending.cancel(true);
			pendingLoads.remove(imageView);
		}

		Bitmap cached = memoryCache.get(path);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}

		if (loadingImageResId != 0) {
			imageView.setImageResource(loadingImageResId);
		}
		LoadTask task = new LoadTask(imageView, path, isAsset);
		pendingLoads.put(imageView, task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private final String path;
		private final boolean isAsset;

		LoadTask(ImageView imageView, String path, boolean isAsset) {
			this.imageViewReference = new WeakReference<ImageView>(imageView);
			this.path = path;
			this.isAsset = isAsset;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (pauseWorkLock) {
				while (pauseWork && !isCancelled()) {
					try {
						pauseWorkLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			if (isCancelled()) {
				return null;
			}
			Bitmap bitmap = null;
			try {
				InputStream is = isAsset ? context.getAssets().open(path) : new FileInputStream(path);
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not load " + path + ": " + e);
			}
			if (bitmap != null) {
				memoryCache.put(path, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = imageViewReference.get();
			if (imageView == null || pendingLoads.get(imageView) != this) {
				return;
			}
			pendingLoads.remove(imageView);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
