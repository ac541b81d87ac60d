/*
 * Full-screen dialog that hosts a stack of MSVPopupFragment screens in its child fragment manager,
 * with optional back and close buttons. setRootFragment must be called before the dialog starts;
 * the first onStart pushes that fragment, and pushFragment adds later screens with slide
 * animations. The back and close buttons and the hardware back key are passed to whichever
 * fragment is on top, while back() and close() pop one screen or dismiss the whole dialog. A
 * back-stack listener hides the back button whenever one screen or none remains. Padding and the
 * close button image must be set before start.
 */
package com.calranor.mobilerio.popups;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.customviews.MSVTintableImageButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.utility.Log;

public class MSVNavigationDialogFragment extends DialogFragment {
    public enum PopupPriority {
        NORMAL,
        ABOVE_NORMAL,
        HIGH,
    };

    private FragmentManager fragMgr;
    private MSVTintableImageButton backButton;
    private MSVTintableImageButton closeButton;
    /**
     * -1 means not configured, and onStart then uses 20 dp. A value of 0 set before the view is
     * created selects the layout without padding.
     */
    private int padding = -1;
    /**
     * Set once the root fragment has been pushed, so later starts don't push it again and
     * setRootFragment refuses a new root.
     */
    private boolean isInited = false;
    /**
     * Only stored here; callers read it back through getPriority.
     */
    private PopupPriority priority = PopupPriority.NORMAL;
    private boolean isChangeCloseButtonPicture = false;

    /**
     * Must be called before onStart, which is where the flag swaps the close button image for the
     * back-button drawable.
     */
    public void ChangeCloseButtonPicture() {
        this.isChangeCloseButtonPicture = true;
    }

    private DialogInterface.OnDismissListener dismissListener;
    private MSVPopupFragment rootFragment;

    public MSVNavigationDialogFragment(){
        // Nothing for now
    }

    //state information
    private String rootFragmentName="";

    /**
     * Called from the key listener set in onStart for the hardware back key, because the dialog is
     * made non-cancelable; it forwards to the top fragment's onCancelAction.
     */
    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            Log.d("onCancel","onCancelAction");
            MSVPopupFragment frag = (MSVPopupFragment)getCurrentFragment();
            frag.onCancelAction();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog gets its content, which is why this
        // is done here in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Retrieve layout from xml
        return (padding == 0)?inflater.inflate(R.layout.activity_navigation_popup_nopadding,container,false)
                : inflater.inflate(R.layout.activity_navigation_popup,container,false);
    }

    @Override
    public void onDestroyView () {
        // Removes the back-stack listener added in onStart, together with the button listeners and
        // the root reference.
        fragMgr.removeOnBackStackChangedListener(backStackChanged);

        if(backButton != null) {
            backButton.setOnClickListener(null);
            backButton = null;
        }
        if(closeButton != null) {
            closeButton.setOnClickListener(null);
            closeButton = null;
        }
        rootFragment = null;
        super.onDestroyView();
    }

    @Override
    public void onStart(){
        super.onStart();

        Log.d("onStart", "MSVNavigationDialogFragment");
        MSVBaseActivity.onPopupStarted(this);

        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        // Non-cancelable, so the dialog doesn't dismiss itself on back; the key listener below
        // handles the back key instead.
        getDialog().setCancelable(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                // Only the first key-down counts: key-up and auto-repeat events are ignored, so
                // holding back fires one cancel, and returning true consumes the event.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    onCancelListener.onCancel(dialog);
                    result = true;
                }
                return result;
            }
        });
        if(dismissListener != null)
            getDialog().setOnDismissListener(dismissListener);

        // Apply padding around the fragment container
        FrameLayout layout = (FrameLayout)getView().findViewById(R.id.navigation_popup_fragment);
        // With nothing configured, 20 dp is converted to pixels with the window's context and kept
        // for later starts.
        if(padding < 0)
        {
            padding = MSVViewUtility.dpToPixels(20, window.getContext());
        }
        layout.setPadding(padding, padding, padding, padding);

        // Create navigation buttons
        backButton = (MSVTintableImageButton)getView().findViewById(R.id.navigation_popup_back);
        closeButton = (MSVTintableImageButton)getView().findViewById(R.id.navigation_popup_close);
        if(isChangeCloseButtonPicture){
            closeButton.setImageResource(R.drawable.btn_popup_back);
        }

        // Buttons without a listener are hidden; backStackChanged shows the back button again only
        // if backAction is non-null.
        if(backAction == null)
            backButton.setVisibility(View.GONE);
        if(closeAction == null)
            closeButton.setVisibility(View.GONE);

        fragMgr = this.getChildFragmentManager();
        // Removed before being added so that repeated onStart calls don't register the listener
        // twice.
        fragMgr.removeOnBackStackChangedListener(backStackChanged);
        fragMgr.addOnBackStackChangedListener(backStackChanged);
        backButton.setOnClickListener(backAction);
        closeButton.setOnClickListener(closeAction);
        // Put the root fragment in the stack
        if(!isInited && rootFragment != null) {
            pushFragment(rootFragment);
            rootFragment = null;
            backStackChanged.onBackStackChanged();
            isInited = true;
        }
    }

    /**
     * The default back and close handlers forward to the top fragment; setBackAction and
     * setCloseAction replace them, and passing null hides that button at the next onStart.
     */
    private View.OnClickListener backAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MSVPopupFragment frag = (MSVPopupFragment)getCurrentFragment();
            frag.onBackAction();
        }
    };

    private View.OnClickListener closeAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MSVPopupFragment frag = (MSVPopupFragment)getCurrentFragment();
            frag.onCloseAction();
        }
    };

    public void setBackAction(View.OnClickListener backAction) {
        this.backAction = backAction;
    }

    public void setCloseAction(View.OnClickListener closeAction) {
        this.closeAction = closeAction;
    }

    public void setPaddingInDp(int paddingInDp)
    {
        // Only stores the pixel value, which takes effect at the next onCreateView and onStart, so
        // call it before the dialog is shown.
        padding = MSVViewUtility.dpToPixels(paddingInDp, MSVApplication.getContext());
    }

    public void setPaddingInDpForce(int paddingInDp)
    {

        // Applies the padding to the container at once, so the dialog's view must already exist.
        FrameLayout layout = (FrameLayout)getView().findViewById(R.id.navigation_popup_fragment);
        padding = MSVViewUtility.dpToPixels(paddingInDp, MSVApplication.getContext());
        layout.setPadding(padding, padding, padding, padding);

    }

    public void setPriority(PopupPriority prio) {
        priority = prio;
    }
    public PopupPriority getPriority() {
        return priority;
    }

    private FragmentManager.OnBackStackChangedListener backStackChanged = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged( ) {
            // With one entry or none, back is hidden, since back() would close the dialog anyway;
            // with two or more it is shown only when a back handler exists.
            if(fragMgr.getBackStackEntryCount() <= 1) {
                backButton.setVisibility(View.GONE);
            } else if (backAction != null) {
                backButton.setVisibility(View.VISIBLE);
            }
        }
    };

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Uses the fragment's simple class name as both the back-stack entry name and the tag, which
     * getCurrentFragment relies on to find the top screen. The first push fades in and later
     * pushes slide. commitAllowingStateLoss lets a push go through even after the activity has
     * saved its state.
     */
    public void pushFragment(MSVPopupFragment frag ) {
        String clazz = frag.getClass().getSimpleName().toString();
        // Create new transaction
        FragmentTransaction xact = fragMgr.beginTransaction();
        // Apply appropriate animation
        if(fragMgr.getBackStackEntryCount() > 0){
            xact.setCustomAnimations(R.anim.slide_in_left,
                    R.anim.slide_out_right,
                    R.anim.slide_in_right,
                    R.anim.slide_out_left);
        }
        else {
            xact.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack
        xact.addToBackStack(clazz);

        // Add the fragment to the activity, pushing this transaction
        // on to the back stack
        xact.replace(R.id.navigation_popup_fragment, frag, clazz);

        xact.commitAllowingStateLoss();
    }


    /**
     * With one entry or none, going back closes the whole dialog; otherwise it pops the top
     * screen, except while the activity is paused, when the call does nothing.
     */
    public void back() {
        Log.d("back()", String.valueOf(fragMgr.getBackStackEntryCount()));
        if(fragMgr.getBackStackEntryCount() <= 1)
            close();
        else if(!MSVBaseActivity.isPaused())
            fragMgr.popBackStack();
    }

    public void close( ) {
        dismiss();
    }

    public void onBackAction() {
        back();
    }

    public void onCloseAction() {
        close();
    }

    /**
     * The hardware back key path from the top fragment can end here, which then goes through
     * back().
     */
    public void onCancelAction() {
        Log.d("onCancelAction", String.valueOf(fragMgr.getBackStackEntryCount()));
        onBackAction();
    }

    public String getRootFragmentName() {
        return rootFragmentName;
    }

    /**
     * Once the root has been pushed, the call is ignored and only logged, so it must come before
     * the first onStart.
     */
    public void setRootFragment(MSVPopupFragment rootFragment) {
        if(isInited) {
            Log.d("setRootFragment", "Error: root fragment already set");
        }
        else {
            Log.d("setRootFragment", String.valueOf(rootFragment));
            rootFragmentName = rootFragment.getClass().toString();
            this.rootFragment = rootFragment;
        }
    }

    /**
     * Reads the name of the last back-stack entry, for example index 2 when there are 3 entries,
     * and looks up the fragment with that name as its tag, matching how pushFragment names both.
     */
    private Fragment getCurrentFragment() {
        FragmentManager fragmentManager = this.getChildFragmentManager();
        int entryCount = fragmentManager.getBackStackEntryCount();
        if(entryCount>0){
            entryCount--;
        }
        //get the topmost fragment in the backstack
        String tag = fragmentManager.getBackStackEntryAt(entryCount).getName();
        Fragment f = fragmentManager.findFragmentByTag(tag);
        return f;
    }

}
