/*
 * Shows a notification for each received push message. If the Facebook notifications library can
 * present the payload as a card, it takes over and targets DRCActivity. Otherwise a plain
 * notification is built from "title" and "body". Tapping it opens DRCActivity with the whole
 * payload under the "push" extra, which DRCActivity.onCreate logs as a push open.
 */
package com.quavorix.drc;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.facebook.notifications.NotificationsManager;
import com.google.android.gms.gcm.GcmListenerService;

public class DRCGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (NotificationsManager.canPresentCard(data)) {
            NotificationsManager.presentNotification(this, data, new Intent(getApplicationContext(), DRCActivity.class));
        } else {
            Context context = getApplicationContext();
            // The VIEW action and the "push" bundle are what DRCActivity reads from its launching
            // intent.
            Intent thisAppIntent = new Intent(context, DRCActivity.class).setAction(Intent.ACTION_VIEW).putExtra("push", data);
            String title = data.getString("title");
            String body = data.getString("body");
            // A missing title becomes "" and a missing body becomes "Hello world". The
            // notification is removed when tapped.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setContentTitle(title == null ? "" : title)
                            .setContentText(body == null ? "Hello world" : body)
                            .setAutoCancel(true)
                            .setContentIntent(PendingIntent.getActivity(context, 0, thisAppIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 123 and request code 0 with FLAG_UPDATE_CURRENT mean that each new
            // message replaces the previous notification and its pending intent extras.
            mNotificationManager.notify(123, mBuilder.build());
        }
    }
}
