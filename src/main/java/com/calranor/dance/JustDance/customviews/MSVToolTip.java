/*
 * Shows one text tooltip at a time inside a ToolTipRelativeLayout found by id in a host view.
 * showToolTip works as a toggle: with no tooltip shown it inflates the custom layout, sets the
 * message and anchors it to the target view; with one shown it removes it. Clicking the host view
 * also removes it, and myToolTip is the shared state every path reads and clears.
 */
package com.calranor.dance.JustDance.customviews;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;

public class MSVToolTip 
{  
	private ToolTipView myToolTip;
    private ToolTipRelativeLayout tipContainer;
    
    public View.OnClickListener removeToolTip = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			removeView();
		}
	};
    
    public MSVToolTip(View view, int id)
    {
    	tipContainer = (ToolTipRelativeLayout) view.findViewById(id);
        
        // A click anywhere on the host view dismisses the current tooltip.
        view.setOnClickListener(removeToolTip);
    }
    
    public void release()
    {
    	removeView();
    	tipContainer = null;
    }
    
    public void showToolTip(View targetView, String messageText)
    {  	
    	// A call while a tooltip is shown removes it and ignores the new target and text.
    	if (myToolTip == null)
        {  
	        ToolTip toolTip;  
	        LayoutInflater inflater = null;
	        inflater = MSVBaseActivity.getActivity().getLayoutInflater();
			
	        View contentView = inflater.inflate(R.layout.custom_tooltip, null);
	        TextView text = (TextView) contentView.findViewById(R.id.custom_tooltip_text);
	        
	        text.setTypeface(MSVViewUtility.getDefaultTypeface());
			
			toolTip = new ToolTip().withContentView(contentView).withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW);
					
	        text.setText(messageText);  
	
	        myToolTip =  tipContainer.showToolTipForView(toolTip, targetView);
	        
	        myToolTip.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
				@Override
				public void onToolTipViewClicked(ToolTipView toolTipView) {
					 // Only the reference is dropped here, so the next showToolTip call shows a
					 // new tooltip instead of removing one.
					 myToolTip = null;
				}
			});
        }
        else
        {
        	removeView();
        }
    }  
    
    private void removeView()
    {
        if (myToolTip!=null)
        {
        	myToolTip.remove();
        }
        
        myToolTip = null;
    }
}
