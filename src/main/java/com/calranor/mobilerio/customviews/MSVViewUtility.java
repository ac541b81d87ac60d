/*
 * Holds static view helpers: conversions between dp and pixels, a lazily created shared typeface,
 * fitting a TextView's text to a width, hiding or showing a group's children, and finding the
 * action bar container view.
 */
package com.calranor.mobilerio.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.calranor.mobilerio.MSVApplication;

public class MSVViewUtility {

    /**
     * Scales by display density; 10 dp at density 1.5 gives 15 px, and a fractional result is cut
     * off by the int cast.
     */
    public static int dpToPixels(int desired, Context ctx) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desired, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Divides by density and truncates, so 16 px at density 1.5 gives 10 dp, not 11.
     */
    public static int pixelsToDp(int pixels, Context ctx) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (pixels / scale);
    }

    public static LayoutInflater getLayoutInflater(final Context pContext ) {
        return (LayoutInflater) pContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    /**
     * Created on first use from the application's assets and then reused by every caller.
     */
    private static Typeface ourDefaultTypeface;
    public static Typeface getDefaultTypeface()
    {
    	if( null == ourDefaultTypeface )
    	{
    		ourDefaultTypeface = Typeface.createFromAsset(MSVApplication.getContext().getAssets(), MSVBaseView.FONT_JUST_DANCE_BOLD);
    	}
    	return ourDefaultTypeface;
    }
    
    /**
     * Lowers the text size by one pixel per pass until the measured text width, bounds.right, is
     * no more than size dp; at density 2 and size 70, text measuring 150 px shrinks until it
     * measures 140 px or less.
     */
    public static void shrinkTextToSize(TextView text, int size) {

		// Shrink text if needed
		Paint textPaint = text.getPaint();
		Rect bounds = new Rect();
		// Get text bounds
		textPaint.getTextBounds(text.getText().toString(), 0, text.getText().length(), bounds);
		// Shrink the text while it's wider than the given width in dp
		while (bounds.right > MSVViewUtility.dpToPixels(size, MSVApplication.getContext())) {
			// Reduce size
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() - 1);
			// Recalculate bounds
			textPaint = text.getPaint();
			textPaint.getTextBounds(text.getText().toString(), 0, text.getText().length(), bounds);
		}
    }
    
    /**
     * Sets visibility on the direct children and on root itself; grandchildren keep their own
     * settings.
     */
    public static void setVisibilityForChildViews(ViewGroup root, int visibility) {
    	for (int i = 0; i < root.getChildCount(); ++i) {
    	    View nextChild = root.getChildAt(i);
    	    nextChild.setVisibility(visibility);
    	}
    	root.setVisibility(visibility);
    }
    
    /**
     * Below Honeycomb it looks up the id "abs__action_bar_container" in the app's own resources,
     * and on later versions the system "action_bar_container" id; getIdentifier returns 0 when the
     * name is not found, so the method then returns null.
     */
    public static View getActionBarView(final Activity activity) { 
        final Window window = activity.getWindow(); 
        final View v = window.getDecorView(); 
        int resId = 0; 
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { 
            resId = activity.getResources().getIdentifier("abs__action_bar_container", "id", activity.getPackageName());
        } else {
        	resId = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
        } 
        return resId > 0 ? v.findViewById(resId) : null; 
    } 
}
