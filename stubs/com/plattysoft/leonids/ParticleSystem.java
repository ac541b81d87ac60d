// Stand-in for the Leonids particle library: a one-shot burst of drawable particles drawn in
// an overlay of the given parent view, each with its own speed, direction and spin, pulled by
// one acceleration; the overlay fades out and removes itself after the time to live.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import java.util.Random;

public class ParticleSystem {

	private final ViewGroup parentView;
	private final Activity activity;
	private final int maxParticles;
	private final int drawableResId;
	private final long timeToLive;
	private final Random random = new Random();
	private float minSpeed = 0;
	private float maxSpeed = 0;
	private int minAngle = 0;
	private int maxAngle = 360;
	private int minRotation = 0;
	private int maxRotation = 0;
	private float rotationSpeed = 0;
	private float accelerationX = 0;
	private float accelerationY = 0;

	/**
	 * timeToLive in ms; at most maxParticles particles are emitted.
	 */
	public ParticleSystem(ViewGroup parentView, Activity activity, int maxParticles, int drawableResId, long timeToLive) {
		this.parentView = parentView;
		this.activity = activity;
		this.maxParticles = maxParticles;
		this.drawableResId = drawableResId;
		this.timeToLive = timeToLive;
	}

	/**
	 * Speeds in pixels per ms, angles in degrees (0 = right, 90 = down).
	 */
	public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int angleMin, int angleMax) {
		minSpeed = speedMin;
		maxSpeed = speedMax;
		minAngle = angleMin;
		maxAngle = angleMax;
		return this;
	}

	public ParticleSystem setInitialRotationRange(int minimumRotation, int maximumRotation) {
		minRotation = minimumRotation;
		maxRotation = maximumRotation;
		return this;
	}

	/**
	 * Degrees per second.
	 */
	public ParticleSystem setRotationSpeed(float degreesPerSecond) {
		rotationSpeed = degreesPerSecond;
		return this;
	}

	/**
	 * Pixels per ms squared, in the direction angle (degrees, 90 = down).
	 */
	public ParticleSystem setAcceleration(float acceleration, int angle) {
		accelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
		accelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
		return this;
	}

	/**
	 * Emits numParticles (up to the maximum) at once from the centre of emitter.
	 */
	public void oneShot(View emitter, int numParticles) {
		if (parentView == null || activity == null) {
			return;
		}
		int[] parentLocation = new int[2];
		int[] emitterLocation = new int[2];
		parentView.getLocationInWindow(parentLocation);
		emitter.getLocationInWindow(emitterLocation);
		float originX = emitterLocation[0] - parentLocation[0] + emitter.getWidth() / 2f;
		float originY = emitterLocation[1] - parentLocation[1] + emitter.getHeight() / 2f;

		int count = Math.min(numParticles, maxParticles);
		final ParticleView view = new ParticleView(activity, activity.getResources().getDrawable(drawableResId), count);
		for (int i = 0; i < count; i++) {
			float speed = minSpeed + random.nextFloat() * (maxSpeed - minSpeed);
			double angle = Math.toRadians(minAngle + random.nextFloat() * (maxAngle - minAngle));
			view.x0[i] = originX;
			view.y0[i] = originY;
			view.vx[i] = (float) (speed * Math.cos(angle));
			view.vy[i] = (float) (speed * Math.sin(angle));
			view.rotation0[i] = minRotation + random.nextFloat() * (maxRotation - minRotation);
		}
		parentView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ValueAnimator animator = ValueAnimator.ofFloat(0, timeToLive);
		animator.setDuration(timeToLive);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.time = (Float) animation.getAnimatedValue();
				view.invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				parentView.removeView(view);
			}
		});
		animator.start();
	}

	private class ParticleView extends View {
		final float[] x0;
		final float[] y0;
		final float[] vx;
		final float[] vy;
		final float[] rotation0;
		final Drawable drawable;
		float time = 0;

		ParticleView(Context context, Drawable drawable, int count) {
			super(context);
			this.drawable = drawable == null ? null : drawable.mutate();
			x0 = new float[count];
			y0 = new float[count];
			vx = new float[count];
			vy = new float[count];
			rotation0 = new float[count];
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (drawable == null) {
				return;
			}
			// A drawable without its own size (a plain shape) is drawn 8dp square.
			int fallback = (int) (4 * getResources().getDisplayMetrics().density);
			int halfWidth = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() / 2 : fallback;
			int halfHeight = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() / 2 : fallback;
			drawable.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);
			// The last quarter of the life fades out.
			float left = timeToLive > 0 ? 1 - time / timeToLive : 0;
			drawable.setAlpha((int) (255 * Math.min(1, Math.max(0, left * 4))));
			for (int i = 0; i < x0.length; i++) {
				float x = x0[i] + vx[i] * time + accelerationX * time * time / 2;
				float y = y0[i] + vy[i] * time + accelerationY * time * time / 2;
				canvas.save();
				canvas.translate(x, y);
				canvas.rotate(rotation0[i] + rotationSpeed * time / 1000);
				drawable.draw(canvas);
				canvas.restore();
			}
		}
	}
}
