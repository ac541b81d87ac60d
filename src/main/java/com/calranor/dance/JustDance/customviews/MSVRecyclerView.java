package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The app's RecyclerView, the base of its scrolling song lists. It adds nothing to the support
 * library's view; layouts and subclasses name it so that they share one base.
 */
public class MSVRecyclerView extends RecyclerView {

	public MSVRecyclerView(Context context) {
		super(context);
	}

	public MSVRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MSVRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
