// Stand-in for the Unity engine's Android player: the activity the engine runs in. It makes
// itself UnityPlayer.currentActivity and goes full screen, as the engine's activity does; it
// shows no game.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onDestroy() {
		if (UnityPlayer.currentActivity == this) {
			UnityPlayer.currentActivity = null;
		}
		super.onDestroy();
	}
}
