package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image turned by a number of degrees about the view's centre, leaving
 * the view's own bounds as they are.
 */
public class MSVRotateImageView extends ImageView {
	private int imageRotation = 0;

	public MSVRotateImageView(Context context) {
		super(context);
	}

	public MSVRotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getImageRotation() {
		return imageRotation;
	}

	public void setImageRotation(int degrees) {
		if (imageRotation != degrees) {
			imageRotation = degrees;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(imageRotation, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
