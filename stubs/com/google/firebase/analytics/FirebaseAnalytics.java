/** Stand-in for Firebase Analytics: logEvent writes the event and its params to Logcat (tag "FirebaseAnalytics"). */
package com.google.firebase.analytics;

import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "logEvent " + name + " " + params);
    }

    public static class Param {
        public static final String CURRENCY = "currency";
        public static final String VALUE = "value";
    }

    public static class Event {
        public static final String PURCHASE = "purchase";
    }
}
