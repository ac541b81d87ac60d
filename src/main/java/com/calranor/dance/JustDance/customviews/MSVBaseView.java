/*
 * Bare View subclass whose constructors only pass through to View, exposing the bold font file
 * name as a shared static.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MSVBaseView extends View
{
    public static String FONT_JUST_DANCE_BOLD = "JustDance-Bold.ttf";

    public MSVBaseView(Context context)
    {
        super(context);
    }

    public MSVBaseView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
