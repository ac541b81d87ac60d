package com.calranor.dance.JustDance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.gear.MSVGearAppService;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.GameServer;
import standin.WebServer;

/**
 * Does the host's part for the start and the tests: starts the stand-in servers on loopback, points
 * the app's server and port settings at them, builds the activity and runs its main looper.
 */
public class AppHarness
{
	public final WebServer web;
	public final GameServer server;
	public ActivityController<MSVBaseActivity> controller;
	private static Canvas frame;
	private static long lastFrame = Long.MIN_VALUE / 2;

	public AppHarness() throws Exception
	{
		// Frames follow the clock that idle() moves, instead of moving it themselves: an endless
		// animation would otherwise keep the looper busy for ever.
		ShadowChoreographer.setPaused(true);
		web = new WebServer();
		web.start();
		server = new GameServer(web);
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(IInAppBillingService.StandIn.bindIntent(),
				IInAppBillingService.StandIn.COMPONENT, IInAppBillingService.StandIn.binder());
		// The app's own watch service, as Android would create it for a bind.
		Intent gearIntent = new Intent(app, MSVGearAppService.class);
		IBinder gearBinder = Robolectric.setupService(MSVGearAppService.class).onBind(gearIntent);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MSVGearAppService.class), gearBinder);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** Creates the activity, sets the server settings (the app writes its release host on create) and starts it. */
	public MSVBaseActivity launch()
	{
		controller = Robolectric.buildActivity(MSVBaseActivity.class).create();
		pointAtServers();
		controller.start().resume().visible();
		idle(200);
		return controller.get();
	}

	/**
	 * Starts the app as a new player: accepts the terms, creates the dancer card with this name and
	 * runs until the app is connected and has the song list.
	 */
	public MSVBaseActivity firstRun(String playerName)
	{
		MSVBaseActivity activity = launch();
		createDancerCard(playerName);
		if (!idleUntil(() -> MSVGameConnection.getInstance().isOpen() && MSVSongCollection.getInstance().songListCount() > 0, 20000))
			throw new AssertionError("the app did not connect and load the songs");
		idle(500);
		return activity;
	}

	/** On the first start: accepts the terms and saves a dancer card with this name, which connects. */
	public void createDancerCard(String playerName)
	{
		idleUntil(() -> find(R.id.tutorial_close_btn) != null, 5000);
		click(R.id.tutorial_close_btn);
		idleUntil(() -> find(R.id.create_dancercard_screen_name) != null, 5000);
		((EditText) find(R.id.create_dancercard_screen_name)).setText(playerName);
		click(R.id.create_dancercard_save_button);
	}

	/** The texts of the popups shown now. */
	public static List<String> popupTexts()
	{
		List<String> texts = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				texts.addAll(visibleTexts(dialog.getWindow().getDecorView()));
		return texts;
	}

	public void pointAtServers()
	{
		MSVPreferences.getInstance().setString("server", server.getHost());
		MSVPreferences.getInstance().setString("port", String.valueOf(server.getPort()));
	}

	public void stop()
	{
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop();
		web.stop();
	}

	/** Runs the main looper for about ms milliseconds, letting network threads answer. */
	public void idle(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		do
			step();
		while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the condition holds; false after timeoutMs. */
	public boolean idleUntil(BooleanSupplier condition, long timeoutMs)
	{
		return runUntil(condition, timeoutMs);
	}

	/** As idleUntil, for steps that hold no harness. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end)
		{
			step();
			if (condition.getAsBoolean())
				return true;
		}
		return false;
	}

	/** Lets 10 ms of the app's clock pass, draws the screen's frame, then gives other threads a moment. */
	private static void step()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		drawFrame();
		sleep(5);
	}

	/**
	 * Draws the current screen as the host's frames would (the host here draws none), at the
	 * looper's time so that view animations and scrolling advance; at most one frame per 16 ms of
	 * the app's clock.
	 */
	private static void drawFrame()
	{
		View screen = MSVBaseActivity.getActivity() == null ? null : MSVBaseActivity.getActivity().getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		if (screen == null || screen.getWidth() == 0 || screen.getHeight() == 0 || now - lastFrame < 16)
			return;
		try
		{
			Field attachInfo = View.class.getDeclaredField("mAttachInfo");
			attachInfo.setAccessible(true);
			Object info = attachInfo.get(screen);
			if (info == null)
				return;
			Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
			drawingTime.setAccessible(true);
			drawingTime.setLong(info, now);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		if (frame == null || frame.getWidth() != screen.getWidth() || frame.getHeight() != screen.getHeight())
			frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		lastFrame = now;
		screen.draw(frame);
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** The view with this id in the activity or in a shown popup; null if there is none. */
	public View find(int id)
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			View view = dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(id) : null;
			if (view != null && view.isShown())
				return view;
		}
		return controller.get().findViewById(id);
	}

	/** Taps the view with this id, as the player would. */
	public void click(int id)
	{
		View view = find(id);
		if (view == null)
			throw new AssertionError("no view " + controller.get().getResources().getResourceEntryName(id));
		view.performClick();
		idle(100);
	}

	/** The texts of the shown views of a view tree, in drawing order. */
	public static List<String> visibleTexts(View root)
	{
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
		{
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				texts.add(text.toString().trim());
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), texts);
		}
	}
}
