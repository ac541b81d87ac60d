/*
 * Lets the user type a room number on a ten-digit keypad and join that room. The typed number is
 * held only in the label's text. The join button checks it with MSVValidation.isNumeric: a passing
 * number goes to the MSVDanceRoom singleton, and a failing one brings up an alert dialog.
 * Alongside this, a two-page tutorial in a ViewFlow toggles by itself through a Handler runnable,
 * and every page switch re-arms its five-second timer. onStart registers the heuristic callback,
 * prepares sounds and arms the timer, while onStop undoes each of these. If no game connection is
 * open at start, the screen pops back to the home fragment.
 */
package com.calranor.dance.JustDance;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calranor.dance.JustDance.chromecast.MSVHeuristicManager;
import com.calranor.dance.JustDance.chromecast.MSVHeuristicManagerCallback;
import com.calranor.dance.JustDance.chromecast.MSVHeuristicType;
import com.calranor.dance.JustDance.customviews.MSVAlertDialog;
import com.calranor.dance.JustDance.customviews.MSVDanceRoomTutorialAdapter;
import com.calranor.dance.JustDance.customviews.MSVTintableButton;
import com.calranor.dance.JustDance.customviews.MSVTintableImageButton;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.popups.MSVBaseFragment;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;
import com.calranor.dance.JustDance.utility.MSVValidation;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class MSVDanceRoomFragment extends MSVBaseFragment implements MSVHeuristicManagerCallback
{
	/**
	 * The digit buttons share one listener with delButton, and onClickKey tells them apart only by
	 * each view's tag string, not by id.
	 */
	private Button key0, key1, key2, key3, key4, key5, key6, key7, key8, key9;
	private MSVTintableImageButton delButton;
	private MSVTintableButton joinButton;
	private TextView lblRoomNumber;
	private ViewFlow viewFlow;
	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the fragment,
	 * and tutorialSwitcher runs there.
	 */
	private Handler handler = new Handler();
	/**
	 * Built lazily in onStart and reused across stop/start cycles; only onDestroyView clears it,
	 * so the next onStart builds a fresh one.
	 */
	private Runnable tutorialSwitcher = null;
	private MSVAlertDialog errorDialog;
	/**
	 * Screen density, passed as the scroll speed so the tutorial scroll scales with the display
	 * (e.g. 2.0 on a 2x screen).
	 */
	private float speed;
	private static final int TUTORIAL_SWITCH_TIME_IN_MS = 5000;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.activity_dance_room, container, false);
		
		key0 = (Button) v.findViewById(R.id.keypad_0);
		key1 = (Button) v.findViewById(R.id.keypad_1);
		key2 = (Button) v.findViewById(R.id.keypad_2);
		key3 = (Button) v.findViewById(R.id.keypad_3);
		key4 = (Button) v.findViewById(R.id.keypad_4);
		key5 = (Button) v.findViewById(R.id.keypad_5);
		key6 = (Button) v.findViewById(R.id.keypad_6);
		key7 = (Button) v.findViewById(R.id.keypad_7);
		key8 = (Button) v.findViewById(R.id.keypad_8);
		key9 = (Button) v.findViewById(R.id.keypad_9);

		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickKey(v);
			}
		};
		key0.setOnClickListener(listener);
		key1.setOnClickListener(listener);
		key2.setOnClickListener(listener);
		key3.setOnClickListener(listener);
		key4.setOnClickListener(listener);
		key5.setOnClickListener(listener);
		key6.setOnClickListener(listener);
		key7.setOnClickListener(listener);
		key8.setOnClickListener(listener);
		key9.setOnClickListener(listener);
		
		Typeface tfDefault = MSVViewUtility.getDefaultTypeface();
		key0.setTypeface(tfDefault);
		key1.setTypeface(tfDefault);
		key2.setTypeface(tfDefault);
		key3.setTypeface(tfDefault);
		key4.setTypeface(tfDefault);
		key5.setTypeface(tfDefault);
		key6.setTypeface(tfDefault);
		key7.setTypeface(tfDefault);
		key8.setTypeface(tfDefault);
		key9.setTypeface(tfDefault);
		
		delButton = (MSVTintableImageButton) v.findViewById(R.id.keypad_del);
		// delButton uses the digit listener, so its tag must be "del" for onClickKey to act on it.
		delButton.setOnClickListener(listener);
		
		joinButton = (MSVTintableButton) v.findViewById(R.id.keypad_join);
		joinButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickJoin(v);
			}
		});
		
		lblRoomNumber = (TextView) v.findViewById(R.id.lblRoomNumber);
		
		CircleFlowIndicator indicator = (CircleFlowIndicator) v.findViewById(R.id.dance_room_circle_flow);
		viewFlow = (ViewFlow) v.findViewById(R.id.dance_room_help_image);
		viewFlow.setAdapter(new MSVDanceRoomTutorialAdapter());
		// Any switch, whether swiped by the user or automatic, restarts the timer, so the next
		// automatic switch comes a full five seconds after the latest one.
		viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener()
		{
			@Override
			public void onSwitched(View view, int position)
			{
				// Guards against a switch event arriving after onDestroyView has nulled the field.
				if (viewFlow != null)
				{
					resetTutorialTimer();
				}
			}
		});
		viewFlow.setFlowIndicator(indicator);
		
		return v;
	}
	
	@Override
	public void onDestroyView()
	{
		lblRoomNumber = null;
		
		if (viewFlow != null)
		{
			viewFlow.killScroll();
			viewFlow.setVisibility(View.GONE);
			viewFlow.setOnViewSwitchListener(null);
			viewFlow.setAdapter(null);
			viewFlow = null;
		}
		
		// Drops any pending switch so the runnable never runs against a view that is gone.
		if (tutorialSwitcher != null)
		{
			handler.removeCallbacks(tutorialSwitcher);
			tutorialSwitcher = null;
		}
		
		// All the buttons are assigned together in onCreateView, so a non-null joinButton means
		// the others are set as well.
		if (joinButton != null)
		{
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
		// Syncs the Chromecast icon with the current discovery state before registering, because
		// the callbacks only report later changes.
		updateMenu(MSVHeuristicManager.getInstance().hasFoundDevices());
		
		MSVHeuristicManager.getInstance().setHeuristicManagerCallback(this);
		
		if (tutorialSwitcher == null)
		{
			tutorialSwitcher = new Runnable()
			{
				@Override
				public void run()
				{
					if (viewFlow != null)
					{
						// toggle between the two tutorial pages
						viewFlow.scrollToScreen(1 - viewFlow.getSelectedItemPosition(), speed);
						// Re-arming from inside the runnable makes the switching repeat until the
						// callbacks are removed.
						resetTutorialTimer();
					}
				}
			};
		}
		
		// Assigned after the runnable is created, but the runnable reads the field when it runs,
		// so it sees this value.
		speed = getResources().getDisplayMetrics().density;
		
		Typeface tfDefault = MSVViewUtility.getDefaultTypeface();
		joinButton.setText(MSVOasis.getInstance().getStringFromId("Pairing_Screen_Ok_Button"));
		lblRoomNumber.setTypeface(tfDefault);
		joinButton.setTypeface(tfDefault);
		MSVViewUtility.shrinkTextToSize(joinButton, 64);
		// Join starts enabled only if the label already holds text, for example digits kept from
		// before a stop.
		joinButton.setEnabled(lblRoomNumber.getText().length() > 0);
		
		// Each sound prepared here is released in onStop, keeping prepare and release paired per
		// start/stop cycle.
		for (int i = 0; i < buttonSounds.length; i++)
		{
			MSVSoundManager.getInstance().prepareSound(buttonSounds[i]);
		}
		MSVSoundManager.getInstance().prepareSound(R.raw.ph_keyboard_erase01);
		
		MSVFlurryManager.getInstance().screenShown("RoomSelect");
		
		// With no open connection the fragment is left for the home screen and the tutorial timer
		// is not armed.
		if (MSVGameConnection.getInstance().isOpen() == false)
		{
			MSVBaseActivity.popToFragment("MSVHomeFragment");
		}
		else
		{
			resetTutorialTimer();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

		// Only cancels the pending switch; the runnable is kept for reuse by the next onStart.
		if (tutorialSwitcher != null)
		{
			handler.removeCallbacks(tutorialSwitcher);
		}
		
		// Unregisters so Chromecast found/lost events stop reaching a stopped fragment.
		MSVHeuristicManager.getInstance().setHeuristicManagerCallback(null);
		
		for (int i = 0; i < buttonSounds.length; i++)
		{
			MSVSoundManager.getInstance().releaseSound(buttonSounds[i]);
		}
		MSVSoundManager.getInstance().releaseSound(R.raw.ph_keyboard_erase01);
		
		// Dismisses any wrong-number dialog that is still showing, so it does not outlive the
		// visible screen.
		if (errorDialog != null)
		{
			errorDialog.dismiss();
			errorDialog = null;
		}
	}
	
	/* Tutorial Switch */
	private void resetTutorialTimer()
	{
		// Removing first keeps at most one pending switch; without it, every page switch would
		// queue another runnable.
		handler.removeCallbacks(tutorialSwitcher);
		handler.postDelayed(tutorialSwitcher, TUTORIAL_SWITCH_TIME_IN_MS);
	}
	
	/* Sounds */
	private final int buttonSounds[] = new int[] {
		R.raw.ph_keyboard_type01,
		R.raw.ph_keyboard_type02,
		R.raw.ph_keyboard_type03,
		R.raw.ph_keyboard_type04,
		R.raw.ph_keyboard_type05,
		R.raw.ph_keyboard_type06
		};
	
	/* Events */
	
	// keybutton click
	public void onClickKey(View v)
	{
		// Digit buttons carry tags "0" to "9" and the delete button carries "del"; any other tag
		// does nothing.
		String tag = (String) v.getTag();
		String roomNo;
		roomNo = lblRoomNumber.getText().toString();
		if (MSVValidation.isNumeric(tag))
		{
			MSVSoundManager.getInstance().playRandom(buttonSounds);
			// Appends the digit, e.g. "12" plus "3" gives "123"; no length limit is applied here.
			roomNo += tag;
			lblRoomNumber.setText(roomNo);
			joinButton.setEnabled(true);
		}
		else if (tag.equals("del"))
		{
			MSVSoundManager.getInstance().playSound(R.raw.ph_keyboard_erase01);
			// Trims the last character, e.g. "123" becomes "12". When one character or none is
			// left, the label is cleared and join is disabled.
			if (roomNo.length() > 1)
			{
				roomNo = roomNo.substring(0, roomNo.length()-1);
				lblRoomNumber.setText(roomNo);
			}
			else
			{
				lblRoomNumber.setText("");
				joinButton.setEnabled(false);
			}
		}
	}
	
	// join button click
	public void onClickJoin(View v)
	{
		String roomID;
		roomID = lblRoomNumber.getText().toString();
		// A room number that isNumeric rejects gets an error dialog and no join attempt; the
		// dialog is kept in errorDialog so onStop can dismiss it.
		if ( !MSVValidation.isNumeric(roomID))
		{
			errorDialog = new MSVAlertDialog(getActivity(), false);
			String errorText = MSVOasis.getInstance().getStringFromId("Pop_Up_Wrong_Room_Number");
			String confirmText = MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Wrong_Room_Number_Ok");
			errorDialog.setDialogText(errorText);
			errorDialog.setConfirmText(confirmText);
			errorDialog.show();
			return;
		}
		MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);
		// Hands the attempt to the room singleton; this fragment does not act on its outcome.
		MSVDanceRoom.getInstance().tryJoiningRoom(roomID, null, true);
	}
	
	/* MSVHeuristicManagerCallback */
	
	private void updateMenu(boolean chromecastIsVisible)
	{
		// Shared by onStart and both Chromecast callbacks to show or hide the activity's cast
		// icon.
		MSVBaseActivity.getActivity().setChromecastIconVisible(chromecastIsVisible);
	}
	
	@Override
	public void foundHeuristicWithType(MSVHeuristicType type)
	{
		// nop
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
	protected void setChromeMenuIcon()
	{
		// Passes false to setChromecastIcon, then shows the icon only if the heuristic manager has
		// already found devices.
		MSVBaseActivity.getActivity().setChromecastIcon(false);
		MSVBaseActivity.getActivity().setChromecastIconVisible(MSVHeuristicManager.getInstance().hasFoundDevices());
	}

}
