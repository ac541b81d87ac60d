/*
 * Image view that tints its image with translucent black from touch down until touch up or cancel.
 * It tracks the pressed state in isSelected so each change is applied once. Every event is still
 * passed to ImageView, so normal click handling is unchanged.
 */
package com.calranor.mobilerio.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MSVTintableImageButton extends ImageView {

    private boolean isSelected;

    public MSVTintableImageButton(Context context) {
        super(context);
        init();
    }

    public MSVTintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MSVTintableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        isSelected = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN && isSelected == false) {
            isSelected = true;
            setColorFilter(0x99000000);

        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isSelected == true) {
            isSelected = false;
            // A transparent color filter removes the pressed tint.
            setColorFilter(Color.TRANSPARENT);
        }

        return super.onTouchEvent(event);
    }
}
