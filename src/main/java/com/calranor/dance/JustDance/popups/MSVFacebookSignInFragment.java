/*
 * Shows a popup that asks the player to sign in with Facebook or skip. onStart binds the buttons
 * and localized MSVOasis texts, then either closes at once when an open session already has a
 * player profile, or listens for the "kNotifFacebookProfileChanged" local broadcast and closes
 * when a profile arrives; onStop stops listening. The flags set through setFirstTime,
 * setForceSkip, setHasBackButton and enableConnectToServer decide whether skip, cancel and a
 * successful sign-in go back or close the navigation popup. The friends and avatar texts keep
 * their sizes in step through onTextResize.
 */
package com.calranor.dance.JustDance.popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.AutoResizeTextView;
import com.calranor.dance.JustDance.customviews.MSVTintableButton;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.network.MSVServerConnectionManager;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.Locale;

public class MSVFacebookSignInFragment extends MSVPopupFragment implements AutoResizeTextView.OnTextResizeListener {

	private MSVTintableButton fbLoginButton;
	private Button skipFbButton;
	private AutoResizeTextView friendsTextView;
	private AutoResizeTextView avatarTextView;
    /**
     * Upper size limit shared by the friends and avatar texts, in pixels; it starts at the friends
     * text's size and only ever shrinks in onTextResize.
     */
    private float currentTextSize;
    
	/**
	 * Set by callers before the fragment starts, then read by the skip, cancel and close paths.
	 */
	private boolean isFirstTime = false;
	private boolean isForceSkip = false;
	private boolean hasBackButton = false;
	
	/**
	 * Read only in the last branch of skipFacebook, which connects to the game server after the
	 * popup closes.
	 */
	private boolean connectToServer = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_facebook_sign_in, container, false);
    }

    @Override
    public void onDestroyView() {
    	// Listeners and references are dropped so this fragment holds nothing from the destroyed
    	// view hierarchy.
    	if (fbLoginButton != null)
    	{
    		fbLoginButton.setOnClickListener(null);
    		fbLoginButton = null;
    	}
    	if (skipFbButton != null)
    	{
    		skipFbButton.setOnClickListener(null);
    		skipFbButton = null;
    	}
    	if (friendsTextView != null)
    	{
    		friendsTextView.setOnResizeListener(null);
    		friendsTextView = null;
    	}
    	if (avatarTextView != null)
    	{
    		avatarTextView.setOnResizeListener(null);
    		avatarTextView = null;
    	}
    	
    	super.onDestroyView();
    }
    
    @Override
	public void onStart() {
		super.onStart();

        Log.d("onStart", "MSVFacebookSignInFragment");
        
        // Views are looked up here rather than in onCreateView, so getView() must already be
        // non-null when onStart runs.
        fbLoginButton = (MSVTintableButton)getView().findViewById(R.id.fragment_facebook_sign_in_button);
        skipFbButton = (Button)getView().findViewById(R.id.fragment_facebook_sign_in_skip_button);

        Typeface currentFont = null;
		// For Korean, currentFont stays null: the buttons then get setTypeface(null), which gives
		// them the default typeface, and setTextForTextView leaves its views' typefaces unchanged.
		if (!Locale.getDefault().getLanguage().equals("ko")) {
            currentFont = MSVViewUtility.getDefaultTypeface();
        }
        
        fbLoginButton.setTypeface(currentFont);
        skipFbButton.setTypeface(currentFont);
        // Order matters: the friends text must be set up before the avatar text, because it seeds
        // currentTextSize, which onTextResize applies to the avatar text.
        setTextForTextView(R.id.fragment_facebook_sign_in_top_header, currentFont, "FB_SignIn_Headline");
        setTextForTextView(R.id.fragment_facebook_sign_in_top_text, currentFont, "FB_SignIn_Text");
        setTextForTextView(R.id.fragment_facebook_sign_in_friends_header, currentFont, "FB_SignIn_Friends_Headline");
        setTextForTextView(R.id.fragment_facebook_sign_in_friends_text, currentFont, "FB_SignIn_Friends_Text");
        setTextForTextView(R.id.fragment_facebook_sign_in_avatar_header, currentFont, "FB_SignIn_Avatar_Headline");
        setTextForTextView(R.id.fragment_facebook_sign_in_avatar_text, currentFont, "FB_SignIn_Avatar_Text");
        setTextForTextView(R.id.fragment_facebook_sign_in_permissions, currentFont, "FB_SignIn_NeverPost");
        MSVOasis oasis = MSVOasis.getInstance();
        fbLoginButton.setText(oasis.getStringFromId("FB_SignIn_Button"));
        skipFbButton.setText(oasis.getStringFromId("FB_SignIn_Skip"));
        
        // Runs after setText so it works on the localized label.
        MSVViewUtility.shrinkTextToSize(fbLoginButton, 110);

        fbLoginButton.setOnClickListener(loginWithFacebook);
        skipFbButton.setOnClickListener(skipFacebook);
        // remove the flare behind the back button
        skipFbButton.setBackgroundResource(0);
        // The underline flag is ORed in so that the paint flags already set stay in place.
        skipFbButton.setPaintFlags(skipFbButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
       
        
        MSVFlurryManager.getInstance().screenShown("FacebookLogin");
        
        boolean hasSession = (Session.getActiveSession() != null && Session.getActiveSession().isOpened());

        // The first two branches register the same receiver and wait for a profile; only an open
        // session whose player already has a Facebook profile closes the popup at once.
        if (isFirstTime || !hasSession)
        {
        	LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onFacebookProfileChanged, new IntentFilter(
        			"kNotifFacebookProfileChanged"));
        }
        else if (!MSVPlayerState.getInstance().hasFacebookProfile()) {
        	LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onFacebookProfileChanged, new IntentFilter(
        			"kNotifFacebookProfileChanged"));
        }
        else
        {
        	connectAndCloseDialog();
        }
        
       
	}
    
    @Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onStart.
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onFacebookProfileChanged);
	}

    /**
     * Helper method to set the text and typeface for the text views.
     *
     * @param resourceId The id of the TextView we are trying to set the text for.
     * @param typeFace The Typeface that should be applied.
     * @param oasisIdSelector The string that we will look up in Oasis in order to find the text.
     */
    private void setTextForTextView(int resourceId, Typeface typeFace, String oasisIdSelector)
    {
        // The local name is reused for every id passed in; the view is any TextView, not just the
        // friends text.
        TextView friendsTextView = (TextView)getView().findViewById(resourceId);

        if(typeFace != null)
        {
        	friendsTextView.setTypeface(typeFace);
        }
        
        // Only these two ids are cast to AutoResizeTextView, so the layout must use that class for
        // them or the cast fails.
        if(resourceId == R.id.fragment_facebook_sign_in_friends_text)
        {
        	this.friendsTextView = (AutoResizeTextView)friendsTextView;
        	this.friendsTextView.setOnResizeListener(this);
            // The friends text's starting size becomes the shared limit that is later applied to
            // the avatar text.
            currentTextSize = this.friendsTextView.getTextSize();
        }
        else if(resourceId == R.id.fragment_facebook_sign_in_avatar_text)
        {
        	this.avatarTextView = (AutoResizeTextView)friendsTextView;
        	this.avatarTextView.setOnResizeListener(this);
        }
        
        MSVOasis oasis = MSVOasis.getInstance();
        friendsTextView.setText(oasis.getStringFromId(oasisIdSelector));
    }

    @Override
    protected void onCancelAction() {
    	// On first run, cancel behaves exactly like tapping skip; otherwise it goes back if a back
    	// button exists, or closes the navigation popup.
    	if (isFirstTime)
    	{
    		skipFacebook.onClick(skipFbButton);
    	}
    	else if (hasBackButton)
		{
    		onBackAction();
		}
		else
		{
			MSVBaseActivity act = (MSVBaseActivity)getActivity();
			MSVNavigationDialogFragment navigationFragment = act.getNavigationPopup();
        	navigationFragment.close();
		}
    }

    /**
     * The login tap only starts the session; the result reaches this fragment later through
     * onFacebookProfileChanged.
     */
    private View.OnClickListener loginWithFacebook = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            performFacebookLogin();
			MSVFlurryManager.getInstance().sendPopAction("SignIn", "FacebookSignIn");
            MSVSoundManager.getInstance().playMainValidation();
        }
    };

    public void enableConnectToServer()
    {
    	connectToServer = true;
    }
    public void performFacebookLogin()  {
        MSVBaseActivity act = (MSVBaseActivity)getActivity();
        act.openFacebookSession(true);
    }

    /**
     * Checks run in this order: force skip always closes the navigation popup; otherwise first run
     * or a back button goes back; otherwise the popup closes and, if enabled, a server connection
     * starts.
     */
    public View.OnClickListener skipFacebook = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	
        	MSVBaseActivity act = (MSVBaseActivity)getActivity();
        	MSVSoundManager.getInstance().playBackValidation();
			MSVFlurryManager.getInstance().sendPopAction("Skip", "FacebookSignIn");
	        MSVNavigationDialogFragment navigationFragment = act.getNavigationPopup();	        
	        if (isForceSkip)
	        {
	        	navigationFragment.close();
	        }
	        else
	        {
	        	Log.d("isFirstTime", String.valueOf(isFirstTime));
	        	// The first-run and back-button cases lead to the same onBackAction().
	        	if (isFirstTime)
		        {
					onBackAction();
		        }
		        else if (hasBackButton)
				{
					onBackAction();
				}
				else
				{
					navigationFragment.close();
					
					if (connectToServer)
					{
						MSVServerConnectionManager.getInstance().connect(MSVBaseActivity.getProgressDialog(), MSVBaseActivity.getActivity());
					}
				}
	        }
        }
    };

    public void setHasBackButton(boolean hasBackButton) {
    	this.hasBackButton = hasBackButton;
	}
    
    public void setFirstTime(boolean isFirstTime) {
		this.isFirstTime = isFirstTime;
	}

	public void setForceSkip(boolean isForceSkip) {
		this.isForceSkip = isForceSkip;
	}
	
	/**
	 * Runs both when a profile already exists at start and when one arrives by broadcast, with the
	 * same back-or-close choice as the skip path.
	 */
	private void connectAndCloseDialog() {
		MSVSoundManager.getInstance().playMainValidation();

        MSVBaseActivity act = (MSVBaseActivity)getActivity();
    	if (hasBackButton)
		{
    		Log.d("connect", "backAction dialog first...");
    		// Forces the navigation popup's padding to 20 dp before going back, through the static
    		// activity accessor rather than getActivity().
    		MSVBaseActivity.getActivity().getNavigationPopup().setPaddingInDpForce(20);
			onBackAction();
		}
		else
		{
			Log.d("connect", "closing dialog first...");
			// getActivity() is null once the fragment is detached; in that case nothing is closed.
			if (act != null)
			{
	        	MSVNavigationDialogFragment navigationFragment = act.getNavigationPopup();
	        	navigationFragment.close();
			}
		}
	}

	private BroadcastReceiver onFacebookProfileChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MSVPlayerState playerState = MSVPlayerState.getInstance();

			Log.i("fbProfile", "onFacebookProfileChanged, isFirstTime: " + String.valueOf(isFirstTime));

			// Broadcasts that arrive without a profile are ignored and the receiver keeps waiting.
			if (playerState.hasFacebookProfile()) {
				connectAndCloseDialog();
			}
		}
	};
	
	/**
	 * Keeps the two texts at one size: when the avatar text resizes to a different size, the
	 * shared limit drops by one dp in pixels and the friends text is resized, which calls back
	 * into the else branch to cap the avatar text at the new limit. Example: with density 2.0 and
	 * a limit of 30 px, one step lowers it to 28 px. The steps repeat until both sizes are exactly
	 * equal.
	 */
	@Override
	public void onTextResize(TextView textView, float oldSize, float newSize) {
		if (textView == this.avatarTextView)
		{
			// Exact float comparison; the loop stops only when both texts report the same size.
			if (friendsTextView.getTextSize() == this.avatarTextView.getTextSize())
			{
				Log.d("onTextResize", String.format(Locale.ENGLISH, "textSize: %f", newSize));
			}
			else
			{
				currentTextSize -= getActivity().getApplicationContext().getResources().getDisplayMetrics()
                        .density;
	            this.friendsTextView.setMaxTextSize(currentTextSize);
	            this.friendsTextView.resizeText();
			}
		}
		else
		{
			// Any view other than the avatar text lands here, which in this fragment means the
			// friends text.
			Log.d("avatarTextView", String.valueOf(this.currentTextSize));
			this.avatarTextView.setMaxTextSize(this.currentTextSize);
			this.avatarTextView.resizeText();
		}
		
	}
}
