package com.calranor.dance.JustDance.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.calranor.dance.JustDance.AppHarness;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.popups.MSVFacebookSignInFragment;
import com.calranor.dance.JustDance.popups.MSVSideMenuAdapter;
import com.calranor.dance.JustDance.utility.MSVOasis;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.GameServer;

/**
 * Sharing a dance video asks for the Facebook sign-in; the sign-in opens a session through
 * the Facebook SDK, whose login screen comes back without a login here (no network): the app says
 * so and keeps the video for later.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FacebookTest
{
	@Test
	public void shareVideoThenFailedSignIn() throws Exception
	{
		AppHarness harness = new AppHarness();
		MSVBaseActivity activity = harness.firstRun("Robin");

		// The sign-in popup of the side menu, skipped.
		Screens.tapMenu(harness, MSVSideMenuAdapter.SideMenuChild.SMC_FACEBOOK);
		assertTrue(Screens.popupPage() instanceof MSVFacebookSignInFragment);
		harness.click(R.id.fragment_facebook_sign_in_skip_button);
		assertFalse(harness.find(R.id.fragment_facebook_sign_in_button) != null);

		// The server has the recorded video; the score panel's Facebook button shows the share popup.
		String thumb = harness.web.getBaseUrl() + "/images/clip.png";
		harness.server.getPlayerByPublicId(MSVPlayerState.getInstance().getPublicID()).send(GameServer.message("videoRecAvailable")
				.put("videoUrl", harness.web.getBaseUrl() + "/video/1.mp4").put("thumbUrl", thumb)
				.put("videoServerUrl", harness.web.getBaseUrl() + "/video/upload").put("text", "My dance"));
		harness.idle(1000);
		activity.showVideoShareDialog();
		harness.idle(300);
		// Below the age requirement nothing is shared.
		MSVPlayerState.setPlayerFulfillsAgeRequirement(false);
		harness.click(R.id.share_button);
		String tooYoung = MSVOasis.getInstance().getStringFromId("Phone_Age_Req_Unavailable");
		assertTrue(AppHarness.popupTexts().contains(tooYoung));
		assertFalse(Screens.popupPage() instanceof MSVFacebookSignInFragment);
		MSVPlayerState.setPlayerFulfillsAgeRequirement(true);
		harness.click(R.id.share_button);
		assertTrue(Screens.popupPage() instanceof MSVFacebookSignInFragment);

		// Signing in: the SDK's login screen is started; it ends without a login.
		harness.click(R.id.fragment_facebook_sign_in_button);
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		harness.idle(500);
		assertTrue(AppHarness.popupTexts().contains(MSVOasis.getInstance().getStringFromId("FB_SignIn_Canceled")));
		assertFalse(MSVPlayerState.getInstance().hasFacebookProfile());
		JSONObject pending = MSVApplication.popResumeUploadData();
		assertNotNull(pending);
		assertEquals(thumb, pending.getString("thumbUrl"));
		harness.stop();
	}
}
