/*
 * Lets the player build or edit a dancer card: a screen name, an avatar picked from a grid, and a
 * country flag picked from a second grid. onStart rebuilds all views, springs and both grid
 * adapters each time the fragment starts, chooses an opening avatar and registers a broadcast
 * receiver; onStop undoes these registrations. Avatar and flag taps update the avatarNumber and
 * currentCountry fields and play a spring pop. The save button validates the name, writes name,
 * avatar and country to MSVPlayerState, broadcasts "dancercardUpdated" and closes the navigation
 * popup, connecting to the server when a new card is being created.
 */
package com.calranor.dance.JustDance.popups;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.nineoldandroids.view.ViewHelper;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVAlertDialog;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.customviews.avatarselection.MSVAvatarSelectionGridAdapter;
import com.calranor.dance.JustDance.customviews.dancercard.MSVAvatarListView;
import com.calranor.dance.JustDance.customviews.dancercard.MSVCountryFlagListView;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.network.MSVServerConnectionManager;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVCountryFlagCollection;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;
import com.calranor.dance.JustDance.utility.MSVSoundManager;
import com.calranor.dance.JustDance.utility.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements MSVAvatarImageUpdate so that MSVPlayerState.fetchAvatarImage can deliver the loaded
 * avatar bitmap back to this fragment.
 */
public class MSVCreateDancerCardFragment extends MSVPopupFragment implements MSVAvatarImageUpdate {
    private EditText screenName;
    private Button saveButton;
    private RecyclerView avatarsGridView;
    private MSVAvatarSelectionGridAdapter avatarSelectionGridAdapter;
    private MSVAlertDialog errorDialog;
    /**
     * -1 means no avatar has been chosen yet. The field outlives onStart, so a restart keeps the
     * avatar picked earlier instead of choosing again.
     */
    private int avatarNumber = -1;
    private ImageView avatarImageView;
    /**
     * When true, cancel opens the home screen and back is ignored, so the popup cannot be
     * dismissed without saving a card; the flag is also passed on to the Facebook sign-in popup.
     */
    private boolean isFirstTime = false;
    /**
     * When true, saving also connects to the server, tapping a locked avatar opens the
     * play-to-unlock popup, and closing does not reopen the dancer card view.
     */
    private boolean isCreatingNewDancerCard;
    private Spring springAvatar;
    private Spring springFlag;
    /**
     * Null unless setAvatarNrFromShowTrack was called. When set, onStart uses it ahead of both the
     * stored avatar and a random one; it is cleared when the player taps an unlocked avatar that
     * has no track.
     */
    private Integer avatarNrFromShowTrack = null;
    /**
     * Country code shown on the flag view and saved with the card; written by setFlag and by
     * onStart for an existing player.
     */
    private String currentCountry;

    private ImageView countryFlagOverlayView;
    private ImageView countryFlagView;

    private ImageView selectView;
    private MSVFlagSelectionGridAdapter flagSelectionGridAdapter;
    private RecyclerView flagsGridView;

    /**
     * closePopup(true) returns false when the name is rejected, so the server connection happens
     * only after a valid save.
     */
    private View.OnClickListener onSaveAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MSVSoundManager.getInstance().playMainValidation();
            if (closePopup(true)) {
                if (isCreatingNewDancerCard) {
                    // Connect to the server
                    MSVServerConnectionManager.getInstance().connect(progressDialog, (MSVBaseActivity) getActivity());
                }
            }
        }
    };

    /**
     * Listens for "kNotifFacebookProfileChanged" while the fragment is started. Once a profile
     * exists, it switches to the Facebook avatar, replaces the typed name with the capped Facebook
     * user name and saves at once, without going through the save button.
     */
    private BroadcastReceiver onFacebookProfileChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MSVPlayerState.getInstance().hasFacebookProfile()) {
                avatarNumber = MSVFacebookProfile.FACEBOOK_AVATAR_INDEX;
                MSVPlayerState.getInstance().setAvatar(avatarNumber);
                capPlayerName(MSVPlayerState.getInstance().getFacebookProfile().getUserName());
                MSVPlayerState.getInstance().fetchAvatarImage(avatarNumber, MSVCreateDancerCardFragment.this);
                saveDancercard(screenName.getText().toString(), avatarNumber, currentCountry);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_create_dancercard, container, false);
    }

    /**
     * Detaches the click listener and both adapters from the views before they are destroyed;
     * onStart builds new adapters every time it runs.
     */
    @Override
    public void onDestroyView() {
        if (saveButton != null) {
            saveButton.setOnClickListener(null);
        }
        if (avatarsGridView != null) {
            avatarsGridView.setAdapter(null);
        }
        if (flagsGridView != null) {
            flagsGridView.setAdapter(null);
        }

        super.onDestroyView();
    }

    /**
     * Takes effect only if called before onStart, which reads it when choosing the opening avatar.
     */
    public void setAvatarNrFromShowTrack(int avatarNrFromTrackInfo) {
        avatarNrFromShowTrack = avatarNrFromTrackInfo;
    }

    @Override
    public void onStart() {
        super.onStart();
        final MSVApplication app = MSVApplication.getContext();
        View view = getView();
        screenName = (EditText) view.findViewById(R.id.create_dancercard_screen_name);
        // A new spring system is created on each start. The avatar spring (tension 40) and the
        // flag spring (tension 30) both use friction 4, so they overshoot and bounce before
        // settling at 1.
        final SpringSystem springSystem = SpringSystem.create();
        springAvatar = springSystem.createSpring();
        springAvatar.setSpringConfig(new SpringConfig(40, 4));
        springAvatar.addListener(springListener);
        springFlag = springSystem.createSpring();
        springFlag.setSpringConfig(new SpringConfig(30, 4));
        springFlag.addListener(springFlagListener);

        avatarImageView = (ImageView) view.findViewById(R.id.create_dancercard_avatar_image);
        // A circular placeholder image is shown until the real avatar is set directly or arrives
        // through onAvatarImageUpdateSuccess.
        Bitmap bitmap = MSVFacebookProfile.circularBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.unknown_friend));
        avatarImageView.setImageBitmap(bitmap);
        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayAvatars();
                MSVSoundManager.getInstance().playMainValidation();
            }
        });
        saveButton = (Button) view.findViewById(R.id.create_dancercard_save_button);

        avatarsGridView = (RecyclerView) view.findViewById(R.id.create_dancercard_avatars);
        flagsGridView = (RecyclerView) view.findViewById(R.id.create_dancercard_flags);
        // Only one grid is visible at a time: the avatar grid starts shown, and tapping the avatar
        // image or the flag swaps between the two grids.
        flagsGridView.setVisibility(View.GONE);

        selectView = (ImageView) view.findViewById(R.id.selectedImage);

        Typeface defaultFont = MSVViewUtility.getDefaultTypeface();
        saveButton.setTypeface(defaultFont);
        screenName.setTypeface(defaultFont);

        MSVOasis oasis = MSVOasis.getInstance();
        screenName.setHint(oasis.getStringFromId("Dancer_Card_TempName"));

        countryFlagOverlayView = (ImageView) view.findViewById(R.id.flag_overlay);
        countryFlagView = (ImageView) view.findViewById(R.id.country_flag);
        countryFlagView.setImageResource(R.drawable.flag_zz);
        countryFlagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayFlags();
                MSVSoundManager.getInstance().playMainValidation();
            }
        });
        MSVPlayerState playerState = MSVPlayerState.getInstance();
        String country = playerState.getCountry();
        // Falls back to the device locale's country, for example "FR" for fr_FR. The value is
        // stored in the player state so that the default flag lookup below finds the same country.
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
            playerState.setCountry(country);
        }
        setFlag(country);

        saveButton.setOnClickListener(onSaveAction);
        saveButton.setText(oasis.getStringFromId("Dancer_Card_Ok_Button"));

        //clear the previous background if there is one
        avatarImageView.setBackgroundResource(0);

        // The "new_avatars" preference holds a JSON array of avatar numbers; for example "[3,7]"
        // becomes [3, 7]. On malformed JSON the list keeps whatever was parsed before the error.
        ArrayList<Integer> listOfNewAvatars = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(MSVPreferences.getInstance().optString("new_avatars", "[]"));
            for (int i = 0; i < jsonArray.length(); i++) {
                listOfNewAvatars.add(jsonArray.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //clear new_avatar list
        MSVPreferences.getInstance().setString("new_avatars", "[]");

        // Load flag collection
        final MSVCountryFlagCollection flagCollection = MSVCountryFlagCollection.get();
        // The flag adapter starts with the player's current country highlighted.
        MSVCountryFlagCollection.MSVCountryFlag defaultFlag = flagCollection.getFlag(playerState.getCountry());
        flagSelectionGridAdapter = new MSVFlagSelectionGridAdapter(defaultFlag);
        flagsGridView.setHasFixedSize(true);
        // Both grids use four columns.
        flagsGridView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        flagsGridView.setAdapter(flagSelectionGridAdapter);
        // set the listener
        flagSelectionGridAdapter.setOnFlagClickListener(new MSVFlagSelectionGridAdapter.OnFlagClickListener() {
            @Override
            public void onFlagClick(int selectedIndex, MSVCountryFlagListView selectedView) {
                MSVSoundManager.getInstance().playSound(R.raw.ph_validation_avatar);

                // setFlag runs on every tap, but the pop animation replays only when setSelected
                // returns true.
                MSVCountryFlagCollection.MSVCountryFlag flag = flagSelectionGridAdapter.getFlagFromIndex(selectedIndex);
                boolean isNew = flagSelectionGridAdapter.setSelected(selectedIndex, selectedView);
                setFlag(flag.getCountry());
                if (isNew) {
                    springFlag.setCurrentValue(0.05f);
                    springFlag.setEndValue(1);
                }
            }
        });

        // When Utils.hasJellyBean() is false, flag image loading is paused while a fling settles
        // and resumed on any other scroll state.
        if (!Utils.hasJellyBean()) {
            flagsGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_SETTLING:
                            MSVCountryFlagCollection.get().getImageWorker().setPauseWork(true);
                            break;
                        default:
                            MSVCountryFlagCollection.get().getImageWorker().setPauseWork(false);
                            break;
                    }
                }
            });
        }


        MSVFlurryManager.getInstance().screenShown("EditProfile");

        // For an existing player the avatar is chosen in this order: the track override, then the
        // avatar already held in this fragment, then the stored one. The bitmap is loaded
        // asynchronously through the callback.
        if (playerState.isPlayerNameSet()) {
            screenName.setText(MSVPlayerState.getInstance().getPlayerName());

            if (avatarNrFromShowTrack != null) {
                avatarNumber = avatarNrFromShowTrack;
            } else {
                if (avatarNumber == -1) {
                    avatarNumber = playerState.getAvatarNumber();
                }
            }
            currentCountry = playerState.getCountry();

            MSVPlayerState.getInstance().fetchAvatarImage(avatarNumber, this);
        } else {
            // For a new player the name field is left empty and a random unlocked avatar is
            // chosen. The index is Math.random() times the unlocked count, truncated; for example,
            // with a count of 5, 0.73 gives 3.65, which becomes index 3. randomIndex is computed
            // even when an avatar is already set, and then it only appears in the log.
            String nameString = "";
            capPlayerName(nameString);
            int randomIndex = (int) (Math.random() * MSVAvatarCollection.getInstance().getUnlockedAvatarCount());
            if (avatarNrFromShowTrack != null) {
                avatarNumber = avatarNrFromShowTrack;
            } else if (avatarNumber == -1) {
                avatarNumber = MSVAvatarCollection.getInstance().getUnlockedAvatarNumberFromIndex(randomIndex);
            }
            // The avatar is stored in the player state right away and its bitmap is set
            // synchronously, not fetched.
            playerState.setAvatar(avatarNumber);
            Bitmap avatarBitmap = MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(avatarNumber);
            Log.d("AVATAR", String.format(Locale.ENGLISH,"index: %d, number: %d, bitmap: %s", randomIndex, avatarNumber, (avatarBitmap != null) ? "found" : "null"));

            avatarImageView.setImageBitmap(avatarBitmap);
        }

        // The adapter receives the new-avatar numbers read above and the current avatar number,
        // for marking the selected avatar.
        avatarSelectionGridAdapter = new MSVAvatarSelectionGridAdapter(listOfNewAvatars, avatarNumber);
        avatarsGridView.setHasFixedSize(true);
        avatarsGridView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        avatarsGridView.setAdapter(avatarSelectionGridAdapter);

        if (!Utils.hasJellyBean()) {
            avatarsGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_SETTLING:
                            MSVAvatarCollection.getInstance().getImageWorker().setPauseWork(true);
                            break;
                        default:
                            MSVAvatarCollection.getInstance().getImageWorker().setPauseWork(false);
                            break;
                    }
                }
            });
        }

        // Grid position 0 is the Facebook slot, and position n maps to adapter avatar n - 1; for
        // example, position 4 reads adapter avatar 3. The age check blocks only position 0.
        avatarSelectionGridAdapter.setOnAvatarClickListener(new MSVAvatarSelectionGridAdapter.OnAvatarClickListener() {
            @Override
            public void onAvatarClick(int selectedIndex, MSVAvatarListView selectedView) {
                MSVSoundManager.getInstance().playSound(R.raw.ph_validation_avatar);
                // Age requirement only matters for first avatar
                if ((selectedIndex ==0) && !MSVPlayerState.doesPlayerFulFillAgeRequirement()) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_Unavailable"))
                            .setNeutralButton(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_OK"), null)
                            .show();
                    return;
                }

                MSVPlayerState playerState = MSVPlayerState.getInstance();
                boolean isNew = false;
                int tempAvatarNumber;

                // Index 0 is the Facebook avatar, the adapter's avatars start at index 1
                if (selectedIndex > 0) {
                    tempAvatarNumber = avatarSelectionGridAdapter.getAvatarNumberFromIndex(selectedIndex - 1);
                } else {
                    tempAvatarNumber = MSVFacebookProfile.FACEBOOK_AVATAR_INDEX;
                }

                if (selectedIndex != MSVFacebookProfile.FACEBOOK_AVATAR_INDEX) {
                    MSVAvatarCollection.MSVAvatar avatar = avatarSelectionGridAdapter.getAvatarFromIndex(selectedIndex - 1);
                    isNew = avatarSelectionGridAdapter.setSelected(selectedIndex, selectedView);
                    // If the avatar belongs to a track, the track popup opens and no animation
                    // plays. A locked avatar without a track stops handling here, before
                    // avatarNumber changes. Any other avatar clears the track override.
                    MSVTrackInfo track = MSVSongCollection.getInstance().getTrackInfoByAvatar(tempAvatarNumber);

                    if (track != null) {
                        isNew = false;
                        showTrackAvatars(track);
                    } else if (avatar.locked) {
                        avatarSelectedLocked(tempAvatarNumber);
                        return;
                    } else {
                        avatarNrFromShowTrack = null;

                    }
                } else {
                    isNew = avatarSelectionGridAdapter.setSelected(selectedIndex, selectedView);
                }

                // check if facebook profile is needed
                if (selectedIndex == MSVFacebookProfile.FACEBOOK_AVATAR_INDEX && !playerState.hasFacebookProfile()) {
                    // here we need Facebook info
                    avatarNumber = MSVFacebookProfile.FACEBOOK_AVATAR_INDEX;
                    // The sign-in popup is pushed as a child. The profile-changed receiver is what
                    // applies the Facebook avatar once a profile exists.
                    MSVFacebookSignInFragment frag = new MSVFacebookSignInFragment();
                    frag.setHasBackButton(true);
                    frag.setFirstTime(isFirstTime);
                    MSVBaseActivity.pushPopupChildFragment(frag);
                } else {
                    // A new selection changes only this fragment's avatarNumber and the shown
                    // image; the player state is updated only when the card is saved.
                    if (isNew) {
                        avatarNumber = tempAvatarNumber;
                        playerState.fetchAvatarImage(avatarNumber, MSVCreateDancerCardFragment.this);
                        springAvatar.setCurrentValue(0.05f);
                        springAvatar.setEndValue(1);
                    }
                }
            }
        });

        // Paired with releaseSound in onStop.
        MSVSoundManager.getInstance().prepareSound(R.raw.ph_validation_avatar);

        // Registered on every start and unregistered in onStop, so Facebook profile changes are
        // handled only while the fragment is started.
        LocalBroadcastManager.getInstance(app).registerReceiver(onFacebookProfileChanged,
                new IntentFilter("kNotifFacebookProfileChanged"));
    }

    private void displayAvatars() {
        avatarsGridView.setVisibility(View.VISIBLE);
        flagsGridView.setVisibility(View.GONE);
    }

    private void displayFlags() {
        avatarsGridView.setVisibility(View.GONE);
        flagsGridView.setVisibility(View.VISIBLE);
    }

    /**
     * currentCountry changes even when no bitmap exists for the code; in that case the view keeps
     * its previous image, which starts as flag_zz.
     */
    private void setFlag(String countryCode) {
        currentCountry = countryCode;
        MSVCountryFlagCollection collection = MSVCountryFlagCollection.get();
        Bitmap bitmap = collection.getBitmapFromCountry(countryCode);
        if (bitmap != null) {
            countryFlagView.setImageBitmap(bitmap);
        }
    }


    /**
     * A track with several avatars opens a chooser that gets this fragment and the current avatar
     * number. A track with a single avatar opens the song-to-unlock popup.
     */
    private void showTrackAvatars(MSVTrackInfo track) {
        if (track.hasMultipleAvatars()) {
            MSVShowTrackAvatarsFragment frag = new MSVShowTrackAvatarsFragment();
            frag.setTrackInfo(track);
            frag.setCreateDancerCard(this);
            frag.setCurrentAvatarNumber(avatarNumber);
            MSVBaseActivity.pushPopupChildFragment(frag);
        } else {
            MSVSongToUnlockAvatarFragment frag = new MSVSongToUnlockAvatarFragment();
            frag.setTrackInfo(track);
            MSVBaseActivity.pushPopupChildFragment(frag);
        }
    }

    /**
     * Outside new-card creation, tapping a locked avatar does nothing.
     */
    private void avatarSelectedLocked(int avatarNumber) {
        if(isCreatingNewDancerCard){
            MSVPlayToUnlockAvatarFragment frag = new MSVPlayToUnlockAvatarFragment();
            frag.setAvatarNumber(avatarNumber);
            MSVBaseActivity.pushPopupChildFragment(frag);
        }
    }

    /**
     * Validation runs only when requested. A rejected name returns false and leaves the popup
     * open. Otherwise the navigation popup closes, and when an existing card is being edited the
     * dancer card view is reopened.
     */
    private boolean closePopup(boolean validateDancerCard) {
        if (validateDancerCard) {
            boolean validName = validateAndSaveDancercard();
            if (!validName) {
                return false;
            }
        }

        MSVBaseActivity activity = (MSVBaseActivity) getActivity();
        MSVNavigationDialogFragment menu = activity.getNavigationPopup();
        menu.close();

        if(!isCreatingNewDancerCard){
            activity.openDancercard();
        }

        return true;
    }

    /**
     * Closes without validating, so the typed name is not saved.
     */
    @Override
    public void onCloseAction() {
        if (!closePopup(false)) {
            // do nothing
        }
    }

    /**
     * On first use, cancel sends the user to the home screen instead of closing, because the popup
     * must stay until a card exists.
     */
    @Override
    public void onCancelAction() {
        if (isFirstTime) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } else {
            if (!closePopup(false)) {
                // do nothing
            }
        }
    }

    /**
     * Back is ignored on first use; otherwise it steps back in the navigation popup.
     */
    @Override
    public void onBackAction() {
        if (isFirstTime) {
            // do nothing
        } else {
            MSVBaseActivity activity = (MSVBaseActivity) getActivity();
            MSVNavigationDialogFragment menu = activity.getNavigationPopup();
            menu.back();
        }
    }

    /**
     * The name is trimmed first, so "  Ann  " is saved as "Ann" and a name of spaces only becomes
     * empty. Names that are too long and empty names show the same error dialog, which is kept in
     * errorDialog so that onStop can dismiss it.
     */
    private boolean validateAndSaveDancercard() {
        // check the validity of the name. No space only -> Name can't be empty
        boolean isNameValid = false;
        // 1st trim the entry
        String playerName = screenName.getText().toString().trim();

        if (playerName.length() > MSVPlayerState.PLAYER_NAME_MAX_LENGTH) {
            errorDialog = new MSVAlertDialog(getActivity(), false);
            errorDialog.setConfirmText(MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Valid_Name_Ok"));
            errorDialog.setDialogText(MSVOasis.getInstance().getStringFromId("Pop_Up_Valid_Name"));
            errorDialog.show();
        } else if (playerName.length() > 0) {
            isNameValid = true;
            saveDancercard(playerName, avatarNumber, currentCountry);
        } else {
            isNameValid = false;
            errorDialog = new MSVAlertDialog(getActivity(), false);
            errorDialog.setConfirmText(MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Valid_Name_Ok"));
            errorDialog.setDialogText(MSVOasis.getInstance().getStringFromId("Pop_Up_Valid_Name"));
            errorDialog.show();
        }
        return isNameValid;
    }


    /**
     * Reverses the onStart registrations, hides the soft keyboard and removes this fragment as a
     * player-state callback.
     */
    @Override
    public void onStop() {
        super.onStop();
        // unregister receiver
        LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onFacebookProfileChanged);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(screenName.getWindowToken(), 0);

        MSVPlayerState.getInstance().removeCallback(this);
        MSVSoundManager.getInstance().releaseSound(R.raw.ph_validation_avatar);


        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }


    /**
     * Receives the bitmap requested through fetchAvatarImage; the null check covers a result that
     * arrives before onStart has found the view.
     */
    @Override
    public void onAvatarImageUpdateSuccess(Bitmap bitmap) {
        if (avatarImageView != null) {
            avatarImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * A failed load leaves the current avatar image unchanged.
     */
    @Override
    public void onAvatarImageUpdateError(Exception e) {
    }

    /**
     * An empty name is ignored. Otherwise the name, avatar and country are written, sent to the
     * server, and announced with a local "dancercardUpdated" broadcast. The Facebook receiver
     * passes the field text untrimmed, while validation passes a trimmed name.
     */
    private void saveDancercard(String dancercardName, int avatarNum, String country) {
        if (dancercardName.length() > 0) {
            MSVPlayerState playerState = MSVPlayerState.getInstance();
            playerState.setPlayerName(dancercardName);
            playerState.setAvatar(avatarNum);
            playerState.setCountry(country);
            playerState.sendToServer();

            Log.d("saveDancercard", "Sending NOTIF_DANCERCARD_UPDATED");
            Intent intent = new Intent("dancercardUpdated");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }



    /**
     * Writes the name through MSVPlayerState.capPlayerName into the field; a new player gets an
     * empty string here.
     */
    private void capPlayerName(String name) {
        screenName.setText(MSVPlayerState.capPlayerName(name));
    }

    public boolean isFirstTime() {
        return isFirstTime;
    }

    /**
     * Set before the fragment is shown. It controls cancel and back, and it is passed to the
     * Facebook sign-in popup.
     */
    public void setFirstTime(boolean firstTime) {
        this.isFirstTime = firstTime;
    }

    /**
     * Scales the avatar from the spring value. The value is held at 0.05 or more, so an undershoot
     * never collapses or mirrors the view; overshoot above 1 is kept and gives the bounce.
     */
    private SpringListener springListener = new SimpleSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            if (avatarImageView != null) {
                float value = (float) spring.getCurrentValue();
                if (value < 0.05f) {
                    value = 0.05f;
                }
                ViewHelper.setScaleX(avatarImageView, value);
                ViewHelper.setScaleY(avatarImageView, value);
            }
        }
    };

    /**
     * Scales the flag and its overlay together, with the same 0.05 lower bound as the avatar
     * spring.
     */
    private SpringListener springFlagListener = new SimpleSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            if (avatarImageView != null) {
                float value = (float) spring.getCurrentValue();
                if (value < 0.05f) {
                    value = 0.05f;
                }
                ViewHelper.setScaleX(countryFlagView, value);
                ViewHelper.setScaleY(countryFlagView, value);
                ViewHelper.setScaleX(countryFlagOverlayView, value);
                ViewHelper.setScaleY(countryFlagOverlayView, value);
            }
        }
    };

    /**
     * Set before the fragment is shown; see isCreatingNewDancerCard.
     */
    public void setIsCreatingNewDancerCard(boolean b) {
        this.isCreatingNewDancerCard = b;
    }
}
