package com.calranor.dance.JustDance.chromecast;

import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The cast devices found by the scan, one MSVChromecastDeviceListChild row each, in the order of
 * MSVChromeCastManager.getDevices(), so a position is also the index to connect by. The list is taken
 * once, when the adapter is built.
 */
public class MSVChromecastDeviceListAdapter extends BaseAdapter
{
    private List<MSVChromecastDeviceListChild> children = new ArrayList<MSVChromecastDeviceListChild>();

    public MSVChromecastDeviceListAdapter()
    {
        MSVChromeCastManager manager = MSVHeuristicManager.getInstance().getChromeCastManager();
        if (manager != null)
        {
            for (MediaRouter.RouteInfo info : manager.getDevices())
                children.add(new MSVChromecastDeviceListChild(info));
        }
    }

    /**
     * Releases the rows; the adapter is empty afterwards.
     */
    public void onDestroy()
    {
        for (MSVChromecastDeviceListChild child : children)
            child.reset();
        children.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return children.size();
    }

    @Override
    public MSVChromecastDeviceListChild getItem(int position)
    {
        return children.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Each row keeps its own view, so convertView is not reused.
        return children.get(position).getView();
    }
}
