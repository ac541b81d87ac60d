/*
 * Callbacks for activity start, stop, results, new intents and destroy; results and destroy
 * receive the proxy activity, and a shared default instance is exposed.
 */
package com.dralanix.uniwebview;

import android.content.Intent;

public interface ActivityEventListener {

    public static final DEFAULT Default = DEFAULT.INSTANCE;

    public void onStart();

    public void onStop();

    public void onActivityResult(UniWebViewProxyActivity activityHolder, int requestCode, int resultCode, Intent data);

    public void onNewIntent(Intent data);

    public void onDestroy(UniWebViewProxyActivity activityHolder);
}
