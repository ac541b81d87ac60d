package com.calranor.dance.JustDance.dance;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.carousel.MSVCarouselItemView;
import com.calranor.dance.JustDance.gear.MSVGearProviderService;
import com.calranor.dance.JustDance.utility.Views;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.SensorEventBuilder;

import standin.Room;

/** Steps the dance tests share: joining a room, picking a song, moving the phone or the watch. */
final class DanceSteps
{
	private DanceSteps()
	{
	}

	/** The console opens the room; the player joins it from the home screen with its number. */
	static Room joinRoom(AppHarness h, long number)
	{
		Room room = h.server.createRoom(number);
		h.click(R.id.home_play_button);
		h.idleUntil(() -> h.find(R.id.onboarding_join_button) != null, 5000);
		h.click(R.id.onboarding_join_button);
		h.click(R.id.onboarding_enter_dance_room_button_layout);
		View pad = h.find(R.id.onboarding_room_keypad);
		for (char c : String.valueOf(number).toCharArray())
			pad.findViewWithTag(String.valueOf(c)).performClick();
		h.click(R.id.onboarding_keypad_join);
		if (!h.idleUntil(() -> room.size() == 1, 5000))
			throw new AssertionError("the player did not join room " + number);
		h.idle(500);
		return room;
	}

	/**
	 * As h.idleUntil, drawing the screen after each step as the host's frames would (the song rows
	 * scroll while they are drawn).
	 */
	static boolean drawUntil(AppHarness h, BooleanSupplier condition, long timeoutMs)
	{
		View screen = h.controller.get().getWindow().getDecorView();
		Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end)
		{
			h.idle(20);
			try
			{
				Field attachInfo = View.class.getDeclaredField("mAttachInfo");
				attachInfo.setAccessible(true);
				Object info = attachInfo.get(screen);
				Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
				drawingTime.setAccessible(true);
				drawingTime.setLong(info, SystemClock.uptimeMillis());
			}
			catch (ReflectiveOperationException e)
			{
				throw new AssertionError(e);
			}
			screen.draw(frame);
			if (condition.getAsBoolean())
				return true;
		}
		return false;
	}

	/** The finger drags the song's cover to the middle of its row (unless it is there), then taps it. */
	static void pickSong(AppHarness h, String song)
	{
		for (int moves : new int[] { 10, 0 })
		{
			View cover = null;
			for (MSVCarouselItemView view : Views.find((ViewGroup) h.controller.get().getWindow().getDecorView(), MSVCarouselItemView.class))
				if (view.isShown() && view.getTrack() != null && song.equals(view.getTrack().getSongIdent()))
					cover = view;
			if (cover == null)
				throw new AssertionError("no cover of " + song);
			View row = (View) cover.getParent();
			float x = cover.getLeft() + cover.getWidth() / 2f, y = cover.getTop() + cover.getHeight() / 2f;
			if (moves > 0 && Math.abs(row.getWidth() / 2f - x) < cover.getWidth() / 2f)
				continue;
			float step = moves == 0 ? 0 : (row.getWidth() / 2f - x) / moves;
			long now = SystemClock.uptimeMillis();
			row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= moves; i++)
				row.dispatchTouchEvent(MotionEvent.obtain(now, now + 100 * i, MotionEvent.ACTION_MOVE, x + step * i, y, 0));
			row.dispatchTouchEvent(MotionEvent.obtain(now, now + 100 * moves + 50, MotionEvent.ACTION_UP, x + step * moves, y, 0));
			drawUntil(h, () -> false, 800);
		}
	}

	static boolean showing(String fragment)
	{
		return fragment.equals(MSVBaseActivity.getCurrentFragmentName());
	}

	/**
	 * Holds the phone for ms: dancing, its accelerometer swings between 0.4 g and 1.6 g about 50
	 * times a second; still, it reads a steady 1 g.
	 */
	static void move(AppHarness h, long ms, boolean dancing)
	{
		move(h, ms, dancing, null);
	}

	/**
	 * As move(h, ms, dancing); when watch is not null, the watch on the wrist sends its motion as
	 * well (in thousandths of g, half as often), dancing or still.
	 */
	static void move(AppHarness h, long ms, boolean dancing, Boolean watch)
	{
		SensorManager sensors = (SensorManager) h.controller.get().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		long end = System.currentTimeMillis() + ms;
		for (int n = 0; System.currentTimeMillis() < end; n++)
		{
			float swing = 1 + 0.6f * (float) Math.sin(n * 0.7);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.81f * (dancing ? swing : 1), 0 }).build());
			if (watch != null && n % 2 == 0)
				MSVGearProviderService.watchSends("{\"action\":\"motion\",\"x\":0,\"y\":" + (int) (-1000 * (watch ? swing : 1)) + ",\"z\":0}");
			h.idle(20);
		}
	}

	/** Moves the phone (dancing or still) until the song, started at start (ms), has played songMs. */
	static void moveUntil(AppHarness h, long start, long songMs, boolean dancing)
	{
		move(h, start + songMs - System.currentTimeMillis(), dancing);
	}
}
