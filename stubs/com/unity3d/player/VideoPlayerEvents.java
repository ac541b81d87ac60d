// Stand-in for the Unity engine's video player event queue, read from Java: the native library
// "videoPlayerEvents" (stubs/jni/videoPlayerEvents.c) keeps the events MediaPlayerListener posts.
package com.unity3d.player;

public class VideoPlayerEvents {

	/**
	 * The (event queue, event) pairs posted since the last call, oldest first, as
	 * { queue, event, queue, event, ... }; they are cleared. The library must be loaded.
	 */
	public static native long[] take();
}
