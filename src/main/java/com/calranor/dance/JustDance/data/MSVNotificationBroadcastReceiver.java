/*
 * Turns a broadcast that carries a message extra into a system notification that opens
 * MSVBaseActivity when tapped; broadcasts without that extra are ignored.
 */
package com.calranor.dance.JustDance.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.utility.Log;

public class MSVNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	final String message = intent.getStringExtra("message");
        Log.i("NOTIF","Received local notification intent");
        if(message != null) {
        	final String applicationName = context.getResources().getString(R.string.app_name);
        	final Intent reIntent = new Intent(context, MSVBaseActivity.class);
            // Needed to start an activity from outside an activity context, such as this receiver.
            reIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras each time.
            PendingIntent pIntent = PendingIntent.getActivity(context,
            		0,
            		reIntent,
            		PendingIntent.FLAG_UPDATE_CURRENT);
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            		.setSmallIcon(R.drawable.ic_notification)
            		.setContentTitle(applicationName)
            		.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            		.setContentText(message);
            builder.setContentIntent(pIntent);
            final Notification notif = builder.build();
            notif.defaults |= Notification.DEFAULT_SOUND;
            notif.defaults |= Notification.DEFAULT_VIBRATE;
            // The current time serves as the id, so each notification usually gets its own id and
            // is added instead of replacing the previous one.
            nManager.notify((int)System.currentTimeMillis(), notif);
            
        }
    }
}
