/*
 * Shows a numeric keypad for typing a dance room number and asks MSVDanceRoom to join that room.
 * Each digit key and the delete key share one listener, which edits the room label and turns the
 * join button on or off. While the fragment is started, a Handler flips a two-page tutorial
 * ViewFlow every five seconds. Any swipe restarts that countdown. Key sounds and the Chromecast
 * callback are set up in onStart and released in onStop. If the game connection is not open when
 * the fragment starts, it returns to the home fragment instead.
 */
package com.calranor.mobilerio;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.chromecast.MSVHeuristicManager;
import com.calranor.mobilerio.chromecast.MSVHeuristicManagerCallback;
import com.calranor.mobilerio.chromecast.MSVHeuristicType;
import com.calranor.mobilerio.customviews.MSVAlertDialog;
import com.calranor.mobilerio.customviews.MSVDanceRoomTutorialAdapter;
import com.calranor.mobilerio.customviews.MSVTintableButton;
import com.calranor.mobilerio.customviews.MSVTintableImageButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.network.MSVGameConnection;
import com.calranor.mobilerio.popups.MSVBaseFragment;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVSoundManager;
import com.calranor.mobilerio.utility.MSVValidation;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class MSVDanceRoomFragment extends MSVBaseFragment implements MSVHeuristicManagerCallback
{
    /**
     * Delay between automatic tutorial page flips. resetTutorialTimer restarts it after every
     * switch, whether the user swiped or the timer fired.
     */
    private static final int TUTORIAL_SWITCH_TIME_IN_MS = 5000; // 5 seconds delay for tutorial screen auto progression

    // UI controls
    private TextView lblRoomNumber;
    private MSVTintableButton joinButton;
    private MSVTintableImageButton delButton;
    private Button key0;
    private Button key1;
    private Button key2;
    private Button key3;
    private Button key4;
    private Button key5;
    private Button key6;
    private Button key7;
    private Button key8;
    private Button key9;
    /**
     * Scroll speed passed to ViewFlow.scrollToScreen. onStart sets it to the display density, so
     * it scales with screen density (for example 2.0 on a density-2 screen).
     */
    private float speed;

    // Error dialog
    private MSVAlertDialog errorDialog;
    // Tutorial view switcher
    private ViewFlow viewFlow;
    /**
     * Created with the fragment, so tutorialSwitcher runs on the thread that built the fragment.
     * Pending posts must be removed in onStop and onDestroyView, or the runnable outlives the
     * view.
     */
    private Handler handler = new Handler();
    /**
     * Created lazily in onStart and kept across stop/start. onDestroyView sets it to null, so the
     * next onStart after a new view builds a fresh one.
     */
    private Runnable tutorialSwitcher = null;

    /**
     * Pool for playRandom on digit presses. onStart prepares every entry and onStop releases them,
     * so the two loops must stay over the same array.
     */
    private final int[] buttonSounds = {R.raw.ph_keyboard_type01, R.raw.ph_keyboard_type02, R.raw.ph_keyboard_type03,
                                        R.raw.ph_keyboard_type04, R.raw.ph_keyboard_type05, R.raw.ph_keyboard_type06};

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState)
    {			
        // Every view lookup and listener happens here once per view. onDestroyView undoes them in
        // the same groups.
        final View v = inflater.inflate(R.layout.activity_dance_room, container, false);

        // Keypad buttons
        key0 = (Button)v.findViewById(R.id.keypad_0);
        key1 = (Button)v.findViewById(R.id.keypad_1);
        key2 = (Button)v.findViewById(R.id.keypad_2);
        key3 = (Button)v.findViewById(R.id.keypad_3);
        key4 = (Button)v.findViewById(R.id.keypad_4);
        key5 = (Button)v.findViewById(R.id.keypad_5);
        key6 = (Button)v.findViewById(R.id.keypad_6);
        key7 = (Button)v.findViewById(R.id.keypad_7);
        key8 = (Button)v.findViewById(R.id.keypad_8);
        key9 = (Button)v.findViewById(R.id.keypad_9);

        // One listener serves all ten digits and the delete key. onClickKey tells them apart by
        // the view tag, not by the view id.
        View.OnClickListener keyListener = new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) {
                onClickKey(v);
            }
        };

        key0.setOnClickListener(keyListener);
        key1.setOnClickListener(keyListener);
        key2.setOnClickListener(keyListener);
        key3.setOnClickListener(keyListener);
        key4.setOnClickListener(keyListener);
        key5.setOnClickListener(keyListener);
        key6.setOnClickListener(keyListener);
        key7.setOnClickListener(keyListener);
        key8.setOnClickListener(keyListener);
        key9.setOnClickListener(keyListener);

        // Set the default font to the keypad keys.
        final Typeface font = MSVViewUtility.getDefaultTypeface();
        key0.setTypeface(font);
        key1.setTypeface(font);
        key2.setTypeface(font);
        key3.setTypeface(font);
        key4.setTypeface(font);
        key5.setTypeface(font);
        key6.setTypeface(font);
        key7.setTypeface(font);
        key8.setTypeface(font);
        key9.setTypeface(font);

        // Delete button
        delButton = (MSVTintableImageButton)v.findViewById(R.id.keypad_del);
        // The delete key goes through the same listener. onClickKey recognises it by its tag being
        // "del".
        delButton.setOnClickListener(keyListener);

        joinButton = (MSVTintableButton)v.findViewById(R.id.keypad_join);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onClickJoin(v);
            }
        });

        // Room number label
        lblRoomNumber = (TextView)v.findViewById(R.id.lblRoomNumber);

        CircleFlowIndicator flowIndicator = (CircleFlowIndicator)v.findViewById(R.id.dance_room_circle_flow);
        viewFlow = (ViewFlow)v.findViewById(R.id.dance_room_help_image);
        viewFlow.setAdapter(new MSVDanceRoomTutorialAdapter());

        // A manual swipe also fires onSwitched. Restarting the timer here gives the user a full
        // five seconds on the page they chose.
        viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
            @Override
            public void onSwitched(final View view, final int position) {
                // The viewFlow null check guards against a switch event arriving after
                // onDestroyView has cleared the field.
                if (viewFlow != null)
                {
                    resetTutorialTimer();
                }
            }
        });

        viewFlow.setFlowIndicator(flowIndicator);

        return v;
    }

    @Override
    public void onDestroyView() {
        lblRoomNumber = null;

        // Stops any scroll in progress and detaches the adapter and listener before dropping the
        // reference. A late onSwitched then cannot reach this fragment.
        if (viewFlow != null) {
            viewFlow.killScroll();
            viewFlow.setVisibility(View.GONE);
            viewFlow.setOnViewSwitchListener(null);
            viewFlow.setAdapter(null);
            viewFlow = null;
        }

        // Removing the callback stops a queued flip from firing against a destroyed view. Nulling
        // it makes onStart rebuild it for the next view.
        if (tutorialSwitcher != null) {
            handler.removeCallbacks(tutorialSwitcher);
            tutorialSwitcher = null;
        }

        // All keypad fields are assigned together in onCreateView, so checking joinButton alone is
        // enough to know the others are non-null.
        if (joinButton != null) {
            joinButton.setOnClickListener(null);
            delButton.setOnClickListener(null);
            key0.setOnClickListener(null);
            key1.setOnClickListener(null);
            key2.setOnClickListener(null);
            key3.setOnClickListener(null);
            key4.setOnClickListener(null);
            key5.setOnClickListener(null);
            key6.setOnClickListener(null);
            key7.setOnClickListener(null);
            key8.setOnClickListener(null);
            key9.setOnClickListener(null);

            joinButton = null;
            delButton = null;

            key0 = null;
            key1 = null;
            key2 = null;
            key3 = null;
            key4 = null;
            key5 = null;
            key6 = null;
            key7 = null;
            key8 = null;
            key9 = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        setBackEnabled(true);

        // Syncs the Chromecast icon with devices found before this fragment registered.
        // chromecastFound and chromecastLost keep it current afterwards.
        updateMenu(MSVHeuristicManager.getInstance().hasFoundDevices());
        MSVHeuristicManager.getInstance().setHeuristicManagerCallback(this);

        if (tutorialSwitcher == null) {
            tutorialSwitcher = new Runnable() {
                @Override
                public void run() {
                    if (viewFlow != null) {
                        // Toggles between the two tutorial pages. Position 0 scrolls to 1 - 0 = 1,
                        // and position 1 scrolls to 1 - 1 = 0.
                        viewFlow.scrollToScreen(1 - viewFlow.getSelectedItemPosition(), speed);
                        // Re-arms the timer so the flips keep repeating every five seconds until
                        // onStop removes the callback.
                        resetTutorialTimer();
                    }
                }
            };
        }

        speed = getResources().getDisplayMetrics().density;

        Typeface font = MSVViewUtility.getDefaultTypeface();
        MSVOasis oasis = MSVOasis.getInstance();
        joinButton.setText(oasis.getStringFromId("Pairing_Screen_Ok_Button"));
        lblRoomNumber.setTypeface(font);
        joinButton.setTypeface(font);
        // Shrinks the localized join text to fit 64, since translations can be longer than the
        // button.
        MSVViewUtility.shrinkTextToSize(joinButton, 64);

        // enable or disable the join button
        if(lblRoomNumber.getText().length() > 0)
            joinButton.setEnabled(true);
        else
            joinButton.setEnabled(false);

        // Matched one for one by the releaseSound calls in onStop.
        for (int i = 0; i < buttonSounds.length; i++) {
            MSVSoundManager.getInstance().prepareSound(buttonSounds[i]);
        }
        MSVSoundManager.getInstance().prepareSound(R.raw.ph_keyboard_erase01);
    	MSVFlurryManager.getInstance().screenShown("RoomSelect");
    	
    	// If there is not an open connection
        if (!MSVGameConnection.getInstance().isOpen())
        {
            // Go back to the home fragment
            MSVBaseActivity.popToFragment("MSVHomeFragment");
        }
        else
        {
            // The tutorial timer starts only when the connection is open. When the fragment pops
            // to home, no flip is posted.
            resetTutorialTimer();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Only the pending post is removed; the runnable is kept so onStart can re-arm it.
        if (tutorialSwitcher != null) {
            handler.removeCallbacks(tutorialSwitcher);
        }

        // Clears the callback so found/lost events stop calling updateMenu while the fragment is
        // not visible.
        MSVHeuristicManager.getInstance().setHeuristicManagerCallback(null);

        for (int i = 0; i < buttonSounds.length; i++) {
            MSVSoundManager.getInstance().releaseSound(buttonSounds[i]);
        }
        MSVSoundManager.getInstance().releaseSound(R.raw.ph_keyboard_erase01);

        // Dismisses a wrong-room dialog from onClickJoin that is still showing, so it does not
        // outlive the fragment's visible state.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }	

    // Used for the 0-9 keys and the delete key
    public void onClickKey(final View v) {
        // The tag set in the layout is either a single digit or "del". A digit is appended, so
        // pressing 4 then 2 on "1" gives "142".
        final String tag = (String)v.getTag();
        final String room = lblRoomNumber.getText().toString();
        // for 0-9, append the number
        if(MSVValidation.isNumeric(tag)) {
            MSVSoundManager.getInstance().playRandom(buttonSounds);
            lblRoomNumber.setText(room + tag);
            joinButton.setEnabled(true);
        }
        // for del, delete last number (unless there are no numbers)
        else if(tag.equals("del")) {
            MSVSoundManager.getInstance().playSound(R.raw.ph_keyboard_erase01);
            // With more than one character the last one is dropped ("142" becomes "14"). A single
            // character or an empty label is cleared, and join is disabled because nothing is left
            // to submit.
            if (room.length() > 1) { 
                lblRoomNumber.setText(room.substring(0, room.length()-1));
            }
            else {
                lblRoomNumber.setText("");
                joinButton.setEnabled(false);
            }

        }
    }

    public void onClickJoin(final View v)
    {
        final String room = lblRoomNumber.getText().toString();
        // Rejects a label that MSVValidation does not accept as numeric. The user gets a localized
        // popup instead of a join attempt.
        final boolean numeric = MSVValidation.isNumeric(room);
        if (!numeric) {
            // Kept in a field so onStop can dismiss it.
            errorDialog = new MSVAlertDialog(getActivity(), false);
            MSVOasis oasis = MSVOasis.getInstance();
            String errorText = oasis.getStringFromId("Pop_Up_Wrong_Room_Number");
            String okText = oasis.getStringFromId("Button_Pop_Up_Wrong_Room_Number_Ok");
            errorDialog.setDialogText(errorText);
            errorDialog.setConfirmText(okText);
            errorDialog.show();
            return;
        }

        MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);
        // The join itself and its result are handled by MSVDanceRoom. This fragment only supplies
        // the typed digits as a string.
        MSVDanceRoom.getInstance().tryJoiningRoom(room);
    }

    // Reset tutorial timer
    private void resetTutorialTimer() {
    	// Removing first keeps at most one flip queued. Repeated swipes push the deadline back
    	// instead of stacking posts.
    	handler.removeCallbacks(tutorialSwitcher);
    	handler.postDelayed(tutorialSwitcher, TUTORIAL_SWITCH_TIME_IN_MS);
    }

    // Update media router icon
    private void updateMenu(final boolean devicesAvailable) {
        MSVBaseActivity.getActivity().setChromecastIconVisible(devicesAvailable);
    }

    // ChromeCast Delegate methods
    @Override
    public void foundHeuristicWithType(MSVHeuristicType type)
    {
    }

    @Override
    public void chromecastFound()
    {
        updateMenu(true);
    }

    @Override
    public void chromecastLost()
    {
        updateMenu(false);
    }

    @Override
    protected void setChromeMenuIcon() {

        // Resets the icon with false and shows it only if the heuristic manager already knows of
        // devices.
        MSVBaseActivity.getActivity().setChromecastIcon(false);
        MSVBaseActivity.getActivity().setChromecastIconVisible(MSVHeuristicManager.getInstance().hasFoundDevices());
    }
}
