/*
 * Base for after-dance panels: subclasses must implement destroyView, while startPanel and
 * stopPanel are optional hooks that do nothing unless overridden.
 */
package com.calranor.dance.JustDance.customviews.afterdance;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class MSVAfterDancePanelView extends RelativeLayout
{
    public MSVAfterDancePanelView(Context context)
    {
        super(context);
    }

    public MSVAfterDancePanelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public abstract void destroyView();

    public void startPanel() {}

    public void stopPanel() {}
}
