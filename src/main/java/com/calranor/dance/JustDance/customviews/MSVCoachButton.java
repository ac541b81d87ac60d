/*
 * Builds a 67x97dp coach selection tile: an ImageButton filling the tile, with a check-mark image
 * over its bottom-right corner that stays hidden until the tile is checked. Both constructors call
 * init, which creates the children and loads the bounce animation. setEnabled forwards to the
 * inner button. getButton exposes that button so callers can attach click listeners to it.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calranor.dance.JustDance.R;

/**
 * Coach selection button. Plays a bounce animation and shows a check mark when checked.
 */
public class MSVCoachButton extends RelativeLayout
{
    private ImageButton button;
    private ImageView confirmationImage;
    private Animation bounceAnimation;
   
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
     * Sets up our coachButton with an ImageButton and a confirmation ImageView which is initially hidden
     */
    public void init()
    {
        int width = MSVViewUtility.dpToPixels(67, getContext());
        int height = MSVViewUtility.dpToPixels(97, getContext()); 
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(width, height);
        this.setLayoutParams(p);
        
        button = new ImageButton(getContext());
        // The same pixel width and height size both the tile and the button, so the button covers
        // the whole tile; plain ViewGroup params carry no RelativeLayout rules, so it sits at the
        // top-left.
        button.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        button.setBackgroundResource(R.drawable.button_coach);
        button.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        confirmationImage = new ImageView(getContext());
        confirmationImage.setImageResource(R.drawable.check);
        RelativeLayout.LayoutParams imageParams = 
                new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, 
                        LayoutParams.WRAP_CONTENT);
        // These two rules pin the check mark to the tile's bottom-right corner, on top of the
        // button.
        imageParams.addRule(ALIGN_PARENT_BOTTOM);
        imageParams.addRule(ALIGN_PARENT_RIGHT);
        confirmationImage.setLayoutParams(imageParams);
        confirmationImage.setVisibility(View.GONE);
        
        this.addView(button);
        // Added after the button so the check mark is drawn above it.
        this.addView(confirmationImage);
        
        // Loaded once through the application context and reused by every setChecked(true) call.
        bounceAnimation = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.coach_select_bounce);
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Without forwarding, the inner button would keep accepting touches while the tile is
        // disabled.
        button.setEnabled(enabled);
    }
    
    /**
     * Selects or deselects the button; when selected, bounces and shows the check mark
     */
    public void setChecked(boolean value)
    {
        // Selection state is passed to the button so its background drawable can reflect it.
        button.setSelected(value);
        if(value)
        {
        	// The bounce replays on every call with true, even when the tile is already checked.
        	this.startAnimation(bounceAnimation);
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
