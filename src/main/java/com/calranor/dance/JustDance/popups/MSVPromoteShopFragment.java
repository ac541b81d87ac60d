/*
 * A shop-promotion page records a "displayed_promote" preference and reports a "VIP_Benefits"
 * screen view each time it starts. Its button leaves the page and, if asked, opens the time-pass
 * popup afterwards.
 */
package com.calranor.dance.JustDance.popups;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVTintableButton;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVPreferences;

public class MSVPromoteShopFragment extends MSVPopupFragment
{
    /**
     * false unless setShowShopOnClose(true) is called before the button is pressed.
     */
    private boolean showShopOnClose;

    public void setShowShopOnClose(boolean showShopOnClose){
    	this.showShopOnClose = showShopOnClose;
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_promote_shop, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        MSVPreferences.getInstance().setBoolean("displayed_promote", true);
        MSVFlurryManager.getInstance().screenShown("VIP_Benefits");

        MSVTintableButton shopButton = (MSVTintableButton) getView().findViewById(R.id.fragment_promote_shop);
        shopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // popFragment goes through the dialog's back(), which dismisses the whole dialog
                // when this is the only page; the time-pass popup opens after that.
                popFragment();
            	if(showShopOnClose)
            		((MSVBaseActivity)getActivity()).openTimePassPopup("NonFreeSong_Link", "VIP");
            }
        });
    }
}
