package com.calranor.dance.JustDance.dance;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.gear.MSVGearProviderService;
import com.calranor.dance.JustDance.rooms.RoomSteps;

import org.robolectric.shadows.SensorEventBuilder;

import standin.DanceHandlers;
import standin.Room;
import standin.RoomHandlers;
import standin.TestPhone;

/** Steps the dance tests share: joining a room, moving the phone or the watch; and a song danced with another phone. */
public final class DanceSteps
{
	private DanceSteps()
	{
	}

	/** The console opens the room; the player joins it from the home screen with its number. */
	static Room joinRoom(AppHarness h, long number)
	{
		Room room = h.server.createRoom(number);
		RoomSteps.joinByNumber(h, room);
		return room;
	}

	/**
	 * The player joins room 4321, a second phone with this name joins it too, and both dance
	 * NeonSteps until the console ends it: the player sees the results. Returns the second phone.
	 */
	public static TestPhone danceWith(AppHarness h, String name) throws Exception
	{
		Room room = joinRoom(h, 4321);
		TestPhone other = new TestPhone(h.server, name);
		other.send("joinRoom", "roomID", room.getNumber());
		other.await("joinRoom");
		RoomHandlers.of(h.server).selectSong(room.getController(), "NeonSteps");
		h.idleUntil(() -> RoomSteps.showing("MSVCoachSelectionFragment"), 10000);
		DanceHandlers.of(h.server).startSong(room);
		h.idleUntil(() -> RoomSteps.showing("MSVDanceFragment"), 5000);
		DanceHandlers.of(h.server).endSong(room);
		if (!h.idleUntil(() -> RoomSteps.showing("MSVScoreResultsFragment"), 5000))
			throw new AssertionError("no results after the song");
		return other;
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
