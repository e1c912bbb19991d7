/*
 * Tests three Play services parts: the registration service that fetches a push token and
 * broadcasts it, the ID listener that refreshes the token, and the GCM listener that turns push
 * messages into notifications. Play services is present only after DRCStart.installPlayServices or
 * DRCStart.launch, so the tests check the missing case first. Expected tokens come from InstanceID
 * itself, and they stay the same because its id is kept in preferences.
 */
package com.quavorix.drc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.iid.InstanceID;
import com.quavorix.drc.host.DRCStart;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static String token() throws Exception {
        // The token is the stored id joined to the sender, so a match with this value also checks
        // that "YOUR_GCM_SENDER_ID" is the sender asked for.
        return InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
    }

    @Test
    public void registrationBroadcastsTokenOrError() throws Exception {
        final List<Intent> broadcasts = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter(DRCRegistrationIntentService.REGISTRATION_SUCCESS);
        filter.addAction(DRCRegistrationIntentService.REGISTRATION_ERROR);
        // LocalBroadcastManager delivers on the main looper, hence the idle before the asserts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The run before installPlayServices must broadcast an error, and the run after it a
        // success with the token under TOKEN.
        Robolectric.buildIntentService(DRCRegistrationIntentService.class, new Intent()).create().handleIntent();
        DRCStart.installPlayServices();
        Robolectric.buildIntentService(DRCRegistrationIntentService.class, new Intent()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DRCRegistrationIntentService.REGISTRATION_ERROR, broadcasts.get(0).getAction());
        assertEquals(DRCRegistrationIntentService.REGISTRATION_SUCCESS, broadcasts.get(1).getAction());
        assertEquals(token(), broadcasts.get(1).getStringExtra("TOKEN"));
    }

    @Test
    public void tokenRefreshReachesFacebookAndFailureIsLogged() throws Exception {
        // Before the launch, the refresh finds no Play services and must log the failure. After
        // the launch, the token must reach AppEventsLogger, where it is read back by reflection.
        Robolectric.buildService(DRCIDListenerService.class).create().startCommand(0, 1);
        assertTrue(Logged.contains("DRC", "Failed to complete token refresh"));

        DRCStart.launch(null);
        Robolectric.buildService(DRCIDListenerService.class).create().startCommand(0, 2);
        assertEquals(token(), ReflectionHelpers.callStaticMethod(AppEventsLogger.class, "getPushNotificationsRegistrationId"));
    }

    private void receive(Bundle data) {
        // GcmListenerService.onStartCommand passes the extras, without "from", to
        // onMessageReceived.
        Robolectric.buildService(DRCGcmListenerService.class, new Intent().putExtras(data)).create().startCommand(0, 1);
    }

    @Test
    public void pushMessagePostsNotification123ThatOpensDRCActivity() {
        Bundle data = new Bundle();
        data.putString("title", "Gig");
        data.putString("body", "Tonight at eight");
        receive(data);
        Notification notification = shadowOf(notifications).getNotification(123);
        assertEquals("Gig", shadowOf(notification).getContentTitle());
        assertEquals("Tonight at eight", shadowOf(notification).getContentText());
        assertEquals(R.mipmap.ic_notification, notification.getSmallIcon().getResId());

        // An empty message reuses id 123, so the count stays at 1 and the first notification is
        // replaced with fallback text.
        receive(new Bundle());
        assertEquals(1, shadowOf(notifications).size());
        notification = shadowOf(notifications).getNotification(123);
        assertEquals("", shadowOf(notification).getContentTitle());
        assertEquals("Hello world", shadowOf(notification).getContentText());
        // A tap opens DRCActivity with a "push" bundle extra, which is empty for this empty
        // message.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DRCActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBundleExtra("push").isEmpty());
    }

    @Test
    public void cardPayloadGoesToFacebookNotifications() {
        Bundle data = new Bundle();
        data.putString("fb_push_card", "Two for one");
        receive(data);
        // NotificationsManager posts under its own id, so id 123 stays empty and the only
        // notification is its one. That notification's intent holds the card text because
        // presentNotification copies the payload into it.
        assertNull(shadowOf(notifications).getNotification(123));
        Intent opens = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(DRCActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Two for one", opens.getStringExtra("fb_push_card"));
    }
}
