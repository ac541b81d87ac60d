/*
 * Forces its height to four thirds of the width it is offered, making a 3:4 portrait box, and lays
 * out its children inside that box.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class FixedRatio4x3Layout extends RelativeLayout
{
    public FixedRatio4x3Layout(Context context)
    {
        super(context);
    }
    
    public FixedRatio4x3Layout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public FixedRatio4x3Layout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // The spec's size is used whatever its mode. A width of 600 px gives 800 px of height, and
        // integer division truncates, so 601 gives 801.
        int viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = (viewWidth * 4) / 3;
        
        setMeasuredDimension(viewWidth, viewHeight);
        
        // The second measure pass gives children exact specs of the new size, replacing the
        // results of the first pass.
        int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    }
}
