/*
 * Button that darkens its background and text while pressed or disabled, and can deliver clicks
 * itself on release. init derives the pressed text color from the default text color, and touch
 * handling switches between the normal and selected looks. setEnabled maps disabled onto the
 * selected look. The two-argument setOnClickListener chooses between this internal click delivery
 * and the standard one.
 */
package com.calranor.mobilerio.customviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class MSVTintableButton extends Button {

    private boolean isSelected;
    private int normalTextColor;
    private int selectedTextColor;

    private View.OnClickListener onClickListener;

    public MSVTintableButton(Context context) {
        super(context);
        init();
    }

    public MSVTintableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MSVTintableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        isSelected = false;
        // For a white default of 0xFFFFFFFF, each channel becomes (int)(255*0.7) = 178 = 0xB2,
        // giving 0x80B2B2B2; the original alpha is replaced by 0x80.
        normalTextColor = this.getTextColors().getDefaultColor();

        // darken the RGB channels by 30%, with half alpha
        selectedTextColor = 0x80000000 |
                ((int)((normalTextColor & 0x000000FF) * 0.7)) |
                ((int)(((normalTextColor & 0x0000FF00) >> 8)  * 0.7)) << 8 |
                ((int)(((normalTextColor & 0x00FF0000) >> 16) * 0.7)) << 16;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // we override the "enabled" state with the "normal" state.
        if (enabled) {
            isSelected = false;
            this.setNormalState();
        } else {
            // Disabling shows the darkened look without setting isSelected, and enabling again
            // clears any pressed state.
            this.setSelectedState();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if (isEnabled()) {
            // isSelected makes each down/up pair apply the look change only once, even if repeated
            // events arrive.
            if (action == MotionEvent.ACTION_DOWN && isSelected == false) {
                isSelected = true;
                this.setSelectedState();
                Log.i("RIO", "ACTION_DOWN");
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isSelected == true) {
                if (isEnabled()) {
                    isSelected = false;
                    this.setNormalState();

                    Log.i("RIO", "ACTION_UP");
                    // Only a listener set through setOnClickListener(l, true) is called here, and
                    // only on ACTION_UP; a cancel just restores the look. Super still receives the
                    // event, and true is returned.
                    if (onClickListener != null) {
                        if (action == MotionEvent.ACTION_UP) {
                            onClickListener.onClick(this);
                        }
                        super.onTouchEvent(event);
                        return true;
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }


    /**
     * With isWorkAround true, the listener is kept for the touch handler above; otherwise it goes
     * to the standard Button click mechanism.
     */
    public void setOnClickListener(OnClickListener l, boolean isWorkAround) {
        if (isWorkAround) {
            onClickListener = l;
        } else {
            super.setOnClickListener(l);
        }
    }

    private void setSelectedState() {
        Drawable the9PatchDrawable = getBackground();

        // Tint with a translucent black for a darker button
        the9PatchDrawable.mutate().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
        setTextColor(selectedTextColor);
    }

    private void setNormalState() {
        Drawable the9PatchDrawable = getBackground();

        // Reset the ColorFilters to normal state
        the9PatchDrawable.clearColorFilter();
        this.setTextColor(normalTextColor);
    }
}
