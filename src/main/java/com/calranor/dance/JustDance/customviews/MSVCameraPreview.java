package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calranor.dance.JustDance.utility.Log;

import java.io.IOException;

/**
 * Shows the camera preview on a surface. The dance screen hands the same surface to the media
 * recorder while it films; the caller opens, configures and releases the camera.
 */
public class MSVCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	
	private Camera camera;

	public MSVCameraPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e("MSVCameraPreview", "Could not start preview: " + e);
		}
	}

	/**
	 * The caller fixes the preview size before the view is added, and the recorder may own the
	 * camera by the time the surface changes, so the running preview is left alone.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The owner stops and releases the camera.
	}
}
