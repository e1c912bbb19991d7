package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID (not served here). The id is made once per app
 * install and kept in its preferences; a token is that id joined with the sender it is for.
 */
public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, android.os.Bundle extras) throws IOException {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
            throw new IOException("SERVICE_NOT_AVAILABLE");
        SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).apply();
        }
        // This stub builds the token locally, whereas the Play services InstanceID obtains it from
        // Google's servers.
        return id + ":" + authorizedEntity;
    }
}
