/*
 * Draws its text twice on each frame: first with an optional drop shadow and no shader, then with
 * the shadow cleared and, when enabled, a vertical two-color gradient shader on top. The colors,
 * shadow settings and prebuilt shader are kept in fields. init fills them with defaults from color
 * resources, and setGradient rebuilds the shader. The setters only change fields, so new values
 * show at the next onDraw.
 */
package com.calranor.dance.JustDance.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;

public class MSVGradientTextView extends TextView {
	
	private int[] gradient;
	private Shader shader;
	
	private boolean useGradient;
	
	private boolean useShadow;
	private float shadowOffsetX = 1.1f;
	private float shadowOffsetY = 1.1f;
	private float shadowRadius = 5;
	private int shadowColor;
	
	public MSVGradientTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			init();
		}
	}

	public MSVGradientTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init();
		}
	}

	public MSVGradientTextView(Context context) {
		super(context);
		if (!isInEditMode()) {
			init();
		}
	}
	
	public void init() {

		int startColor = getResources().getColor(R.color.vip_yellow);
		int endColor = getResources().getColor(R.color.vip_orange);
		
		gradient = new int[] {startColor, endColor};
		useShadow = true;
		useGradient = true;
		// The gradient runs from y=0 to the paint's text size as read at this moment. CLAMP gives
		// any glyph pixels below that span the end color.
		shader = new LinearGradient(0,0,0,getPaint().getTextSize(), new int[] {gradient[0], gradient[1]}, new float[] {0, 1}, Shader.TileMode.CLAMP);
		// Black at alpha 140 of 255, so the shadow is partly transparent.
		shadowColor = Color.argb(140, 0, 0, 0);
		setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Shadow pass: the shader is removed so this pass draws the shadowed text in the plain
		// text color.
		if (useShadow) {
			getPaint().setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, shadowColor);
			getPaint().setShader(null);
		} else {
			// A radius of 0 removes the shadow layer, so this pass draws plain text only.
			getPaint().setShadowLayer(0, 0, 0, shadowColor);
			getPaint().setShader(null);
		}
		
		super.onDraw(canvas);
		
		// The shadow is cleared so the second pass does not draw it a second time on top of the
		// first.
		getPaint().clearShadowLayer();
		
		// When the gradient is off, the second pass repeats the plain text over the first pass
		// without a shadow.
		if (useGradient) {
			getPaint().setShader(shader);
			
		}
		
		super.onDraw(canvas);
	}

	public int[] getGradient() {
		return gradient;
	}

	/**
	 * Only entries 0 and 1 are read, so an array shorter than two throws
	 * ArrayIndexOutOfBoundsException. The array reference is stored as passed in.
	 */
	public void setGradient(int[] gradient) {
		this.gradient = gradient;
		shader = new LinearGradient(0,0,0,getPaint().getTextSize(), new int[] {gradient[0], gradient[1]}, new float[] {0, 1}, Shader.TileMode.CLAMP);
	}

	@Override
	public int getShadowColor() {
		return shadowColor;
	}

	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
	}

	public void setShadowOffset(float x, float y) {
		this.shadowOffsetX = x;
		this.shadowOffsetY = y;
	}
	
	public void setShadowRadius(float radius) {
		this.shadowRadius = radius;
	}

	public boolean isUsingShadow() {
		return useShadow;
	}

	/**
	 * Turning the shadow on switches the view to a software layer on API 11 and up. Turning it off
	 * leaves the layer type unchanged.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setUseShadow(boolean useShadow) {
		this.useShadow = useShadow;
		if (useShadow && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, getPaint());
		}
	}

	public boolean isUsingGradient() {
		return useGradient;
	}

	public void setUseGradient(boolean useGradient) {
		this.useGradient = useGradient;
	}
	
}
