package com.calranor.dance.JustDance.dance;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/** The phone's recorder, as far as the host goes: once started it has written a clip to the output file. */
@Implements(MediaRecorder.class)
public class FilmingMediaRecorder extends ShadowMediaRecorder
{
	@Override
	@Implementation
	protected void start()
	{
		super.start();
		try (FileOutputStream out = new FileOutputStream(getOutputPath()))
		{
			out.write("recorded clip".getBytes());
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
