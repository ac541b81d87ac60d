/*
 * Lets the player create or edit a dancer card: a screen name plus an avatar chosen from a grid
 * whose first cell is the Facebook avatar. onStart binds the views, fills the grid from the avatar
 * collection and the stored "new_avatars" list, and preloads either the saved name and avatar or
 * an empty name with a random unlocked avatar. Grid taps update avatarNumber and fetch its image
 * through MSVPlayerState, which reports back through the MSVAvatarImageUpdate callbacks. Saving
 * validates the name, writes it to MSVPlayerState, sends it to the server and broadcasts
 * NOTIF_DANCERCARD_UPDATED. The Facebook-profile receiver is registered in onStart and
 * unregistered in onStop.
 */
package com.calranor.mobilerio.popups;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.MSVHomeFragment;
import com.calranor.mobilerio.customviews.MSVAlertDialog;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.customviews.avatarselection.MSVAvatarSelectionGridAdapter;
import com.calranor.mobilerio.data.MSVFacebookProfile;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.interfaces.MSVAvatarImageUpdate;
import com.calranor.mobilerio.network.MSVServerConnectionManager;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVAvatarCollection;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class MSVCreateDancerCardFragment extends MSVPopupFragment implements MSVAvatarImageUpdate
{
	private EditText screenName;
	private ImageView avatarImageView;
	private GridView gridView;
	private Button saveButton;
	private MSVAvatarSelectionGridAdapter avatarSelectionGridAdapter;
	private MSVAlertDialog errorDialog;
	/**
	 * Avatar the card will be saved with: FACEBOOK_AVATAR_INDEX for the Facebook cell, otherwise a
	 * number from the grid adapter or the avatar collection.
	 */
	private int avatarNumber;
	/**
	 * When set, cancel only closes the popup after the age check passes, and back is ignored.
	 */
	private boolean isFirstTime = false;
	/**
	 * Chooses close versus back when leaving, whether saving also connects to the server, and
	 * which unlock popup a locked avatar opens.
	 */
	private boolean isCreatingNewdancerCard;

	/**
	 * Leaves the popup only if validation and saving succeed; a new card also opens the server
	 * connection, using the inherited progressDialog.
	 */
	private View.OnClickListener onSaveAction = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (closePopup(true))
			{
				if (isCreatingNewdancerCard)
				{
					MSVServerConnectionManager.getInstance().connect(progressDialog, (MSVBaseActivity)getActivity());
				}
			}
		}
	};

	/**
	 * Reacts to the "kNotifFacebookProfileChanged" local broadcast by switching the card to the
	 * Facebook avatar and name and saving it at once, without waiting for the save button.
	 */
	private BroadcastReceiver onFacebookProfileChanged = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// If facebook has been defined in the dialog then update the
			// DancerCard
			if (MSVPlayerState.getInstance().hasFacebookProfile())
			{
				avatarNumber = MSVFacebookProfile.FACEBOOK_AVATAR_INDEX;

				capPlayerName(MSVPlayerState.getInstance().getFacebookProfile().getUserName());
				MSVPlayerState.getInstance().fetchAvatarImage(MSVApplication.getContext(), avatarNumber, MSVCreateDancerCardFragment.this);
				// saveDancercard ignores an empty name, so an empty capped Facebook name leaves
				// the stored card unchanged.
				saveDancercard(screenName.getText().toString(), avatarNumber);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.activity_create_dancercard, container, false);
	}

	@Override
	public void onDestroyView()
	{
		avatarImageView = null;
		screenName = null;

		if (saveButton != null)
		{
			saveButton.setOnClickListener(null);
			saveButton = null;
		}

		if (gridView != null)
		{
			gridView.setOnItemClickListener(null);
			// The grid's adapter is removed from MSVPlayerState's callbacks before it is detached,
			// so later avatar updates do not reach a dead grid.
			MSVPlayerState.getInstance().removeCallback((MSVAvatarSelectionGridAdapter)gridView.getAdapter());
			gridView.setAdapter(null);
			gridView = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Views are looked up on every onStart, not in onCreateView, so the fields are valid only
		// between onStart and onDestroyView.
		TextView screenNameTitle = (TextView)getView().findViewById(R.id.create_dancercard_screen_name_title);
		screenName = (EditText)getView().findViewById(R.id.create_dancercard_screen_name);
		avatarImageView = (ImageView)getView().findViewById(R.id.create_dancercard_avatar_image);
		saveButton = (Button)getView().findViewById(R.id.create_dancercard_save_button);
		gridView = (GridView)getView().findViewById(R.id.create_dancercard_avatars);
		
		Typeface font = MSVViewUtility.getDefaultTypeface();

		screenNameTitle.setTypeface(font);
		saveButton.setTypeface(font);
		screenName.setTypeface(font);

		// Set up localized text that was not set in the layout files
		MSVOasis oasis = MSVOasis.getInstance();
		screenNameTitle.setText(oasis.getStringFromId("Dancer_Card_ScreenName"));
		screenName.setHint(oasis.getStringFromId("Dancer_Card_TempName"));
		saveButton.setOnClickListener(onSaveAction);

		saveButton.setText(oasis.getStringFromId("Dancer_Card_Ok_Button"));
		avatarImageView.setBackgroundResource(0);

		MSVAvatarCollection.getInstance().sortAvatars();
		ArrayList<Integer> newAvatars = new ArrayList<Integer>();
		try
		{
			// A parse error stops the loop, keeping only the ids read before the bad entry.
			JSONArray new_avatars = new JSONArray(MSVPreferences.getInstance().optString("new_avatars", "[]"));
			for (int i = 0; i < new_avatars.length(); i++)
			{
				newAvatars.add(new_avatars.getInt(i));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// The stored list is cleared after reading, so a later onStart gets "[]" unless new
		// entries are stored again.
		MSVPreferences.getInstance().setString("new_avatars", "[]");

		avatarSelectionGridAdapter = new MSVAvatarSelectionGridAdapter(newAvatars, isCreatingNewdancerCard);
		gridView.setAdapter(avatarSelectionGridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Cell 0 is the Facebook avatar; players under the age requirement get a
					// dialog and nothing changes.
					if (position == 0 && !MSVPlayerState.doesPlayerFulFillAgeRequirement())
					{
						new AlertDialog.Builder(getActivity())
						.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_Unavailable"))
						.setNeutralButton(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_OK"), null)
						.show();
					}
					else
					{
						MSVPlayerState player = MSVPlayerState.getInstance();
						// Grid cells are shifted by one for the Facebook cell: position 3 maps to
						// adapter index 2, and position 0 gives FACEBOOK_AVATAR_INDEX.
						avatarNumber = (position > 0) ? avatarSelectionGridAdapter.getAvatarNumberFromIndex(position - 1) : MSVFacebookProfile.FACEBOOK_AVATAR_INDEX;
						if(position != MSVFacebookProfile.FACEBOOK_AVATAR_INDEX)
						{
							MSVAvatarCollection.MSVAvatar avatar = avatarSelectionGridAdapter.getAvatarFromIndex(position - 1);
							// A locked avatar is not fetched; avatarNumber is already overwritten,
							// though, so saving afterwards stores it.
							if(avatar.locked)
							{
								avatarSelectedLocked(avatarNumber);
								return;
							}
						}

						// Without a Facebook profile the sign-in popup is pushed; a successful
						// sign-in comes back through onFacebookProfileChanged.
						if (position == MSVFacebookProfile.FACEBOOK_AVATAR_INDEX && !player.hasFacebookProfile())
						{
							MSVFacebookSignInFragment frag = new MSVFacebookSignInFragment();
							frag.setHasBackButton(true);
							MSVBaseActivity.pushPopupChildFragment(frag);
							MSVBaseActivity.getActivity().getNavigationPopup().setPaddingInDp(0);
						}
						else
						{
							player.fetchAvatarImage(getActivity(), avatarNumber, MSVCreateDancerCardFragment.this);
						}
					}
				}
			});

		MSVFlurryManager.getInstance().screenShown("EditProfile");

		MSVPlayerState player = MSVPlayerState.getInstance();
		// An existing card is preloaded; otherwise the name starts empty and a random unlocked
		// avatar is shown.
		if (player.isPlayerNameSet())
		{
			screenName.setText(MSVPlayerState.getInstance().getPlayerName());
			avatarNumber = player.getAvatarNumber();
			MSVPlayerState.getInstance().fetchAvatarImage(getActivity(), this);
		}
		else
		{
			String defaultUserName = "";
			capPlayerName(defaultUserName);
			// Picks an index in [0, count): with 4 unlocked avatars, Math.random() * 4 truncates
			// to 0, 1, 2 or 3.
			int avatarIndex = (int)(Math.random() * MSVAvatarCollection.getInstance().getUnlockedAvatarCount());
			avatarNumber = MSVAvatarCollection.getInstance().getUnlockedAvatarNumberFromIndex(avatarIndex);
			Bitmap bitmap = MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(avatarNumber);
			Log.d("AVATAR", String.format(Locale.ENGLISH, "index: %d, number: %d, bitmap: %s", Integer.valueOf(avatarIndex), Integer.valueOf(avatarNumber), bitmap != null ? "found" : "null"));
			avatarImageView.setImageBitmap(bitmap);
		}

		// Paired with the unregister in onStop, so the receiver is active only while the fragment
		// is started.
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onFacebookProfileChanged, new IntentFilter("kNotifFacebookProfileChanged"));
	}

	/**
	 * In edit mode, opens the song popup for the first track whose avatar number matches, and
	 * opens nothing if no track matches; for a new card, opens the play-to-unlock popup instead.
	 */
	private void avatarSelectedLocked(int avatarNr)
	{
		if(!(isCreatingNewdancerCard))
		{
			HashMap<String, MSVTrackInfo> tracks = MSVSongCollection.getInstance().getTracks();
			for(MSVTrackInfo track : tracks.values())
			{
				if(avatarNr == track.getAvatarNumber())
				{
					MSVSongToUnlockAvatarFragment frag = new MSVSongToUnlockAvatarFragment();
					frag.setTrackInfo(track);
					MSVBaseActivity.pushPopupChildFragment(frag);
					return;
				}
			}
		}
		else
		{
			MSVPlayToUnlockAvatarFragment frag = new MSVPlayToUnlockAvatarFragment();
			frag.setAvatarNumber(avatarNr);
			MSVBaseActivity.pushPopupChildFragment(frag);
		}
	}

	// This returns true if the dancercard is saved or
	// if "shouldSave" was not specified
	private boolean closePopup(boolean shouldSave)
	{
		// With shouldSave false it always closes; with true, a failed validation returns false and
		// keeps the popup open.
		boolean shouldClosePopup = true;
		if(shouldSave)
		{
			shouldClosePopup = validateAndSaveDancercard();
			if(!shouldClosePopup)
			{
				return false;
			}
		}

		MSVBaseActivity base = (MSVBaseActivity)getActivity();
		MSVNavigationDialogFragment act = base.getNavigationPopup();
		if (isCreatingNewdancerCard)
		{
			act.close();
		}
		else
		{
			act.back();
		}

		return true;
	}

	@Override
	public void onCloseAction()
	{
		if(!closePopup(false))
		{
		}
	}

	@Override
	public void onCancelAction()
	{
		// On first run cancel does nothing until the age requirement is met; then it closes the
		// popup and asks the home fragment to show its Facebook popup.
		if (isFirstTime)
		{
			if (MSVPlayerState.doesPlayerFulFillAgeRequirement())
			{
				MSVBaseActivity base = (MSVBaseActivity)getActivity();
				MSVNavigationDialogFragment act = base.getNavigationPopup();
				act.close();

				((MSVHomeFragment)MSVBaseActivity.getCurrentFragment()).showFacebookPopup(false);
			}
		}
		else
		{
			super.onCancelAction();
		}
	}

	@Override
	public void onBackAction()
	{
		if (!isFirstTime)
		{
			MSVBaseActivity base = (MSVBaseActivity)getActivity();
			MSVNavigationDialogFragment act = base.getNavigationPopup();
			act.back();
		}
	}

	/**
	 * Trims first, so "   " becomes "" and is rejected; names longer than PLAYER_NAME_MAX_LENGTH
	 * get the same error dialog.
	 */
	private boolean validateAndSaveDancercard()
	{
		boolean valid = false;
		String playerName = screenName.getText().toString().trim();

		if(playerName.length() > MSVPlayerState.PLAYER_NAME_MAX_LENGTH)
		{
			this.errorDialog = new MSVAlertDialog(getActivity(), false);
			this.errorDialog.setConfirmText(MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Valid_Name_Ok"));
			this.errorDialog.setDialogText(MSVOasis.getInstance().getStringFromId("Pop_Up_Valid_Name"));
			this.errorDialog.show();
		}
		else if(playerName.length() > 0)
		{
			valid = true;
			saveDancercard(playerName, avatarNumber);
		}
		else
		{
			valid = false;
			this.errorDialog = new MSVAlertDialog(getActivity(), false);
			this.errorDialog.setConfirmText(MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Valid_Name_Ok"));
			this.errorDialog.setDialogText(MSVOasis.getInstance().getStringFromId("Pop_Up_Valid_Name"));
			this.errorDialog.show();
		}

		return valid;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onFacebookProfileChanged);

		// Hides the keyboard the name field may have opened before the fragment stops.
		InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(screenName.getWindowToken(), 0);

		// Stops pending avatar fetches from calling back into this stopped fragment.
		MSVPlayerState.getInstance().removeCallback(this);

		if (errorDialog != null)
		{
			errorDialog.dismiss();
			errorDialog = null;
		}
	}

	@Override
	public void onAvatarImageUpdateSuccess(Bitmap map)
	{
		// avatarImageView is null after onDestroyView, so a late image is dropped.
		if (avatarImageView != null) avatarImageView.setImageBitmap(map);
	}

	@Override
	public void onAvatarImageUpdateError(Exception e)
	{
		if (avatarImageView != null) avatarImageView.setImageBitmap(null);
	}

	private void saveDancercard(String name, int avatar)
	{
		// An empty name is skipped silently; validation has already rejected it on the save path.
		if (name.length() > 0)
		{
			MSVPlayerState player = MSVPlayerState.getInstance();
			player.setPlayerName(name);
			player.setAvatarNumber(avatar);
			player.sendToServer();

			Log.d("saveDancercard", "Sending NOTIF_DANCERCARD_UPDATED");
			Intent intent = new Intent(MSVDancerCardFragment.NOTIF_DANCERCARD_UPDATED);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		}
	}

	private void capPlayerName(String playerName)
	{
		screenName.setText(MSVPlayerState.capPlayerName(playerName));
	}

	public boolean isFirstTime()
	{
		return isFirstTime;
	}

	public void setFirstTime(boolean isFirstTime)
	{
		this.isFirstTime = isFirstTime;
	}

	public void setIsCreatingNewDancerCard(boolean value)
	{
		this.isCreatingNewdancerCard = value;
	}
}
