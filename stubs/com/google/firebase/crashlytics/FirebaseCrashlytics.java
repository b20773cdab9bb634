package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

/**
 * Stand-in for Firebase Crashlytics, which no registry here serves: it sends nothing, and logs
 * under "FirebaseCrashlytics" what it is given.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        if (!FirebaseApp.isDefaultAppInitialized()) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "collectionEnabled=" + enabled);
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "userId=" + identifier);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }
}
