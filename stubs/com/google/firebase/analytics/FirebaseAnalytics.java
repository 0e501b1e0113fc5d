// Stand-in for FirebaseAnalytics: the analytics service is not part of this build, so nothing is
// recorded. Getting the instance registers the application context with FirebaseApp.
package com.google.firebase.analytics;

import android.content.Context;

import com.google.firebase.FirebaseApp;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        FirebaseApp.initializeApp(context);
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
