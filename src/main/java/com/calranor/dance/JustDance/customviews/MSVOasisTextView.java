/*
 * A TextView whose text can come from an Oasis id, looked up through the MSVOasis singleton,
 * either from the first styleable attribute or through setOasisTextId; the layout editor shows the
 * raw id instead. Left and right compound drawables are scaled to the text size, while top and
 * bottom keep their intrinsic size, both at init and through the overridden setters. A nonzero
 * rotation attribute squares the frame and rotates the canvas before drawing.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.utility.MSVOasis;

public class MSVOasisTextView extends TextView {

    /**
     * Degrees read from the second styleable attribute; 0 leaves layout and drawing unrotated.
     */
    private int rotation;
    
    public MSVOasisTextView(Context context) {
        super(context);

        init(context, null);
    }

    public MSVOasisTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public void setOasisTextId(String oasisID) {
        final MSVOasis oasis = MSVOasis.getInstance();
        setText(oasis.getStringFromId(oasisID));
    }

    private void init(final Context context, final AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MSVOasisTextView);
            if (typedArray != null) {
                try {
                    // Indexes 0 and 1 are positions in the R.styleable.MSVOasisTextView array, not
                    // attribute ids.
                    final String str = typedArray.getString(0);
                    if (str != null) {
                        if (!isInEditMode()) {
                            final MSVOasis oasis = MSVOasis.getInstance();
                            final String oasisText = oasis.getStringFromId(str);
                            setText(oasisText);
                        } else {
                            setText(str);
                        }
                    }
                    rotation = typedArray.getInt(1, 0);
                } finally {
                    typedArray.recycle();
                }
            }
        }

        if (!isInEditMode()) {
            final Typeface font = MSVViewUtility.getDefaultTypeface();
            setTypeface(font);
        }

        // Outside release mode, text that overflows ends in an ellipsis.
        if (!MSVApplication.isInReleaseMode()) {
            setEllipsize(TextUtils.TruncateAt.END);
        }

        // Runs after the attributes are applied, so drawables declared in XML are scaled to the
        // final text size.
        updateDrawables();
    }

    private void updateDrawables() {
        final Drawable drawableLeft;
        final Drawable drawableTop;
        final Drawable drawableRight;
        final Drawable drawableBottom;

        Drawable[] drawables = getCompoundDrawables();
        drawableLeft = drawables[0];
        drawableTop = drawables[1];
        drawableRight = drawables[2];
        drawableBottom = drawables[3];

        if (drawableLeft != null) {
            setNewBounds(drawableLeft);
        }
        if (drawableRight != null) {
            setNewBounds(drawableRight);
        }

        // Set new bounds
        setCompoundDrawables(drawableLeft, drawableTop, drawableRight, drawableBottom);
    }

    /**
     * Example: density 2 gives a border of 2 px; text size 40 px gives a height of 36; a 48 by 24
     * drawable has ratio 2, so its width is 72 and its bounds become (0, 0, 72, 36).
     */
    private Drawable setNewBounds(final Drawable drawable) {
        // Scale the drawable to the text height, minus a small border
        final float scale = getResources().getDisplayMetrics().density;

        final float border = 1.0f * scale;
        final float intrinsicWidth = drawable.getIntrinsicWidth();
        final float intrinsicHeight = drawable.getIntrinsicHeight();
        final float intrinsicDim = intrinsicWidth/intrinsicHeight;
        final float textSize = getTextSize();
        final float newHeight = textSize - 2.0f*border;
        final float newWidth = newHeight * intrinsicDim;

        // If either size is not positive, for example when the text is smaller than twice the
        // border, the drawable keeps its previous bounds.
        if (newWidth > 0 && newHeight > 0) {
            drawable.setBounds(0, 0, (int)newWidth, (int)newHeight);
        }

        return drawable;
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(final int left, final int top,
                                                           final int right, final int bottom) {
        Drawable drawableLeft = null;
        Drawable drawableRight = null;
        Drawable drawableBottom = null;
        Drawable drawableTop = null;

        if (left != 0) {
            // A resource id of 0 means there is no drawable on that side.
            drawableLeft = getResources().getDrawable(left);
            drawableLeft = setNewBounds(drawableLeft);
        }
        if (right != 0) {
            drawableRight = getResources().getDrawable(right);
            drawableRight = setNewBounds(drawableRight);
        }
        // Only left and right drawables are scaled. Top and bottom get their intrinsic bounds.
        if (top != 0) {
            drawableTop = getResources().getDrawable(top);
            drawableTop.setBounds(0, 0, drawableTop.getIntrinsicWidth(), drawableTop.getIntrinsicHeight());
        }
        if (bottom != 0) {
            drawableBottom = getResources().getDrawable(bottom);
            drawableBottom.setBounds(0, 0, drawableBottom.getIntrinsicWidth(), drawableBottom.getIntrinsicHeight());
        }
        // Calls setCompoundDrawables rather than the intrinsic-bounds setter, because the bounds
        // computed above must be kept.
        super.setCompoundDrawables(drawableLeft, drawableTop, drawableRight, drawableBottom);
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {

        if (left != null) {
            left = setNewBounds(left);
        }
        if (right != null) {
            right = setNewBounds(right);
        }
        if (top != null) {
            top.setBounds(0, 0, top.getIntrinsicWidth(), top.getIntrinsicHeight());
        }
        if (bottom != null) {
            bottom.setBounds(0, 0, bottom.getIntrinsicWidth(), bottom.getIntrinsicHeight());
        }

        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed;
        // Example: a 100 by 30 frame at (0,0) becomes 100 by 100, leaving room for the text after
        // rotation.
        if (rotation != 0) {
            int newSize = Math.max(b - t, r - l);
            changed = super.setFrame(l, t, l + newSize, t + newSize);
        } else {
            changed = super.setFrame(l, t, r, b);
        }
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        // Canvas.rotate turns by rotation degrees about the view's top-left origin before the text
        // is drawn.
        canvas.rotate(rotation);
        super.draw(canvas);
    }
}
