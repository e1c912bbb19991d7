/*
 * Fetches a GCM token on the IntentService worker thread; DRCActivity.onCreate starts it when Play
 * services are available. The outcome goes out as a local broadcast: REGISTRATION_SUCCESS with the
 * token under "TOKEN", or REGISTRATION_ERROR with no extras.
 */
package com.quavorix.drc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

public class DRCRegistrationIntentService extends IntentService {
    public static final String REGISTRATION_SUCCESS = "RegistrationSuccess";
    public static final String REGISTRATION_ERROR = "RegistrationError";

    public DRCRegistrationIntentService() {
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent registrationComplete;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            final String projectId = "YOUR_GCM_SENDER_ID";
            String token = instanceID.getToken(projectId, "GCM", null);

            registrationComplete = new Intent(REGISTRATION_SUCCESS);
            registrationComplete.putExtra("TOKEN", token);
        } catch (Exception e) {
            Log.w("DRC", "Registration error: " + e.getMessage());
            registrationComplete = new Intent(REGISTRATION_ERROR);
        }
        // Sent in both cases, so a listener always gets exactly one broadcast per handled intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
