/*
 * A full-screen, transparent dialog hosts a stack of popup pages in its child fragment manager.
 * Each page is added with replace and addToBackStack, using its simple class name as both the
 * back-stack name and the fragment tag. The caller sets the root page, the actions and the padding
 * before showing; onStart then wires the buttons, pushes the root once and registers a keyboard
 * receiver, which onStop unregisters. Back, close and cancel go first to the top page; its default
 * handlers call back into this dialog, where back pops a page or dismisses when at most one page
 * remains. A back-stack listener switches which of the back and close buttons is shown.
 */
package com.calranor.dance.JustDance.popups;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVTintableImageButton;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

public class MSVNavigationDialogFragment extends DialogFragment {

    /**
     * Any negative padding makes onStart use the 12dp/20dp defaults, while 0 makes onCreateView
     * pick the layout without padding.
     */
    public static final int DEFAULT_PADDING = -1;
    /**
     * Arguments key holding a padding in pixels; when it is present, onCreateView lets it override
     * whatever the setters stored.
     */
    public static final String ARG_PADDING = "padding";
    /**
     * The dialog only stores and returns this through setPriority and getPriority; nothing in this
     * class compares priorities.
     */
    public enum PopupPriority
    {
        NORMAL,
        ABOVE_NORMAL,
        HIGH;
    }
    
    /**
     * Held only until the first onStart pushes it onto the child back stack; it is then cleared,
     * and onDestroyView clears it too.
     */
    private MSVPopupFragment rootFragment;
    
    private int padding = DEFAULT_PADDING;
    
    /**
     * Set once the root page has been pushed; after that, onStart never pushes again and
     * setRootFragment refuses a new root.
     */
    private boolean isInited = false;
    
    private PopupPriority priority = PopupPriority.NORMAL;
    
    /**
     * Read in onStart, so ChangeCloseButtonPicture must be called before the dialog starts.
     */
    private boolean isChangeCloseButtonPicture = false;
    
    private boolean useTransitionAnimations = true;

    private MSVTintableImageButton backButton;
    private MSVTintableImageButton closeButton;
    
    /**
     * The child fragment manager, assigned in onStart; pushFragment, back and onCancelAction
     * dereference it, so they rely on onStart having run.
     */
    private FragmentManager fragMgr;
    /**
     * Holds getClass().toString() of the root, which is the full class string rather than the
     * simple name used as the tag; it stays empty until setRootFragment succeeds.
     */
    private String rootFragmentName = "";
    
    private DialogInterface.OnDismissListener dismissListener;

    public static MSVNavigationDialogFragment newInstance (Bundle arguments)
    {
        MSVNavigationDialogFragment fragment = new MSVNavigationDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
    
    public void ChangeCloseButtonPicture()
    {
    	this.isChangeCloseButtonPicture = true;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // setStyle runs before super.onCreateDialog so that the dialog is built with the
        // transparent theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.NavigationTransparentTheme); 
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);    

        Window window = dialog.getWindow();
            
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Keep the dialog non-focusable until it is shown, so it does not bring back the system bars
        if (!failedExecutePendingTransaction && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	// The flag is skipped once showImmersive has failed, because only a successful
        	// showImmersive clears it and the dialog would otherwise stay unable to receive key
        	// input.
        	window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        
        return dialog;
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        return (dialog != null && dialog.isShowing());
    }

    @Override
    public void show(FragmentManager manager, String tag) {
		// Immersive system-UI flags exist from KitKat on; older versions get a plain show.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			showImmersive(manager, tag);
		}
		else {
	        super.show(manager, tag);
		}
    }

    /**
     * Set only in the catch block of showImmersive and never reset here; onCreateDialog reads it.
     */
    private boolean failedExecutePendingTransaction;
	/**
	 * super.show only commits a transaction, so executePendingTransactions forces the dialog to be
	 * created now. Its decor view can then copy the activity's flags before focus is allowed. The
	 * cast requires the host activity to be an MSVBaseActivity.
	 */
	private void showImmersive(FragmentManager manager, String tag) {
        super.show(manager, tag);

        try
        {
        	manager.executePendingTransactions();
        	Dialog dialog = getDialog();
        	if (dialog != null) {
                // Apply the activity's immersive flags, then let the dialog take focus
                dialog.getWindow().getDecorView().setSystemUiVisibility(((MSVBaseActivity)getActivity()).getSystemUiVisibilityFlags());
            	// The system-UI flags are applied before focus is given back, so taking focus does
            	// not bring the system bars back.
            	dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        	}
        }
        catch (IllegalStateException e) {
             Log.w(getClass().getSimpleName(), "IllegalStateException on executePendingTransactions. "
                          		+ "If show() was called from onStart() then consider post delay it");
             // From now on, onCreateDialog leaves NOT_FOCUSABLE off for this instance.
             failedExecutePendingTransaction = true;
             e.printStackTrace();	
        }
    }

    /**
     * This listener is not registered with the dialog; the Back-key listener in onStart calls it.
     * The top page handles the cancel, and the dialog is dismissed directly when the stack is
     * empty.
     */
    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
        	Log.d("onCancel", "onCancelAction");

            MSVPopupFragment frag = (MSVPopupFragment) getCurrentFragment();
            if (frag != null)
            {
                frag.onCancelAction();
            }
            else
            {
                dismiss();
            }
        }       
    };
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // Re-read each time the view is created; without the key, the stored padding is kept.
        if (args != null) {
            padding = args.getInt(ARG_PADDING, padding);
        }

        View view;
        // For example, setPaddingInDp(0) stores 0 pixels and selects the no-padding layout,
        // whereas DEFAULT_PADDING (-1) or any positive value uses the padded layout.
        if (padding == 0) {
        	view = inflater.inflate(R.layout.activity_navigation_popup_nopadding, container, false);
        }
        else {
        	view = inflater.inflate(R.layout.activity_navigation_popup, container, false);	
        }

        return view;        
    }

    @Override
    public void onDestroyView()
    {
        // fragMgr was set in onStart; the listener is removed so that the manager no longer calls
        // into this view's buttons.
        fragMgr.removeOnBackStackChangedListener(backStackChanged);
        
        if (backButton != null)
        {
            backButton.setOnClickListener(null);
            backButton = null;
        }
        
        if (closeButton != null)
        {
            closeButton.setOnClickListener(null);
            closeButton = null;
        }
        
        rootFragment = null;
        super.onDestroyView();
    }
    
    /**
     * This stays null below KitKat, and onStop then skips unregistering.
     */
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver keyboardDismissedReceiver;	// for KitKat immersive mode

    @Override
    public void onStop ()
    {
    	super.onStop();
    	
    	if (broadcastManager != null) {
    	    broadcastManager.unregisterReceiver(keyboardDismissedReceiver);
    	}
    }
    
    @Override
    public void onStart ()
    {
        super.onStart();

        Window window = getDialog().getWindow();

        // Enter and exit animations are applied only while useTransitionAnimations is true, so
        // setUseTransitionAnimations must be called before the dialog starts.
        if (useTransitionAnimations)
        {
            window.setWindowAnimations(R.style.DialogTransitions);
        }

        Log.d("onStart", "MSVNavigationDialogFragment");
        MSVBaseActivity.onPopupStarted(this);

        window.setBackgroundDrawableResource(android.R.color.transparent);
                
        // To handle the back button press
        getDialog().setCancelable(false);
        // Only the first ACTION_DOWN of Back is handled, so a held key fires once. Other events
        // return false, and because the dialog is not cancelable, the default handling does not
        // cancel it.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0))
                {
                    onCancelListener.onCancel(dialog);
                    return true;
                }
                
                return false;
            }           
        });

        // Applied at every start, so the listener must be set before the dialog starts to take
        // effect.
        if (dismissListener != null) {
            getDialog().setOnDismissListener(dismissListener);
        }
            
        FrameLayout layout = (FrameLayout) getView().findViewById(R.id.navigation_popup_fragment);
        int paddingW = padding;
        int paddingHW = padding;
        // For example, padding 30 gives 30 px on all sides, while -1 gives 12dp left and right and
        // 20dp top and bottom, each converted to pixels.
        if (padding < 0) {
        	// Default padding: 12dp horizontally, 20dp vertically
            paddingW = MSVViewUtility.dpToPixels(12, window.getContext());
            paddingHW = MSVViewUtility.dpToPixels(20, window.getContext());
        }
        layout.setPadding(paddingW, paddingHW, paddingW, paddingHW);

        backButton = (MSVTintableImageButton) getView().findViewById(R.id.navigation_popup_back);
        closeButton = (MSVTintableImageButton) getView().findViewById(R.id.navigation_popup_close);
        
        if (isChangeCloseButtonPicture)
        {
        	closeButton.setImageResource(R.drawable.btn_popup_back);        	
        }
                
        // Both action fields start with default listeners, so a button is hidden only when its
        // setter was given null before the dialog started; the back-stack listener never shows a
        // button whose action is null.
        if (backAction == null)
        {
            backButton.setVisibility(View.GONE);
        }
        
        if (closeAction == null)
        {
            closeButton.setVisibility(View.GONE);
        }
        
        fragMgr = getChildFragmentManager();
        // Removing the listener before adding it keeps repeated onStart calls from registering it
        // twice.
        fragMgr.removeOnBackStackChangedListener(backStackChanged);
        fragMgr.addOnBackStackChangedListener(backStackChanged);
        
        backButton.setOnClickListener(backAction);
        closeButton.setOnClickListener(closeAction);
        
        // The commit is queued, so the back stack still holds 0 entries here. Calling the listener
        // directly applies the 0 ≤ 1 case at once: the close button shows (if it has an action)
        // and the back button hides.
        if (!isInited && rootFragment != null)
        {
                pushFragment(rootFragment);
                rootFragment = null;
                backStackChanged.onBackStackChanged();
                isInited = true;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	// Restore immersive mode when the keyboard is dismissed
            keyboardDismissedReceiver = new BroadcastReceiver() {
    	        @Override
    	        public void onReceive(Context context, Intent intent) {

    	        	Dialog dialog = getDialog();
    	        	Activity activity = getActivity();
    	        	// The guard skips the work if the dialog has been dismissed or the host is not
    	        	// an MSVBaseActivity.
    	        	if (dialog != null && dialog.isShowing() && activity instanceof MSVBaseActivity) {
    	        		dialog.getWindow().getDecorView().setSystemUiVisibility(((MSVBaseActivity)activity).getSystemUiVisibilityFlags());
    	        	}
    	        }
            };
            
            broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
            broadcastManager.registerReceiver(keyboardDismissedReceiver, new IntentFilter("kNotifKeyboardDismissed"));
        }
    }
    
    /**
     * The default back action plays a sound and lets the top page decide; that page's base
     * onBackAction ends up calling this dialog's onBackAction and then back().
     */
    private View.OnClickListener backAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MSVSoundManager.getInstance().playBackValidation();
            MSVPopupFragment frag = (MSVPopupFragment) getCurrentFragment();
            if (frag != null)
            {
                frag.onBackAction();
            }
            else
            {
                dismiss();
            }
        }       
    };
    
    /**
     * Must be called before onStart; passing null keeps the back button hidden.
     */
    public void setBackAction(View.OnClickListener backAction)
    {
        this.backAction = backAction;
    }
    
    private View.OnClickListener closeAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MSVSoundManager.getInstance().playBackValidation();
            MSVPopupFragment frag = (MSVPopupFragment) getCurrentFragment();
            if (frag != null)
            {
                frag.onCloseAction();
            }
            else
            {
                dismiss();
            }
        }       
    };

    /**
     * Must be called before onStart; passing null keeps the close button hidden, even at the root.
     */
    public void setCloseAction(View.OnClickListener closeAction)
    {
        this.closeAction = closeAction;
    }
    
    /**
     * Stored for the view created later; 0 selects the layout without padding.
     */
    public void setPaddingInDp(int paddingInDp)
    {
        padding = MSVViewUtility.dpToPixels(paddingInDp, MSVApplication.getContext());
    }

    /**
     * Applies the padding at once to the live container, equal on all sides, so the view must
     * exist. The stored value also applies to a later onStart and view creation.
     */
    public void setPaddingInDpForce(int paddingInDp)
    {
    	
        FrameLayout layout = (FrameLayout)getView().findViewById(R.id.navigation_popup_fragment);
    	
    	padding = MSVViewUtility.dpToPixels(paddingInDp, MSVApplication.getContext());
    	layout.setPadding(padding, padding, padding, padding);
    }
    
    public void setPriority(PopupPriority prio)
    {
        priority = prio;
    }
        
    public PopupPriority getPriority()
    {
        return priority;
    }
    
    /**
     * With 0 or 1 entries, the close button shows (if its action is set) and the back button
     * hides. With 2 or more and a non-null backAction, the back button shows and the close button
     * hides; if backAction is null, nothing changes.
     */
    private FragmentManager.OnBackStackChangedListener backStackChanged = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (fragMgr.getBackStackEntryCount() <= 1) { 
                if (closeAction != null) {
                    closeButton.setVisibility(View.VISIBLE);
                }
                backButton.setVisibility(View.GONE);
            }
            else {
  
                if (backAction != null) {
                    backButton.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.GONE);
                }
            }
        }
    };
    
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * The first page fades in and later pages slide. commitAllowingStateLoss runs asynchronously
     * and may commit after the state has been saved. The tag lets getCurrentFragment find this
     * page again.
     */
    public void pushFragment (MSVPopupFragment frag)
    {
        String clazz = frag.getClass().getSimpleName().toString();
        
        FragmentTransaction xact = fragMgr.beginTransaction();
        if (fragMgr.getBackStackEntryCount() > 0) {
            xact.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        }
        else {
            xact.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }

        xact.addToBackStack(clazz);
        xact.replace(R.id.navigation_popup_fragment, frag, clazz);
        xact.commitAllowingStateLoss();
    }
    
    /**
     * With 0 or 1 entries, the whole dialog closes. With more, it pops a page only while
     * MSVBaseActivity.isPaused() returns false; otherwise nothing happens.
     */
    public void back ()
    {
        Log.d("back()", String.valueOf(fragMgr.getBackStackEntryCount()));
        
        if (fragMgr.getBackStackEntryCount() <= 1)
        {
            close();
        }
        else if (!MSVBaseActivity.isPaused())
        {
            fragMgr.popBackStack();
        }
    }
    
    public void close ()
    {
        dismiss();
    }
    
    public void onBackAction ()
    {
        back();
    }
    
    public void onCloseAction ()
    {
        close();
    }

    /**
     * Cancelling behaves the same as back: it pops a page, or closes the dialog at the root.
     */
    public void onCancelAction ()
    {
        Log.d("onCancelAction", String.valueOf(fragMgr.getBackStackEntryCount()));
        onBackAction();
    }
    
    public String getRootFragmentName()
    {
        return rootFragmentName;
    }
    
    /**
     * Must be called with a non-null page before the first onStart, which pushes it; once isInited
     * is set, later calls only log.
     */
    public void setRootFragment (MSVPopupFragment rootFragment)
    {
        if (isInited) {
            Log.d("setRootFragment", "Error: root fragment already set");
        }
        else {
            Log.d("setRootFragment", String.valueOf(rootFragment));
            rootFragmentName = rootFragment.getClass().toString();
            this.rootFragment = rootFragment;
        }
    }
    
    /**
     * Reads the name of the last back-stack entry and looks up the fragment with that tag; for
     * example, a count of 3 gives index 2. An empty stack returns null, and callers then dismiss.
     */
    private Fragment getCurrentFragment ()
    {
        Fragment fragment = null;

        FragmentManager fragmentManager = getChildFragmentManager();

        int count = fragmentManager.getBackStackEntryCount();

        int idx = 0;
        if (count > 0)
        {
            idx = count - 1;
        }
     
        if ((count > 0) && (idx >= 0))
        {
            String tag = fragmentManager.getBackStackEntryAt(idx).getName();
            fragment = fragmentManager.findFragmentByTag(tag);
        }
     
        return fragment;
    }
    
    public void setUseTransitionAnimations(boolean useTransitionAnimations)
    {
        this.useTransitionAnimations = useTransitionAnimations; 
    }
}
