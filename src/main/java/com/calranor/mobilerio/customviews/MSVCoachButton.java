/*
 * A fixed 67 by 97 dp relative layout that stacks an image button and a check image anchored to
 * its bottom-right corner, with the check hidden until setChecked(true). Callers reach the inner
 * button through getButton to attach click handling.
 */
package com.calranor.mobilerio.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calranor.dance.JustDance.R;

public class MSVCoachButton extends RelativeLayout
{
    private ImageButton button;
    private ImageView confirmationImage;
    
    public MSVCoachButton(Context context)
    {
        super(context);
        init();
    }
    
    public MSVCoachButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    
    /**
     * Initialize the internals of the button
     */
    public void init()
    {
        // Dimensions are converted from dp once and applied to both this layout and the inner
        // button, so the two match exactly.
        int coachWidth = MSVViewUtility.dpToPixels(67, getContext());
        int coachHeight = MSVViewUtility.dpToPixels(97, getContext());
        
        LayoutParams params = new LayoutParams(coachWidth, coachHeight);
        setLayoutParams(params);
        
        button = new ImageButton(getContext());
        button.setLayoutParams(new ViewGroup.LayoutParams(coachWidth, coachHeight));
        button.setBackgroundResource(R.drawable.button_coach);
        button.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        confirmationImage = new ImageView(getContext());
        confirmationImage.setImageResource(R.drawable.check);
        LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        confirmationImage.setLayoutParams(imageParams);
        confirmationImage.setVisibility(View.GONE);
        
        // Added after the button so the check image draws on top of it; each init call adds
        // another such pair.
        addView(button);
        addView(confirmationImage);
    }
    
    /**
     * The inner button's selected state and the check image's visibility always change together.
     */
    public void setChecked(boolean value)
    {
        button.setSelected(value);
        if(value == true)
        {
            confirmationImage.setVisibility(View.VISIBLE);
        }
        else
        {
            confirmationImage.setVisibility(View.GONE);
        }
    }
    
    public ImageButton getButton()
    {
        return button;
    }
}
