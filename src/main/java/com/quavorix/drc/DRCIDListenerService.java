/*
 * When the instance ID token is refreshed, fetches a new GCM token for the sender id and hands it
 * to Facebook's AppEventsLogger as the push registration id.
 */
package com.quavorix.drc;

import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

public class DRCIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        try {
            // Serializes refreshes on this service object, so two refreshes don't fetch and set
            // tokens at the same time.
            synchronized (this) {
                InstanceID instanceID = InstanceID.getInstance(this);
                final String projectId = "YOUR_GCM_SENDER_ID";
                String registrationToken = instanceID.getToken(projectId, "GCM", null);

                AppEventsLogger.setPushNotificationsRegistrationId(registrationToken);
            }
        } catch (Exception e) {
            Log.e("DRC", "Failed to complete token refresh", e);
        }
    }
}
