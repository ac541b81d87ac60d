/*
 * Shows a popup that invites the player to sign in with Facebook or skip it. onStart binds the two
 * buttons and the localized texts, then either listens for the "kNotifFacebookProfileChanged"
 * local broadcast or, when a session is already open and a Facebook profile already exists on a
 * non-first-time visit, leaves the popup at once through connectAndCloseDialog. When the broadcast
 * arrives with a profile, the player's name and avatar are taken from Facebook and pushed to the
 * server before the popup closes. Four flags, set by the caller before the popup starts, decide
 * where skipping, cancelling and closing lead and whether a server connection follows. The two
 * AutoResizeTextView bodies feed each other through onTextResize so that they end at one common
 * size.
 */
package com.calranor.mobilerio.popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.MSVHomeFragment;
import com.calranor.mobilerio.customviews.AutoResizeTextView;
import com.calranor.mobilerio.customviews.MSVTintableButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVFacebookProfile;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.network.MSVServerConnectionManager;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;

import java.util.Locale;

public class MSVFacebookSignInFragment extends MSVPopupFragment implements AutoResizeTextView.OnTextResizeListener
{
    private MSVTintableButton fbLoginButton;
    private Button skipFbButton;


    /**
     * Routing flags, all false after construction and changed only through the setters below.
     * Callers must set them before onStart, since onStart and connectAndCloseDialog read them.
     */
    private boolean isFirstTime;
    private boolean isShowLastPopup;
    private boolean isForceSkip;
    private boolean hasBackButton;


    private AutoResizeTextView friendsTextView;
    private AutoResizeTextView avatarTextView;

    /**
     * Shared size cap in pixels, since getTextSize reports pixels. It is seeded from the friends
     * text in setTextForTextView, and onTextResize lowers it one density step at a time.
     */
    private float currentTextSize;


    public MSVFacebookSignInFragment()
    {
        super();
        isFirstTime          = false;
        isShowLastPopup      = false;
        isForceSkip          = false;
        hasBackButton        = false;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_facebook_sign_in, container, false);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Detaches this fragment's listeners and drops the view references. onStart looks them up
        // again after the view is recreated.
        if (fbLoginButton != null) {
            fbLoginButton.setOnClickListener(null);
            fbLoginButton = null;
        }

        if (skipFbButton != null){
            skipFbButton.setOnClickListener(null);
            skipFbButton = null;
        }

        if (friendsTextView != null){
            friendsTextView.setOnResizeListener(null);
            friendsTextView = null;
        }

        if (avatarTextView != null){
            avatarTextView.setOnResizeListener(null);
            avatarTextView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Log.d("onStart", "MSVFacebookSignInFragment");

        // Views are looked up here rather than in onCreateView, so getView() is already set. Every
        // later step in onStart relies on these casts and lookups succeeding.
        fbLoginButton = (MSVTintableButton) getView().findViewById(R.id.fragment_facebook_sign_in_button);
        skipFbButton = (Button)getView().findViewById(R.id.fragment_facebook_sign_in_skip_button);

        Typeface font = MSVViewUtility.getDefaultTypeface();
        fbLoginButton.setTypeface(font);
        skipFbButton.setTypeface(font);

        setTextForTextView(R.id.fragment_facebook_sign_in_top_header,  font, "FB_SignIn_Headline");
        setTextForTextView(R.id.fragment_facebook_sign_in_top_text,  font, "FB_SignIn_Text");

        setTextForTextView(R.id.fragment_facebook_sign_in_friends_header,  font, "FB_SignIn_Friends_Headline");
        setTextForTextView(R.id.fragment_facebook_sign_in_friends_text,  font, "FB_SignIn_Friends_Text");

        setTextForTextView(R.id.fragment_facebook_sign_in_avatar_header,  font, "FB_SignIn_Avatar_Headline");
        setTextForTextView(R.id.fragment_facebook_sign_in_avatar_text,  font, "FB_SignIn_Avatar_Text");

        setTextForTextView(R.id.fragment_facebook_sign_in_permissions,  font, "FB_SignIn_NeverPost");

        MSVOasis oasis = MSVOasis.getInstance();
        fbLoginButton.setText(oasis.getStringFromId("FB_SignIn_Button"));
        skipFbButton.setText(oasis.getStringFromId("FB_SignIn_Skip"));


        MSVViewUtility.shrinkTextToSize(fbLoginButton, 110);

        fbLoginButton.setOnClickListener(loginWithFacebook);
        skipFbButton.setOnClickListener(skipFacebook);
        // The skip button loses its background and gains an underline, so it reads as a text link
        // beside the main button.
        skipFbButton.setBackgroundResource(0);
        skipFbButton.setPaintFlags(skipFbButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        MSVFlurryManager.getInstance().screenShown("FacebookLogin");

        boolean haveActiveFacebookSession = false;
        if ( Session.getActiveSession() != null && Session.getActiveSession().isOpened())
        {
            haveActiveFacebookSession = true;
        }

        // The receiver is skipped only when all three hold: not first time, an open session, and a
        // stored Facebook profile. For example, with isFirstTime false, an open session and
        // hasFacebookProfile true, the popup closes immediately and nothing is registered.
        if ( isFirstTime || !haveActiveFacebookSession)
        {
            LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onFacebookProfileChanged,
                    new IntentFilter("kNotifFacebookProfileChanged"));
        }
        else {
            if ( !MSVPlayerState.getInstance().hasFacebookProfile() )
            {
                LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onFacebookProfileChanged,
                        new IntentFilter("kNotifFacebookProfileChanged"));
            }
            else
            {
                connectAndCloseDialog();
            }
        }
    }


    @Override
    public void onStop()
    {
        super.onStop();
        // Pairs with the registration in onStart, so no profile broadcast reaches this fragment
        // while it is stopped.
        LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onFacebookProfileChanged);
    }


    /**
     * Applies the font and the localized string for oasisId to the view with this id. The friends
     * and avatar ids must be AutoResizeTextView in the layout, or the casts throw
     * ClassCastException. The friends text's current size becomes the starting cap.
     */
    private void setTextForTextView(int id, Typeface font, String oasisId)
    {
        TextView textView = (TextView)getView().findViewById(id);
        textView.setTypeface(font);

        if ( id == R.id.fragment_facebook_sign_in_friends_text )
        {
            friendsTextView = (AutoResizeTextView)textView;
            friendsTextView.setOnResizeListener(this);
            currentTextSize = friendsTextView.getTextSize();
        }
        else if ( id == R.id.fragment_facebook_sign_in_avatar_text )
        {
            avatarTextView = (AutoResizeTextView)textView;
            avatarTextView.setOnResizeListener(this);
        }

        textView.setText( MSVOasis.getInstance().getStringFromId(oasisId) );
    }

    @Override
    protected void onCancelAction()
    {
        // On a first visit, cancelling behaves exactly like the skip button, so the flow still
        // moves on to dancer card creation instead of simply closing.
        if ( isFirstTime )
        {
            skipFacebook.onClick(skipFbButton);
        }
        else
        {
            MSVBaseActivity act = (MSVBaseActivity)getActivity();

            MSVNavigationDialogFragment navFragment = act.getNavigationPopup();
            navFragment.close();
        }
    }

    /**
     * Starts the sign-in through the activity and does not wait for it. This fragment reacts only
     * when the profile-changed broadcast later reaches onFacebookProfileChanged.
     */
    public void performFacebookLogin()
    {
        MSVBaseActivity act = (MSVBaseActivity)getActivity();
        act.openFacebookSession(true);
    }

    public void setHasBackButton( boolean isBackButton )
    {
        hasBackButton = isBackButton;
    }

    public void setFirstTime( boolean isFirstTime )
    {
        this.isFirstTime = isFirstTime;
    }

    public void setShowLastPopup()
    {
        isShowLastPopup = true;
    }

    public void setForceSkip( boolean isForceSkip )
    {
        this.isForceSkip = isForceSkip;
    }

    /**
     * The popup is left in one of two ways. With a back button it uses the back action, after
     * forcing the navigation popup padding. Otherwise it closes the navigation popup. A server
     * connection follows only when none of the four flags is set; with isFirstTime true, for
     * example, the popup closes and nothing connects.
     */
    private void connectAndCloseDialog()
    {
        MSVBaseActivity act = (MSVBaseActivity)getActivity();

        if (hasBackButton)
        {
            Log.d("connect", "backAction dialog first...");
            MSVBaseActivity.getActivity().getNavigationPopup().setPaddingInDpForce(20);
            onBackAction();
        }
        else
        {
            Log.d("connect", "closing dialog first...");
            MSVNavigationDialogFragment navFragment = act.getNavigationPopup();
            navFragment.close();
        }

        if ( !isFirstTime && !isShowLastPopup && !isForceSkip && !hasBackButton )
        {
            Log.d("connect", "MSVFacebook fragment");
            MSVServerConnectionManager.getInstance().connect(progressDialog, act);
        }
    }

    private View.OnClickListener loginWithFacebook = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            performFacebookLogin();
        }
    };

    /**
     * Checks run in a fixed order: force skip, then first time, then back button, then last popup,
     * then the default. With isForceSkip and isFirstTime both true, only the close runs.
     */
    public View.OnClickListener skipFacebook = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MSVBaseActivity act = (MSVBaseActivity)getActivity();
            MSVNavigationDialogFragment navFragment = act.getNavigationPopup();

            if (isForceSkip) {
                navFragment.close();
            }
            else {
                Log.d("isFirstTime", String.valueOf(isFirstTime));
                if (isFirstTime) {
                    navFragment.close();

                    // A first-time skip still leads on to a new dancer card, opened with
                    // ABOVE_NORMAL priority.
                    MSVCreateDancerCardFragment frag = new MSVCreateDancerCardFragment();
                    frag.setIsCreatingNewDancerCard(true);
                    frag.setFirstTime( true );

                    MSVBaseActivity.getActivity().createPopupFragment(frag, false, true, MSVNavigationDialogFragment.PopupPriority.ABOVE_NORMAL);
                }
                else if ( hasBackButton ) {
                    onBackAction();
                }
                else if ( isShowLastPopup )
                {
                    navFragment.close();
                    // The settings popup reopens only when the current main fragment is the home
                    // screen. Otherwise the skip ends with the close.
                    Fragment f = MSVBaseActivity.getCurrentFragment();
                    if (f instanceof MSVHomeFragment) {
                        MSVSettingsFragment frag = new MSVSettingsFragment();
                        frag.setHomeFragment((MSVHomeFragment) f);
                        MSVBaseActivity.createPopupFragment(frag, true, true);
                    }
                }
                else {
                    // The default path matches connectAndCloseDialog with all flags false: close,
                    // then connect using the popup's progressDialog.
                    navFragment.close();
                    MSVServerConnectionManager.getInstance().connect(progressDialog, act);
                }
            }
        }
    };

    private BroadcastReceiver onFacebookProfileChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MSVPlayerState player = MSVPlayerState.getInstance();

            Log.i("fbProfile", "onFacebookProfileChanged, isFirstTime: " + String.valueOf(isFirstTime));

            // A broadcast without a profile is ignored, and the receiver stays registered for the
            // next one.
            if ( player.hasFacebookProfile() )
            {
                // The Facebook user name and the Facebook avatar index replace the player's own.
                // The state is sent to the server before "dancercardUpdated" is broadcast and the
                // popup closes.
                player.setPlayerName(player.getFacebookProfile().getUserName());
                player.setAvatarNumber(MSVFacebookProfile.FACEBOOK_AVATAR_INDEX);
                player.sendToServer();

                Intent notifIntent = new Intent("dancercardUpdated");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(notifIntent);

                connectAndCloseDialog();
            }
        }
    };

    /**
     * Drives both texts toward one size. When the avatar text settles at a size different from the
     * friends text, the cap drops by the display density, about one dp in pixels, and the friends
     * text is resized. Its resize then caps the avatar text again, and the cycle repeats until the
     * sizes match. Example: friends 30px, avatar 28px, density 2, cap 30 gives cap 28, friends
     * resizes under 28, then avatar is capped at 28, and if both read 28 the loop stops.
     */
    @Override
    public void onTextResize(TextView textView, float oldSize, float newSize)
    {
        if ( textView == avatarTextView)
        {
            // An exact float comparison is the only thing that ends the back-and-forth.
            if ( friendsTextView.getTextSize() == avatarTextView.getTextSize() )
            {
                Log.d("onTextResize", String.format(Locale.ENGLISH, "textSize: %f", newSize));
            }
            else
            {
                float scaledDensity = getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
                currentTextSize -= scaledDensity;

                friendsTextView.setMaxTextSize(currentTextSize);
                friendsTextView.resizeText();
            }
        }
        else // friends text
        {
            // Any view other than the avatar text counts as the friends text here. Its resize
            // pushes the shared cap onto the avatar text.
            Log.d("avatarTextView", String.valueOf(currentTextSize) );

            avatarTextView.setMaxTextSize(currentTextSize);
            avatarTextView.resizeText();
        }
    }
}
