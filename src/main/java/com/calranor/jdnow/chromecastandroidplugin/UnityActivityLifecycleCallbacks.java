/*
 * Receives activity lifecycle events and reacts only to those whose runtime class is exactly the
 * class of the activity given to the constructor. Each matching event is logged. When that
 * activity stops, cast device scanning is stopped through the CastConnectionManager singleton, and
 * when it is destroyed the cast session is terminated. Events from any other activity, including a
 * subclass of the tracked class, are ignored.
 */
package com.calranor.jdnow.chromecastandroidplugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class UnityActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private Class<? extends Activity> mUnityActivityClass;
    private static final String TAG = "LifecycleCallbacks";

    /**
     * Only the Class of the given activity is kept, not the instance, so later events are matched
     * by type and this object holds no reference to that activity.
     */
    UnityActivityLifecycleCallbacks(Activity unityPlayerActivity) {
        mUnityActivityClass = unityPlayerActivity.getClass();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Exact Class equality rather than instanceof, so a subclass of the tracked activity does
        // not match.
        if (activity.getClass() == mUnityActivityClass) {
            Log.d(TAG, "onCreate " + activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity.getClass() == mUnityActivityClass) {
            Log.d(TAG, "onActivityStarted " + activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity.getClass() == mUnityActivityClass) {
            Log.d(TAG, "onActivityResumed " + activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity.getClass() == mUnityActivityClass) {
            Log.d(TAG, "onActivityPaused " + activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity.getClass() == mUnityActivityClass) {
            Log.d(TAG, "onActivityStopped " + activity);
            // Scanning is stopped through the main-thread variant, while onActivityDestroyed below
            // calls terminateSession directly rather than its main-thread counterpart.
            CastConnectionManager.getInstance().stopScanOnMainThread();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (activity.getClass() == mUnityActivityClass) {
            Log.d(TAG, "onActivitySaveInstanceState " + activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity.getClass() == mUnityActivityClass) {
            Log.d(TAG, "onActivityDestroyed " + activity);
            CastConnectionManager.getInstance().terminateSession();
        }
    }
}
