/*
 * Feeds a list view with nine fixed settings rows, each a localization id resolved to text through
 * MSVOasis and drawn in the default typeface. Row views are recycled, so every getView call resets
 * the text, the toggle visibility and the toggle listener. Only the Facebook row shows its toggle,
 * which is rebound to the player's current Facebook profile state each time. Turning it on opens
 * the Facebook sign-in popup. Turning it off swaps out a Facebook avatar, drops the profile and
 * clears the active session, while players who fail the age check cannot switch it on.
 */
package com.calranor.mobilerio.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.popups.MSVFacebookSignInFragment;
import com.calranor.mobilerio.popups.MSVNavigationDialogFragment;
import com.calranor.mobilerio.utility.MSVAvatarCollection;
import com.calranor.mobilerio.utility.MSVOasis;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that displays the fixed list of settings menu entries. Each entry is a localization
 * id that is resolved to its text; the Facebook entry also shows a toggle button.
 */
public class MSVSettingsListAdapter extends BaseAdapter {

    /**
     * Each constant is both a row's localization key and its identity: getView compares against
     * SETTINGS_MENU_FACEBOOK to decide which row gets the toggle.
     */
    public static final String SETTINGS_MENU_TUTORIAL       = "Phone_Settings_Menu_Tutorial";
    public static final String SETTINGS_MENU_FACEBOOK       = "Phone_Settings_Menu_Facebook";
    public static final String SETTINGS_MENU_REPORT_PROBLEM = "Phone_Settings_Menu_ReportProblem";
    public static final String SETTINGS_MENU_FEEDBACK       = "Phone_Settings_Menu_Feedback";
    public static final String SETTINGS_MENU_ABOUT          = "Phone_Settings_Menu_About";
    public static final String SETTINGS_MENU_EULA           = "Phone_Generic_Text_EULA";
    public static final String SETTINGS_MENU_PRIVACY        = "Phone_Settings_Menu_PrivacyPolicy";
    public static final String SETTINGS_MENU_TOS            = "Phone_Generic_Text_ToS";
    public static final String SETTINGS_MENU_LICENSES       = "Phone_Settings_Menu_Licences";

    /** Localization ids of the settings entries, in display order */
    private List<String> entries;

    /** Used in order to display a proper layout for the settings box */
    private LayoutInflater inflater;

    /** Keep this incase there is an issue so we can show an alert */
    private MSVBaseActivity activity;

    /**
     * Builds the list of settings entries.
     * @param activity the activity hosting the settings list
     */
    public MSVSettingsListAdapter(MSVBaseActivity activity){
        super();
        this.activity = activity;

        entries = new ArrayList<String>();

        // The add order is the display order, so position 1 is the Facebook row.
        entries.add(SETTINGS_MENU_TUTORIAL);
        entries.add(SETTINGS_MENU_FACEBOOK);
        entries.add(SETTINGS_MENU_REPORT_PROBLEM);
        entries.add(SETTINGS_MENU_FEEDBACK);
        entries.add(SETTINGS_MENU_ABOUT);
        entries.add(SETTINGS_MENU_EULA);
        entries.add(SETTINGS_MENU_PRIVACY);
        entries.add(SETTINGS_MENU_TOS);
        entries.add(SETTINGS_MENU_LICENSES);

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount(){
        return entries.size();
    }

    @Override
    public Object getItem(int position){
        return entries.get(position);
    }

    @Override
    public long getItemId(int position){
        // The id is the key's string hash, so a row keeps the same id whatever its position.
        return entries.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View row = convertView;
        // Recycled rows are reused as they are, so everything below must overwrite their text,
        // toggle visibility and listener, since a recycled row may have been the Facebook row.
        if (row == null) {
            row = inflater.inflate(R.layout.settings_list_item, parent, false);
        }

        String text = entries.get(position);

        MSVOasis instance = MSVOasis.getInstance();
        Typeface t = MSVViewUtility.getDefaultTypeface();

        TextView textView = (TextView) row.findViewById(R.id.settings_item_text);
        ToggleButton button = (ToggleButton) row.findViewById(R.id.settings_toggle_button);
        textView.setTypeface(t);
        textView.setText(instance.getStringFromId(text));

        if (!text.equals(SETTINGS_MENU_FACEBOOK)) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            boolean hasFacebook = MSVPlayerState.getInstance().hasFacebookProfile();
            // The listener is detached before setChecked so that restoring the state of a recycled
            // or refreshed row does not fire the old listener and start a sign-in or unlink.
            button.setOnCheckedChangeListener(null);
            button.setChecked(hasFacebook);

            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                    // With the age requirement unmet, switching on shows an alert and flips the
                    // toggle back off; that setChecked(false) re-enters this method with isChecked
                    // false, which lands here again and returns, so no unlink happens.
                    if (!MSVPlayerState.doesPlayerFulFillAgeRequirement()) {
                        if (isChecked) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_Unavailable"))
                                   .setNeutralButton(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_OK"), null)
                                   .show();
                            v.setChecked(false);
                        }
                        return;
                    }
                    if (isChecked) {
                        // Closes the popup currently on screen before opening the sign-in popup,
                        // whose close action is the fragment's skipFacebook.
                        MSVNavigationDialogFragment activePopup = MSVBaseActivity.getActivity().getNavigationPopup();
                        activePopup.close();
                        MSVFacebookSignInFragment fb = new MSVFacebookSignInFragment();
                        fb.setShowLastPopup();
                        MSVNavigationDialogFragment popup = MSVBaseActivity.getActivity().createPopupFragment(fb, true, false, 20, MSVNavigationDialogFragment.PopupPriority.ABOVE_NORMAL);
                        popup.setCloseAction(fb.skipFacebook);

                        // The toggle goes back to off with this listener detached, so nothing
                        // fires; it only shows as on once a later getView finds a Facebook
                        // profile.
                        v.setOnCheckedChangeListener(null);
                        v.setChecked(false);
                        v.setOnCheckedChangeListener(this);
                    } else {
                        MSVPlayerState state = MSVPlayerState.getInstance();
                        // Replace the Facebook avatar with a random unlocked one
                        if (state.getAvatarNumber() == MSVFacebookProfile.FACEBOOK_AVATAR_INDEX) {
                            // Picks a random index in [0, count): for 5 unlocked avatars and
                            // Math.random() at 0.73, 0.73 * 5 = 3.65 truncates to 3, which is then
                            // mapped to that avatar's number.
                            int r = (int) (Math.random() * MSVAvatarCollection.getInstance().getUnlockedAvatarCount());
                            int avatarCode = MSVAvatarCollection.getInstance().getUnlockedAvatarNumberFromIndex(r);

                            state.setAvatarNumber(avatarCode);
                            // The new avatar is pushed to the server and announced inside the app
                            // through a local dancercardUpdated broadcast.
                            state.sendToServer();
                            LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(new Intent("dancercardUpdated"));
                        }
                        // The profile is cleared whether or not the avatar changed, and the
                        // session token is cleared only when an active session exists.
                        state.setFacebookProfile(null);
                        Session session = Session.getActiveSession();
                        if (null != session) {
                            session.closeAndClearTokenInformation();
                        }
                    }
                }
            });
        }

        return row;
    }

}
