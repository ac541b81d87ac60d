/*
 * Shows a dancer card: name, membership badge, avatar button and a stats list driven by
 * MSVDancerCardListAdapter. setProfile must be called before onStart, which dereferences the
 * profile. onStart binds the views, starts a redraw loop that runs for five seconds, and either
 * asks MSVPlayerState to refresh a dirty card or fills the list from the profile directly. The
 * edit and avatar buttons open MSVCreateDancerCardFragment in edit mode. onStop cancels the timer,
 * releases the sound and removes the callbacks.
 */
package com.calranor.mobilerio.popups;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.customviews.MSVGradientTextView;
import com.calranor.mobilerio.customviews.MSVTintableImageButton;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.customviews.dancercard.MSVDancerCardListAdapter;
import com.calranor.mobilerio.data.MSVDancerCardProfile;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.interfaces.MSVAvatarImageUpdate;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVPreferences;
import com.calranor.mobilerio.utility.MSVSoundManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class MSVDancerCardFragment extends MSVPopupFragment implements MSVPlayerState.DancerCardUpdateCallback, MSVAvatarImageUpdate
{
	/**
	 * Local broadcast action sent by MSVCreateDancerCardFragment after it saves a card.
	 */
	public static final String NOTIF_DANCERCARD_UPDATED = "dancercardUpdated";

	protected Button editButton;
	protected MSVTintableImageButton profileButton;
	protected MSVGradientTextView screenName;
	protected MSVGradientTextView membershipStatus;
	protected ListView listView;
	protected MSVDancerCardListAdapter listAdapter;
	protected MSVDancerCardProfile profile;
	/**
	 * Runnable that invalidates the list and reposts itself while animating is true.
	 */
	private Runnable animationWorkaround;
	/**
	 * Volatile because the Timer thread clears it while the UI thread reads it.
	 */
	private volatile boolean animating;
	private Timer animateTimer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.activity_dancer_card, container, false);
	}

	@Override
	public void onDestroyView()
	{
		listAdapter = null;
		if (listView != null)
		{
			listView.setAdapter(null);
			listView = null;
		}
		screenName = null;
		membershipStatus = null;
		animationWorkaround = null;

		if (editButton != null)
		{
			editButton.setOnClickListener(null);
			editButton = null;
		}

		if (profileButton != null)
		{
			profileButton.setOnClickListener(null);
			profileButton = null;
		}

		super.onDestroyView();
	}

	/**
	 * Uses postOnAnimation from Jelly Bean on and plain post below it; the annotation marks the
	 * guarded call.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void postAnimationWorkaround()
	{
		// Schedules the next list redraw, on the animation frame where available
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			listView.postOnAnimation(animationWorkaround);
		}
		else
		{
			listView.post(animationWorkaround);
		}
	}
	
	@Override
	public void onAvatarImageUpdateSuccess(Bitmap map)
	{
		if (profileButton != null) profileButton.setImageBitmap(map);
	}

	@Override
	public void onAvatarImageUpdateError(Exception e)
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Reuses the runnable across restarts; onDestroyView clears it so a new view gets a new
		// one.
		if(animationWorkaround == null)
		{
			// Keeps redrawing the list while animating is set
			animationWorkaround = new Runnable()
			{
				@Override
				public void run()
				{
					if (listView != null)
					{
						listView.postInvalidate();
						// The loop ends on the first run after animating turns false, or once
						// listView is cleared.
						if (animating)
						{
							postAnimationWorkaround();
						}
					}
				}

			};
		}

		Typeface font = MSVViewUtility.getDefaultTypeface();

		screenName = (MSVGradientTextView)getView().findViewById(R.id.dancer_card_profile_name);
		membershipStatus = (MSVGradientTextView)getView().findViewById(R.id.dancer_card_membership_status);
		profileButton = (MSVTintableImageButton)getView().findViewById(R.id.dancer_card_profile_image);
		editButton = (Button)getView().findViewById(R.id.dancer_card_edit_button);
		listView = (ListView)getView().findViewById(R.id.dancer_card_stats_list);

		boolean hasRecentActivity = false;
		try
		{
			JSONArray array = new JSONArray(MSVPreferences.getInstance().optString("rioLast5", "[]"));
			hasRecentActivity = array.length() != 0;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Recent activity is enabled only when the profile is the same object as the current
		// player state and "rioLast5" holds at least one entry.
		listAdapter = new MSVDancerCardListAdapter(this, null, profile == MSVPlayerState.getInstance() && hasRecentActivity);
		listView.setAdapter(listAdapter);

		animating = true;
		postAnimationWorkaround();

		// After 5000 ms the task stops its own timer and clears animating, which ends the redraw
		// loop.
		final Timer timer = new Timer();
		animateTimer = timer;
		animateTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				timer.cancel();
				animating = false;
			}
		}, 5000);

		membershipStatus.setTypeface(font);
		screenName.setTypeface(font);
		editButton.setTypeface(font);

		// Setup localized text that was not set in the xml files
		MSVOasis oasis = MSVOasis.getInstance();
		// The badge starts hidden; updateMembershipStatus shows it for members.
		membershipStatus.setVisibility(View.GONE);
		membershipStatus.setText(oasis.getStringFromId("Phone_Generic_Text_VIP"));
		editButton.setText(oasis.getStringFromId("Dancer_Card_Edit_Profile"));

		screenName.setText(profile.getPlayerName());

		profileButton.setBackgroundResource(0);
		profileButton.setImageResource(0);
		// The avatar comes from MSVPlayerState, not from profile, and arrives through
		// onAvatarImageUpdateSuccess.
		MSVPlayerState.getInstance().fetchAvatarImage(getActivity(), this);

		View.OnClickListener listener = new View.OnClickListener()
		{
			public void onClick(View button)
			{
				MSVCreateDancerCardFragment frag = new MSVCreateDancerCardFragment();
				// Edit mode makes the editor go back instead of closing, and open song popups for
				// locked avatars.
				frag.setIsCreatingNewDancerCard(false);
				MSVBaseActivity.pushPopupChildFragment(frag);
			}
		};
		editButton.setOnClickListener(listener);
		profileButton.setOnClickListener(listener);

		MSVSoundManager.getInstance().prepareSound(R.raw.ph_circle_filling01);
		MSVFlurryManager.getInstance().screenShown("DancerCard");

		listAdapter.notifyDataSetInvalidated();

		// The message is set before the refresh; onDancerCardUpdated dismisses the dialog.
		progressDialog.setMessage(MSVOasis.getInstance().getStringFromId("Dancer_Card_Get_Data"));
		setupPlayerInfo();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (animateTimer != null)
		{
			animateTimer.cancel();
			animateTimer = null;
		}

		animating = false;
		MSVSoundManager.getInstance().releaseSound(R.raw.ph_circle_filling01);
		MSVPlayerState.getInstance().removeCallback(this);
		MSVPlayerState.getInstance().clearCallback();
	}

	public void updateMembershipStatus()
	{
		MSVPlayerState player = MSVPlayerState.getInstance();
		// A subscription or a timepass counts as membership, turning on the gradients and the
		// badge.
		boolean isMember = player.hasSubscription() || player.hasTimepass();

		screenName.setUseGradient(isMember);
		screenName.invalidate();

		if (isMember)
		{
			membershipStatus.setVisibility(View.VISIBLE);
		}
		else
		{
			membershipStatus.setVisibility(View.GONE);
		}

		membershipStatus.setUseGradient(isMember);
		membershipStatus.invalidate();
	}

	public void setupPlayerInfo()
	{
		// A dirty card is refreshed through MSVPlayerState, which answers in onDancerCardUpdated;
		// a clean card fills the list at once.
		if (profile.isDancerCardDirty())
		{
			MSVPlayerState.getInstance().updateDancerCard(this);
		}
		else
		{
			listAdapter.onDancerCardUpdated(profile);
		}

		updateMembershipStatus();
	}

	@Override
	public void onDancerCardUpdated(boolean success)
	{
		// The list is refilled even when success is false, using whatever the profile holds.
		progressDialog.dismiss();

		listAdapter.onDancerCardUpdated(profile);
	}

	public MSVDancerCardProfile getProfile()
	{
		return profile;
	}

	public void setProfile(MSVDancerCardProfile profile)
	{
		this.profile = profile;
	}

}
