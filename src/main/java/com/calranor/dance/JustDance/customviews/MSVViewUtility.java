/*
 * Static helpers for dp and pixel conversion, a lazily loaded shared font, shrinking text to fit a
 * width, and walking view trees to set fonts or visibility, find the action bar, or clear images.
 */
package com.calranor.dance.JustDance.customviews;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVApplication;

public class MSVViewUtility
{
	/**
	 * Created on the first getDefaultTypeface call from the app's assets and reused afterwards.
	 */
	private static Typeface ourDefaultTypeface = null;

	/**
	 * Truncates toward zero: 70 dp at density 1.5 gives 105 px, and 3 dp at 1.5 gives 4 px from
	 * 4.5.
	 */
	public static int dpToPixels(int dp, Context ctx)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
	}

	/**
	 * Divides by density and truncates, so 100 px at density 1.5 gives 66 dp.
	 */
	public static int pixelsToDp(int px, Context ctx)
	{
		float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) ((px) / scale);
	}

	public static LayoutInflater getLayoutInflater(Context context)
	{
		return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public static Typeface getDefaultTypeface()
	{
		if (ourDefaultTypeface == null)
			ourDefaultTypeface = Typeface.createFromAsset(MSVApplication.getContext().getAssets(), MSVBaseView.FONT_JUST_DANCE_BOLD);

		return ourDefaultTypeface;
	}

	/**
	 * Only direct children are touched; nested groups keep their fonts.
	 */
	public static void setTypefaceForChildViews(Typeface font, ViewGroup layout)
	{
		View v;
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			v = layout.getChildAt(i);
			if (v instanceof TextView)
			{
				((TextView) v).setTypeface(font);
			}
			else if (v instanceof Button)
			{
				((Button) v).setTypeface(font);
			}
		}
	}

	/**
	 * Measures the text and lowers the size by one pixel until the right edge of the bounds fits.
	 * For example, width 70 at density 2 gives a 140 px limit. Empty text measures 0, so the loop
	 * does not run.
	 */
	public static void shrinkTextToSize(TextView text, int width)
	{
		Paint textPaint = text.getPaint();
		Rect bounds = new Rect();
		textPaint.getTextBounds(text.getText().toString(), 0, text.getText().length(), bounds);

		while (bounds.right > MSVViewUtility.dpToPixels(width, MSVApplication.getContext()))
		{
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() - 1);
			textPaint = text.getPaint();
			textPaint.getTextBounds(text.getText().toString(), 0, text.getText().length(), bounds);
		}
	}

	/**
	 * Sets only direct children, then the root itself.
	 */
	public static void setVisibilityForChildViews(ViewGroup root, int visibility)
	{
		View child;
		for (int i = 0; i < root.getChildCount(); i++)
		{
			child = root.getChildAt(i);
			child.setVisibility(visibility);
		}
		root.setVisibility(visibility);
	}

	public static View getActionBarView(Activity act)
	{
		Window window = act.getWindow();
		View v = window.getDecorView();
		int resId;
		if (Build.VERSION.SDK_INT < 11)
		{
			// Below API 11 the action bar container comes from the app's own resources
			resId = act.getResources().getIdentifier("abs__action_bar_container", "id", act.getPackageName());
		}
		else
		{
			resId = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
		}

		// An id that cannot be resolved gives null, so callers must check for it.
		return resId > 0 ? v.findViewById(resId) : null;
	}

	/**
	 * Recursively clears backgrounds and images of all child views to help release bitmaps
	 */
	public static void unsetAllImages(ViewGroup aViewGroup)
	{

		// Groups lose their background and are searched recursively. ImageViews lose their image
		// but keep their background. Button is tested before TextView because Button extends
		// TextView.
		for (int i = 0; i < aViewGroup.getChildCount(); i++)
		{
			View view = aViewGroup.getChildAt(i);

			if (view instanceof ViewGroup)
			{
				view.setBackgroundDrawable(null);

				unsetAllImages((ViewGroup) view);
			}
			else if (view instanceof ImageView)
			{
				ImageView imageView = (ImageView) view;

				imageView.setImageResource(0);
				imageView.setImageBitmap(null);
				imageView.setImageDrawable(null);
			}
			else if (view instanceof android.widget.Button)
			{
				Button button = (Button) view;
				button.setBackgroundDrawable(null);
			}
			else if (view instanceof TextView)
			{
				TextView textView = (TextView) view;
				textView.setBackgroundDrawable(null);
			}
		}
	}
}
