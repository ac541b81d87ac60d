/*
 * Stand-in for the Unity engine's native side of its Android video player: the event queue that
 * com.calranor.videoplayer.MediaPlayerListener posts each MediaPlayer and SurfaceTexture event to.
 * There is no engine here, so each (event queue, event) pair is kept, in order (the first
 * MAX_EVENTS between reads), until com.unity3d.player.VideoPlayerEvents.take returns and clears them.
 */
#include <jni.h>
#include <pthread.h>

#define MAX_EVENTS 1024

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* queue, event, queue, event, ... */
static jlong pairs[2 * MAX_EVENTS];
static int n_events;

JNIEXPORT void JNICALL Java_com_calranor_videoplayer_MediaPlayerListener_postMediaPlayerEvent(JNIEnv *env, jobject self, jlong eventQueue, jint event)
{
	pthread_mutex_lock(&lock);
	if (n_events < MAX_EVENTS) {
		pairs[2 * n_events] = eventQueue;
		pairs[2 * n_events + 1] = event;
		n_events++;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jlongArray JNICALL Java_com_unity3d_player_VideoPlayerEvents_take(JNIEnv *env, jclass cls)
{
	jlongArray taken;

	pthread_mutex_lock(&lock);
	taken = (*env)->NewLongArray(env, 2 * n_events);
	if (taken)
		(*env)->SetLongArrayRegion(env, taken, 0, 2 * n_events, pairs);
	n_events = 0;
	pthread_mutex_unlock(&lock);
	return taken;
}
