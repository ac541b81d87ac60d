package com.calranor.videoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.numeric.FloatConverter;

import com.calranor.jdnow.externalstorageoptimisationlib.JDNowApplication;
import com.unity3d.player.VideoPlayerEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = JDNowApplication.class)
public class MediaPlayerEventsTest
{
	@Test
	public void eventsReachTheEngineInOrder() throws Exception
	{
		long q = 0x7f3a2c1040L;
		System.loadLibrary("videoPlayerEvents");
		UnityVideoPlayer.play(q);
		// prepared, frame, buffering start and end (the lagging track posts nothing), seek complete,
		// completion; played again: the error, and no completion after it
		assertArrayEquals(new long[] { q, 4, q, 6, q, 2, q, 3, q, 5, q, 0, q, 1 }, VideoPlayerEvents.take());
	}

	@Test
	public void floatToIntTruncatesTowardZero()
	{
		assertEquals(2, FloatConverter.floatToInt(2.7f));
		assertEquals(-2, FloatConverter.floatToInt(-2.7f));
		assertEquals(0, FloatConverter.floatToInt(Float.NaN));
	}
}
