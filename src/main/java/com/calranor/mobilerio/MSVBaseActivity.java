package com.calranor.mobilerio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.AdX.tag.AdXConnect;
import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.facebook.AppEventsLogger;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.chromecast.MSVChromeCastDeviceListFragment;
import com.calranor.mobilerio.chromecast.MSVChromeCastSetVolumeFragment;
import com.calranor.mobilerio.chromecast.MSVChromecastConnectingFragment;
import com.calranor.mobilerio.chromecast.MSVHeuristicManager;
import com.calranor.mobilerio.chromecast.MSVPlayOnChromecastFragment;
import com.calranor.mobilerio.customviews.MSVAlertDialog;
import com.calranor.mobilerio.customviews.MSVConfirmationDialog;
import com.calranor.mobilerio.customviews.MSVParallaxEffectManager;
import com.calranor.mobilerio.customviews.MSVProgressDialog;
import com.calranor.mobilerio.customviews.MSVRateDialog;
import com.calranor.mobilerio.customviews.MSVTimePassPurchaseDialog;
import com.calranor.mobilerio.customviews.MSVVideoShareDialog;
import com.calranor.mobilerio.data.MSVDanceRoom;
import com.calranor.mobilerio.data.MSVFacebookProfile;
import com.calranor.mobilerio.data.MSVInAppPurchaseManager;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.data.MSVRateApp;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.data.MSVSongData;
import com.calranor.mobilerio.interfaces.MSVAvatarImageUpdate;
import com.calranor.mobilerio.network.MSVFacebookSessionManager;
import com.calranor.mobilerio.network.MSVGameConnection;
import com.calranor.mobilerio.network.MSVJSONEvent;
import com.calranor.mobilerio.network.MSVServerConnectionManager;
import com.calranor.mobilerio.popups.MSVAllSongsFragment;
import com.calranor.mobilerio.popups.MSVBaseFragment;
import com.calranor.mobilerio.popups.MSVCokeChallengeFragment;
import com.calranor.mobilerio.popups.MSVDancerCardFragment;
import com.calranor.mobilerio.popups.MSVNavigationDialogFragment;
import com.calranor.mobilerio.popups.MSVNavigationDialogFragment.PopupPriority;
import com.calranor.mobilerio.popups.MSVPopupFragment;
import com.calranor.mobilerio.popups.MSVSettingsFragment;
import com.calranor.mobilerio.popups.MSVWebViewFragment;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVFacebookUploader;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVLocalNotificationManager;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVPreferences;
import com.calranor.mobilerio.utility.MSVSoundManager;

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
 * Startup: Shows the HomeFragment and creates the friends sliding menu.
 */
public class MSVBaseActivity extends ActionBarActivity implements MSVAvatarImageUpdate, DialogInterface.OnDismissListener
{
	/**
	 * Holds a reference to the base activity.
	 */
	static private MSVBaseActivity ourBaseActivity = null;
	
	/** State of activity. */
	static private boolean paused = false;
	
	// Cached Avatar Values
	/** Avatar drawable. */
	private static BitmapDrawable avatarDrawable = null;
	static private boolean isChangingActivity = false;
	static private MSVConfirmationDialog startupPopup = null;
	static private boolean statelossDismiss = false;
	static private boolean queuedChrome = false;
	static private boolean startupDone = false;

	public final static int[]	mainValidationSounds = new int[] { R.raw.ph_main_validation01, R.raw.ph_main_validation02,
																	R.raw.ph_main_validation03, R.raw.ph_main_validation04 };
	// Fields
	/** Facebook events logger. */
	private AppEventsLogger logger;
	
	/** Facebook session manager. */
	private MSVFacebookSessionManager facebookSessionManager;
	
	/** Currently shown navigation popup. */
	private MSVNavigationDialogFragment navigationPopup;
	
	/** Progress dialog used to indicate busy state. */
	protected MSVProgressDialog progressDialog;
	
	/** Menu item for dancercard, needed for updating icon. */
	private MenuItem dancerCardMenuitem = null;
	private MenuItem chromecastMenuitem = null;
	private boolean isBackEnabled = false;
	private boolean forceEnableTouchOnSliderMenu = false;

	/** The sliding menu for the activity. */
	private SlidingMenu slidingMenu;
	
	private ArrayList<MSVNavigationDialogFragment> popupQueue = new ArrayList<MSVNavigationDialogFragment>();
	
	private boolean hasChromecastConnected = false;
		
	private boolean fromPush = false;
	
	private Timer lockTimer = null;
	private int lockChecks;
	private boolean didFakeStop = false;

	private boolean useStrictMode = false;
	
	private boolean shouldSendAdXOpen = false;
	private boolean isStarting = true;
	private boolean didShowTutorial = false;
	
	private MSVConfirmationDialog confirmDialog = null;
	private MSVAlertDialog pushDialog;

	/** Queued video share dialogs. */
	private ArrayList<MSVVideoShareDialog> videoShareDialogs = new ArrayList<MSVVideoShareDialog>(2);
	
	/**
	 * The native library is loaded once, when this class is first initialized, before any instance
	 * exists.
	 */
	static
	{
		// Loading the native scoring library
		System.loadLibrary("jdScoring");
	}
	
	public MSVBaseActivity()
	{
		// The static reference points at the most recently constructed activity; all static
		// helpers act on it.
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
	 * Retrieves the facebook event logger.
	 * 
	 * @return The event logger for the game.
	 */
	public AppEventsLogger getFacebookEventsLogger()
	{
		return logger;
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme must be set before super.onCreate so it applies to the window.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);	
		Log.d("MSVBaseActivity", "onCreate");	
		// Defining preferences first instance for activity.
		new MSVPreferences(this);

		setVolumeControlStream( AudioManager.STREAM_MUSIC);
		
		boolean isUpdate = MSVPreferences.getInstance().getBoolean("AdXisUpdate");
		// The AdX "Open" event is skipped on the first start of a launch where the stored flag was
		// false, then armed for later starts.
		shouldSendAdXOpen = isUpdate;
		AdXConnect.getAdXConnectInstance(getApplicationContext(), isUpdate, MSVApplication.isInReleaseMode() ? 0 : 1);
		
		logger = AppEventsLogger.newLogger(this);

		// Written after the AdX instance is created, so only the launch that found the flag false
		// reports itself as a non-update.
		MSVPreferences.getInstance().setBoolean("AdXisUpdate", true);
		
		if (useStrictMode)
		{
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().penaltyDeath().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().penaltyDeath().build());
		}
		
		setContentView(R.layout.activity_base);

		setTitle("");

		setBackEnabled(true);
		
		// The screen stays on for the whole activity lifetime.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Uri data = this.getIntent().getData();
		if(data != null)
		{
			String adxid = data.getQueryParameter("ADXID");
			// Deep-link launches carrying a non-empty ADXID are reported to AdX.
			if(adxid != null && adxid.length() > 0)
			{
				AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "DeepLinkLaunch", adxid, "");
			}
		}
		
		try
		{
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String appID = appInfo.metaData.getString("push_app_id");

			//If the app id starts with PUSH, then the meta data was never replaced so uses a default id.
			if(appID.startsWith("PUSH"))
				appID = "YOUR_PUSH_APP_ID/YOUR_PUSH_PROJECT_NUMBER";

			// The id has the form "appId/projectNumber". Without a "/", or without metadata, the
			// exception is caught and PushManager is never created, but the receiver is already
			// registered.
			int separator = appID.indexOf("/");
			registerPushReceivers();
			PushManager pushManager = new PushManager(this, appID.substring(0, separator), appID.substring(separator + 1));
			pushManager.onStartup(this);
			checkMessage(getIntent());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Sound stays asleep unless music focus is granted.
		int result = audioManager.requestAudioFocus(MSVSoundManager.getInstance(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		// The result decides whether the sound manager starts awake or asleep.
		if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			MSVSoundManager.getInstance().wake();
		else
			MSVSoundManager.getInstance().sleep();

		MSVSoundManager.getInstance().prepareSound(R.raw.ph_popup_yes01);
		MSVSoundManager.getInstance().prepareSound(R.raw.ph_popup_no01);
		MSVSoundManager.getInstance().prepareSound(R.raw.ph_screen_switch01);
		MSVSoundManager.getInstance().prepareSound(R.raw.ph_session_controller_changed01);

		for(int i = 0; i < mainValidationSounds.length; ++i)
			MSVSoundManager.getInstance().prepareSound(mainValidationSounds[i]);

		MSVLocalNotificationManager.getInstance().setupNotificationsNeverFinishedASong();

		int	appLaunchCount = MSVPreferences.getInstance().getInt("appLaunchCount");

		// A count of 0 never grows here, so counting only proceeds once something else has stored
		// a positive value.
		if(appLaunchCount > 0)
			MSVPreferences.getInstance().setInt("appLaunchCount", appLaunchCount + 1);
		
        MSVPlayerState.getInstance().loadFromPreferences();

		// Initialize Parallax.
		MSVParallaxEffectManager.getInstance();
		MSVInAppPurchaseManager.getInstance();
		MSVInAppPurchaseManager.getInstance().bindService(this);

		createFacebookSessionManager();
				
		if(MSVApplication.isInReleaseMode())
		{
			// Release builds overwrite any stored server and port on every launch.
			MSVPreferences.getInstance().setString( "server", "game-server.example" );
			MSVPreferences.getInstance().setString( "port", "80" );
		}

		progressDialog = new MSVProgressDialog(this);

		// Show the home view
		MSVHomeFragment homeFragment = new MSVHomeFragment();

		pushFragment(homeFragment);

		createFriendsList();
	}
	
	public SlidingMenu getSlidingMenu()
	{
		return slidingMenu;
	}

	@SuppressLint("NewApi")
	private void createFriendsList()
	{
		// Create SlidingMenu
		// Create Friends View
		MSVFriendsFragment friendsFragment = new MSVFriendsFragment();
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.RIGHT);

		// Only allow sliding the closed menu open from the edge of the screen.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setSelectorEnabled(true);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setMenu(R.layout.sliding_menu);
		slidingMenu.setSecondaryOnOpenListner(friendsFragment);

		slidingMenu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() 
		{
			@Override
		    public void transformCanvas(Canvas canvas, float percentOpen) 
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        {
		            // Hardware layers are used only while the menu is partly open (0 < percent <
		            // 1). Layer type 0 is used when fully open or closed. The type is changed only
		            // when it differs, so it is not reset every frame.
		            final int openLayerType = (percentOpen > 0 && percentOpen < 1) ? View.LAYER_TYPE_HARDWARE : 0;
		            if (openLayerType != slidingMenu.getContent().getLayerType()) 
		            {
		            	slidingMenu.getContent().setLayerType(openLayerType, null);
		                slidingMenu.getMenu().setLayerType(openLayerType, null);
		            }
		        }				
			}
		});
			
		FragmentManager supportFragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();	
		fragmentTransaction.replace(R.id.sliding_menu_frame, friendsFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	public static void pushFragment(int id, Fragment fragment)
	{
		String className = fragment.getClass().getSimpleName().toString();

		FragmentTransaction fragmentTransaction = ourBaseActivity.getSupportFragmentManager().beginTransaction();	
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
		// The simple class name is both the back-stack name and the fragment tag. popToFragment,
		// getCurrentFragment and the string checks against fragment names all depend on this.
		fragmentTransaction.addToBackStack(className);
		fragmentTransaction.replace(id, fragment, className);
		fragmentTransaction.commitAllowingStateLoss();
		
		// commit is asynchronous, so the count still excludes this transaction. A count of 0 means
		// this is the first push, which is the home screen, and the bar stays hidden.
		if(ourBaseActivity.getSupportFragmentManager().getBackStackEntryCount() == 0 || fragment instanceof MSVHomeFragment)
			ourBaseActivity.getSupportActionBar().hide();
		else
			ourBaseActivity.getSupportActionBar().show();
	}
	
	public static void pushFragment(Fragment fragment)
	{
		pushFragment(R.id.activity_base_fragment, fragment);
	}
	
	public static MSVNavigationDialogFragment createPopupFragment(MSVPopupFragment rootFragment, boolean canClose, boolean canGoBack)
	{
		return ourBaseActivity.createPopupFragment(rootFragment, canClose, canGoBack, PopupPriority.NORMAL);
	}
	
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
		
		newPopup.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
		    public void onDismiss(DialogInterface dialog) 
			{
				Log.d("navigationPopup", "Dialog closed, resetting popup to null");
				// While the activity is stopping, a dismissal neither clears the reference nor
				// promotes a queued popup. onPopupStarted relinks the recreated popup instead.
				if (!isChangingActivity)
				{
					navigationPopup = null;
					
					if(!popupQueue.isEmpty()){
						// Takes from the end, so the most recently queued popup is shown first.
						navigationPopup = popupQueue.remove(popupQueue.size() - 1);
						navigationPopup.show(getSupportFragmentManager(), null);
					}
				}

			}
		});
		
		// Only one navigation popup is shown at a time; any further ones are queued. The new
		// instance is returned either way, so callers can still set padding on a queued popup
		// before it shows.
		if(navigationPopup == null)
		{
			try 
			{
				navigationPopup = newPopup;
				newPopup.show(getSupportFragmentManager(), null);
			} 
			catch (IllegalStateException e) 
			{
				// show throws once state is saved. The reference is cleared so later popups can
				// show, and this popup is dropped rather than queued.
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
	
	public void dismissCurrentPopup()
	{
		if(navigationPopup != null)
		{
			navigationPopup.dismiss();		
		}
	}
	
	private void clearRatePopup()
	{
		// Walks backwards so each removal does not shift indices not yet visited. Matching needs
		// getRootFragmentName to return the same Class.toString() form, "class " followed by the
		// qualified name.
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
	
	public static void createPopupFragment(MSVPopupFragment rootFragment, boolean canClose, boolean canGoBack, int dpPadding)
	{
		ourBaseActivity.createPopupFragment(rootFragment, canClose, canGoBack, dpPadding, PopupPriority.NORMAL);
	}
	
	public MSVNavigationDialogFragment createPopupFragment(MSVPopupFragment rootFragment, boolean canClose, boolean canGoBack, int dpPadding, PopupPriority priority) 
	{
		MSVNavigationDialogFragment popup = createPopupFragment(rootFragment, canClose, canGoBack, priority);
		popup.setPaddingInDp(dpPadding);
		return popup;
	}
	
	public static void onPopupStarted(MSVNavigationDialogFragment popup)
	{
		Log.d("onPopupStarted", String.valueOf(isChangingActivity));
		
		if (isChangingActivity)
		{
			// We returned and re-created the original popup, update the reference to it.
			ourBaseActivity.navigationPopup = popup;
		}
	}
	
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
	
	public static void popFragment()
	{
		// Pops are skipped while paused: after onSaveInstanceState the fragment manager would
		// throw on a state change.
		if(ourBaseActivity.getSupportFragmentManager().getBackStackEntryCount() < 2)
		{
			if(!paused)
				ourBaseActivity.getSupportFragmentManager().popBackStack( );
		}
		else
		{			
			// Read before popping, because this entry becomes current once the pop is applied.
			FragmentManager.BackStackEntry previousEntry = ourBaseActivity.getSupportFragmentManager().getBackStackEntryAt(ourBaseActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);

			if(!paused)
			{
				ourBaseActivity.getSupportFragmentManager().popBackStack( );

				// The count is read before the asynchronous pop applies. With 2 entries, only the
				// bottom one remains afterwards, so the bar is hidden as on the home screen.
				if(ourBaseActivity.getSupportFragmentManager().getBackStackEntryCount() == 2 || previousEntry.getName().equals(MSVHomeFragment.class.getSimpleName().toString()))
					ourBaseActivity.getSupportActionBar().hide();
			}
		}
	}
	
    public static boolean popToFragment(final String fragmentName)
    {
		boolean popped = false;
		
		FragmentManager mgr = ourBaseActivity.getSupportFragmentManager();
		
		if( mgr == null )
			Log.d( "popToFragment", "getSupportFragmentManager() returned null?!" );
		
		Fragment popTo = mgr.findFragmentByTag(fragmentName);	
    	
		Log.d("popToFragment", String.valueOf(popTo));
		
		// Returns false when nothing carries that tag or it is already current. Callers use the
		// result to try the next fallback screen.
		if (popTo == null || popTo == getCurrentFragment())
		{
			Log.d("popToFragment", "Skipping pop, already done or invalid fragment");
			return false;
		}
		
    	if(!paused)
    	{
    		popped = true;
    		try
    		{
    			// Flag 0 pops everything above the named entry but keeps that entry on top. The
    			// method reports true even if this throws.
    			mgr.popBackStack(fragmentName, 0);
    		}
    		catch(IllegalStateException e)
    		{
    			Log.e("RIO", e.getMessage());
    		}
    		
    		if(fragmentName.equals("MSVHomeFragment"))
    			ourBaseActivity.getSupportActionBar().hide();
		}
		
		return popped;
    }

    public static Fragment getCurrentFragment()
    {
    	FragmentManager fragmentManager = ourBaseActivity.getSupportFragmentManager();    	
    	return fragmentManager.findFragmentByTag(getCurrentFragmentName());    	
    }
    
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
        // Request code 1001 belongs to the purchase flow; every other result is handed to the
        // active Facebook session, if one exists.
        final int purchaseRequestCode = 1001;
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == purchaseRequestCode)
    	{
    		MSVInAppPurchaseManager.getInstance().onPurchaseResponse(resultCode, data);
    	}
    	else if (Session.getActiveSession() != null)
        	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
	protected void onResume() 
	{
		super.onResume();
		AppEventsLogger.activateApp(this);
		// Only set when the lock timer ran doStop during a pause. A normal stop/start goes through
		// onStart instead.
		if(didFakeStop)
			doStart(false);
				
		MSVHeuristicManager.getInstance().startScan(); //scan to connect chromecast on resume
		paused = false;
		Log.d("onResume", getClass().getSimpleName());
		Log.d("navigationPopup", String.valueOf(navigationPopup));
		registerPushReceivers();
		MSVSoundManager.getInstance().wake();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d("onStop", getClass().getSimpleName());
		doStop();
	}
	
	private void doStop()
	{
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

		if(pushDialog != null)
		{
			pushDialog.dismiss();
			pushDialog = null;
		}

		// Make sure to dismiss any dialogs which are in the queue
		if (videoShareDialogs.size() > 0)
		{
			// Detached so onDismiss does not remove from or show from the queue that is being
			// cleared here.
			videoShareDialogs.get(0).setOnDismissListener(null);
			videoShareDialogs.get(0).dismiss();
			videoShareDialogs.clear();
		}
		
		if(facebookSessionManager != null)
		{
			facebookSessionManager.dismissOpenDialogs();
		}
		
		MSVServerConnectionManager.getInstance().dismissOpenDialogs();
		
		// Close sliding menu if needed.
		if (slidingMenu.isMenuShowing())
			slidingMenu.toggle();
				
		// Remove any callbacks.
		MSVPlayerState.getInstance().removeCallback(this);

		// Unregister the game event receivers.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.unregisterReceiver(this.onSongStarted);
		broadcastManager.unregisterReceiver(this.onSongSelected);
		broadcastManager.unregisterReceiver(this.onControllerChanged);		
		broadcastManager.unregisterReceiver(this.onRoomClosed);
		broadcastManager.unregisterReceiver(this.onPlayerKicked);
		broadcastManager.unregisterReceiver(this.onRoomModeChanged);
		broadcastManager.unregisterReceiver(this.onUpdateCokeUnlock);
		broadcastManager.unregisterReceiver(this.onRoomStartTime);
		broadcastManager.unregisterReceiver(this.onRoomUserAgent);
		broadcastManager.unregisterReceiver(this.onDancercardUpdated);
		broadcastManager.unregisterReceiver(this.onFacebookProfileChanged);
		broadcastManager.unregisterReceiver(this.gotUniqueId);
		broadcastManager.unregisterReceiver(this.onMembershipStatusUpdated);
		broadcastManager.unregisterReceiver(this.onVideoAvailable);
		broadcastManager.unregisterReceiver(this.onNavRest);
		MSVPlayerState.getInstance().setDidCheckVIPStatus(false);
				
		// Clear from other layers.
		MSVHeuristicManager.getInstance().setHeuristicManagerCallback(null);

		MSVFlurryManager.getInstance().endSession();
		FlurryAgent.onEndSession(this);
		
		// Close a connection to the dance room if existing.
		MSVGameConnection.getInstance().disconnect();
		
		MSVDanceRoom.getInstance().leaveRoom(false);
		
		//Clear cached hello event, otherwise would go back to previous room on start
		MSVServerConnectionManager.getInstance().clearHello();
		
		//Hide navigationPopup
		isChangingActivity = true;
		
		// Popups at NORMAL priority or below are dropped on stop; higher priorities survive.
		// statelossDismiss lets onRestoreInstanceState dismiss a restored copy of a dropped popup.
		if(navigationPopup != null && navigationPopup.getPriority().ordinal() <= PopupPriority.NORMAL.ordinal())
		{
			Log.d("navigationPopup", "dismissing popup due to low priority");
			statelossDismiss = true;
			navigationPopup.dismissAllowingStateLoss();
			navigationPopup = null;
		}
		else
			statelossDismiss = false;

		paused = false;
	}
	
	@Override
	protected void onStart() 
	{
		// The first start after such a launch only arms the flag; every later start sends "Open".
		if(shouldSendAdXOpen)
			AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "Open", "", "");
		else
			shouldSendAdXOpen = true;
		
		MSVFlurryManager.getInstance().startSession(fromPush);
		MSVFlurryManager.getInstance().supressScreen(null);
		fromPush = false;
		isStarting = true;
		
		// Super class start.
		super.onStart();

		Log.d("onStart", getClass().getSimpleName());
		doStart(true);
	}
	
	private void doStart(boolean isReal)
	{
		paused = false;
		didShowTutorial = false;
		onStarting();
		
		try
		{
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Flurry metadata that still starts with "FLURRY" is replaced by the key below;
			// missing metadata ends in the catch.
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

		// Without a real onStart, the AdX open, Flurry session and tutorial check from onStart are
		// repeated here so they are not skipped after a lock-screen resume.
		if(!isReal)
		{
			if(shouldSendAdXOpen)
				AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "Open", "", "");
			else
				shouldSendAdXOpen = true;

			MSVFlurryManager.getInstance().startSession(fromPush);
			MSVFlurryManager.getInstance().supressScreen(null);
			fromPush = false;

			if(MSVPreferences.getInstance().getInt("appTOSAccepted") == 0)
			{
				Fragment frag = MSVBaseActivity.getCurrentFragment();

				if(frag instanceof MSVHomeFragment)
					((MSVHomeFragment) frag).showTutorialPopup(false);
			}
		}
		
		// Display chromecast button if needed.
		Fragment frag = MSVBaseActivity.getCurrentFragment();
		if(frag instanceof MSVHomeFragment)
		{
			MSVHomeFragment homeFrag = (MSVHomeFragment)frag;
			homeFrag.updateChromeButton();
			MSVHeuristicManager.getInstance().setHeuristicManagerCallback(homeFrag);		
		}
		
		didFakeStop = false;
		
		if(lockTimer != null)
		{
			lockTimer.cancel();
			lockTimer = null;
		}

		// Both contexts reach the same process-wide LocalBroadcastManager, so the unregister calls
		// in doStop match these registrations.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
		broadcastManager.registerReceiver(this.onSongStarted, new IntentFilter("songStart"));
		broadcastManager.registerReceiver(this.onSongSelected, new IntentFilter("songSelected"));
		broadcastManager.registerReceiver(this.onControllerChanged, new IntentFilter("controllerChanged"));
		broadcastManager.registerReceiver(this.onNavRest, new IntentFilter("navRest")); 
		broadcastManager.registerReceiver(onRoomClosed, new IntentFilter("roomClosed"));
		// The "updatePayedForExpiration" action is delivered to onRoomModeChanged.
		broadcastManager.registerReceiver(onRoomModeChanged, new IntentFilter("updatePayedForExpiration"));
		broadcastManager.registerReceiver(onUpdateCokeUnlock, new IntentFilter("updateCokeUnlock"));
		broadcastManager.registerReceiver(onPlayerKicked, new IntentFilter("playerKicked"));
		broadcastManager.registerReceiver(onRoomStartTime, new IntentFilter("roomStartTime"));
		broadcastManager.registerReceiver(onRoomUserAgent, new IntentFilter("roomUserAgent"));
		broadcastManager.registerReceiver(onDancercardUpdated, new IntentFilter("dancercardUpdated"));
		broadcastManager.registerReceiver(onFacebookProfileChanged, new IntentFilter("kNotifFacebookProfileChanged"));
		broadcastManager.registerReceiver(gotUniqueId, new IntentFilter("kNotifGotUniqueId"));
		broadcastManager.registerReceiver(onMembershipStatusUpdated, new IntentFilter("kNotifMembershipStatusUpdated"));
		broadcastManager.registerReceiver(onVideoAvailable, new IntentFilter("videoRecAvailable"));
		
		Log.d("isChangingActivity", String.valueOf(isChangingActivity));
		// After a real or lock-screen stop, the flow restarts from the home screen.
		if (isChangingActivity)
		{
			popToFragment("MSVHomeFragment");
		}
		isChangingActivity = false;

		MSVFacebookProfile.clearCache();
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        MSVInAppPurchaseManager.getInstance().unbindService(this);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(MSVSoundManager.getInstance());
    }

	/*
	 * 	Facebook session management
	 */
	public boolean hasCachedFacebookSession()
	{
		Log.d("FBSession", "hasCachedFacebookSession");
		return facebookSessionManager.hasCachedSession();
	}
	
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

	public void createFacebookSessionManager()
	{		
		if (!MSVApplication.isInReleaseMode())
		{
            AppEventsLogger.newLogger(MSVApplication.getContext());
            AppEventsLogger.activateApp(MSVApplication.getContext());
            Settings.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
            Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
		}		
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
	
	public void processDelayedFacebookShare()
	{
		if(!MSVFacebookProfile.havePublishPermissions())
		{
			// We don't have publish permissions, clear any pending share
			MSVPreferences.getInstance().setString("rioDelayedFacebookShare", "");
			MSVPreferences.getInstance().setString("rioDelayedFacebookShareCoke", "");
			// Without publish permissions, pending shares are cleared and any resume upload data
			// is popped and discarded.
			MSVApplication.popResumeUploadData();
		}
		else
        {
			String delayedDataString = MSVPreferences.getInstance().getString("rioDelayedFacebookShare");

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
					e.printStackTrace();
				}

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
		// Players below the age requirement get no share dialog.
		if (MSVPlayerState.doesPlayerFulFillAgeRequirement())
		{
			MSVVideoShareDialog videoShareDialog = new MSVVideoShareDialog(this, videoData);
			videoShareDialog.setOnDismissListener(this);
			videoShareDialogs.add(videoShareDialog);
		}
	}

	public void showVideoShareDialog()
	{
		// Shows only when exactly one dialog is queued. Later dialogs are shown one by one from
		// onDismiss as each earlier one closes.
		if ((videoShareDialogs != null) && (videoShareDialogs.size() == 1))
			videoShareDialogs.get(0).show();		
	}
	
	/*
	 * 	State Saving
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Set before super so pops are already blocked when the state is written.
		paused = true;
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Dismissal is posted to the UI thread, so it runs after super has restored the fragments.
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
		
		// Reset on every pause so each pause gets the full ten checks.
		lockChecks = 0;
		// Polls every 100 after a first delay of 100, on the Timer's own thread rather than the UI
		// thread. If the device locks during pause, this runs the stop work at once, since onStop
		// may not follow a lock.
		lockTimer = new Timer();
		
		// Poll for the lock screen for a short while; if the device got locked, stop as if onStop was called.
		lockTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				++lockChecks;
				
				// Checks 1 to 10 query the keyguard. The eleventh run cancels the timer, so the
				// lock is watched for about ten intervals after each pause.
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
					KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
						
					if(keyguardManager.inKeyguardRestrictedInputMode())
					{
						// didFakeStop tells onResume to replay the start work with doStart(false),
						// because onStart is not called again when only a pause happened.
						doStop();
						didFakeStop = true;
					}
				}
			}
		}, 100, 100);
		
		unregisterPushReceivers();
		MSVSoundManager.getInstance().sleep();
	}
	
	public boolean isBackEnabled()
	{
		return isBackEnabled;
	}
	
	public void setForceEnableTouchOnSliderMenu(boolean enable)
	{
		forceEnableTouchOnSliderMenu = enable;
	}
	
	public void toggleSlidingMenu()
	{
		slidingMenu.toggle();
				
		if(forceEnableTouchOnSliderMenu)
			slidingMenu.setSlidingEnabled(true);
	}
	
	public void setBackEnabled( boolean enabled )
	{
		isBackEnabled = enabled;		
		getSupportActionBar().setLogo( R.drawable.ic_launcher );
		getSupportActionBar().setDisplayUseLogoEnabled( enabled );
		getSupportActionBar().setHomeButtonEnabled( enabled );
		getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
		getSupportActionBar().setDisplayShowTitleEnabled( enabled );
	}
	
	public void setChromecastIconVisible(boolean isVisible)
	{
		chromecastMenuitem.setVisible(isVisible);
		chromecastMenuitem.setEnabled(isVisible);	
	}
	
	/** Sets the chromecast menu icon according to the connection state. 
	 * @param isConnected Whether a chromecast is connected
	 */
	public void setChromecastIcon(boolean isConnected)
	{
		// Before the menu is created this is a no-op, and the connection state is not recorded
		// either.
		if (chromecastMenuitem != null)
		{
			hasChromecastConnected = isConnected;
			if(isConnected)
				chromecastMenuitem.setIcon(R.drawable.chromecast_icon_navbar_connected);
			else
				chromecastMenuitem.setIcon(R.drawable.chromecast_icon_navbar_disconnected);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		switch(item.getItemId())
		{
			case android.R.id.home :
				if(!isBackEnabled)
					handled = super.onOptionsItemSelected(item);
				else 
					onBackPressed();

				break;
				
			case R.id.action_friends:
				// The validation sound is skipped while dancing.
				if(!MSVBaseActivity.getCurrentFragmentName().equals("MSVDanceFragment"))
					MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);
				
				toggleSlidingMenu();
				break;
				
			case R.id.action_dancercard:
				openDancercard();
				break;

			case R.id.action_shop:
				openTimePassPopup("ActionBar_Button");				
				break;
			
			case R.id.action_chromecast:
				if (hasChromecastConnected)
				{
					MSVChromeCastSetVolumeFragment frag = new MSVChromeCastSetVolumeFragment();
					MSVNavigationDialogFragment popup = createPopupFragment(frag, false, false);
					popup.setPaddingInDp(0);
				}
				
				else
					showChromecastList();
				break;
				
			default:
				handled = super.onOptionsItemSelected(item);
				break;
				
				
		} // End switch
			
		return handled;
	}
	
	public void showChromecastList()
	{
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
		// Popup openers do nothing while a visible popup is present.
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
			// Fills the [rkt], [lang] and [country] placeholders in the privacy link template.
			privacyFragment.setUrl( MSVOasis.getInstance().getLegalString("Privacy_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl()).replace("[lang]", MSVOasis.getInstance().getLanguageCode()).replace("[country]", MSVOasis.getInstance().getCountryCode()) );
			createPopupFragment(privacyFragment, true, false);
		}
	}
	
	protected void openAllSongsPopup()
	{
		if (navigationPopup == null || !navigationPopup.isVisible())
		{
			MSVAllSongsFragment allSongsFragment = new MSVAllSongsFragment();
			createPopupFragment(allSongsFragment, true, false);
		}
	}
	
	protected void openSettingsPopup(MSVHomeFragment parent)
	{
		if (navigationPopup == null || !navigationPopup.isVisible())
		{
			MSVSettingsFragment settingsFragment = new MSVSettingsFragment();
			settingsFragment.setHomeFragment( parent );
			createPopupFragment(settingsFragment, true, true);
		}
	}
	
	protected void openTimePassPopup(String openMethod)
	{
		if (navigationPopup == null || !navigationPopup.isVisible())
		{
			if(!MSVBaseActivity.getCurrentFragmentName().equals("MSVDanceFragment"))
				MSVSoundManager.getInstance().playRandom(MSVBaseActivity.mainValidationSounds);
			
			MSVFlurryManager.getInstance().viewStore(openMethod);
			if(deviceHasGoogleAccount())
			{
				MSVTimePassPurchaseDialog timePassFragment = new MSVTimePassPurchaseDialog();		
				createPopupFragment(timePassFragment,true,true,0);
			}
			else
			{
				String msg = MSVOasis.getInstance().getStringFromId("Phone_Store_NoGoogleAccount");
				confirmDialog = new MSVConfirmationDialog(MSVBaseActivity.getActivity());
				confirmDialog.setDialogText(msg);
				confirmDialog.show();
				final MSVBaseActivity act = MSVBaseActivity.getActivity();
				
				confirmDialog.setOnConfirmListener(new View.OnClickListener() 
				{		
					@Override
					public void onClick(View v) 
					{
						act.startActivityForResult( new Intent( android.provider.Settings.ACTION_ADD_ACCOUNT_SETTINGS), 0);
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
	
	private boolean deviceHasGoogleAccount()
	{
	    AccountManager accMan = AccountManager.get(getActivity());
	    Account[] accArray = accMan.getAccountsByType("com.google");
	    // True when at least one account of type "com.google" exists; without one the store shows
	    // the add-account prompt instead.
	    return accArray.length >= 1 ? true : false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		
		dancerCardMenuitem = menu.findItem(R.id.action_dancercard);
		chromecastMenuitem = menu.findItem(R.id.action_chromecast);
				
		updateOptionsMenu();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**  
	 * Sets the dancercard menu icon with the avatarDrawable.
	 */
	private void setDancerCardMenuIcon()
	{
		if (dancerCardMenuitem != null)
		{
			if (avatarDrawable == null)
			{
				dancerCardMenuitem.setIcon(!MSVPlayerState.getInstance().hasMembership() ? R.drawable.btn_bar_dancercard : R.drawable.btn_bar_dancercard_vip);
			}
			else
			{
				// Create a layer drawable with the original star image and the user avatar image.
				Drawable starImage = getResources().getDrawable(!MSVPlayerState.getInstance().hasMembership() ? R.drawable.btn_bar_dancercard : R.drawable.btn_bar_dancercard_vip);
				Drawable[] layers = new Drawable[2];
				layers[0] = starImage;
				layers[1] = avatarDrawable;
				LayerDrawable icon = new LayerDrawable(layers);
				
				// Set the resulting icon.
				dancerCardMenuitem.setIcon(icon);
			}
		}
	}
	
	public void updateOptionsMenu()
	{
		// An empty unique id means there is no player, so the plain star icon is used. A cached
		// avatar is reused; otherwise it is fetched asynchronously and applied in the callbacks
		// below.
		if (MSVPlayerState.getInstance().getUniqueId().length() == 0)
		{
			avatarDrawable = null;
			setDancerCardMenuIcon();
		}
		else if (avatarDrawable != null)
		{
			setDancerCardMenuIcon();
		}
		else
			MSVPlayerState.getInstance().fetchAvatarImage(MSVApplication.getContext(), this);
	}

	@Override
	public void onAvatarImageUpdateSuccess(Bitmap image)
	{
		if (image == null)
		{
			avatarDrawable = null;
			setDancerCardMenuIcon();
		}	
		else
		{
			// The avatar is drawn into the central 70% of a square the size of the star icon. With
			// an icon width of 100, the target rect is (15,15)-(85,85), which leaves a 15 pixel
			// empty border on each side.
			int iconSize = getResources().getDrawable(R.drawable.btn_bar_dancercard).getIntrinsicWidth();

			Bitmap bmpWithBorder = Bitmap.createBitmap(iconSize, iconSize, image.getConfig());
			Canvas canvas = new Canvas(bmpWithBorder);
			canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()),
			new Rect((int)(iconSize * 0.15), (int)(iconSize * 0.15), (int)(iconSize * 0.85), (int)(iconSize * 0.85)), null);
			
			avatarDrawable = new BitmapDrawable(getResources(), bmpWithBorder);
			setDancerCardMenuIcon();
		}
	}

	@Override
	public void onAvatarImageUpdateError(Exception error) 
	{
		avatarDrawable = null;
		setDancerCardMenuIcon();
	}

	@Override
	public void onBackPressed() 
	{
		// The container fragment must extend MSVBaseFragment. An open sliding menu takes the back
		// press first.
		MSVBaseFragment fragment = (MSVBaseFragment)getSupportFragmentManager().findFragmentById(R.id.activity_base_fragment);	
		
		// Back only reaches the fragment when the menu is closed and the fragment allows going
		// back.
		if (slidingMenu.isMenuShowing())
			slidingMenu.toggle();
		else if (fragment.isBackEnabled())
			fragment.onBackPressed();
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
		// Assumes the dismissed dialog is the head of the queue. Only video share dialogs are
		// given this activity as dismiss listener.
		videoShareDialogs.remove(0);
		if (videoShareDialogs.size() > 0)
			videoShareDialogs.get(0).show();
	}

	protected void notifyUser()
	{
		// Vibrates for 500 milliseconds alongside the controller sound.
		MSVSoundManager.getInstance().playSound(R.raw.ph_session_controller_changed01);
		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(500);	
	}
	
	public MSVNavigationDialogFragment getNavigationPopup() {
		return navigationPopup;
	}
	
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
						coachNumber = event.getJSONObject().getInt("coachNbr");
						
						MSVFlurryManager.getInstance().startSong(songData.getSongIdent(), coachNumber, event.getJSONObject().getInt("inRoomCounter"));						
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					//Clear rate dialog if it's in the popup queue or in the foreground
					clearRatePopup();
					MSVDanceFragment frag = new MSVDanceFragment();
					frag.setSongData(songData);

					// Returning to coach selection first keeps dance screens from stacking when a
					// new song starts during a dance.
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
				// The current song is only replaced for a non-empty name. The category is taken
				// even if empty.
				if(!songName.isEmpty())
				{
					MSVDanceRoom.getInstance().setCurrentSong(songName);
					MSVDanceRoom.getInstance().setCurrentCategory(catName);
				}
			}
		}
	};
	
	private BroadcastReceiver onSongSelected = new BroadcastReceiver()
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {
			// Song selection is ignored while an ad plays, unless the player has a membership.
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

						// Fallback order: waiting-for-controller screen, then dance room, then
						// home.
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
												
						if(!MSVBaseActivity.popToFragment("MSVDanceRoomFragment"))
							MSVBaseActivity.popToFragment("MSVHomeFragment");
						
						MSVCoachSelectionFragment frag = new MSVCoachSelectionFragment();
						// The "web" sender is matched case-insensitively.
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
			String kickReason = "Pop_Up_Player_Kicked";
			try
			{
				// The server reason is used as a localized string id; "Pop_Up_Player_Kicked" is
				// used when it is missing.
				kickReason = event.getJSONObject().getString("reason");
			}
			catch (JSONException e) { }

			progressDialog.setMessage(MSVOasis.getInstance().getStringFromId(kickReason));
			progressDialog.setShouldTimeout(true);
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
				// Events for another room are ignored. startTime is passed to Date as milliseconds
				// since the epoch.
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
			// -1 is the sentinel for a missing date; the checks below rely on it.
			double expDate = event.getJSONObject().optDouble("expiration", -1);
			double renDate = event.getJSONObject().optDouble("renewalDate", -1);
			
			boolean result = false;
			
			// -1 marks a missing field. Either date being positive unlocks all songs. For example,
			// an expiration of 0 with no renewal date keeps trial mode.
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
				MSVFlurryManager.getInstance().songsAvailable(MSVSongCollection.getInstance().getFreeSongIds());
			
			MSVDanceRoom.getInstance().setIsTrialMode(!result);

			// Room events assume the current fragment is an MSVBaseFragment.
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
			// Missing flags count as false.
			boolean showUnlockable = event.getJSONObject().optBoolean("showUnlockableCokeSong",false);
			boolean unlockCoke = event.getJSONObject().optBoolean("unlockCokeSong",false);
			
			MSVDanceRoom.getInstance().setShowUnlockableCoke(showUnlockable);
			MSVDanceRoom.getInstance().setUnlockCoke(unlockCoke);
			
			if(showUnlockable)
				MSVSongCollection.getInstance().showLockedCokeSong();
			else
				MSVSongCollection.getInstance().hideLockedCokeSong();
				
			if(MSVDanceRoom.getInstance().isInTrialMode())
				MSVFlurryManager.getInstance().songsAvailable(MSVSongCollection.getInstance().getFreeSongIds());
			else
				MSVFlurryManager.getInstance().songsAvailable(MSVSongCollection.getInstance().getAllSongIds());
			
			MSVBaseFragment frag = (MSVBaseFragment) MSVBaseActivity.getCurrentFragment();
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
				// The first match wins, so device-specific markers are tested before generic OS
				// names such as Linux.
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
	
	private BroadcastReceiver onFacebookProfileChanged = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
        {
			// clear the avatar cache and get the latest.
			avatarDrawable = null;
			updateOptionsMenu();
        }	
	};
	
	private BroadcastReceiver onDancercardUpdated = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
        {
			// clear the avatar cache and get the latest.
			avatarDrawable = null;
			updateOptionsMenu();
        }	
	};

	private BroadcastReceiver gotUniqueId = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// clear the avatar cache and get the latest.
			avatarDrawable = null;
			updateOptionsMenu();
		}
	};
	
	private BroadcastReceiver onMembershipStatusUpdated = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateOptionsMenu();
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
					// Repeated "you are controller" events are ignored so the user is not notified
					// twice.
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
						// A numeric avatar is an index and clears any URL. Anything else is kept
						// as a URL with the Facebook avatar index.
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
					// optInt yields 0 when "id" is absent, so only an explicit -1 marks the web as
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
			queueVideoShareDialog(videoData);
		}
	};
	
	public void registerPushReceivers()
	{
		// Registered in both onCreate and onResume, and removed in onPause.
		registerReceiver(pushMessageReceiver, new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE"));
	}

	public void unregisterPushReceivers()
	{
		try
		{
			// Unregistering a receiver that is not registered throws, so pause tolerates a
			// receiver that was never registered or is already removed.
			unregisterReceiver(pushMessageReceiver);
		}
		catch(Exception e){}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		checkMessage(intent);
	}
	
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

		// Only the first matching push extra is removed from the activity's own intent, so it is
		// not seen again when the intent is re-read.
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
	
	private BroadcastReceiver pushMessageReceiver = new BasePushMessageReceiver()
	{
		@Override
		protected void onMessageReceive(final Intent intent)
		{
			try
			{
				// Push messages are only shown outside a room, where room number 0 is used.
				if(MSVDanceRoom.getInstance().getRoomNumber() == 0)
				{
					JSONObject json = new JSONObject(intent.getExtras().getString("pw_data_json_string"));
					String message = json.getString("title");

					pushDialog = new MSVAlertDialog(MSVBaseActivity.getActivity(), false);
					pushDialog.setDialogText(message);
					pushDialog.setConfirmText(MSVOasis.getInstance().getStringFromId("Phone_Feedback_OK"));
					pushDialog.show();

					// Pushes flagged "local" are not reported as received pushes.
					if(!json.optBoolean("local"))
						MSVFlurryManager.getInstance().receivePush("NewSongAvailable");
				}
			}
			catch(JSONException e){e.printStackTrace();}
		}
	};
	
	public static void checkVIPStatus()
	{
		// Check if we were a vip member and now our subscription has expired and we do not have membership.
		if (MSVPreferences.getInstance().getBoolean( "rioIsVIP" ) && !MSVPlayerState.getInstance().hasMembership())
		{
			MSVPreferences.getInstance().setBoolean("rioIsVIP", false);
			String msg = MSVOasis.getInstance().getStringFromId("Phone_Store_VIPExpired") + "\n" + MSVOasis.getInstance().getStringFromId("Phone_Store_WantToRenewVIP");
			startupPopup = new MSVConfirmationDialog(MSVBaseActivity.getActivity());
			startupPopup.setDialogText( msg );
			startupPopup.show();
			
			startupPopup.setOnConfirmListener(new View.OnClickListener() 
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
						
					MSVBaseActivity.getActivity().openTimePassPopup("Start_Reminder");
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
			
		
		// Set on both branches, including while the expiry popup is still open.
		MSVPlayerState.getInstance().setDidCheckVIPStatus( true );
	}
	
	private static void notifyChrome()
	{
		if(queuedChrome)
		{	
			queuedChrome = false;
			// Stored as 1 so tryShowChromePopup never queues this popup again.
			MSVPreferences.getInstance().setInt("hasShownPlayOnChromecast", 1);
			MSVPlayOnChromecastFragment playChromecastFrag = new MSVPlayOnChromecastFragment();
			MSVBaseActivity.createPopupFragment(playChromecastFrag, false, false, 0);
		}
		
		startupDone = true;
	}
	
	public static void onStarting()
	{
		startupDone = false;
	}
	
	public static void tryShowChromePopup()
	{
		if(MSVPreferences.getInstance().optInt("hasShownPlayOnChromecast", 0) != 1)
		{
			queuedChrome = true;
			
			// Before startup finishes, the popup only stays queued. notifyChrome shows it once the
			// VIP check is done, so the two popups never overlap.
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
		didShowTutorial = didShow;
	}
	
	public boolean didShowTutorial()
	{
		return didShowTutorial;
	}
}
