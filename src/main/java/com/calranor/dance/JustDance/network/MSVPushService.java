package com.calranor.dance.JustDance.network;

import android.app.IntentService;
import android.content.Intent;

import com.calranor.dance.JustDance.data.MSVNotificationBroadcastReceiver;

/**
 * Shows a push message handed on by MSVPushBroadcastReceiver, then releases its wake lock. The
 * message text comes in the "message" extra, as for the local notifications.
 */
public class MSVPushService extends IntentService {

    public MSVPushService() {
        super("MSVPushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new MSVNotificationBroadcastReceiver().onReceive(this, intent);
        MSVPushBroadcastReceiver.completeWakefulIntent(intent);
    }
}
