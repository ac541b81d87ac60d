/*
 * Draws one line of text that, when wider than the view, slides left and back forever so the
 * hidden part comes into view. Callers clear it with preText, set the text, then call postText.
 * postText measures against the current width, or before the first layout sets a flag so onMeasure
 * does it. setupAnimation attaches an empty Animation whose interpolator only records progress and
 * requests a redraw, and onDraw shifts the canvas by that progress times the overflow.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;

public class MSVScrollingTextView extends TextView
{

    private Paint paint;

    private volatile int excessiveWidth;
    private volatile float animationInterpolation;

    private boolean waitingForMeasure;

    public MSVScrollingTextView(Context context) {
        super(context);
        init(context);
    }

    public MSVScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context)
    {
        paint = getPaint();
        Resources resources = context.getResources();
        paint.setColor(resources.getColor(R.color.white));
        if (!isInEditMode()) {
            paint.setTypeface(MSVViewUtility.getDefaultTypeface());
        }
        paint.setAntiAlias(true);
        setSelected(true);
    }

    /**
     * call this method to throw the text away. Then set the new text and call postText.
     *
     */
    public void preText() {
        excessiveWidth = 0;
        animationInterpolation = 0;
        setText("");
        clearAnimation();
    }

    /**
     * Sets up scrolling for the current text, waiting for a measure pass if the width is not known yet.
     *
     */
    public void postText() {
        // A width of 0 means no layout yet. If the next measured width is also 0, the flag is
        // cleared anyway and no scrolling is set up.
        int parentWidth = getWidth();
        if (parentWidth == 0)
            waitingForMeasure = true;
        else
            setupAnimation(parentWidth);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int newWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int newHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Takes the spec sizes as they are rather than sizing to the text, so the view fills
        // whatever its parent offers.
        setMeasuredDimension(newWidth, newHeight);

        if (waitingForMeasure) {
            waitingForMeasure = false;
            if (newWidth > 0)
                setupAnimation(newWidth);
        }

    }

    private void setupAnimation(int parentWidth) {
        Rect bounds = new Rect();
        Paint textPaint = getPaint();
        textPaint.getTextBounds(getText().toString(), 0, getText().length(), bounds);

        // bounds.right serves as the text's pixel width. Text that fits just redraws without an
        // animation.
        final int width = bounds.right;
        if (parentWidth >= width)
        {
            invalidate();
            return;
        }

        excessiveWidth = width - parentWidth;
        Animation animation = new Animation(){};
        // 10 ms per overflowing pixel keeps the scroll speed fixed. Text 500 px wide in a 300 px
        // view overflows by 200 and gives a 2000 ms pass, which waits 1500 ms before it first
        // starts.
        animation.setDuration((width-parentWidth) * (10));


        // Repeats endlessly, so the text slides to its end and back again without stopping.
        animation.setRepeatCount(Animation.INFINITE);
        // 2 is reverse
        animation.setRepeatMode(2);
        animation.setInterpolator(new LinearInterpolator(){

            @Override
            public float getInterpolation(float input) {
                // The stored fraction, read in onDraw, is the animation's only visible effect.
                animationInterpolation = super.getInterpolation(input);
                invalidate();
                return animationInterpolation;
            }
        });

        animation.setStartOffset(1500);
        setAnimation(animation);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // With fraction 0.5 and an overflow of 200, the text is drawn 100 px to the left. The
        // baseline centers the glyphs vertically: height 100, text size 40 and descent 10 give 65.
        int interpolatedExcessWidth = (int) (animationInterpolation*excessiveWidth);
        canvas.translate(-interpolatedExcessWidth, 0);
        canvas.clipRect(0, 0, canvas.getWidth() + interpolatedExcessWidth, canvas.getHeight());
        String text = getText().toString();
        canvas.drawText(text, getPaddingLeft(), (getHeight()+ paint.getTextSize() - paint.getFontMetrics().descent) / 2, paint);
        canvas.translate(interpolatedExcessWidth, 0);
        canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }



}
