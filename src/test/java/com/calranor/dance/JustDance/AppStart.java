package com.calranor.dance.JustDance;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.calranor.dance.JustDance.chromecast.CastTv;
import com.calranor.dance.JustDance.chromecast.ShadowPlayServices;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.network.MSVGameConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app from its launcher activity against the stand-in servers, as a new player
 * would (terms, then the dancer card), prints what each screen shows and writes the home screen's
 * picture to target/screens/home.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowPlayServices.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		AppHarness harness = new AppHarness();
		System.out.println("stand-in game server on " + harness.server.getHost() + ":" + harness.server.getPort()
				+ ", web server on " + harness.web.getBaseUrl());
		MSVBaseActivity activity = harness.launch();
		harness.idleUntil(() -> harness.find(R.id.tutorial_close_btn) != null, 5000);
		print("first start", activity);

		// The player accepts the terms ...
		harness.click(R.id.tutorial_close_btn);
		harness.idleUntil(() -> harness.find(R.id.create_dancercard_screen_name) != null, 5000);
		print("terms accepted", activity);

		// ... and creates a dancer card; then the app connects.
		((EditText) harness.find(R.id.create_dancercard_screen_name)).setText("Robin");
		harness.click(R.id.create_dancercard_save_button);
		harness.idleUntil(() -> MSVGameConnection.getInstance().isOpen() && MSVSongCollection.getInstance().songListCount() > 0, 20000);
		harness.idle(1000);
		print("home, connected", activity);
		System.out.println("songs:  " + MSVSongCollection.getInstance().getTracks().keySet());

		View screen = activity.getWindow().getDecorView();
		File picture = new File("target/screens/home.png");
		picture.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: " + picture.getPath());

		// A TV with the game's receiver app comes online on this machine's network (the phone
		// has Play services: ShadowPlayServices); the player plays on it.
		CastTv.add("tv-1", "Living Room TV", harness.server, 4321);
		harness.idle(1000);
		print("cast device found", activity);
		harness.click(R.id.dialog_alert_button);
		harness.click(R.id.home_play_button);
		harness.idle(500);
		print("play", activity);
		harness.click(R.id.dialog_chromecast_single_yes_button);
		harness.idleUntil(() -> MSVDanceRoom.getInstance().hasOnBoarded(), 20000);
		harness.idle(1000);
		print("playing on the TV, room " + MSVDanceRoom.getInstance().getRoomNumber(), activity);
		harness.stop();
	}

	private static void print(String step, MSVBaseActivity activity)
	{
		System.out.println("== " + step);
		System.out.println("screen: " + AppHarness.visibleTexts(activity.getWindow().getDecorView()));
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				System.out.println("popup:  " + AppHarness.visibleTexts(dialog.getWindow().getDecorView()));
	}
}
