/*
 * Covers its parent with a darkened layer that has a soft-edged oval hole over a given rectangle.
 * A header is placed just above the rectangle and body text below it. onSizeChanged allocates an
 * alpha-only mask bitmap and a vertical gradient shader. Every dispatchDraw redraws the mask and
 * paints it through that shader before the children, so the text stays on top. Taps are ignored
 * for the first half second; after that a tap fades the view out and removes it from its parent.
 */
package com.calranor.dance.JustDance.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.utility.MSVOasis;

@SuppressLint("ViewConstructor")
public class FacebookOverlayView extends RelativeLayout
{
    /**
     * Glow width as a fraction of the highlight rectangle's height.
     */
    private static final float GLOW_DISTANCE_MULTIPLIER = 0.3f;
    private static final int   GLOW_STEPS             = 25;
    private static final int   COLOR                  = 0xFF000000;
    private static final int   MAX_ALPHA              = 230; // (~0.9 of 255)
    /**
     * Taps within this many uptime milliseconds of construction are ignored.
     */
    private static final long DISMISS_THRESHOLD = 500;
    
    private RectF mHighlightArea;
    private Paint mPaint;
    private Paint mEraser;
    private Bitmap mOverlayMask;
    private Canvas mOverlayMaskCanvas;
    private Paint  mShaderPaint;
    
    /**
     * Gradient color stops from top to bottom. Only their color shows, because the mask supplies
     * the alpha.
     */
    private static final int [] GRADIENT_COLORS =
    {
        0xFF000000,  //black
        0xFF8C0291,
        0xFF8C0291,
        0xDD000000
    };
    
    public FacebookOverlayView(Context context, final RectF highlightArea)
    {
        super(context);
        mHighlightArea = highlightArea;
        
        mEraser = new Paint();
        mEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        
        mPaint = new Paint();
        mPaint.setColor(COLOR);
        
        mShaderPaint = new Paint();
        mShaderPaint.setAlpha(MAX_ALPHA);

        View root = View.inflate(context, R.layout.overlayview_layout, this);
        final TextView overlayHeader = (TextView) root.findViewById(R.id.overlay_textview_header);
        final TextView overlayBody = (TextView) root.findViewById(R.id.overlay_textview_body);
        
        
        
        // Hidden until the posted runnable runs after layout, when getHeight is known. The
        // header's bottom then sits on the rectangle's top: a top of 400 and a height of 60 give a
        // margin of 340.
        overlayHeader.setVisibility(View.INVISIBLE);
        final String str = MSVOasis.getInstance().getStringFromId("FB_Sync_Overlay_Title").toUpperCase();
         
        overlayHeader.setText(str);
        overlayHeader.post(new Runnable()
        {
            @Override
            public void run()
            {
                overlayHeader.setVisibility(View.VISIBLE);

                LayoutParams layoutParams = (LayoutParams) overlayHeader.getLayoutParams();

                layoutParams.topMargin = (int) highlightArea.top - overlayHeader.getHeight();
                overlayHeader.setLayoutParams(layoutParams);
            }
        });
        
        // The body's params object is changed in place so that its top edge starts at the
        // rectangle's bottom.
        LayoutParams textLayoutParams = (LayoutParams) overlayBody.getLayoutParams();
        textLayoutParams.topMargin = (int) highlightArea.bottom;

        // Uses uptime rather than the wall clock, so clock changes do not affect the tap delay.
        final long createdTime = SystemClock.uptimeMillis();

        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final long now = SystemClock.uptimeMillis();
                if (createdTime + DISMISS_THRESHOLD < now)
                {
                    // Cleared first so that further taps during the fade do not start dismiss
                    // again.
                    setOnClickListener(null);
                    dismiss();
                }
            }
        });
    }

    public void dismiss()
    {
        // fillAfter keeps the view transparent after the 250 ms fade until the end callback
        // removes it. The parent must be a ViewGroup for that cast.
        AlphaAnimation anim = new AlphaAnimation(1.f, 0);
        anim.setDuration(250);
        anim.setFillAfter(true);
        startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                ((ViewGroup) getParent()).removeView(FacebookOverlayView.this);

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

    }
    
    /**
     * Draws the darkened overlay with the highlighted area cut out, then the child views on top.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {   
        // Needs onSizeChanged to have run, since that creates the mask bitmap and its canvas.
        createOverlayCanvas();
        canvas.drawBitmap(mOverlayMask, 0, 0, mShaderPaint);
        
        super.dispatchDraw(canvas);
    }
    
        /**
         * Redraws from scratch each frame: an opaque fill, then 25 rings from the outside in. Each
         * ring is cleared and refilled with a lower alpha, (i - 1) * 10.24, which runs from 245 at
         * the outside down to 10. With a 200 px high rectangle, the glow is 60 px and each ring
         * moves 2.5 px inward. After 24 insets the last oval equals the rectangle's inscribed
         * oval, and on the final pass alpha is 0, so that oval is only cleared and stays fully
         * transparent.
         */
        private void createOverlayCanvas()
        {
            mOverlayMaskCanvas.drawColor(COLOR);
    
            float glowDistance = mHighlightArea.height() * GLOW_DISTANCE_MULTIPLIER;
            float alphaStep = 256 / (float) GLOW_STEPS;
            float glowStep = glowDistance / (float)(GLOW_STEPS - 1);
    
            RectF area = new RectF(mHighlightArea);
            area.inset(-glowDistance, -glowDistance);
    
            for (int i = GLOW_STEPS; i > 0; --i)
            {
                final int alpha = (int) ((i - 1) * alphaStep);
                mOverlayMaskCanvas.drawOval(area, mEraser);
    
                // Drawing ovals with an alpha of 0 is pointless.
                if (alpha > 0)
                {
                    mPaint.setAlpha(alpha);
                    mOverlayMaskCanvas.drawOval(area, mPaint);
                    area.inset(glowStep, glowStep);
                }
            }        
        }
	
      @Override
      protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
      {
          super.onSizeChanged(w, h, oldw, oldh);
          
          // createBitmap throws for a zero width or height, so this needs a laid-out, nonzero
          // size.
          mOverlayMask = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
          mOverlayMaskCanvas = new Canvas(mOverlayMask);
          // Drawing an ALPHA_8 bitmap takes color from the paint's shader and alpha from the
          // bitmap, so the gradient shows only where the mask is opaque. The stops sit at 5%, 48%,
          // 51% and 90% of the height, and CLAMP extends the end colors above and below them.
          Shader shader = new LinearGradient(0, 0, 0, mOverlayMask.getHeight(), GRADIENT_COLORS, new float[] { 0.05f, 0.48f, 0.51f, 0.9f }, Shader.TileMode.CLAMP);
          mShaderPaint.setShader(shader);
      }
}
