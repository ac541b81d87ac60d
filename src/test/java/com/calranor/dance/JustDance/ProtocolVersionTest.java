/*
 * Checks that a server reporting a protocol version one above the app's own leads to the app's
 * version popup, a closed connection and no songs. The server's version is set before launch, so
 * the app's first connection already meets the mismatch.
 */
package com.calranor.dance.JustDance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.utility.MSVOasis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A server of another protocol version: the code's version dialog shows and the app disconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolVersionTest
{
	@Test
	public void aServerOfAnotherProtocolVersionIsLeft() throws Exception
	{
		AppHarness harness = new AppHarness();
		// Adding one guarantees a mismatch whatever the app's version is.
		harness.server.setProtocolVersion(MSVGameConnection.PROTOCOL_VERSION + 1);
		harness.launch();
		harness.createDancerCard("Robin");

		String version = MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_Version");
		assertTrue(harness.idleUntil(() -> AppHarness.popupTexts().contains(version), 10000));
		// The popup can appear before the disconnect; the extra idle gives the connection time to
		// close before isOpen is checked.
		harness.idle(500);
		assertFalse(MSVGameConnection.getInstance().isOpen());
		assertEquals(0, MSVSongCollection.getInstance().songListCount());
		harness.stop();
	}
}
