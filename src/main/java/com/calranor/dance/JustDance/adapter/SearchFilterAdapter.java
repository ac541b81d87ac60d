package com.calranor.dance.JustDance.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calranor.dance.JustDance.SearchFragment;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;

/**
 * The search filters of the spinner, shown with the game's font, in the closed spinner and in its
 * drop down list.
 */
public class SearchFilterAdapter extends ArrayAdapter<SearchFragment.SearchFilter>
{
    public SearchFilterAdapter(Context context, int resource)
    {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return withFont(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return withFont(super.getDropDownView(position, convertView, parent));
    }

    private View withFont(View view)
    {
        ((TextView) view).setTypeface(MSVViewUtility.getDefaultTypeface());
        return view;
    }
}
