/*
 * Room-number keypad panel for onboarding. The constructor inflates the layout, wires the keypad
 * buttons to append the digit held in their tag, and registers a local receiver that clears the
 * entry when a "roomController" event carries an error. destroyView, which runs on detach,
 * unregisters that receiver. hasEnteredNumber decides whether the label shows typed digits or the
 * prompt text, and the join button is enabled only while digits are present. Join sends the label
 * text to MSVDanceRoom.tryJoiningRoom, cancel goes to the DailerCallbacks owner, and startPanel
 * and stopPanel prepare and release the five key sounds.
 */
package com.calranor.dance.JustDance.customviews.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVButtonLayout;
import com.calranor.dance.JustDance.customviews.MSVTintableButton;
import com.calranor.dance.JustDance.customviews.MSVTintableImageButton;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.customviews.afterdance.MSVAfterDancePanelView;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.network.MSVJSONEvent;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;
import com.calranor.dance.JustDance.utility.MSVValidation;
import com.calranor.dance.JustDance.utility.Views;

import org.json.JSONObject;

import java.util.List;

public class MSVOnboardingRoomDialerView extends MSVAfterDancePanelView
{

	/**
	 * Reports only cancel; joining goes straight through MSVDanceRoom.
	 */
	public interface DailerCallbacks
	{
		public void onCancelPressed();
	}

	private TextView roomNumberLabel;
	private MSVButtonLayout joinButton;
	/**
	 * May be null; the cancel handler checks it.
	 */
	private DailerCallbacks callback;

	// keypad sounds, one is picked at random on each key press
	private final int[] buttonSounds =
	{
			R.raw.ph_keyboard_type01,    R.raw.ph_keyboard_type02,    R.raw.ph_keyboard_type03,    R.raw.ph_keyboard_type04,    R.raw.ph_keyboard_type05
	};

	/**
	 * False means the label shows the prompt text rather than digits; the key, delete and reset
	 * handlers all read or reset it together with the join button state.
	 */
	private boolean hasEnteredNumber = false;

	public void setDailerCallbacks(DailerCallbacks aCallback)
	{
		callback = aCallback;
	}

	/**
	 * Pairs with the registration in init; LocalBroadcastManager holds the receiver, so without
	 * this the view stays reachable and keeps reacting to events.
	 */
	@Override
	public void destroyView()
	{
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(onResetDialer);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// No owner calls destroyView; the dialer leaves the window only when its screen is destroyed.
		destroyView();
	}

	@Override
	public void startPanel()
	{

		// warm the keypad sounds, they are released in stopPanel.
		MSVSoundManager.getInstance().prepareSound(R.raw.ph_keyboard_type01);
		MSVSoundManager.getInstance().prepareSound(R.raw.ph_keyboard_type02);
		MSVSoundManager.getInstance().prepareSound(R.raw.ph_keyboard_type03);
		MSVSoundManager.getInstance().prepareSound(R.raw.ph_keyboard_type04);
		MSVSoundManager.getInstance().prepareSound(R.raw.ph_keyboard_type05);

		// Showing the panel returns it to the prompt state, which clears digits from an earlier
		// visit.
		joinButton.setEnabled(false);
		hasEnteredNumber = false;
		roomNumberLabel.setText(MSVOasis.getInstance().getStringFromId( "onbrd_room_enter"));

		// analytics
		MSVFlurryManager.getInstance().screenShown("RoomSelect");
	}

	@Override
	public void stopPanel()
	{
		super.stopPanel();
		// release the local sounds.
		MSVSoundManager.getInstance().releaseSound(R.raw.ph_keyboard_type01);
		MSVSoundManager.getInstance().releaseSound(R.raw.ph_keyboard_type02);
		MSVSoundManager.getInstance().releaseSound(R.raw.ph_keyboard_type03);
		MSVSoundManager.getInstance().releaseSound(R.raw.ph_keyboard_type04);
		MSVSoundManager.getInstance().releaseSound(R.raw.ph_keyboard_type05);

	}

	private OnClickListener onJoinClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Join is enabled only while hasEnteredNumber is true, so this is the typed digits and
			// not the prompt.
			String room = roomNumberLabel.getText().toString();
			MSVDanceRoom.getInstance().tryJoiningRoom(room, null, false);
			MSVSoundManager.getInstance().playMainValidation();
		}
	};

	private OnClickListener onKeypadClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The tag set on each key holds its digit; a non-numeric tag does nothing, with no
			// sound and no change.
			String value = (String)v.getTag();
			// With no digits yet the text starts empty, so the first key replaces the prompt:
			// prompt plus "7" gives "7".
			String stringValue = (hasEnteredNumber ? roomNumberLabel.getText().toString() : "");

			if (MSVValidation.isNumeric(value))
			{
				MSVSoundManager.getInstance().playRandom(buttonSounds);
				// Caps entry at 10 characters; at "1234567890" a further key leaves the text
				// unchanged but still plays a sound and keeps join enabled.
				if (stringValue.length() < 10)
				{
					roomNumberLabel.setText(stringValue + value);
				}
				joinButton.setEnabled(true);
				hasEnteredNumber = true;
			}
		}
	};

	private OnClickListener onKeypadDeleteClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// equals is called on the tag, so the delete button must carry a non-null tag; only
			// "del" has any effect.
			String value = (String)v.getTag();
			String stringValue = roomNumberLabel.getText().toString();

			// A key sound plays on every press, even with nothing to delete; the erase sound is
			// added on top of it.
			MSVSoundManager.getInstance().playRandom(buttonSounds);

			if (value.equals("del") && hasEnteredNumber)
			{
				MSVSoundManager.getInstance().playSound(R.raw.ph_keyboard_erase01);
				// "123" becomes "12"; deleting the last digit returns to the prompt state, the
				// same state startPanel sets.
				if (stringValue.length() > 1)
				{
					roomNumberLabel.setText(stringValue.substring(0, stringValue.length()-1));
				}
				else
				{
					roomNumberLabel.setText(MSVOasis.getInstance().getStringFromId("onbrd_room_enter"));
					hasEnteredNumber =false;
					joinButton.setEnabled(false);
				}
			}
		}
	};

	private OnClickListener onKeypadCancelClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MSVSoundManager.getInstance().playBackValidation();
			if (callback != null)
				callback.onCancelPressed();
		}
	};


	private BroadcastReceiver onResetDialer = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Expects an MSVJSONEvent under the "data" extra.
			MSVJSONEvent message = (MSVJSONEvent)intent.getParcelableExtra("data");
			JSONObject data = message.getJSONObject();
			// optString returns an empty string when "err" is missing, so events without an error
			// leave the entry untouched.
			String error = data.optString("err");

			Log.d("errorlength", String.valueOf(error.length()));

			if (error.length() > 0)
			{
				roomNumberLabel.setText(MSVOasis.getInstance().getStringFromId("onbrd_room_enter"));
				hasEnteredNumber =false;
				joinButton.setEnabled(false);
			}
		}
	};

	private Context context = null;
	public MSVOnboardingRoomDialerView(Context aContext)
	{
		super(aContext);
		context = aContext;
		init(context);
	}

	public MSVOnboardingRoomDialerView(Context aContext, AttributeSet attrs)
	{
		super(aContext, attrs);
		context = aContext;
		init(context);
	}

	private void init(Context context)
	{
		// Registered on the application context in the constructor, so resets arrive even while
		// the panel is stopped, up until detach.
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(onResetDialer,	new IntentFilter("roomController"));

		inflate(context, R.layout.onboarding_room_dialer, this);

		roomNumberLabel = (TextView)findViewById(R.id.onboarding_dialer_number_label);
		Typeface font = MSVViewUtility.getDefaultTypeface();

		// In the layout editor preview, the Oasis strings and the typeface are skipped.
		if (!isInEditMode())
		{
			roomNumberLabel.setText(MSVOasis.getInstance().getStringFromId("onbrd_room_enter"));
			roomNumberLabel.setTypeface(font);
		}

		LinearLayout table = (LinearLayout)findViewById(R.id.onboarding_room_keypad);
		// Every MSVTintableButton under the keypad gets the digit listener; a view holds one click
		// listener, so if the cancel button lies inside the keypad, the later setOnClickListener
		// replaces it.
		List<MSVTintableButton> result = Views.find(table, MSVTintableButton.class);
		for (MSVTintableButton btn : result)
		{
			btn.setOnClickListener(onKeypadClick);
			btn.setTypeface(font);
			btn.disableScaleAnimation();
		}

		joinButton = (MSVButtonLayout)findViewById(R.id.onboarding_keypad_join);
		joinButton.setOnClickListener(onJoinClick);
		// Join stays disabled until the first digit is entered.
		joinButton.setEnabled(false);
		joinButton.disableScaleAnimation();

		MSVTintableButton cancelButton = (MSVTintableButton)findViewById(R.id.onboarding_keypad_cancel);
		cancelButton.setOnClickListener(onKeypadCancelClick);
		cancelButton.setTypeface(font);
		cancelButton.disableScaleAnimation();

		MSVTintableImageButton delButton = (MSVTintableImageButton)findViewById(R.id.onboarding_keypad_del);
		delButton.setOnClickListener(onKeypadDeleteClick);
		delButton.disableScaleAnimation();
	}
}
