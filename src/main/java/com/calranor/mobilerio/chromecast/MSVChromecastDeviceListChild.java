/*
 * Wraps one media route as a list row: the constructor inflates the row layout and fills its two
 * labels with the route's name and description. getView and getRouteInfo return the row and the
 * route, and both return null after reset.
 */
package com.calranor.mobilerio.chromecast;

import android.graphics.Typeface;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.customviews.MSVViewUtility;

public class MSVChromecastDeviceListChild 
{
	private View rootView;
	private MediaRouter.RouteInfo info;
			
	public MSVChromecastDeviceListChild(MediaRouter.RouteInfo routeInfo) 
	{
		info = routeInfo;
		// Inflated with the application context and no parent, so the caller must attach the view
		// itself.
		rootView = MSVViewUtility.getLayoutInflater(MSVApplication.getContext()).inflate(R.layout.chromecast_device_list_child, null);
		Typeface font = MSVViewUtility.getDefaultTypeface();
		
		TextView deviceName = (TextView)rootView.findViewById(R.id.chromecast_list_child_name);
        TextView deviceCasting = (TextView)rootView.findViewById(R.id.chromecast_list_casting);
        
        deviceName.setTypeface(font);
		deviceCasting.setTypeface(font);
		
		deviceName.setText(info.getName());
		deviceCasting.setText(info.getDescription()); 
	}
	
	public void reset()
	{
	    rootView = null;
		info = null;
	}
	
	public View getView()
	{
		return rootView;
	}
	
	public MediaRouter.RouteInfo getRouteInfo()
	{
		return info;
	}
}
