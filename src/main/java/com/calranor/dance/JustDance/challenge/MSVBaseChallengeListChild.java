/*
 * Gives challenge rows a detail panel that switches between collapsed and 64 dp tall through an
 * animated height change. setup must run first: it stores the panel and starts it at zero height.
 * startAnimationExpand picks the target from the current height, plays a checkbox sound and starts
 * an animation whose per-frame callback writes the interpolated height through setCurrentHeight.
 * Only one animation runs at a time, because the animation field is cleared when it ends or on
 * release.
 */
package com.calranor.dance.JustDance.challenge;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.ViewHelper;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.customviews.MSVResizeAnimationListView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVBaseChallengeListChild
{
    protected int normalHeight;
    protected int expandedHeight;
    /**
     * Non-null only while an animation is running, and also serves as the guard against starting
     * another.
     */
    protected MSVResizeAnimationListView resizeAnimation;
    protected LinearLayout mDetailLayout;
    /**
     * The panel height in pixels as last set; zero means collapsed and decides which way the next
     * toggle goes.
     */
    protected float currentHeight;

    /**
     * Constructor.
     */
    protected MSVBaseChallengeListChild()
    {

    }

    /**
     * Initialization method.
     * @param layout LinearLayout
     */
    public void setup(LinearLayout layout)
    {
        mDetailLayout = layout;

        expandedHeight = MSVViewUtility.dpToPixels(64, MSVBaseActivity.getActivity().getApplicationContext());
        // Putting the pivot at the top makes any scaling grow the panel downward.
        ViewHelper.setPivotY(mDetailLayout, 0);
        currentHeight = 0;

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mDetailLayout.getLayoutParams();
        // Writes zero into the panel's existing layout params object so the panel starts
        // collapsed.
        p.height = 0;
        normalHeight = 0;
    }

    /**
     * Sets the current height for the view.
     * @param currHeight Float
     */
    public void setCurrentHeight(float currHeight)
    {
        currentHeight = currHeight;

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mDetailLayout.getLayoutParams();

        // The height is truncated to whole pixels for layout, while currentHeight keeps the float
        // value.
        p.height = (int)currHeight;

        mDetailLayout.setLayoutParams(p);
        currentHeight = currHeight;
    }

    /**
     * Releases the class resources.
     */
    public void release()
    {
        // Detaching the frame callback stops a running animation from changing the panel any
        // further.
        if (resizeAnimation != null)
        {
            resizeAnimation.setAnimationUpdateTransformation(null);
            resizeAnimation = null;
        }
    }

    public void startAnimationExpand()
    {
        if (resizeAnimation == null)
        {
            // Only a height of exactly zero expands; any other height collapses to zero.
            float toHeight = currentHeight == 0.0f ? expandedHeight : 0.0f;
            final float fromHeight = currentHeight;

            if(toHeight == expandedHeight)
                MSVSoundManager.getInstance().playCheckboxOn();
            else
                MSVSoundManager.getInstance().playCheckboxOff();

            resizeAnimation = new MSVResizeAnimationListView();
            resizeAnimation.setAnimationListener(new Animation.AnimationListener()
                                                 {
                                                     @Override
                                                     public void onAnimationStart(Animation animation)
                                                     {

                                                     }

                                                     @Override
                                                     public void onAnimationEnd(Animation animation)
                                                     {
                                                         // Clearing the field allows toggling again once this
                                                         // animation finishes.
                                                         resizeAnimation.setAnimationUpdateTransformation(null);
                                                         resizeAnimation = null;
                                                     }

                                                     @Override
                                                     public void onAnimationRepeat(Animation animation)
                                                     {

                                                     }
                                                 }
            );

            final float f = toHeight;
            resizeAnimation.setAnimationUpdateTransformation(new MSVResizeAnimationListView.AnimationUpdateTransformation()
            {
                @Override
                public void onUpdateTransformation(float interpolatedTime, Transformation t)
                {
                    // Blends linearly from start to target; expanding from 0 to 128 pixels, an
                    // interpolatedTime of 0.25 gives 32.
                    float height = (f - fromHeight) * interpolatedTime + fromHeight;
                    setCurrentHeight(height);
                }
            });

            mDetailLayout.startAnimation(resizeAnimation);
        }
    }
}
