package com.calranor.dance.JustDance.customviews.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view whose children come from an adapter, one of them selected. It tells its listeners about
 * taps, the selection, and the start and end of a user's selecting gesture.
 */
public abstract class CoverAdapterView<T extends Adapter> extends ViewGroup
{
	public interface OnItemClickListener
	{
		void onItemClick(CoverAdapterView<?> parent, View view, int position, long id);
	}

	public interface OnItemSelectedListener
	{
		void onItemSelected(CoverAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(CoverAdapterView<?> parent);

		/** The user started moving the items. */
		void onStartSelecting(CoverAdapterView<?> parent);

		/** The items came to rest on position. */
		void onEndSelecting(CoverAdapterView<?> parent, View view, int position, long id);

		/** The user lifted the finger. */
		void onTouchEnded(CoverAdapterView<?> parent);
	}

	protected OnItemClickListener onItemClickListener;
	protected OnItemSelectedListener onItemSelectedListener;
	protected int selectedPosition = -1;

	public CoverAdapterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		onItemClickListener = listener;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener)
	{
		onItemSelectedListener = listener;
	}

	public int getSelectedItemPosition()
	{
		return selectedPosition;
	}
}
