/*
 * Shows a dialog that, on KitKat and later, copies the owning activity's system UI visibility
 * flags onto its own window before showing it, so the dialog keeps the activity's immersive look.
 * Older releases fall back to the plain Dialog.show().
 */
package com.calranor.dance.JustDance.popups;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.WindowManager;

import com.calranor.dance.JustDance.MSVBaseActivity;

/**
 * {@link MSVDialog} to replace the basic android.app implementation (Override show() for enabling immersive mode in sdk19+).
 */
public class MSVDialog extends Dialog {

	/**
	 * The activity passed to the constructor; it is the source of the visibility flags copied in
	 * showImmersive().
	 */
	private Activity mActivity;

	public MSVDialog(Activity activity) {
		super(activity);
		mActivity = activity;
	}
	
	public MSVDialog(Activity activity, int themeResId) {
		super(activity, themeResId);
		mActivity = activity;
	}
	
	@Override
	public void show() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			showImmersive();
		} else {
            super.show();
        }
	}
	
    @TargetApi(Build.VERSION_CODES.KITKAT)
	private void showImmersive() {
    	// The window stays non-focusable while super.show() runs, so the copied flags are in place
    	// before it can take focus; focus is restored right after the dialog is shown.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    	
     	int uiOptions;
     	// An MSVBaseActivity supplies its own flags; any other activity has its current flags read
     	// from its decor view.
     	if (mActivity instanceof MSVBaseActivity)
     	{
     		MSVBaseActivity multiscreenVideoActivity = (MSVBaseActivity) mActivity;
     		uiOptions = multiscreenVideoActivity.getSystemUiVisibilityFlags();
     	}
     	else
     	{
     		uiOptions = mActivity.getWindow().getDecorView().getSystemUiVisibility();
     	}
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        super.show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
