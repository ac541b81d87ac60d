/*
 * Shows the song carousel for a dance room and keeps the phone's selection in step with the game
 * over MSVGameConnection. The categories field holds a copy of the full list from
 * MSVSongCollection. currentCategories is the list the adapter shows, and it drops the trial
 * channel when the room is not in trial mode. Carousel highlights update the cover view and send
 * navRest messages, and a selection sends the chosen song. Local broadcasts for navRest and
 * trial-mode end move the carousel or refilter the categories. onStart registers the receivers and
 * restores the scroll state saved at selection time; onStop unregisters them.
 */
package com.calranor.mobilerio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.customviews.MSVConfirmationDialog;
import com.calranor.mobilerio.customviews.MSVCoverView;
import com.calranor.mobilerio.customviews.carousel.MSVCarousel;
import com.calranor.mobilerio.customviews.carousel.MSVCarouselListAdapter;
import com.calranor.mobilerio.customviews.carousel.MSVCarouselListView;
import com.calranor.mobilerio.customviews.carousel.MSVCarouselListener;
import com.calranor.mobilerio.data.MSVCategoryTracks;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.network.MSVFuncFactory;
import com.calranor.mobilerio.network.MSVGameConnection;
import com.calranor.mobilerio.network.MSVJSONEvent;
import com.calranor.mobilerio.popups.MSVBaseFragment;
import com.calranor.mobilerio.popups.MSVCokeChallengeFragment;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVPreferences;
import com.calranor.mobilerio.utility.MSVSoundManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class MSVSongSelectionFragment extends MSVBaseFragment implements MSVCarouselListener {

    private MSVCarouselListView listView;
    private MSVCarouselListAdapter carouselAdapter = null;
    /**
     * Set when a song is selected so that the scrolling which follows sends no more highlights;
     * onStart clears it.
     */
    private boolean ignoreHighlight = false;
    private MSVConfirmationDialog confirmDialog = null;
    private ArrayList<MSVCategoryTracks> categories;
    private MSVCoverView coverView;
    private String lastCategory = null;
    /**
     * Scroll state saved in onCarouselItemSelect together with lastCategory. onStart restores it
     * once and then sets it back to null.
     */
    private Parcelable listState = null;
    /**
     * True only until the first settled highlight after a fresh start, which then skips the
     * selection sound.
     */
    private boolean firstRun;
    /**
     * Last track and category id sent as navRest; onStart also shows lastSentTrack on the cover
     * view, and it is null until a navRest has been sent.
     */
    private MSVTrackInfo lastSentTrack;
    private String lastSentCategory = null;
    /**
     * Set once a navRest arrives from a sender other than the app. After that, this instance stops
     * sending its own navRest and stops updating lastSentTrack and lastSentCategory.
     */
    private boolean receivedNavRest;
    private ArrayList<MSVCategoryTracks> currentCategories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_song_selection, container, false);
    }

    @Override
    public void onDestroyView() {
        // Drops view references and detaches the adapter listener and list callbacks, so neither
        // keeps calling into this fragment after its view is destroyed.
        coverView = null;

        if (carouselAdapter != null) {
            carouselAdapter.setListener(null);
            carouselAdapter = null;
        }

        if (listView != null) {
            listView.setAdapter(null);
            listView.setOnScrollListener(null);
            listView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        MSVPreferences.getInstance().setInt("hasEnteredARoom", 2);
        setBackEnabled(true);

        coverView = (MSVCoverView)getView().findViewById(R.id.song_selection_cover_view);

        categories = MSVSongCollection.getInstance().getCategories();

        if (categories != null) {

            // ArrayList.clone makes a shallow copy, so the list can be filtered without changing
            // MSVSongCollection's own list, while the MSVCategoryTracks objects stay shared.
            categories = (ArrayList<MSVCategoryTracks>)categories.clone();
            currentCategories = (ArrayList<MSVCategoryTracks>) categories.clone();

            if (!MSVDanceRoom.getInstance().isInTrialMode()) {
                currentCategories = removeTrialChannel();
            }

            Log.i(MSVApplication.APP_LOG_TAG, "numCategories: " + categories.size());

            listView = (MSVCarouselListView)getView().findViewById(R.id.carousel_list_view);
            carouselAdapter = new MSVCarouselListAdapter(listView, currentCategories);
            carouselAdapter.setListener(this);

            listView.setAdapter(carouselAdapter);

            // With no saved state this counts as a fresh entry. Otherwise the list jumps to
            // lastCategory, restores its scroll, and drops the state, so a later start is treated
            // as fresh unless another selection saves state again.
            if ( listState == null ) {
                firstRun = true;
            } else {
                firstRun = false;
                listView.categorySelected( lastCategory );
                listView.onRestoreInstanceState(listState);
                listState = null;
            }
        }

        // Only the room's controller tells the game that song selection has begun.
        if (MSVDanceRoom.getInstance().isController()) {
            MSVGameConnection.getInstance().send( MSVFuncFactory.createSongSelection());
        }

        ignoreHighlight = false;

        MSVSoundManager.getInstance().prepareSound(R.raw.ph_cover_selected01);
        MSVFlurryManager.getInstance().screenShown("Coverflow");

        setSlidingMenuEnabled(false);

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getActivity());
        // Receivers are registered on every start and unregistered in onStop, so they are active
        // only while the fragment is started.
        broadcaster.registerReceiver(onTrialModeEnd, new IntentFilter("trialModeEnd"));
        broadcaster.registerReceiver(onNavRest, new IntentFilter("navRest"));

        coverView.setTrackInfo(lastSentTrack, true);
        coverView.reAnimate();
    }

    @Override
    public void onStop() {
        super.onStop();

        MSVSoundManager.getInstance().releaseSound(R.raw.ph_cover_selected01);

        setSlidingMenuEnabled(true);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onTrialModeEnd);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onNavRest);

        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The dialog is built once and reused until a button is pressed. Both buttons dismiss it
        // and null the field, so the next back press builds a new one, and the sound plays only
        // when a dialog is built.
        if (confirmDialog == null) {
            confirmDialog = new MSVConfirmationDialog(getActivity());
            confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Confirming leaves the room and then returns to the home fragment.
                    MSVDanceRoom.getInstance().leaveRoom(true);

                    if (confirmDialog != null) {
                        confirmDialog.dismiss();
                        confirmDialog = null;

                    }

                    popToFragment("MSVHomeFragment");
                }
            });

            confirmDialog.setOnCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmDialog != null) {
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                }
            });

            MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);
        }

        confirmDialog.show();
    }

    /*
     * This override method will be called whenever a Carousel in the carouselAdapter has been highlighted
     */
    @Override
    public void onCarouselItemHighlight(MSVCarousel carousel, MSVTrackInfo item, boolean anIsStillScrollingFlag, boolean verticalScroll) {
        // Once a song has been selected, highlights are dropped until onStart resets the flag.
        if (ignoreHighlight) {
            return;
        }

        // The cover changes only once scrolling settles, not for every item passed on the way.
        if (!anIsStillScrollingFlag) {
            coverView.setTrackInfo(item, true);
        }

        // For a horizontal scroll inside a carousel, the outer list moves to that carousel's
        // category without animation.
        if ( !verticalScroll ) {
            listView.scrollToCategory(carousel.getCategoryIndex(), false);
        }

        // A settled highlight is acted on only when its track or category id differs from the last
        // ones sent. For example, settling again on the same track in the same category does
        // nothing.
        if (!anIsStillScrollingFlag && (lastSentTrack != item || lastSentCategory != carousel.getCategory().getId())) {
            if (firstRun) {
                firstRun = false;
            } else {
                MSVSoundManager.getInstance().playSound(R.raw.ph_cover_selected01);
            }
            MSVDanceRoom.getInstance().setCurrentSong(item.getSongIdent());

            // lastSentTrack and lastSentCategory move forward only when a navRest is actually
            // sent.
            if (!receivedNavRest) {
                Log.i(MSVApplication.APP_LOG_TAG, "Sending navRest at song: " + item.getSongIdent());
                MSVGameConnection.getInstance().send(MSVFuncFactory.createNavRestAtSong(item.getSongIdent(), carousel.getCategory().getId()));
                lastSentTrack = item;
                lastSentCategory = carousel.getCategory().getId();
            }
        }
    }

    /*
     * This override method will be called whenever a Carousel in the carouselAdapter has been selected (clicked)
     */
    @Override
    public void onCarouselItemSelect(MSVCarousel carouselWidget, MSVTrackInfo item) {


        // While the coke song is still locked, selecting it opens the challenge popup instead of
        // sending a selection.
        if (!MSVDanceRoom.getInstance().getUnlockCoke() && item.getSongIdent().equals(MSVSongCollection.getInstance().getUnlockableCokeSong())) {
            MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);
            MSVCokeChallengeFragment cokeFragment = new MSVCokeChallengeFragment();
            MSVBaseActivity.createPopupFragment(cokeFragment, false, false);

        } else {
            // ignore scrolling
            ignoreHighlight = true;

            // Saving the category and scroll state lets onStart put the list back where it was
            // when this fragment starts again.
            lastCategory = carouselWidget.getCategory().getId();
            listState = listView.onSaveInstanceState();
            MSVDanceRoom.getInstance().setCurrentSong(item.getSongIdent());
            MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);
            // Perform analytics
            MSVFlurryManager.getInstance().songSelected(carouselWidget.getCategory().getTracks().indexOf(item), carouselWidget.getCategory().getId());

            // The selection is sent whether or not this device is the controller.
            JSONObject json = MSVFuncFactory.createSelectSongObject(item.getSongIdent());
            MSVGameConnection.getInstance().send(json);
        }
    }

    /*
     * This override method will be called whenever a touch on this Carousel has ended
     */
    @Override
    public void onCarouselTouchEnded(MSVCarousel carouselWidget) {
    }

    /*
     * This override method will be called whenever this Carousel has started scrolling
     */
    @Override
    public void onCarouselScrollingStarted(MSVCarousel carouselWidget) {

    }

    /*
     * This override method will be called whenever this Carousel has stop scrolling
     */
    @Override
    public void onCarouselScrollingEnded(MSVCarousel carouselWidget) {

    }

    /**
     * Works on a fresh shallow copy of categories and removes only the first trial channel found,
     * then stops; for example [A, Trial, B] becomes [A, B]. Stopping right after the removal also
     * avoids skipping the element that shifts into index i.
     */
    private ArrayList<MSVCategoryTracks> removeTrialChannel() {
        ArrayList<MSVCategoryTracks> cats = (ArrayList<MSVCategoryTracks>) categories.clone();
        for (int i = 0; i < cats.size(); i++) {
            MSVCategoryTracks category = cats.get(i);
            if (category.isTrialChannel()) {
                cats.remove(i);
                break;
            }
        }
        return cats;
    }

    @Override
    public void onSetNewController(String controllerName, int controllerAvatar) {
        Log.d("newController", "Going to waiting for controller fragment");

        MSVFlurryManager.getInstance().supressScreen("RoomSelect");

        // Replaces this screen with the waiting screen by popping first and then pushing.
        popFragment();
        pushFragment(new MSVWaitingForControllerFragment());
    }

    @Override
    public void onRoomModeChanged(boolean mode) {
        // The flag is inverted here: a true mode means not in trial mode, which removes the trial
        // channel.
        setIsInTrialMode(!mode);
    }

    @Override
    public void onUpdateCokeUnlock(boolean inCokeUnlock) {
        // update categories in case coke version has been unlocked
        categories = MSVSongCollection.getInstance().getCategories();

        // Rebuilds both lists the same way onStart does, so the shown list reflects both the
        // unlocked songs and the current trial mode.
        if (categories != null) {
            categories = (ArrayList<MSVCategoryTracks>)categories.clone();
            currentCategories = (ArrayList<MSVCategoryTracks>) categories.clone();

            if (!MSVDanceRoom.getInstance().isInTrialMode()) {
                currentCategories = removeTrialChannel();
            }

            // runOnUiThread makes the adapter change on the UI thread. setItems comes before the
            // invalidate and notify calls so that they act on the new list.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    carouselAdapter.setItems(currentCategories);
                    carouselAdapter.invalidateVisibleCarousels();
                    carouselAdapter.notifyDataSetChanged();
                }
            };
            getActivity().runOnUiThread(runnable);
        }
    }

    public void setIsInTrialMode(boolean inTrialMode) {

        ArrayList<MSVCategoryTracks> cats;

        // In trial mode the full copied list is shown; otherwise the trial channel is filtered
        // out. Both categories and carouselAdapter must already be set, which onStart does when
        // the collection has categories.
        if (!inTrialMode) {
            cats = removeTrialChannel();
        } else {
            cats = (ArrayList<MSVCategoryTracks>) categories.clone();
        }

        currentCategories = cats;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                carouselAdapter.setItems(currentCategories);
                carouselAdapter.invalidateVisibleCarousels();
                carouselAdapter.notifyDataSetChanged();
            }
        };
        getActivity().runOnUiThread(runnable);
    }

    private BroadcastReceiver onTrialModeEnd = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i( "trial", "end trial");
            // Turns trial mode off in MSVDanceRoom before recomputing currentCategories from the
            // full list.
            MSVDanceRoom.getInstance().setIsTrialMode(false);

            currentCategories = removeTrialChannel();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    carouselAdapter.invalidateVisibleCarousels();
                    carouselAdapter.notifyDataSetChanged();
                }
            };
            getActivity().runOnUiThread(runnable);
        }
    };

    private BroadcastReceiver onNavRest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
            try {

                // Messages whose sender is "app", in any letter case, are skipped, so only navRest
                // from other senders moves the carousel.
                if ( !event.getJSONObject().getString("sender").equalsIgnoreCase("app")) {
                    String song = event.getJSONObject().getString("song");
                    String category = event.getJSONObject().getString("category");

                    receivedNavRest = true;

                    MSVDanceRoom.getInstance().setCurrentSong(song);

                    MSVTrackInfo t = MSVSongCollection.getInstance().getTrackInfo(song);
                    coverView.setTrackInfo(t, true);
                    coverView.reAnimate();

                    // Both indexes stay 0 when the category or song is not found, and matching
                    // ignores letter case. For example, if the category matches the third entry
                    // and the song is its sixth track, catIndex becomes 2 and songIndex 5, and the
                    // category's selection index is set to 5.
                    int catIndex = 0;
                    int songIndex = 0;
                    for (int i=0; i<currentCategories.size(); i++) {
                        MSVCategoryTracks filteredTracks = currentCategories.get(i);

                        if ( filteredTracks.getId().equalsIgnoreCase(category) ) {
                            catIndex = i;
                            for(int j=0; j < filteredTracks.getTracks().size(); j++) {
                                MSVTrackInfo track = filteredTracks.getTracks().get(j);

                                if ( track.getSongIdent().equalsIgnoreCase(song)) {
                                    songIndex = j;
                                    filteredTracks.setSelectionIndex(songIndex);
                                    break;
                                }
                            }
                            break;
                        }
                    }

                    View v = listView.getViewByPosition(catIndex);

                    // When no row view comes back, only the selection index stored on the category
                    // has changed before the list scrolls there.
                    if ( v != null ) {
                        MSVCarousel car = (MSVCarousel)v.getTag();
                        car.setSelection(songIndex);
                    }


                    listView.scrollToCategory(catIndex, true);
                }
            } catch(Exception e) {
                // A null event, a missing JSON key (org.json getString throws for these) or any
                // other failure ends here and is only printed, so changes made before the failing
                // step stay in place.
                e.printStackTrace();
            }
        }
    };
}
