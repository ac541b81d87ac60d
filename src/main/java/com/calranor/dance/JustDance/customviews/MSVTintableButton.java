/*
 * A Button that takes its text from a string ID attribute through MSVOasis, uses the default
 * typeface, and sizes its left and right compound drawables to the text height. When pressed or
 * disabled, it darkens the background, text and drawables with setSelectedState, and
 * setNormalState undoes this. A rebound spring drives the press animation, and springListener
 * turns the spring's value into a scale. The string lookup, the typeface and the spring are
 * skipped in layout-editor mode.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.nineoldandroids.view.ViewHelper;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.utility.MSVOasis;

public class MSVTintableButton extends Button {
    /**
     * Tracks the pressed state so that the down and up effects in onTouchEvent are each applied
     * only once per touch.
     */
    private boolean isSelected;
    private int normalTextColor;
    private int selectedTextColor;
    /**
     * Stays null in edit mode, because init creates it only at runtime.
     */
    private Spring spring;
    private View mView;

    /**
     * Maps the spring value to scale as 1 - value/2: at rest 0 gives 1.0, and the press target 0.5
     * gives 0.75.
     */
    private SpringListener springListener = new SimpleSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            float value = (float) spring.getCurrentValue();
            float scale = 1f - (value * 0.5f);
            ViewHelper.setScaleX(mView, scale);
            ViewHelper.setScaleY(mView, scale);
        }
    };

    public MSVTintableButton(Context context)
    {
        super(context);
        init(context, null);
    }

    public MSVTintableButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public MSVTintableButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Removes the scale listener, so the spring still moves but the view keeps its size.
     */
    public void disableScaleAnimation() {
        spring.removeAllListeners();
    }

    private void init(Context context, AttributeSet attrs)
    {
        isSelected = false;
        // The pressed color is derived from this default color: for example 0xFFFFFFFF gives
        // 255*0.7=178 per channel, so 0x80B2B2B2.
        normalTextColor = getTextColors().getDefaultColor();
        // half-transparent, each color channel darkened to 70%
        selectedTextColor = 0x80000000 | (int) ((normalTextColor & 0xFF) * 0.7)
                | (int) (((normalTextColor & 0xFF00) >> 8) * 0.7) << 8
                | (int) (((normalTextColor & 0xFF0000) >> 16) * 0.7) << 16;

		mView = this;

        if (attrs != null) {
            // Index 0 of this styleable is read as a string ID; in edit mode the raw ID is shown
            // because MSVOasis is not used there.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MSVOasisTextView);
            if (a != null) {
                try {
                    String textId = a.getString(0);

                    if (textId != null) {
                        if (!isInEditMode()) {
                            MSVOasis oasis = MSVOasis.getInstance();
                            String text = oasis.getStringFromId(textId);
                            setText(text);
                        }
                        else {
                            setText(textId);
                        }
                    }
                }
                finally {
                    // Recycling in finally returns the TypedArray even if the lookup throws.
                    a.recycle();
                }
            }
        }

        if (!isInEditMode()) {
            Typeface font = MSVViewUtility.getDefaultTypeface();
            this.setTypeface(font);

			SpringSystem springSystem = SpringSystem.create();
			spring = springSystem.createSpring();
			// Rebound's SpringConfig takes tension then friction, so this is a tension of 40 with
			// a low friction of 4.
			spring.setSpringConfig(new SpringConfig(40, 4));
            spring.addListener(springListener);
        }

        // Rescales any left or right drawables that were set from XML attributes during the super
        // constructor.
        updateDrawables();
    }

    /**
     * Only the left and right slots are resized; the top and bottom drawables are passed back
     * unchanged.
     */
    private void updateDrawables()
    {
        Drawable[] drawables = getCompoundDrawables();
        Drawable newLeft = drawables[0];
        Drawable newRight = drawables[2];

        if (newLeft != null) {
            newLeft = setNewBounds(newLeft);
        }
        if (newRight != null) {
            newRight = setNewBounds(newRight);
        }

        setCompoundDrawables(newLeft, drawables[1], newRight, drawables[3]);
    }

    /**
     * Fits the drawable to the text height less 1dp on each side, keeping the aspect ratio.
     * Example: with 48px text and density 2, the margin is 2, the height 44, and a 2:1 drawable
     * gets a width of 88. If either computed size is not positive, the bounds are left as they
     * were.
     */
    private Drawable setNewBounds(Drawable drawable) {

        float newWidth, newHeight;
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();

        // 1dp padding
        float margin = 1 * metrics.density;

        float aspectRatio = (float)drawable.getIntrinsicWidth() / (float)drawable.getIntrinsicHeight();

        newHeight = this.getTextSize() - (2 * margin);
        newWidth = aspectRatio * newHeight;

        if (newWidth > 0 && newHeight > 0) {
            drawable.setBounds(0, 0, (int) newWidth, (int) newHeight);
        }

        return drawable;
    }

    /**
     * A resource ID of 0 means no drawable. The left and right drawables are fitted to the text,
     * and the top and bottom ones use their intrinsic size.
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom)
    {
        Drawable leftDrawable = null, rightDrawable = null, topDrawable = null, bottomDrawable = null;

        if (left != 0) {
            leftDrawable = setNewBounds(getResources().getDrawable(left));
        }
        if (right != 0) {
            rightDrawable = setNewBounds(getResources().getDrawable(right));
        }
        if (top != 0) {
            topDrawable = getResources().getDrawable(top);
            topDrawable.setBounds(0, 0, topDrawable.getIntrinsicWidth(), topDrawable.getIntrinsicHeight());
        }
        if (bottom != 0) {
            bottomDrawable = getResources().getDrawable(bottom);
            bottomDrawable.setBounds(0, 0, bottomDrawable.getIntrinsicWidth(), bottomDrawable.getIntrinsicHeight());
        }

        super.setCompoundDrawables(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
    }

    /**
     * Applies the same sizing rules as the resource-ID overload, but to drawables the caller
     * supplies.
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom)
    {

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

    /**
     * Enabling clears the press and returns the spring to rest. Disabling only applies the
     * darkened look and leaves the scale as it is.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (enabled) {
            isSelected = false;
            if (spring != null) {
                spring.setEndValue(0);
            }
            setNormalState();
        }
        else {
            setSelectedState();
        }
    }

    /**
     * Every event still goes to super, so the normal click handling runs after the visual changes.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();

        if (isInEditMode()) {
            return super.onTouchEvent(event);
        }

        // Disabled buttons get no press effects.
        if (isEnabled()) {
            if (action == MotionEvent.ACTION_DOWN && !isSelected) {
                isSelected = true;
                setSelectedState();
                spring.setEndValue(0.5);
            }
            else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                     && isSelected && isEnabled())
            {
                isSelected = false;
                setNormalState();
                spring.setEndValue(0);
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * SRC_ATOP with 0x99000000 lays black at 0x99/0xFF, about 60% opacity, over the opaque pixels
     * only. mutate() keeps the tint from reaching other views that share the same drawable
     * resource.
     */
    private void setSelectedState() {
        int color = 0x99000000;

        Drawable background = getBackground();
        if (background != null) {
            background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        setTextColor(selectedTextColor);

        Drawable[] drawables = getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Clears the filters that setSelectedState set and restores the text color captured in init.
     */
    private void setNormalState() {
        Drawable background = getBackground();
        if (background != null) {
            background.clearColorFilter();
        }

        setTextColor(normalTextColor);

        Drawable[] drawables = getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                drawable.clearColorFilter();
            }
        }
    }
}
