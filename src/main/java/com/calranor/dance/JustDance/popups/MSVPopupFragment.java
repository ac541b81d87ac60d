/*
 * Base for pages shown inside the navigation dialog. Pages reach the dialog through the host
 * activity's getNavigationPopup, so the host must be an MSVBaseActivity. Back, close and cancel
 * from the dialog's buttons land in the protected handlers here, which hand them back to the
 * dialog. Subclasses override those handlers or isCancelable to change the behaviour.
 */
package com.calranor.dance.JustDance.popups;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.customviews.MSVProgressDialog;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;

public class MSVPopupFragment extends Fragment
{
    protected MSVProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The activity's progress dialog may be null; when present, it is made non-cancelable for
        // pages.
        progressDialog = MSVBaseActivity.getProgressDialog();
        if (progressDialog != null)
        {
            progressDialog.setCancelable(false);
        }
    }

    @Override
    public void onDestroyView()
    {
        // The root view is captured before super.onDestroyView; its images are cleared 500 ms
        // later, after any exit animation has played.
        final ViewGroup group = (ViewGroup) getView();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MSVViewUtility.unsetAllImages(group);
            }
        }, 500);
        super.onDestroyView();
    }

    // Force animations to work properly using nextAnim
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // When the framework gives no animation, the resource id passed in nextAnim (such as
        // pushFragment's slide animations) is loaded explicitly.
        if (animation == null && nextAnim != 0)
        {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }
        return animation;
    }

    /**
     * Delegates to the activity's static pushPopupChildFragment rather than to the dialog
     * directly.
     */
    public void pushFragment(MSVPopupFragment frag)
    {
        MSVBaseActivity.pushPopupChildFragment(frag);
    }

    /**
     * Goes through the dialog's back(), so popping the only page dismisses the whole dialog.
     */
    public void popFragment()
    {
        MSVBaseActivity activity = (MSVBaseActivity)getActivity();
        MSVNavigationDialogFragment dialog = activity.getNavigationPopup();
        dialog.back();
    }

    protected void onCloseAction()
    {
        MSVBaseActivity activity = (MSVBaseActivity)getActivity();
        MSVNavigationDialogFragment dialog = activity.getNavigationPopup();
        dialog.onCloseAction();
    }

    protected void onBackAction()
    {
        MSVBaseActivity activity = (MSVBaseActivity)getActivity();
        MSVNavigationDialogFragment dialog = activity.getNavigationPopup();
        dialog.onBackAction();
    }

    /**
     * Only reached from a Back-key press, through the dialog's cancel listener; when isCancelable
     * returns false, the key does nothing.
     */
    protected void onCancelAction()
    {
        if (isCancelable())
        {
            MSVBaseActivity activity = (MSVBaseActivity) getActivity();
            MSVNavigationDialogFragment dialog = activity.getNavigationPopup();
            dialog.onCancelAction();
        }
    }

    protected boolean isCancelable() {
        return true;
    }
}
