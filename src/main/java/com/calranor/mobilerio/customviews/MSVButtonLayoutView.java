/*
 * Builds a centered row of coach buttons obtained from a listener, and checks the button whose
 * Integer index tag matches a selection while unchecking the rest. addButtons requests and tags
 * the buttons. onClick and selectIndex check one button and report its index back, while
 * highlightIndex changes only the check marks. setButtonListener must be called before addButtons,
 * because without a listener no buttons are created.
 */
package com.calranor.mobilerio.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MSVButtonLayoutView extends LinearLayout implements
        OnClickListener
{
    private MSVButtonLayoutListener listener;
    private List<MSVCoachButton> buttons;

    public MSVButtonLayoutView(Context context)
    {
        super(context);
        // Skipped in the layout editor preview, which leaves buttons null there.
        if (!isInEditMode())
        {
            baseInit();
        }
    }

    public MSVButtonLayoutView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode())
        {
            baseInit();
        }
    }

    private void baseInit()
    {
        setGravity(Gravity.CENTER);
        buttons = new ArrayList<MSVCoachButton>();
    }

    public void addButtons(int buttonCount, int defaultButton)
    {
        // A count of zero still yields one button.
        if(buttonCount == 0)
        {
            buttonCount++;
        }
        
        for (int c = 0; c < buttonCount; c++)
        {
            // With no listener the method returns before adding anything or selecting a default.
            if(listener == null)
            {
                return;
            }
            
            MSVCoachButton button = listener.requestButton(c);
            // Each button's tag is its index; calling addButtons again appends more buttons whose
            // tags restart at 0.
            button.setTag(Integer.valueOf(c));
            button.getButton().setOnClickListener(this);
            buttons.add(button);
            addView(button);
        }
        
        // Example: addButtons(3, 1) adds buttons tagged 0 to 2, checks button 1 and reports index
        // 1 to the listener; an out-of-range default selects nothing.
        if (!buttons.isEmpty() && defaultButton >= 0 && defaultButton < buttons.size())
        {
            onClick(buttons.get(defaultButton));
        }
    }

    /**
     * Reads the Integer tag of the given view, so that view must carry one; nothing happens
     * without a listener.
     */
    @Override
    public void onClick(View view)
    {
        if(listener != null)
        {
            int selectedTag = ((Integer) view.getTag()).intValue();
            
            for(MSVCoachButton button : buttons)
            {
                Integer compareTag = (Integer) button.getTag();
                
                if(selectedTag == compareTag.intValue())
                {
                    button.setChecked(true);
                }
                else
                {
                    button.setChecked(false);
                }
            }
            
            listener.onButtonLayoutItemClick((Integer) view.getTag());
        }
    }

    public void setButtonListener(MSVButtonLayoutListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Same as a click, including the listener callback; out-of-range indexes are ignored.
     */
    public void selectIndex(int index)
    {
        if(index >= 0 && index < buttons.size())
        {
            onClick(buttons.get(index));
        }
    }
    
    /**
     * Moves the check mark as selectIndex does, but does not notify the listener.
     */
    public void highlightIndex(int index)
    {
        if(index >= 0 && index < buttons.size())
        {
            int selectedTag = ((Integer) buttons.get(index).getTag()).intValue();
            for(MSVCoachButton button : buttons)
            {
                Integer compareTag = (Integer) button.getTag();
                
                if(selectedTag == compareTag.intValue())
                {
                    button.setChecked(true);
                }
                else
                {
                    button.setChecked(false);
                }
            }
        }
    }
    
    private void setButtonAlpha(View v, float alpha)
    {
        AlphaAnimation alphaUp = new AlphaAnimation(alpha, alpha);
        alphaUp.setFillAfter(true);
        v.startAnimation(alphaUp);
    }
}
