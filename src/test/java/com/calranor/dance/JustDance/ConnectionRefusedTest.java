/*
 * Checks that a refused connection shows the app's connection-error popup with no songs loaded,
 * and that the popup's button then connects and loads songs. The port preference is written after
 * launch but before the dancer card is created, and the harness is pointed at the servers only
 * before the retry.
 */
package com.calranor.dance.JustDance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/**
 * No game server on the port: the code's connection error shows, and its reconnect button
 * connects once the server is there.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRefusedTest
{
	@Test
	public void aRefusedConnectionShowsTheErrorAndReconnects() throws Exception
	{
		AppHarness harness = new AppHarness();
		harness.launch();
		// Port 0 lets the system choose a free port; closing the socket at once leaves a port
		// number that nothing is listening on.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		MSVPreferences.getInstance().setString("port", String.valueOf(closed.getLocalPort()));

		harness.createDancerCard("Robin");
		// The text is looked up by its string id, so the check follows whatever text that id
		// holds.
		String error = MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_ConnectionError");
		assertTrue(harness.idleUntil(() -> AppHarness.popupTexts().contains(error), 10000));
		// With no connection, no song list has arrived, so the count is still zero.
		assertEquals(0, MSVSongCollection.getInstance().songListCount());

		harness.pointAtServers();
		// This must come after pointAtServers, or the retry would go to the closed port again.
		harness.click(R.id.dialog_alert_button);
		// The retry must both open the connection and receive a non-empty song list, so the limit
		// here is longer than the one for the error.
		assertTrue(harness.idleUntil(() -> MSVGameConnection.getInstance().isOpen() && MSVSongCollection.getInstance().songListCount() > 0, 20000));
		harness.stop();
	}
}
