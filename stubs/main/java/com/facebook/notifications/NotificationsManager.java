package com.facebook.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Facebook In-App Notifications (an ad service, not served here). A card payload is
 * a push bundle holding the card's text under "fb_push_card"; its notification opens the given
 * intent with the payload, and the opened activity presents the card as a plain dialog.
 */
public class NotificationsManager {
    private static final String CARD_KEY = "fb_push_card";
    private static final int NOTIFICATION_ID = 0xFB;

    public static boolean canPresentCard(Bundle payload) {
        return payload != null && payload.containsKey(CARD_KEY);
    }

    public static void presentNotification(Context context, Bundle payload, Intent intent) {
        intent.putExtras(payload);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentText(payload.getString(CARD_KEY))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    public static boolean presentCardFromNotification(Activity activity) {
        Bundle payload = activity.getIntent().getExtras();
        if (!canPresentCard(payload))
            return false;
        // This stub shows the card text as a plain AlertDialog, whereas the Facebook library
        // presents the card in its own card activity.
        new AlertDialog.Builder(activity)
                .setMessage(payload.getString(CARD_KEY))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
