/*
 * Pressing, enabling and setShowEnabledState all lead to updateTint, which acts only when the
 * wanted tint differs from isTinted, so repeated calls change nothing. Text colours are saved when
 * the tint goes on and put back when it goes off. The spring is made only outside edit mode, so
 * each use checks it for null.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.calranor.dance.JustDance.utility.MSVBitmapHelper;
import com.calranor.dance.JustDance.utility.Views;

import java.util.HashMap;
import java.util.Map;

/**
 * A layout that acts as one button, with the look of MSVTintableButton: while pressed its
 * background, images and texts darken and it shrinks on a rebound spring. With
 * setShowEnabledState(true) a disabled layout keeps the darkened look too.
 */
public class MSVButtonLayout extends RelativeLayout {
	// Black at alpha 0x99 drawn SRC_ATOP, as MSVTintableButton darkens.
	private static final int TINT_COLOR = 0x99000000;

	/**
	 * Null in the layout editor, where init creates no spring.
	 */
	private Spring spring;
	private boolean showEnabledState = false;
	/**
	 * Whether the tint is on now; updateTint compares against it so filters and colours switch
	 * only on a real change.
	 */
	private boolean isTinted = false;
	private final Map<TextView, Integer> normalTextColors = new HashMap<TextView, Integer>();

	/**
	 * Maps the spring value to scale as 1 - value * 0.5, as MSVTintableButton does.
	 */
	private final SpringListener springListener = new SimpleSpringListener() {
		@Override
		public void onSpringUpdate(Spring spring) {
			// Pressed end value 0.5 gives scale 0.75; released value 0 gives 1.
			float scale = 1f - ((float) spring.getCurrentValue() * 0.5f);
			setScaleX(scale);
			setScaleY(scale);
		}
	};

	public MSVButtonLayout(Context context) {
		super(context);
		init();
	}

	public MSVButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		if (!isInEditMode()) {
			spring = SpringSystem.create().createSpring();
			spring.setSpringConfig(new SpringConfig(40, 4));
			spring.addListener(springListener);
		}
	}

	/**
	 * Drops every spring listener, so presses still darken the layout but no longer shrink it.
	 */
	public void disableScaleAnimation() {
		if (spring != null) {
			spring.removeAllListeners();
		}
	}

	public void setShowEnabledState(boolean showEnabledState) {
		this.showEnabledState = showEnabledState;
		updateTint();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateTint();
	}

	@Override
	public void setPressed(boolean pressed) {
		// Read before super.setPressed updates isPressed; the spring is retargeted only on an
		// actual change.
		boolean changed = pressed != isPressed();
		super.setPressed(pressed);
		updateTint();
		if (changed && spring != null) {
			spring.setEndValue(pressed ? 0.5 : 0);
		}
	}

	private void updateTint() {
		boolean tint = isPressed() || (showEnabledState && !isEnabled());
		if (tint == isTinted) {
			return;
		}
		isTinted = tint;

		Drawable background = getBackground();
		if (background != null) {
			if (tint) {
				// mutate() keeps the filter from darkening other views that share this drawable's
				// state.
				background.mutate().setColorFilter(TINT_COLOR, PorterDuff.Mode.SRC_ATOP);
			} else {
				background.clearColorFilter();
			}
		}
		for (ImageView image : Views.find(this, ImageView.class)) {
			if (tint) {
				image.setColorFilter(TINT_COLOR, PorterDuff.Mode.SRC_ATOP);
			} else {
				image.clearColorFilter();
			}
		}
		if (tint) {
			for (TextView text : Views.find(this, TextView.class)) {
				// Saved before the tinted colour replaces it, so the untint branch can restore it.
				normalTextColors.put(text, text.getCurrentTextColor());
				text.setTextColor(MSVBitmapHelper.getTintColor(text.getCurrentTextColor()));
			}
		} else {
			for (Map.Entry<TextView, Integer> entry : normalTextColors.entrySet()) {
				entry.getKey().setTextColor(entry.getValue());
			}
			// Cleared so the next tint saves fresh colours.
			normalTextColors.clear();
		}
	}
}
