/*
 * Supplies the rows of the settings list: a fixed, ordered set of text ids, each shown as
 * localized text through MSVOasis. Only the Facebook row shows its toggle, which reflects whether
 * the player has a Facebook profile. Turning the toggle on opens the Facebook sign-in popup.
 * Turning it off removes the profile and closes the Facebook session, and if the Facebook avatar
 * was in use it picks a random unlocked avatar.
 */
package com.calranor.dance.JustDance.data;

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
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.popups.MSVFacebookSignInFragment;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the adapter for the settings list on the settings screen.
 *
 */
public class MSVSettingsListAdapter extends BaseAdapter {
  /**
   * Each constant is both a row identifier and, except for the instruction video row, the MSVOasis
   * text id shown on that row.
   */
  public final static String SETTINGS_MENU_INSTRUCTION_VIDEO = "Phone_Settings_Menu_Instruction_Video";
  public final static String SETTINGS_MENU_FACEBOOK = "Phone_Settings_Menu_Facebook";
  public final static String SETTINGS_MENU_REPORT_PROBLEM = "Phone_Settings_Menu_ReportProblem";
  public final static String SETTINGS_MENU_FEEDBACK = "Phone_Settings_Menu_Feedback";
  public final static String SETTINGS_MENU_ABOUT = "Phone_Settings_Menu_About";
  public final static String SETTINGS_MENU_EULA = "Phone_Generic_Text_EULA";
  public final static String SETTINGS_MENU_TOS = "Phone_Generic_Text_ToS";
  public final static String SETTINGS_MENU_PRIVACY = "Phone_Settings_Menu_PrivacyPolicy";
  public final static String SETTINGS_MENU_LICENSES = "Phone_Settings_Menu_Licences";

  private MSVBaseActivity activity;
  private List<String> entries;
  private LayoutInflater inflater;

  public MSVSettingsListAdapter(MSVBaseActivity activity) {
    this.activity = activity;
    entries = new ArrayList<String>();

    // Rows appear in this insertion order, so the privacy policy row comes before terms of
    // service.
    entries.add(SETTINGS_MENU_INSTRUCTION_VIDEO);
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
  public int getCount() {
    return entries.size();
  }

  @Override
  public Object getItem(int position) {
    return entries.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Uses the id string's hash as the row id, which works because each entry string is distinct.
    return entries.get(position).hashCode();
  }

  private String getOasisStringId(String menuItemId)
  {
	  // Falls back to the menu id itself, so only the instruction video row reads its label from a
	  // different text id.
	  String strID = menuItemId;

	  if(menuItemId.equals(SETTINGS_MENU_INSTRUCTION_VIDEO)){
		  strID = "iPad_Tutorial_Screen2_Head";
	  }
	  return strID;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Rows are recycled, so the code below must reset any state a previous row left on the view.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.settings_list_item, parent, false);
    }

    final String entry = entries.get(position);

    final MSVOasis oasis = MSVOasis.getInstance();
    Typeface typeface = MSVViewUtility.getDefaultTypeface();

    TextView text = (TextView) convertView.findViewById(R.id.settings_item_text);

    ToggleButton toggleButton = (ToggleButton) convertView.findViewById(R.id.settings_toggle_button);
    toggleButton.setTypeface(typeface);
    toggleButton.setTextOn(MSVOasis.getInstance().getStringFromId("Phone_Settings_Menu_On"));
    toggleButton.setTextOff(MSVOasis.getInstance().getStringFromId("Phone_Settings_Menu_Off"));

    text.setTypeface(typeface);
    text.setText(oasis.getStringFromId(getOasisStringId(entry)));

    if(entry.equals(SETTINGS_MENU_FACEBOOK)) {
        // a recycled row may have had its toggle hidden
        toggleButton.setVisibility(View.VISIBLE);

        boolean isLoggedIntoFacebook = MSVPlayerState.getInstance().hasFacebookProfile();

        // The old listener, possibly from another recycled row, is removed first, or setChecked
        // would fire it and start a sign-in or sign-out.
        toggleButton.setOnCheckedChangeListener(null);
        toggleButton.setChecked(isLoggedIntoFacebook);

        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

          @Override
          public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            if(!MSVPlayerState.doesPlayerFulFillAgeRequirement()){
              // Turning the toggle on while under age shows a notice and flips it back; that
              // setChecked(false) calls this listener again with false, which returns at this same
              // age check.
              if(isChecked) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_Unavailable")).
                    setNeutralButton(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_OK"), null).
                    show();
                buttonView.setChecked(false);
              }
              return;
            }

            // The sign-in popup is pushed and the toggle is flipped back off with the listener
            // detached, so the sign-out branch does not run; the row shows the profile state when
            // next bound.
            if (isChecked) {
              MSVSoundManager.getInstance().playCheckboxOn();
              MSVFacebookSignInFragment frag = new MSVFacebookSignInFragment();
              frag.setHasBackButton(true);
              MSVBaseActivity.pushPopupChildFragment(frag);
              buttonView.setOnCheckedChangeListener(null);
              buttonView.setChecked(false);
              buttonView.setOnCheckedChangeListener(this);
            } else {
              MSVSoundManager.getInstance().playCheckboxOff();
              MSVPlayerState player = MSVPlayerState.getInstance();
              /*
               * If we have Facebook avatar when disconnect, change automatically to any random unlocked avatar.
               */
              if (player.getAvatarNumber() == MSVFacebookProfile.FACEBOOK_AVATAR_INDEX) {
                // Math.random() is below 1, so the index lies in 0 to count minus 1; e.g. with 4
                // unlocked avatars, 0.8 gives index 3.
                int avatarIndex = (int) (Math.random() * MSVAvatarCollection.getInstance().getUnlockedAvatarCount());
                int avatarNumber = MSVAvatarCollection.getInstance().getUnlockedAvatarNumberFromIndex(avatarIndex);
                player.setAvatar(avatarNumber);
                // The new avatar is saved to the server, and the dancercardUpdated broadcast tells
                // any listeners that show the player card to update.
                player.sendToServer();

                LocalBroadcastManager.getInstance(MSVApplication.getContext()).sendBroadcast(new Intent("dancercardUpdated"));
              }

              player.setFacebookProfile(null);

              // Closing the session also clears its stored token, so the next sign-in starts
              // fresh.
              Session sess = Session.getActiveSession();
              if (sess != null)
                sess.closeAndClearTokenInformation();
            }
          }
        });
    }
    else {
      // Non-Facebook rows hide the toggle, and the Facebook branch makes it visible again when the
      // view is reused.
      toggleButton.setVisibility(View.GONE);
    }
    return convertView;
  }
}
