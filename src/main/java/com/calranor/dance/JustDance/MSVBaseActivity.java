/*
 * Acts as the single host screen of the app. It builds the action bar, the drawer and the main
 * fragment container, and routes each screen change through a back stack whose entry names and
 * fragment tags are the fragments' simple class names. Popups use one navigation dialog at a time,
 * and any that arrive while one is shown are queued. Room events from the game connection arrive
 * as local broadcasts that move the back stack and update the dance room state. Static helpers
 * reach the activity through a reference set in the constructor and skip fragment transactions
 * while the static paused flag is set, and lifecycle work lives in doStart and doStop.
 */
package com.calranor.dance.JustDance;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.flurry.android.FlurryAgent;
import com.calranor.dance.JustDance.chromecast.MSVChromeCastDeviceListFragment;
import com.calranor.dance.JustDance.chromecast.MSVChromeCastSetVolumeFragment;
import com.calranor.dance.JustDance.chromecast.MSVChromecastConnectingFragment;
import com.calranor.dance.JustDance.chromecast.MSVHeuristicManager;
import com.calranor.dance.JustDance.chromecast.MSVPlayOnChromecastFragment;
import com.calranor.dance.JustDance.challenge.MSVChallengesListFragment;
import com.calranor.dance.JustDance.customviews.MSVActionBar;
import com.calranor.dance.JustDance.customviews.MSVConfirmationDialog;
import com.calranor.dance.JustDance.customviews.MSVParallaxEffectManager;
import com.calranor.dance.JustDance.customviews.MSVProgressDialog;
import com.calranor.dance.JustDance.customviews.MSVRateDialog;
import com.calranor.dance.JustDance.customviews.MSVShopDialog;
import com.calranor.dance.JustDance.customviews.MSVVideoShareDialog;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVRateApp;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVSongData;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.network.MSVFacebookSessionManager;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.network.MSVJSONEvent;
import com.calranor.dance.JustDance.network.MSVPushManager;
import com.calranor.dance.JustDance.network.MSVServerConnectionManager;
import com.calranor.dance.JustDance.notification.MSVNotificationManager;
import com.calranor.dance.JustDance.popups.MSVAllSongsFragment;
import com.calranor.dance.JustDance.popups.MSVBaseFragment;
import com.calranor.dance.JustDance.popups.MSVCokeChallengeFragment;
import com.calranor.dance.JustDance.popups.MSVDancerCardFragment;
import com.calranor.dance.JustDance.popups.MSVFacebookSignInFragment;
import com.calranor.dance.JustDance.popups.MSVNavigationDialogFragment;
import com.calranor.dance.JustDance.popups.MSVNavigationDialogFragment.PopupPriority;
import com.calranor.dance.JustDance.popups.MSVPopupFragment;
import com.calranor.dance.JustDance.popups.MSVSettingsFragment;
import com.calranor.dance.JustDance.popups.MSVSideMenuFragment;
import com.calranor.dance.JustDance.popups.MSVWebViewFragment;
import com.calranor.dance.JustDance.purchase.MSVInAppBillingManager;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFacebookUploader;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVLocalNotificationManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MSVBaseActivity provides the basic view structure and holds the fragments.
 * 
 * Startup: Shows the HomeFragment, the custom action bar and the drawer with the side menu, which
 * can be swapped for the friends list.
 */
public class MSVBaseActivity extends AppCompatActivity implements DialogInterface.OnDismissListener
{
	/**
	 * Holds a reference to the base activity.
	 */
	static private MSVBaseActivity ourBaseActivity = null;
	
	/** State of activity. */
	static private boolean paused = false;
	
	/**
	 * While true, the popup dismiss listener leaves navigationPopup and the queue alone, and
	 * onPopupStarted rebinds the reference to a re-created popup; doStop sets it when leaving the
	 * room, and doStart pops to the home screen and clears it.
	 */
	static private boolean isChangingActivity = false;
	/**
	 * Static because checkVIPStatus, which creates it, is static; doStop dismisses and clears it.
	 */
	static private MSVConfirmationDialog startupPopup = null;
	/**
	 * Set when doStop dismissed a popup with state loss, so onRestoreInstanceState dismisses a
	 * popup that is referenced again by then.
	 */
	static private boolean statelossDismiss = false;
	/**
	 * A cast popup asked for by tryShowChromePopup that still waits for notifyChrome to show it.
	 */
	static private boolean queuedChrome = false;
	/**
	 * Cleared by onStarting at each start and set by notifyChrome once the VIP check is over; it
	 * decides whether tryShowChromePopup may show its popup at once.
	 */
	static private boolean startupDone = false;

	/**
	 * Played at random on menu, dancer card and shop taps, except while the dance screen is on
	 * top; onCreate prepares each one.
	 */
	public final static int[]	mainValidationSounds = new int[] { R.raw.ph_main_validation01, R.raw.ph_main_validation02,
																	R.raw.ph_main_validation03, R.raw.ph_main_validation04 };
	// Fields
	/** Facebook session manager. */
	private MSVFacebookSessionManager facebookSessionManager;
	
	/** Currently shown navigation popup. */
	private MSVNavigationDialogFragment navigationPopup;
	
	/** Progress dialog used to indicate busy state. */
	protected MSVProgressDialog progressDialog;
	
	/** The action bar of the app, a view of the base layout. */
	private MSVActionBar actionBar;
	/**
	 * Hidden at creation; its click opens the volume popup when a cast device is connected and the
	 * device list otherwise.
	 */
	private ImageView chromecastButton;

	/** The drawer holding the side menu or the friends list. */
	private DrawerLayout drawerLayout;
	/**
	 * The drawer view itself, passed to openDrawer, closeDrawer and isDrawerOpen.
	 */
	private View drawerFrame;
	/**
	 * Both drawer fragments are created once and swapped in and out of the same frame, each acting
	 * as the drawer listener while it is shown.
	 */
	private MSVSideMenuFragment sideMenuFragment;
	private MSVFriendsFragment friendsFragment;

	private MSVPushManager pushManager;
	
	/**
	 * Popups waiting while navigationPopup is shown; the dismiss listener takes the last one
	 * added, so they show newest first. Example: with A showing and then B and C queued, closing A
	 * shows C, and closing C shows B.
	 */
	private ArrayList<MSVNavigationDialogFragment> popupQueue = new ArrayList<MSVNavigationDialogFragment>();
	
	/**
	 * Set by setChromecastIcon and read by the cast button's click listener.
	 */
	private boolean hasChromecastConnected = false;
		
	/**
	 * Set when the launching or a new intent carries the push extra; onStart hands it to the
	 * analytics session and resets it.
	 */
	private boolean fromPush = false;
	
	/**
	 * Started in onPause to poll for the lock screen, and cancelled by doStart, by doStop or by
	 * itself after its tenth check.
	 */
	private Timer lockTimer = null;
	private int lockChecks;
	/**
	 * True after the poll ran doStop without a real onStop, so onResume runs doStart(false) to
	 * redo the start work.
	 */
	private boolean didFakeStop = false;

	/**
	 * Only this initial value turns the StrictMode block in onCreate on; with penaltyDeath any
	 * detected violation ends the process.
	 */
	private boolean useStrictMode = false;
	
	/** Cleared by an activity started on top of this one that keeps the room connection. */
	private boolean disconnectOnStop = true;
	/**
	 * Set true in each onStart; read and changed through isStarting and setIsStarting.
	 */
	private boolean isStarting = true;
	/**
	 * Reset to false by each doStart and set through setDidShowTutorial.
	 */
	private boolean didShowTutorial = false;
	
	/**
	 * The no-Google-account dialog of the shop, kept in a field so doStop and its own buttons can
	 * dismiss it.
	 */
	private MSVConfirmationDialog confirmDialog = null;

	/** Queued video share dialogs. */
	private ArrayList<MSVVideoShareDialog> videoShareDialogs = new ArrayList<MSVVideoShareDialog>(2);
	
	/**
	 * Runs once when the class is loaded, before any instance exists, so the native library is
	 * ready for every activity instance.
	 */
	static
	{
		// Loading the native scoring library
		System.loadLibrary("jdScoring");
	}
	
	public MSVBaseActivity()
	{
		// Each new instance replaces the static reference, so every static helper below works on
		// the most recently constructed activity.
		ourBaseActivity = this;
	}
	
	/** 
	 * Retrieves the reference to the base activity for the game.
	 * 
	 * @return The base activity for the game.
	 */
	static public MSVBaseActivity getActivity()
	{
		return ourBaseActivity;
	}
	
	/**
	 * Order matters here: the theme is set before super, preferences are created before any
	 * getInstance call uses them, the action bar exists before the home fragment is pushed, and
	 * the drawer is built last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);	
		Log.d("MSVBaseActivity", "onCreate");	
		// Defining preferences first instance for activity.
		new MSVPreferences(this);

		// Hardware volume keys then change the music stream, which the game sounds use.
		setVolumeControlStream( AudioManager.STREAM_MUSIC);
		
		if (useStrictMode)
		{
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().penaltyDeath().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().penaltyDeath().build());
		}
		
		setContentView(R.layout.activity_base);

		setTitle("");

		// Keeps the display on while this activity is visible, since dancing gives the screen no
		// touches.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		pushManager = new MSVPushManager(this);
		// Records whether the app was launched from a push before onStart reads fromPush.
		checkMessage(getIntent());

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested with the sound manager as the listener; the sound manager starts
		// awake only when the request is granted, and onDestroy gives the focus back.
		int result = audioManager.requestAudioFocus(MSVSoundManager.getInstance(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			MSVSoundManager.getInstance().wake();
		else
			MSVSoundManager.getInstance().sleep();

		// Loading these up front lets the first tap play its sound without a delay.
		MSVSoundManager.getInstance().prepareSound(R.raw.ph_popup_yes01);
		MSVSoundManager.getInstance().prepareSound(R.raw.ph_popup_no01);
		MSVSoundManager.getInstance().prepareSound(R.raw.ph_screen_switch01);
		MSVSoundManager.getInstance().prepareSound(R.raw.ph_session_controller_changed01);

		for(int i = 0; i < mainValidationSounds.length; ++i)
			MSVSoundManager.getInstance().prepareSound(mainValidationSounds[i]);

		MSVLocalNotificationManager.getInstance().setupNotificationsNeverFinishedASong();

		// A stored count of 0 is left as it is here; a stored count of 3 becomes 4.
		int	appLaunchCount = MSVPreferences.getInstance().getInt("appLaunchCount");

		if(appLaunchCount > 0)
			MSVPreferences.getInstance().setInt("appLaunchCount", appLaunchCount + 1);
		
        MSVPlayerState.getInstance().loadFromPreferences();

		// Initialize Parallax.
		MSVParallaxEffectManager.getInstance();
		MSVInAppBillingManager.getInstance(this);

		createFacebookSessionManager();
				
		// In release mode the stored server host and port are overwritten at every launch.
		if(MSVApplication.isInReleaseMode())
		{
			MSVPreferences.getInstance().setString( "server", "game-server.example" );
			MSVPreferences.getInstance().setString( "port", "80" );
		}

		// One progress dialog serves the whole activity; the Facebook handler and the room-closed
		// and kicked receivers reuse it.
		progressDialog = new MSVProgressDialog(this);

		createActionBar();

		// Show the home view
		MSVHomeFragment homeFragment = new MSVHomeFragment();

		pushFragment(homeFragment);

		createDrawerMenu();
	}

	/**
	 * Wires the buttons of the custom action bar: menu opens the drawer, search opens the search
	 * screen, back acts as the back key and the cast button as in the options of the old bar.
	 */
	private void createActionBar()
	{
		actionBar = (MSVActionBar) findViewById(R.id.activity_base_action_bar);

		findViewById(R.id.actionbar_menu).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The random validation sound is skipped on the dance screen, where it would play
				// over the song.
				if(!MSVBaseActivity.getCurrentFragmentName().equals("MSVDanceFragment"))
					MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);

				showSideMenu();
				openDrawerMenu();
			}
		});

		findViewById(R.id.actionbar_search_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping search while the search screen is already on top does nothing, so the
				// same screen is not stacked twice.
				if(!(getCurrentFragment() instanceof SearchFragment))
				{
					MSVSoundManager.getInstance().playMainValidation();
					pushFragment(new SearchFragment());
				}
			}
		});

		getBackButtonMenuItem().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		chromecastButton = (ImageView) findViewById(R.id.action_chromecast);
		chromecastButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (hasChromecastConnected)
				{
					MSVChromeCastSetVolumeFragment frag = new MSVChromeCastSetVolumeFragment();
					// The popup may be queued instead of shown when another one is active; its
					// padding is set in both cases.
					MSVNavigationDialogFragment popup = createPopupFragment(frag, false, false);
					popup.setPaddingInDp(0);
				}
				else
					showChromecastList();
			}
		});
		chromecastButton.setVisibility(View.GONE);
	}

	private void createDrawerMenu()
	{
		drawerLayout = (DrawerLayout) findViewById(R.id.activity_base_drawer);
		drawerFrame = findViewById(R.id.activity_base_drawer_frame);
		// Opened by code only; the fragment in the drawer unlocks it while open.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		sideMenuFragment = new MSVSideMenuFragment();
		friendsFragment = new MSVFriendsFragment();
		// The side menu is the drawer's first content; showFriendsList can swap it out later.
		showSideMenu();
	}

	/**
	 * Puts one of the two drawer fragments in the frame and makes it the only one of the two
	 * listening to the drawer; nothing changes when that fragment is already in the frame.
	 */
	private void showDrawerFragment(Fragment fragment, DrawerLayout.DrawerListener listener)
	{
		if (getSupportFragmentManager().findFragmentById(R.id.activity_base_drawer_frame) == fragment)
			return;

		// Both are removed first, since either may be the current listener.
		drawerLayout.removeDrawerListener(sideMenuFragment);
		drawerLayout.removeDrawerListener(friendsFragment);
		drawerLayout.addDrawerListener(listener);

		// Committed at once, so the fragment's views exist for the caller that opens the drawer.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.activity_base_drawer_frame, fragment)
			.commitNowAllowingStateLoss();
	}

	private void showSideMenu()
	{
		showDrawerFragment(sideMenuFragment, sideMenuFragment);
	}

	public void showFriendsList()
	{
		showDrawerFragment(friendsFragment, friendsFragment);
	}

	public MSVFriendsFragment getFriendsFragment()
	{
		return friendsFragment;
	}

	/** The friends list opens in challenge mode: players are picked for a challenge. */
	public void slidingMenuChallenge()
	{
		friendsFragment.setIsInChallengeMode(true);
	}

	public DrawerLayout getDrawerLayout()
	{
		return drawerLayout;
	}

	public void openDrawerMenu()
	{
		drawerLayout.openDrawer(drawerFrame);
	}

	public void closeDrawerMenu()
	{
		drawerLayout.closeDrawer(drawerFrame);
	}

	public MSVActionBar getMSVActionBar()
	{
		return actionBar;
	}

	public void setActionBarVisible(boolean visible)
	{
		if (visible)
			actionBar.show();
		else
			actionBar.hide();
	}

	/** The back button of the action bar, where menus of the dance screens are anchored. */
	public View getBackButtonMenuItem()
	{
		return findViewById(R.id.actionbar_back_button);
	}

	public void setSearchIconVisible(boolean visible)
	{
		findViewById(R.id.actionbar_search_button).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public MSVPushManager getPushManager()
	{
		return pushManager;
	}

	/** Flags of the immersive full screen mode that the activity and its dialogs share. */
	public int getSystemUiVisibilityFlags()
	{
		return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	}
	
	/**
	 * Replaces the content of the given container and records the change on the back stack under
	 * the simple class name, which is also the fragment tag; getCurrentFragmentName,
	 * getCurrentFragment and popToFragment depend on both being this name. Example: pushing a
	 * SearchFragment adds the entry "SearchFragment", and getCurrentFragment then finds it by that
	 * tag.
	 */
	public static void pushFragment(int id, Fragment fragment)
	{
		String className = fragment.getClass().getSimpleName().toString();

		FragmentTransaction fragmentTransaction = ourBaseActivity.getSupportFragmentManager().beginTransaction();	
		// The four animations are enter, exit, pop enter and pop exit, so going back slides the
		// other way.
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
		fragmentTransaction.addToBackStack(className);
		fragmentTransaction.replace(id, fragment, className);
		// Allowing state loss lets broadcasts push screens after the state was saved; such a
		// change can be lost if the activity is re-created.
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	public static void pushFragment(Fragment fragment)
	{
		pushFragment(R.id.activity_base_fragment, fragment);
	}

	/**
	 * Re-creates the view of the current fragment, so it shows the state that changed under it.
	 */
	public static void refreshCurrentFragment()
	{
		Fragment current = getCurrentFragment();
		// Skipped while paused, when the transaction would come after the saved state.
		if (current != null && !paused)
		{
			// Detaching and attaching the same fragment destroys and rebuilds its view without
			// touching the back stack.
			ourBaseActivity.getSupportFragmentManager().beginTransaction().detach(current).attach(current).commitAllowingStateLoss();
		}
	}

	/**
	 * Goes to the dance room: joins the suggested room when one was found, else opens the song
	 * selection, which looks for a room while the player browses.
	 */
	public void gotoDanceRoom(MSVTrackInfo track)
	{
		MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
		// Auto-join needs all three conditions: not yet onboarded, a suggested room, and auto-join
		// enabled; in any other case the track goes to song selection.
		if (!danceRoom.hasOnBoarded() && danceRoom.hasSuggestedRoom() && danceRoom.isAutoJoinEnabled())
			danceRoom.tryJoiningRoom(String.valueOf(danceRoom.getSuggestedRoom()), track, true);
		else
			pushFragment(SongSelectionFragment.newInstance(track));
	}
	
	/**
	 * The static form reaches the instance through the static reference and uses normal priority.
	 */
	public static MSVNavigationDialogFragment createPopupFragment(MSVPopupFragment rootFragment, boolean canClose, boolean canGoBack)
	{
		return ourBaseActivity.createPopupFragment(rootFragment, canClose, canGoBack, PopupPriority.NORMAL);
	}

	public MSVNavigationDialogFragment createPopupFragment(MSVPopupFragment rootFragment, boolean canClose, boolean canGoBack, PopupPriority priority, boolean useTransitionAnimations)
	{
		MSVNavigationDialogFragment popup = createPopupFragment(rootFragment, canClose, canGoBack, priority);
		popup.setUseTransitionAnimations(useTransitionAnimations);
		return popup;
	}
	
	/**
	 * Builds a navigation dialog around the root fragment, and a false flag clears the back or
	 * close action. The new popup is shown at once when none is active and queued otherwise; it is
	 * returned in both cases.
	 */
	public MSVNavigationDialogFragment createPopupFragment(MSVPopupFragment rootFragment, boolean canClose, boolean canGoBack, PopupPriority priority)
	{
		Log.d("createPopupFragment", String.format(Locale.ENGLISH, "closeable: %s, backable: %s", canClose ? "YES" : "NO", canGoBack ? "YES" : "NO"));
		MSVNavigationDialogFragment newPopup = new MSVNavigationDialogFragment();
		newPopup.setPriority(priority);
		if(!canGoBack)
			newPopup.setBackAction(null);
		
		if(!canClose)
			newPopup.setCloseAction(null);
			
		newPopup.setRootFragment(rootFragment);
		
		// Each popup's dismissal hands the slot to the next queued popup; while the activity is
		// changing, the stored reference and the queue stay as they are for the re-created popup.
		newPopup.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
		    public void onDismiss(DialogInterface dialog) 
			{
				Log.d("navigationPopup", "Dialog closed, resetting popup to null");
				if (!isChangingActivity)
				{
					navigationPopup = null;
					
					if(!popupQueue.isEmpty()){
						navigationPopup = popupQueue.remove(popupQueue.size() - 1);
						navigationPopup.show(getSupportFragmentManager(), null);
					}
				}

			}
		});
		
		if(navigationPopup == null)
		{
			try 
			{
				navigationPopup = newPopup;
				newPopup.show(getSupportFragmentManager(), null);
			} 
			catch (IllegalStateException e) 
			{
				// Showing after the state was saved throws; the slot is freed so a later popup can
				// show, and the returned popup stays unshown.
				navigationPopup = null;
				Log.d("createPopupFragment", "IllegalStateException when showing popup");
			}
		}
		else
		{
			Log.w("createPopupFragment", "There was already an active popup!");
			popupQueue.add(newPopup);
		}
		
		return newPopup;
	}
	
	/**
	 * Dismissing runs the popup's listener, which shows the next queued popup.
	 */
	public void dismissCurrentPopup()
	{
		if(navigationPopup != null)
		{
			navigationPopup.dismiss();		
		}
	}
	
	/**
	 * Removes queued rate dialogs and dismisses a shown one, so the song-start receiver does not
	 * leave a rating popup over the dance. Walking the queue from its end keeps the indices of
	 * unvisited entries valid when one is removed.
	 */
	private void clearRatePopup()
	{
		for(int i=popupQueue.size()-1;i>=0;i--)
		{
			if(popupQueue.get(i).getRootFragmentName().equals(MSVRateDialog.class.toString()))
			{
				popupQueue.remove(i);
			}	
		}
		if(navigationPopup != null && navigationPopup.getRootFragmentName().equals(MSVRateDialog.class.toString()))
		{
			navigationPopup.dismiss();
		}
	}
	
	/**
	 * Same as the instance form with normal priority, but returns nothing.
	 */
	public static void createPopupFragment(MSVPopupFragment rootFragment, boolean canClose, boolean canGoBack, int dpPadding)
	{
		ourBaseActivity.createPopupFragment(rootFragment, canClose, canGoBack, dpPadding, PopupPriority.NORMAL);
	}
	
	public MSVNavigationDialogFragment createPopupFragment(MSVPopupFragment rootFragment, boolean canClose, boolean canGoBack, int dpPadding, PopupPriority priority) 
	{
		MSVNavigationDialogFragment popup = createPopupFragment(rootFragment, canClose, canGoBack, priority);
		// The padding applies whether the popup was shown or queued.
		popup.setPaddingInDp(dpPadding);
		return popup;
	}
	
	/**
	 * Called by a popup when it starts; only while the activity is changing does it take over the
	 * navigationPopup slot.
	 */
	public static void onPopupStarted(MSVNavigationDialogFragment popup)
	{
		Log.d("onPopupStarted", String.valueOf(isChangingActivity));
		
		if (isChangingActivity)
		{
			// We returned and re-created the original popup, update the reference to it.
			ourBaseActivity.navigationPopup = popup;
		}
	}
	
	/**
	 * Pushes a child screen into the shown popup; with no popup referenced, nothing is pushed and
	 * an error is logged.
	 */
	public static void pushPopupChildFragment(MSVPopupFragment fragment)
	{
		if (ourBaseActivity.navigationPopup == null)
		{
			// Usually if this case happens the popup is not retained and the reference to it is lost somewhere.
			// Consider moving the code that creates the popup to a place it won't be recreated.
			Log.e("RIO", "No navigation popup created! Creating one now.");
		}
		else
			ourBaseActivity.navigationPopup.pushFragment(fragment);
	}
	
	/**
	 * Pops the top back stack entry; nothing happens while paused.
	 */
	public static void popFragment()
	{
		if(!paused)
			ourBaseActivity.getSupportFragmentManager().popBackStack( );
	}
	
    /**
     * Pops the entries above the one named fragmentName and leaves it on top, since flag 0 keeps
     * the named entry itself. It returns false when no fragment has that tag, when it is already
     * current, or while paused. Example: with the stack Home, DanceRoom, CoachSelection,
     * popToFragment("MSVDanceRoomFragment") pops CoachSelection and returns true, and callers
     * chain these calls, trying the next screen when one returns false.
     */
    public static boolean popToFragment(final String fragmentName)
    {
		boolean popped = false;
		
		FragmentManager mgr = ourBaseActivity.getSupportFragmentManager();
		
		if( mgr == null )
			Log.d( "popToFragment", "getSupportFragmentManager() returned null?!" );
		
		Fragment popTo = mgr.findFragmentByTag(fragmentName);	
    	
		Log.d("popToFragment", String.valueOf(popTo));
		
		// The tag lookup decides the false results before any pop is requested.
		if (popTo == null || popTo == getCurrentFragment())
		{
			Log.d("popToFragment", "Skipping pop, already done or invalid fragment");
			return false;
		}
		
    	if(!paused)
    	{
    		// The result is true once the pop is requested, also when the request throws and is
    		// caught below.
    		popped = true;
    		try
    		{
    			// popBackStack is asynchronous: the stack changes after this method returns, and
    			// later transactions queue behind it in order.
    			mgr.popBackStack(fragmentName, 0);
    		}
    		catch(IllegalStateException e)
    		{
    			Log.e("RIO", e.getMessage());
    		}
		}
		
		return popped;
    }

    /**
     * Finds the top screen by the tag that pushFragment gave it, which equals the name of the top
     * back stack entry.
     */
    public static Fragment getCurrentFragment()
    {
    	FragmentManager fragmentManager = ourBaseActivity.getSupportFragmentManager();    	
    	return fragmentManager.findFragmentByTag(getCurrentFragmentName());    	
    }
    
    /**
     * Reads the name of the last back stack entry; a count of 3 reads entry 2.
     */
    public static String getCurrentFragmentName()
    {
    	FragmentManager fragmentManager = ourBaseActivity.getSupportFragmentManager();
    	int count = fragmentManager.getBackStackEntryCount();
    	
    	if (count > 0) count--;
    	
    	return fragmentManager.getBackStackEntryAt( count ).getName();
    }
	
	/*
	 * 	Progress Dialog
	 */
	public static MSVProgressDialog getProgressDialog()
	{
		return getActivity().progressDialog;
	}
	
	/*
	 * 	Purchase and Facebook callback
	 */
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with this request code go to the billing manager; every other result goes to the
        // active Facebook session when there is one.
        final int purchaseRequestCode = 1001;
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == purchaseRequestCode)
    	{
    		MSVInAppBillingManager.getInstance(this).onPurchaseResponse(resultCode, data);
    	}
    	else if (Session.getActiveSession() != null)
        	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
	protected void onResume() 
	{
		super.onResume();
		// A lock-screen stop from the onPause poll did the work of onStop without a real onStart
		// following, so the start work is redone here.
		if(didFakeStop)
			doStart(false);
				
		MSVHeuristicManager.getInstance().startScan(); //scan to connect chromecast on resume
		paused = false;
		Log.d("onResume", getClass().getSimpleName());
		Log.d("navigationPopup", String.valueOf(navigationPopup));
		// The immersive flags are applied again on each resume, because the system can clear them
		// while the activity is away.
		getWindow().getDecorView().setSystemUiVisibility(getSystemUiVisibilityFlags());
		MSVSoundManager.getInstance().wake();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d("onStop", getClass().getSimpleName());
		doStop();
	}
	
	/**
	 * Undoes what doStart set up and closes dialogs and the drawer. It runs from onStop and from
	 * the lock-screen poll, so it can run while the activity is only paused behind the lock
	 * screen.
	 */
	private void doStop()
	{
		// The lock poll ends here, because a stop makes further checks pointless.
		if(lockTimer != null)
		{
			lockTimer.cancel();
			lockTimer = null;
		}

		if(confirmDialog != null)
		{
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		
		if(startupPopup != null)
		{
			startupPopup.dismiss();
			startupPopup = null;
		}

		// Make sure to dismiss any dialogs which are in the queue
		if (videoShareDialogs.size() > 0)
		{
			// The listener is removed before dismissing, so onDismiss does not drop the head and
			// show the next dialog; the whole queue is then cleared.
			videoShareDialogs.get(0).setOnDismissListener(null);
			videoShareDialogs.get(0).dismiss();
			videoShareDialogs.clear();
		}
		
		if(facebookSessionManager != null)
		{
			facebookSessionManager.dismissOpenDialogs();
		}
		
		MSVServerConnectionManager.getInstance().dismissOpenDialogs();
		MSVNotificationManager.getInstance().onStop();
		
		// Close the drawer if needed.
		closeDrawerMenu();

		// Unregister the game event receivers.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		// Every receiver registered in doStart is unregistered here; LocalBroadcastManager keeps
		// one instance per process, so this call and the application-context call in doStart reach
		// the same manager.
		broadcastManager.unregisterReceiver(this.onSongStarted);
		broadcastManager.unregisterReceiver(this.onSongSelected);
		broadcastManager.unregisterReceiver(this.onControllerChanged);		
		broadcastManager.unregisterReceiver(this.onRoomClosed);
		broadcastManager.unregisterReceiver(this.onPlayerKicked);
		broadcastManager.unregisterReceiver(this.onRoomModeChanged);
		broadcastManager.unregisterReceiver(this.onUpdateCokeUnlock);
		broadcastManager.unregisterReceiver(this.onRoomStartTime);
		broadcastManager.unregisterReceiver(this.onRoomUserAgent);
		broadcastManager.unregisterReceiver(this.onVideoAvailable);
		broadcastManager.unregisterReceiver(this.onNavRest);
		// Cleared so the player state reports that no VIP check has run since this stop;
		// checkVIPStatus sets it again.
		MSVPlayerState.getInstance().setDidCheckVIPStatus(false);
				
		// Clear from other layers.
		MSVHeuristicManager.getInstance().setHeuristicManagerCallback(null);

		MSVFlurryManager.getInstance().endSession();
		FlurryAgent.onEndSession(this);
		
		// An activity started on top of this one (song preview, tutorial video) keeps the room.
		if (disconnectOnStop)
		{
			// Close a connection to the dance room if existing.
			MSVGameConnection.getInstance().disconnect();
			
			MSVDanceRoom.getInstance().leaveRoom(false);
			
			//Clear cached hello event, otherwise would go back to previous room on start
			MSVServerConnectionManager.getInstance().clearHello();
			
			//Hide navigationPopup
			isChangingActivity = true;
		}
		
		// Popups whose priority ordinal is at or below NORMAL are dismissed with state loss, since
		// the state may already be saved, and higher ones stay through the stop; statelossDismiss
		// records which case happened.
		if(navigationPopup != null && navigationPopup.getPriority().ordinal() <= PopupPriority.NORMAL.ordinal())
		{
			Log.d("navigationPopup", "dismissing popup due to low priority");
			statelossDismiss = true;
			navigationPopup.dismissAllowingStateLoss();
			navigationPopup = null;
		}
		else
			statelossDismiss = false;

		// Set last, so the static pop and refresh helpers skip transactions until the next start
		// or resume.
		paused = true;
	}
	
	@Override
	protected void onStart() 
	{
		// The analytics session starts before super.onStart with the push flag from the launching
		// intent, and the flag is then reset so later starts count as normal ones.
		MSVFlurryManager.getInstance().startSession(fromPush);
		MSVFlurryManager.getInstance().supressScreen(null);
		fromPush = false;
		isStarting = true;
		
		// Super class start.
		super.onStart();

		Log.d("onStart", getClass().getSimpleName());
		doStart(true);
	}
	
	/**
	 * Shared start work for a real onStart and for a resume after a lock-screen stop, where isReal
	 * is false. It resets the per-start flags, starts analytics, updates the home screen's cast
	 * button and registers the room event receivers. After a room disconnect it also returns to
	 * the home screen.
	 */
	private void doStart(boolean isReal)
	{
		paused = false;
		didShowTutorial = false;
		// Each start assumes that a normal stop disconnects; an activity started on top of this
		// one must clear the flag again.
		disconnectOnStop = true;
		// Clears startupDone, so a cast popup queued from now on waits for the VIP check.
		onStarting();
		
		try
		{
			// A missing meta-data bundle or key throws inside the try and is only printed, which
			// leaves the analytics session unstarted.
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String flurryKey = appInfo.metaData.getString("flurry_key");

			//If the flurry key starts with FLURRY the meta data was not replaced at build time
			//Instead of using an empty string use the app's key
			if(flurryKey.startsWith("FLURRY"))
				flurryKey = "YOUR_FLURRY_API_KEY";

			FlurryAgent.onStartSession(this, flurryKey);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Without a real onStart, the Flurry session and tutorial check from onStart are repeated
		// here so they are not skipped after a lock-screen resume.
		if(!isReal)
		{
			MSVFlurryManager.getInstance().startSession(fromPush);
			MSVFlurryManager.getInstance().supressScreen(null);
			fromPush = false;

			// While the terms are not accepted (stored value 0), the home screen shows its
			// tutorial popup again after a lock-screen resume.
			if(MSVPreferences.getInstance().getInt("appTOSAccepted") == 0)
			{
				Fragment frag = MSVBaseActivity.getCurrentFragment();

				if(frag instanceof MSVHomeFragment)
					((MSVHomeFragment) frag).showTutorialPopup(true, false);
			}
		}
		
		// Display chromecast button if needed.
		Fragment frag = MSVBaseActivity.getCurrentFragment();
		// Only the home screen gets the cast button update and the heuristic callback; doStop
		// clears the callback again.
		if(frag instanceof MSVHomeFragment)
		{
			MSVHomeFragment homeFrag = (MSVHomeFragment)frag;
			homeFrag.updateChromecastButton();
			MSVHeuristicManager.getInstance().setHeuristicManagerCallback(homeFrag);		
		}
		
		didFakeStop = false;
		
		// A start means the lock poll from onPause is no longer needed.
		if(lockTimer != null)
		{
			lockTimer.cancel();
			lockTimer = null;
		}

		MSVNotificationManager.getInstance().onStart();

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
		// Each action string has one receiver field below, and doStop unregisters the same
		// receivers.
		broadcastManager.registerReceiver(this.onSongStarted, new IntentFilter("songStart"));
		broadcastManager.registerReceiver(this.onSongSelected, new IntentFilter("songSelected"));
		broadcastManager.registerReceiver(this.onControllerChanged, new IntentFilter("controllerChanged"));
		broadcastManager.registerReceiver(this.onNavRest, new IntentFilter("navRest")); 
		broadcastManager.registerReceiver(onRoomClosed, new IntentFilter("roomClosed"));
		broadcastManager.registerReceiver(onRoomModeChanged, new IntentFilter("updatePayedForExpiration"));
		broadcastManager.registerReceiver(onUpdateCokeUnlock, new IntentFilter("updateCokeUnlock"));
		broadcastManager.registerReceiver(onPlayerKicked, new IntentFilter("playerKicked"));
		broadcastManager.registerReceiver(onRoomStartTime, new IntentFilter("roomStartTime"));
		broadcastManager.registerReceiver(onRoomUserAgent, new IntentFilter("roomUserAgent"));
		broadcastManager.registerReceiver(onVideoAvailable, new IntentFilter("videoRecAvailable"));
		
		Log.d("isChangingActivity", String.valueOf(isChangingActivity));
		// After doStop left the room, room screens still on the stack are popped back to the home
		// screen.
		if (isChangingActivity)
		{
			popToFragment("MSVHomeFragment");
		}
		isChangingActivity = false;

		// Cached profile data is dropped at each start, so profiles are fetched fresh.
		MSVFacebookProfile.clearCache();
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Counterparts of the billing setup and the audio focus request made in onCreate.
        MSVInAppBillingManager.getInstance(this).unbindService();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(MSVSoundManager.getInstance());
    }

	/** Keeps the room connection when this activity stops because another one starts on top. */
	public void setDisconnectOnStop(boolean disconnect)
	{
		disconnectOnStop = disconnect;
	}

	/**
	 * Sets the flag that the popup dismiss listener, onPopupStarted and doStart read.
	 */
	public static void setIsChangingActivity(boolean changing)
	{
		isChangingActivity = changing;
	}

	/*
	 * 	Facebook session management
	 */
	public boolean hasCachedFacebookSession()
	{
		Log.d("FBSession", "hasCachedFacebookSession");
		// Relies on createFacebookSessionManager having run in onCreate.
		return facebookSessionManager.hasCachedSession();
	}
	
	/**
	 * With a stored profile, only overwritePlayer does anything: it requests publish permissions
	 * and then runs the delayed share. Without a profile, the session manager opens a new session.
	 */
	public void openFacebookSession( boolean overwritePlayer)
	{
		Log.d("FBSession", String.format(Locale.ENGLISH, "openFacebookSession: %s", overwritePlayer ? "true" : "false"));
		// Check if we already have facebook player information.
		if(MSVPlayerState.getInstance().hasFacebookProfile())
		{
			Log.d("hasFacebookProfile", "YES");
			// We already have the Facebook user information from previous session.
			if (overwritePlayer)
			{
				// Request publish permissions for the existing Facebook session.
				MSVFacebookProfile.requestPublishPermissions(new MSVFacebookProfile.FBProfilePublishPermissionCallback()
				{
					@Override
					public void onFacebookPublishPermissionCallback()
					{
						// If there was a delayed share, process it now! 
						processDelayedFacebookShare();
					}
				});
			}
		}
		else
		{
			// Open the facebook session.
			facebookSessionManager.open(overwritePlayer);
		}
	}

	/**
	 * Offers the Facebook sign-in to a player who has none yet and meets the age requirement.
	 */
	public void encourageFacebookLogin()
	{
		if (!MSVPlayerState.getInstance().hasFacebookProfile() && MSVPlayerState.doesPlayerFulFillAgeRequirement())
		{
			MSVFacebookSignInFragment frag = new MSVFacebookSignInFragment();
			frag.setForceSkip(true);
			// Padding of 20 dp and above-normal priority; the popup can be closed but has no back
			// action.
			createPopupFragment(frag, true, false, 20, PopupPriority.ABOVE_NORMAL);
		}
	}

	/**
	 * Creates the manager once, and later calls keep the existing one. Its handler shows the
	 * progress dialog while a request runs and dismisses it at the end or when login fails.
	 */
	public void createFacebookSessionManager()
	{		
		if (facebookSessionManager == null)
		{
			facebookSessionManager = new MSVFacebookSessionManager(this, new MSVFacebookSessionManager.MSVFacebookRequestHandler()
			{
				@Override
				public void onFacebookSessionRequestPreExecution()
				{					
					Log.d("FBSession", "onFacebookSessionRequestPreExecution");
					// Show a progress dialog.
					progressDialog.setMessage(MSVOasis.getInstance().getStringFromId("FB_SignIn_LoggingIn"));
					progressDialog.show();
				}
				
				@Override
				public void onFacebookSessionRequestStateUpdate(SessionState state)
				{			
					Log.d("FBSession", "onFacebookSessionRequestStateUpdate");
					if (state == SessionState.CLOSED_LOGIN_FAILED)
						progressDialog.dismiss();
				}
				
				@Override
				public void onFacebookSessionRequestPostExecution()
				{					
					Log.d("FBSession", "onFacebookSessionRequestPostExecution");
					// Dismiss the progress dialog.
					progressDialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Runs shares that were stored while publish permission was missing. Without that permission,
	 * both stored shares and the resume upload data are discarded. With it, each stored share is
	 * parsed, posted and cleared, and a pending video upload is started.
	 */
	public void processDelayedFacebookShare()
	{
		if(!MSVFacebookProfile.havePublishPermissions())
		{
			// We don't have publish permissions, clear any pending share
			MSVPreferences.getInstance().setString("rioDelayedFacebookShare", "");
			MSVPreferences.getInstance().setString("rioDelayedFacebookShareCoke", "");
			MSVApplication.popResumeUploadData();
		}
		else
        {
			String delayedDataString = MSVPreferences.getInstance().getString("rioDelayedFacebookShare");

			// A null or empty string means nothing is pending.
			if(delayedDataString != null && delayedDataString.length() > 0)
			{
				Log.i("delayedShare", delayedDataString);
				try
				{
					JSONObject delayedJson = new JSONObject(delayedDataString);
					MSVVideoShareDialog.shareDanceResultsToFacebook(delayedJson);
				}
				catch (JSONException e)
				{
					// A share that fails to parse is still cleared below, so it is not tried
					// again.
					e.printStackTrace();
				}

				// The result share is cleared with null and the promo share with an empty string;
				// the checks above treat both as nothing pending.
				MSVPreferences.getInstance().setString("rioDelayedFacebookShare", null);
			}
			
			delayedDataString = MSVPreferences.getInstance().getString("rioDelayedFacebookShareCoke");
			
			if(delayedDataString != null && delayedDataString.length() > 0)
			{
				Log.i("delayedShareCoke", delayedDataString);
				try
				{
					JSONObject delayedJson = new JSONObject(delayedDataString);
					MSVCokeChallengeFragment.shareToFacebook(delayedJson);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				MSVPreferences.getInstance().setString("rioDelayedFacebookShareCoke", "");
			}
		
			
			JSONObject json = MSVApplication.popResumeUploadData();

			if(json != null)
			{
				try
				{
					// Only upload data whose func is videoRecAvailable starts a video upload with
					// the active session's token; other data is ignored.
					if(json.getString("func").equals("videoRecAvailable"))
					{
						new MSVFacebookUploader().execute(json.getString("thumbUrl"), Session.getActiveSession().getAccessToken(), json.getString("text"), json.getString("videoServerUrl"));
						MSVFlurryManager.getInstance().facebookShare("Share Video");
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/*
	 * Video sharing dialog
	 */
	public void queueVideoShareDialog(JSONObject videoData)
	{
		// Players below the age requirement get no dialog. Each queued dialog reports its
		// dismissal to onDismiss, which moves the queue along.
		if (MSVPlayerState.doesPlayerFulFillAgeRequirement())
		{
			MSVVideoShareDialog videoShareDialog = new MSVVideoShareDialog(this, videoData);
			videoShareDialog.setOnDismissListener(this);
			videoShareDialogs.add(videoShareDialog);
		}
	}

	public void showVideoShareDialog()
	{
		// Shows a dialog only when the queue holds exactly one; with two or more nothing is shown
		// here, and onDismiss shows each next dialog when the one before it closes.
		if ((videoShareDialogs != null) && (videoShareDialogs.size() == 1))
			videoShareDialogs.get(0).show();		
	}
	
	/*
	 * 	State Saving
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Marked paused before the state is saved, so static helpers stop running fragment
		// transactions that would come after it.
		paused = true;
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Only after a stop that dismissed a popup with state loss, and only when a popup is
		// referenced again, is that popup dismissed on the UI thread.
		if(statelossDismiss && navigationPopup != null)
		{
			statelossDismiss = false;
			ourBaseActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					navigationPopup.dismiss();
					navigationPopup = null;
				}	
			});
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
    protected void onPause() 
	{
        super.onPause();
         
        // Stop scanning while paused.
		MSVHeuristicManager.getInstance().stopScan();
		
		// Restarts the lock poll: it runs first after 100 ms and then every 100 ms, checks the
		// lock screen ten times, and cancels itself on the eleventh run, about 1.1 seconds after
		// the pause.
		lockChecks = 0;
		if(lockTimer != null)
			lockTimer.cancel();
		lockTimer = new Timer();
		
		// Poll for the lock screen for a short while; if the device got locked, stop as if onStop was called.
		lockTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				++lockChecks;
				
				if(lockChecks > 10)
				{
					if(lockTimer != null)
					{
						lockTimer.cancel();
						lockTimer = null;
					}
				}
				else
				{
					// The timer thread only reads the keyguard state; doStop is posted to the UI
					// thread because it touches views, dialogs and fragments.
					KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
						
					if(keyguardManager.inKeyguardRestrictedInputMode())
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								doStop();
								didFakeStop = true;
							}
						});
					}
				}
			}
		}, 100, 100);
		
		// onResume wakes the sound manager again.
		MSVSoundManager.getInstance().sleep();
	}
	
	public void setChromecastIconVisible(boolean isVisible)
	{
		chromecastButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		// Disabling the button as well keeps a hidden button from taking clicks.
		chromecastButton.setEnabled(isVisible);	
	}
	
	/** Sets the chromecast menu icon according to the connection state. 
	 * @param isConnected Whether a chromecast is connected
	 */
	public void setChromecastIcon(boolean isConnected)
	{
		hasChromecastConnected = isConnected;
		if(isConnected)
			chromecastButton.setImageResource(R.drawable.chromecast_icon_navbar_connected);
		else
			chromecastButton.setImageResource(R.drawable.chromecast_icon_navbar_disconnected);
	}
	
	public void showChromecastList()
	{
		// The device list has neither a close nor a back action and no padding, so the list itself
		// must end the popup.
		MSVChromeCastDeviceListFragment frag =  new MSVChromeCastDeviceListFragment();
		createPopupFragment(frag,false,false,0);
	}
	
	public static void showChromecastConnectingDialog()
	{
		MSVChromecastConnectingFragment frag = new MSVChromecastConnectingFragment();
		createPopupFragment(frag,false,false,0);
	}
	/* 
	 * Opens Dancercard popup
	 */
	public void openDancercard()
	{
		// The request is dropped, not queued, while a popup is visible; the other open methods
		// below use the same guard.
		if (navigationPopup == null || !navigationPopup.isVisible())
		{
			if(!MSVBaseActivity.getCurrentFragmentName().equals("MSVDanceFragment"))
				MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);

			// flurry hook for dancercard view
			MSVFlurryManager.getInstance().viewDancerCard();

			MSVDancerCardFragment openDancercard = new MSVDancerCardFragment();
			openDancercard.setProfile( MSVPlayerState.getInstance() );
			createPopupFragment(openDancercard, true, true);
		}		
	}
	
	protected void openPrivacyPopup()
	{
		if (navigationPopup == null || !navigationPopup.isVisible())
		{
			MSVWebViewFragment privacyFragment = new MSVWebViewFragment();
			// The privacy link's [rkt], [lang] and [country] placeholders are replaced with the
			// legal base URL, the language code and the country code.
			privacyFragment.setUrl( MSVOasis.getInstance().getLegalString("Privacy_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl()).replace("[lang]", MSVOasis.getInstance().getLanguageCode()).replace("[country]", MSVOasis.getInstance().getCountryCode()) );
			createPopupFragment(privacyFragment, true, false);
		}
	}
	
	public void openAllSongsPopup()
	{
		if (navigationPopup == null || !navigationPopup.isVisible())
		{
			MSVAllSongsFragment allSongsFragment = new MSVAllSongsFragment();
			createPopupFragment(allSongsFragment, true, false);
		}
	}

	public void openChallengesPopup()
	{
		if (navigationPopup == null || !navigationPopup.isVisible())
		{
			MSVChallengesListFragment challengesFragment = new MSVChallengesListFragment();
			createPopupFragment(challengesFragment, true, false);
		}
	}
	
	public void openSettingsPopup()
	{
		if (navigationPopup == null || !navigationPopup.isVisible())
		{
			MSVSettingsFragment settingsFragment = new MSVSettingsFragment();
			createPopupFragment(settingsFragment, true, true);
		}
	}
	
	/**
	 * Opens the shop on the given tab ("VIP" or "COINS"); openMethod tells the analytics where it
	 * was opened from.
	 */
	public void openTimePassPopup(String openMethod, String tab)
	{
		if (navigationPopup == null || !navigationPopup.isVisible())
		{
			if(!MSVBaseActivity.getCurrentFragmentName().equals("MSVDanceFragment"))
				MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);
			
			MSVFlurryManager.getInstance().viewStore(openMethod);
			// The shop needs a Google account on the device; without one, a confirmation dialog
			// offers the add-account settings screen instead.
			if(deviceHasGoogleAccount())
			{
				MSVShopDialog shopFragment = new MSVShopDialog();
				shopFragment.setStartTab(tab);
				createPopupFragment(shopFragment,true,true,0);
			}
			else
			{
				String msg = MSVOasis.getInstance().getStringFromId("Phone_Store_NoGoogleAccount");
				confirmDialog = new MSVConfirmationDialog(MSVBaseActivity.getActivity(), "NoGoogleAccount");
				confirmDialog.setDialogText(msg);
				confirmDialog.show();
				final MSVBaseActivity act = MSVBaseActivity.getActivity();
				
				confirmDialog.setOnConfirmListener(new View.OnClickListener() 
				{		
					@Override
					public void onClick(View v) 
					{
						// Request code 0 is not the purchase code, so onActivityResult passes this
						// result to the Facebook session if one is active.
						act.startActivityForResult( new Intent( android.provider.Settings.ACTION_ADD_ACCOUNT), 0);
						if (confirmDialog != null)
						{
							confirmDialog.dismiss();
							confirmDialog = null;
						}
					}
				});
				
				confirmDialog.setOnCancelListener(new View.OnClickListener() 
				{		
					@Override
					public void onClick(View v) 
					{
						if (confirmDialog != null)
						{
							confirmDialog.dismiss();
							confirmDialog = null;
						}
					} 
				});
			}
		}
	}
	
	/**
	 * True when at least one account of type com.google is on the device.
	 */
	private boolean deviceHasGoogleAccount()
	{
	    AccountManager accMan = AccountManager.get(getActivity());
	    Account[] accArray = accMan.getAccountsByType("com.google");
	    return accArray.length >= 1 ? true : false;
	}

	@Override
	public void onBackPressed() 
	{
		// An open drawer takes the back press first, then the onboarding of the action bar. Back
		// only reaches the fragment when it allows going back.
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.activity_base_fragment);
		
		// super.onBackPressed is never called here, so back never finishes the activity or pops
		// the back stack from this method; when the fragment disables back, the key does nothing.
		if (drawerLayout.isDrawerOpen(drawerFrame))
			closeDrawerMenu();
		else if (actionBar.checkIfOnboardingNeedsToBack())
			return;
		else if (current instanceof MSVBaseFragment && ((MSVBaseFragment) current).isBackEnabled())
			((MSVBaseFragment) current).onBackPressed();
	}
	
	public static boolean isPaused() {
		return paused;
	}

	/*
	 * 	Callback Methods
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// The head of the queue is the dialog that just closed, so it is removed and the next one
		// is shown. Example: with dialogs A and B queued, closing A removes it and shows B;
		// closing B leaves the queue empty.
		videoShareDialogs.remove(0);
		if (videoShareDialogs.size() > 0)
			videoShareDialogs.get(0).show();
	}

	/**
	 * Plays the controller-changed sound and vibrates for 500 ms when this device becomes the
	 * controller.
	 */
	protected void notifyUser()
	{
		MSVSoundManager.getInstance().playSound(R.raw.ph_session_controller_changed01);
		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(500);	
	}
	
	public MSVNavigationDialogFragment getNavigationPopup() {
		return navigationPopup;
	}
	
	/**
	 * For a song start event with a song ident, records analytics, clears rate popups and pushes a
	 * dance screen built from the song data.
	 */
	private BroadcastReceiver onSongStarted = new BroadcastReceiver()
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {
			MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			Log.i("DANCE", "Starting dance");
			
			if(event != null)
			{
				MSVDanceRoom.getInstance().setIsPlayingAd(false);
				MSVSongData songData = MSVSongData.fromJSONObject(event.getJSONObject());

				if(songData.getSongIdent().length() > 0)
				{
					int coachNumber = 0;
					
					try
					{
						// A missing coach or room counter value skips the analytics call, but the
						// dance screen is still pushed.
						coachNumber = event.getJSONObject().getInt("coachNbr");
						
						MSVFlurryManager.getInstance().startSong(songData.getSongIdent(), coachNumber, event.getJSONObject().getInt("inRoomCounter"), MSVApplication.getContext().getGhostsCount());
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					//Clear rate dialog if it's in the popup queue or in the foreground
					clearRatePopup();
					MSVDanceFragment frag = new MSVDanceFragment();
					frag.setSongData(songData);

					// When a dance is already on top, the stack is popped back to coach selection
					// first, so the new dance replaces the old one instead of stacking on it.
					if(MSVBaseActivity.getCurrentFragmentName().equals("MSVDanceFragment"))
						// Return to step zero of mini workflow
						MSVBaseActivity.popToFragment("MSVCoachSelectionFragment");
						
					MSVBaseActivity.pushFragment(frag);
				}
			}
        }
	};
	
	private BroadcastReceiver onNavRest = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			
			if(event != null)
			{				
				String songName = event.getJSONObject().optString("song");
				String catName = event.getJSONObject().optString("category");
				// optString gives an empty string for a missing key, so an event without a song
				// name leaves the current song and category as they are.
				if(!songName.isEmpty())
				{
					MSVDanceRoom.getInstance().setCurrentSong(songName);
					MSVDanceRoom.getInstance().setCurrentCategory(catName);
				}
			}
		}
	};
	
	/**
	 * Ignored while an ad plays, unless the player has a membership. Each branch returns to a room
	 * screen and then pushes coach selection for the selected song.
	 */
	private BroadcastReceiver onSongSelected = new BroadcastReceiver()
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {
			if(!MSVDanceRoom.getInstance().isPlayingAd() || MSVPlayerState.getInstance().hasMembership())
			{
				MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);



				if(!MSVDanceRoom.getInstance().isController())
				{

					if( MSVBaseActivity.getCurrentFragmentName().equals("MSVScoreResultsFragment")){
					//if they are not a controller, but they are seeing score results. try to show the rate app dialog
					MSVRateApp.tryShowDialog();
					}

					try {
						String songName = event.getJSONObject().getString("song");
						MSVDanceRoom.getInstance().setCurrentSong(songName);

						// Non-controllers try the waiting screen, then the dance room, then home,
						// and stop at the first one found on the stack; when the waiting screen is
						// already on top, nothing is popped.
						if(!MSVBaseActivity.getCurrentFragmentName().equals( "MSVWaitingForControllerFragment" ) && !MSVBaseActivity.popToFragment("MSVWaitingForControllerFragment"))
							if(!MSVBaseActivity.popToFragment("MSVDanceRoomFragment"))
								MSVBaseActivity.popToFragment("MSVHomeFragment");
						// Create the character selection view.
						Fragment frag = new MSVCoachSelectionFragment();
						MSVBaseActivity.pushFragment(frag);
					}
					catch(JSONException e){}
				}
				else
				{
					try { 
						String songName = event.getJSONObject().getString("song");					
						String sender = event.getJSONObject().getString("sender");	
						MSVDanceRoom.getInstance().setCurrentSong(songName);
												
						// The controller tries the dance room first and falls back to home.
						if(!MSVBaseActivity.popToFragment("MSVDanceRoomFragment"))
							MSVBaseActivity.popToFragment("MSVHomeFragment");
						
						MSVCoachSelectionFragment frag = new MSVCoachSelectionFragment();
						// A sender of "web", in any letter case, marks the coach selection as
						// started from the web.
						if(sender.equalsIgnoreCase("web"))
							frag.setWebEventSender(true);

						else
							frag.setWebEventSender(false);						

						MSVBaseActivity.pushFragment(frag);
					}
					catch (JSONException e) {}				
				}
			}
		}
	};
	
	private BroadcastReceiver onRoomClosed = new BroadcastReceiver()
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {
			// popping to home fragment
			MSVBaseActivity.popToFragment("MSVHomeFragment");
					
			// After popping to home, the shared progress dialog shows the closing message for 1000
			// ms without a spinner.
			progressDialog.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_RoomClosed"));
			progressDialog.setShouldTimeout(true);
			progressDialog.setTimeoutDelay(1000);	
			progressDialog.setProgressIndicatorEnabled( false );
			progressDialog.show();
			progressDialog.setTimeoutEvent(null);
        }	
	};
	
	private BroadcastReceiver onPlayerKicked = new BroadcastReceiver()
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {			
			MSVFlurryManager.getInstance().gotKicked();
			
			MSVBaseActivity.popToFragment("MSVHomeFragment");
			
			MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			// Default string id, used when the event has no reason; a given reason is itself
			// looked up as a string id.
			String kickReason = "Pop_Up_Player_Kicked";
			try
			{
				kickReason = event.getJSONObject().getString("reason");
			}
			catch (JSONException e) { }

			progressDialog.setMessage(MSVOasis.getInstance().getStringFromId(kickReason));
			progressDialog.setShouldTimeout(true);
			// The kick message stays twice as long as the room-closed message.
			progressDialog.setTimeoutDelay(2000);
			progressDialog.setProgressIndicatorEnabled(false);
			progressDialog.show();
			progressDialog.setTimeoutEvent(null);
        }	
	};
	
	private BroadcastReceiver onRoomStartTime = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			
			try {
				// Only an event for the current room updates the start date; startTime is taken as
				// milliseconds since the epoch, as the Date constructor expects.
				if(event.getJSONObject().getInt("roomID") == MSVDanceRoom.getInstance().getRoomNumber())
				{
					MSVDanceRoom.getInstance().setStartDate( new Date( event.getJSONObject().getLong("startTime") ) );
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	};
	
	private BroadcastReceiver onRoomModeChanged = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			// Missing values read as -1, and the room counts as paid when either date is above 0.
			// Example: an expiration of 0 with no renewal date gives false and trial mode, while a
			// renewal date above 0 gives true whatever the expiration says.
			double expDate = event.getJSONObject().optDouble("expiration", -1);
			double renDate = event.getJSONObject().optDouble("renewalDate", -1);
			
			boolean result = false;
			
			if(expDate != -1 || renDate != -1)
			{
				if(renDate != -1)
					if(renDate > 0)
						result = true;
				if(expDate != -1)
					if(expDate > 0)
						result = true;
			}		
			if(result)
				MSVFlurryManager.getInstance().songsAvailable(MSVSongCollection.getInstance().getAllSongIds());
			else
				MSVFlurryManager.getInstance().songsAvailable(MSVSongCollection.getInstance().getAvailableSongIds());
			
			MSVDanceRoom.getInstance().setIsTrialMode(!result);

			MSVBaseFragment frag = (MSVBaseFragment) MSVBaseActivity.getCurrentFragment();
			frag.onRoomModeChanged(result);
		}
	};
	
	private BroadcastReceiver onUpdateCokeUnlock = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			boolean showUnlockable = event.getJSONObject().optBoolean("showUnlockableCokeSong",false);
			boolean unlockCoke = event.getJSONObject().optBoolean("unlockCokeSong",false);
			
			// The analytics list follows the trial mode that onRoomModeChanged last set.
			if(MSVDanceRoom.getInstance().isInTrialMode())
				MSVFlurryManager.getInstance().songsAvailable(MSVSongCollection.getInstance().getAvailableSongIds());
			else
				MSVFlurryManager.getInstance().songsAvailable(MSVSongCollection.getInstance().getAllSongIds());
			
			MSVBaseFragment frag = (MSVBaseFragment) MSVBaseActivity.getCurrentFragment();
			// The current screen unlocks the song only when both flags are true; missing flags
			// read as false.
			frag.onUpdateCokeUnlock(showUnlockable && unlockCoke);
		}
	};
	
	private BroadcastReceiver onRoomUserAgent = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			
			try 
			{
				String userAgent = event.getJSONObject().getString("userAgent");
				// The checks run in order and the first match wins: a string holding both "Linux"
				// and "CrKey" maps to ChromeCast.
				if(userAgent.indexOf("CrKey") != -1) 
					MSVDanceRoom.getInstance().setUserAgent("ChromeCast");
				else if(userAgent.indexOf("SmartTV") != -1) 
					MSVDanceRoom.getInstance().setUserAgent("SmartTV");
				else if(userAgent.indexOf("iPad") != -1) 
					MSVDanceRoom.getInstance().setUserAgent("iPad");
				else if(userAgent.indexOf("Windows") != -1) 
					MSVDanceRoom.getInstance().setUserAgent("PC");
				else if(userAgent.indexOf("Macintosh") != -1) 
					MSVDanceRoom.getInstance().setUserAgent("Mac");
				else if(userAgent.indexOf("Linux") != -1) 
					MSVDanceRoom.getInstance().setUserAgent("Unix");
				else 
					MSVDanceRoom.getInstance().setUserAgent("Unknown");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private BroadcastReceiver onControllerChanged = new BroadcastReceiver()
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {
			MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			
			try 
			{
				MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
				JSONObject newController = event.getJSONObject().getJSONObject("newController");
				boolean isController = event.getJSONObject().getBoolean("isController");
				
				if(isController)
				{
					// A repeated event for a device that already controls is ignored, so the user
					// is not notified twice.
					if(danceRoom.isController())
					{
						Log.d("newController", "Ignored controllerChanged, was already the controller");
					}
					else
					{
						MSVDanceRoom.getInstance().setIsController(true);
	
						MSVBaseFragment frag = (MSVBaseFragment) MSVBaseActivity.getCurrentFragment();
						frag.onSetIsController();
	
						notifyUser();
					}
				}
				else
				{
					String controllerName = newController.getString("name");
					String avatarString = newController.getString("avatar");
					int controllerAvatar = MSVFacebookProfile.FACEBOOK_AVATAR_INDEX;
	
					try
					{
						// A numeric avatar is an avatar index and clears the URL; any other string
						// is kept as the avatar URL with the Facebook avatar index. Example: "3"
						// sets index 3 and no URL.
						controllerAvatar = Integer.parseInt(avatarString);
						
						danceRoom.setControllerAvatar(controllerAvatar);
						danceRoom.setControllerAvatarUrl(null);
					}
					catch(NumberFormatException e)
					{
						/*
						 * It means it's a facebook avatar
						 */
						danceRoom.setControllerAvatar(controllerAvatar);
						danceRoom.setControllerAvatarUrl(avatarString);
					}
					
	
					danceRoom.setIsController(false);						
					danceRoom.setControllerName(controllerName);
					// optInt returns 0 for a missing id, so only an id of -1 marks the web as the
					// controller.
					danceRoom.setWebIsController(newController.optInt("id") != -1 ? false : true);
	
					MSVBaseFragment frag = (MSVBaseFragment) MSVBaseActivity.getCurrentFragment();
					frag.onSetNewController(controllerName, controllerAvatar);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
        }	
	};
	
	private BroadcastReceiver onVideoAvailable = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			MSVJSONEvent event = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);
			JSONObject videoData = event.getJSONObject();
			// Only queues the dialog; showVideoShareDialog and onDismiss decide when it appears.
			queueVideoShareDialog(videoData);
		}
	};

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A push delivered to the running activity sets fromPush in the same way as a launch.
		checkMessage(intent);
	}
	
	/**
	 * Records a push launch and then clears one known extra from the activity's stored intent, not
	 * from the argument.
	 */
	private void checkMessage(Intent intent)
	{
		if(intent != null)
		{
			if(intent.hasExtra("PUSH_RECEIVE_EVENT"))
				fromPush = true;

			resetIntentValues();
		}
	}

	private void resetIntentValues()
	{
		Intent mainAppIntent = getIntent();

		// The chain removes at most one extra per call: an intent holding both REGISTER_EVENT and
		// UNREGISTER_EVENT loses only REGISTER_EVENT.
		if(mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT"))
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		else if(mainAppIntent.hasExtra("REGISTER_EVENT"))
			mainAppIntent.removeExtra("REGISTER_EVENT");
		else if(mainAppIntent.hasExtra("UNREGISTER_EVENT"))
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		else if(mainAppIntent.hasExtra("REGISTER_ERROR_EVENT"))
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		else if(mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT"))
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");

		setIntent(mainAppIntent);
	}
	
	/**
	 * Detects a lapsed VIP membership, clears the stored flag and offers renewal. Either answer,
	 * and also the case with no lapse, ends in notifyChrome, which marks startup as done.
	 */
	public static void checkVIPStatus()
	{
		// Check if we were a vip member and now our subscription has expired and we do not have membership.
		if (MSVPreferences.getInstance().getBoolean( "rioIsVIP" ) && !MSVPlayerState.getInstance().hasMembership())
		{
			MSVPreferences.getInstance().setBoolean("rioIsVIP", false);
			String msg = MSVOasis.getInstance().getStringFromId("Phone_Store_VIPExpired") + "\n" + MSVOasis.getInstance().getStringFromId("Phone_Store_WantToRenewVIP");
			startupPopup = new MSVConfirmationDialog(MSVBaseActivity.getActivity(), "VIPExpired");
			startupPopup.setDialogText( msg );
			startupPopup.show();
			
			startupPopup.setOnConfirmListener(new View.OnClickListener() 
			{		
				@Override
				public void onClick(View v) 
				{
					// The null check makes notifyChrome run once for this dialog, whichever button
					// is used.
					if (startupPopup != null)
					{
						startupPopup.dismiss();
						startupPopup = null;
						notifyChrome();
					}
						
					// "Start_Reminder" tells the analytics that the shop was opened from this
					// reminder.
					MSVBaseActivity.getActivity().openTimePassPopup("Start_Reminder", "VIP");
				}
			});
			
			startupPopup.setOnCancelListener(new View.OnClickListener() 
			{		
				@Override
				public void onClick(View v) 
				{
					if (startupPopup != null)
					{
						startupPopup.dismiss();
						startupPopup = null;
						notifyChrome();
					}
				} 
			});
		}
		else
			notifyChrome();
			
		
		// Marked as checked at once, even while the dialog is still open.
		MSVPlayerState.getInstance().setDidCheckVIPStatus( true );
	}
	
	/**
	 * Shows the queued cast popup and stores that it was shown, so tryShowChromePopup offers it
	 * only once; startup then counts as done.
	 */
	private static void notifyChrome()
	{
		if(queuedChrome)
		{	
			queuedChrome = false;
			MSVPreferences.getInstance().setInt("hasShownPlayOnChromecast", 1);
			MSVPlayOnChromecastFragment playChromecastFrag = new MSVPlayOnChromecastFragment();
			MSVBaseActivity.createPopupFragment(playChromecastFrag, false, false, 0);
		}
		
		startupDone = true;
	}
	
	public static void onStarting()
	{
		// Called from doStart, so each start waits for the VIP check again before a cast popup
		// shows.
		startupDone = false;
	}
	
	/**
	 * Queues the cast popup when it was never shown, and it appears now if startup is done or
	 * later when notifyChrome runs. Example: called before checkVIPStatus within a start it waits,
	 * and called after that it shows at once.
	 */
	public static void tryShowChromePopup()
	{
		if(MSVPreferences.getInstance().optInt("hasShownPlayOnChromecast", 0) != 1)
		{
			queuedChrome = true;
			
			if(startupDone)
				notifyChrome();
		}
	}

	public void setIsStarting(boolean starting)
	{
		isStarting = starting;
	}

	public boolean isStarting()
	{
		return isStarting;
	}
	
	public void setDidShowTutorial(boolean didShow)
	{
		// doStart clears the value again at each start.
		didShowTutorial = didShow;
	}
	
	public boolean didShowTutorial()
	{
		return didShowTutorial;
	}
}
