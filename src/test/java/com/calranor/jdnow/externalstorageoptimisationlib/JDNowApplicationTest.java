/*
 * Checks that JDNowApplication.onCreate deletes the "dlc" and "avatars" folders under the files
 * directory, together with their contents, and leaves a top-level file in place. The test calls
 * onCreate a second time by hand, after the files are written, in the way a new process start
 * would.
 */
package com.calranor.jdnow.externalstorageoptimisationlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@Config(application = JDNowApplication.class)
public class JDNowApplicationTest
{
	/** A process start removes the downloaded songs and avatars and leaves the other files. */
	@Test
	public void startClearsSongAndAvatarFolders() throws Exception
	{
		JDNowApplication app = (JDNowApplication) RuntimeEnvironment.getApplication();
		File files = app.getFilesDir();
		write(new File(files, "dlc/song1/bundle.bin"));
		write(new File(files, "avatars/12.png"));
		write(new File(files, "settings.json"));

		app.onCreate();

		assertFalse(new File(files, "dlc").exists());
		assertFalse(new File(files, "avatars").exists());
		assertTrue(new File(files, "settings.json").exists());
	}

	/**
	 * Creates any missing parent folders, so nested paths such as dlc/song1 exist before the text
	 * "data" is written.
	 */
	private static void write(File file) throws Exception
	{
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write("data");
		out.close();
	}
}
