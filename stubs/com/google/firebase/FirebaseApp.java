// Stand-in for FirebaseApp: holds the application context the Firebase stand-ins share. It is set
// by the first Firebase call that is given a context (FirebaseAnalytics.getInstance).
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** A new application (e.g. a fresh test run) replaces the previous one. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
