/*
 * Base class for the popup screens; subclasses navigate through its helpers. pushFragment goes
 * through a static MSVBaseActivity call. popFragment and the close, back and cancel actions
 * forward to the navigation popup fragment returned by the hosting activity, so they need the
 * fragment attached to an MSVBaseActivity.
 */
package com.calranor.mobilerio.popups;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.customviews.MSVProgressDialog;

public class MSVPopupFragment extends Fragment {
	
	protected MSVProgressDialog progressDialog;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The shared progress dialog comes from the base activity and may be null; when present it
        // is made non-cancelable.
        progressDialog = MSVBaseActivity.getProgressDialog();
		if (progressDialog != null) {
			progressDialog.setCancelable(false);
		}
	}

	
	public void pushFragment(MSVPopupFragment frag) {
        MSVBaseActivity.pushPopupChildFragment(frag);
    }

    public void popFragment() {
        MSVBaseActivity activity = (MSVBaseActivity) this.getActivity();
        MSVNavigationDialogFragment nav = activity.getNavigationPopup();
        // popFragment calls back() on the navigation popup, which is a different call from the
        // onBackAction forwarded below.
        nav.back();
    }

    protected void onCloseAction() {
        MSVBaseActivity activity = (MSVBaseActivity) this.getActivity();
        MSVNavigationDialogFragment nav = activity.getNavigationPopup();
        nav.onCloseAction();
    }

    protected void onBackAction()	{
        MSVBaseActivity activity = (MSVBaseActivity) this.getActivity();
        MSVNavigationDialogFragment nav = activity.getNavigationPopup();
        nav.onBackAction();
    }

    protected void onCancelAction()	{
        MSVBaseActivity activity = (MSVBaseActivity) this.getActivity();
        MSVNavigationDialogFragment nav = activity.getNavigationPopup();
        nav.onCancelAction();
    }
	
}
