package com.localytics.android;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Localytics analytics SDK (an analytics service, not served here): each call
 * logs what it received under the tag "Localytics".
 */
public class Localytics {
    private static final String TAG = "Localytics";

    public static void setCustomerId(String customerId) {
        // Every call here only logs, whereas the Localytics SDK records what it receives and
        // uploads it.
        Log.i(TAG, "setCustomerId " + customerId);
    }

    public static void setCustomerFullName(String fullName) {
        Log.i(TAG, "setCustomerFullName " + fullName);
    }

    public static void setCustomerEmail(String email) {
        Log.i(TAG, "setCustomerEmail " + email);
    }

    public static void tagEvent(String event, Map<String, String> attributes, long customerValueIncrease) {
        Log.i(TAG, "tagEvent " + event + " " + attributes + " " + customerValueIncrease);
    }

    public static void tagScreen(String screen) {
        Log.i(TAG, "tagScreen " + screen);
    }
}
