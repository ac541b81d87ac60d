/*
 * Checks MSVOasis, a shared instance that loads a language file for a language and country code
 * and then looks texts up by id. Each test calls loadLanguageFile before looking anything up,
 * because every lookup reads whatever the same instance loaded last.
 */
package com.calranor.dance.JustDance.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calranor.dance.JustDance.MSVApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The language file is read from the raw resources of the app as MSVApplication starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MSVOasisTest
{
	private final MSVOasis oasis = MSVOasis.getInstance();

	@Test
	public void looksUpTextsOfTheEnglishFile()
	{
		assertTrue(oasis.loadLanguageFile(MSVApplication.getContext(), "en", "US"));
		assertEquals("Join", oasis.getStringFromId("onbrd_room_join"));
		// An unknown id is shown as it is.
		assertEquals("No_Such_Text", oasis.getStringFromId("No_Such_Text"));
		// The "[seconds]" placeholder in the looked-up text is replaced by "5", giving "Closing in
		// 5...".
		assertEquals("Closing in 5...", oasis.getStringAndReplace("Pop_Up_Automatic_Dismiss", "[seconds]", "5"));
	}

	@Test
	public void aLanguageWithoutFileFallsBackToEnglish()
	{
		// An unknown language still loads successfully: the language code falls back to "en",
		// while the country code "YY" is kept as given.
		assertTrue(oasis.loadLanguageFile(MSVApplication.getContext(), "xx", "YY"));
		assertEquals("en", oasis.getLanguageCode());
		assertEquals("YY", oasis.getCountryCode());
		assertEquals("Join", oasis.getStringFromId("onbrd_room_join"));
	}

	@Test
	public void debugLanguagesShowStarsOrIds()
	{
		// The pseudo-language "*" wraps the English text in three stars on each side, and "id"
		// shows the id itself instead of any text.
		oasis.loadLanguageFile(MSVApplication.getContext(), "*", "");
		assertEquals("*** Join ***", oasis.getStringFromId("onbrd_room_join"));

		oasis.loadLanguageFile(MSVApplication.getContext(), "id", "");
		assertEquals("onbrd_room_join", oasis.getStringFromId("onbrd_room_join"));
	}

	@Test
	public void brazilianAndNorwegianAreMappedToTheirFiles()
	{
		// Clearing the log first leaves only this test's "oasis" messages, which name the file
		// each load tries: pt_BR is read as br_BR, nb_NO as no_NO, and pt_PT keeps its own name.
		ShadowLog.clear();
		oasis.loadLanguageFile(MSVApplication.getContext(), "pt", "BR");
		oasis.loadLanguageFile(MSVApplication.getContext(), "nb", "NO");
		oasis.loadLanguageFile(MSVApplication.getContext(), "pt", "PT");
		StringBuilder tried = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("oasis"))
			tried.append(item.msg).append('\n');
		assertTrue(tried.toString(), tried.toString().contains("Trying to read br_BR"));
		assertTrue(tried.toString(), tried.toString().contains("Trying to read no_NO"));
		assertTrue(tried.toString(), tried.toString().contains("Trying to read pt_PT"));
	}
}
