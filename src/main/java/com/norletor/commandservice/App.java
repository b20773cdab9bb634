/*
 * Application subclass that, at process start, plants a debug Timber tree, sends RxJava errors to
 * that log, then initializes Firebase and turns Crashlytics collection on or off according to the
 * share-data-usage setting. The constructor stores the instance statically so self() can reach it.
 */
package com.norletor.commandservice;

import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norletor.commonframework.SMARTPersistenceStorage;
import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.kappiq.analytics.MixPanelFormatter;
import com.norletor.kappiq.shareusagedata.BoardConfiguration;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import timber.log.Timber;

public class App extends MultiDexApplication {

    private static App sSelf;

    public App() {
        sSelf = this;
    }

    /**
     * Returns null if called before the framework constructs the application.
     */
    public static App self() {
        return sSelf;
    }

    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        // A global handler keeps undeliverable Rx errors from reaching the thread's
        // uncaught-exception handler; they are only logged.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Timber.e(throwable);
            }
        });
        initReporting();
    }

    private void initReporting() {
        try {
            Timber.d("Initializing default FirebaseApp");
            // Must run before the FirebaseCrashlytics.getInstance calls below.
            FirebaseApp.initializeApp(this);
            if (AdvancedSettings.isShareDataUsageEnabled(this, true)) {
                Timber.d("Enabling Crashlytics");
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.setCrashlyticsCollectionEnabled(true);
                crashlytics.setUserId(BoardConfiguration.getHashedBuildNumber(getApplicationContext()));
                crashlytics.setCustomKey("boardConfiguration", MixPanelFormatter.formatModuleType(SMARTPersistenceStorage.getModuleType(this)));
                // For example, Build.TYPE "user" yields "userBuild".
                crashlytics.setCustomKey("buildType", Build.TYPE + "Build");
                crashlytics.setCustomKey("deviceType", Build.BOARD);
                Timber.d("Crashlytics was initialized for CommandService");
            } else {
                Timber.d("Crashlytics was not initialized for CommandService - Disabling Crashlytics");
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
            }
        } catch (Exception e) {
            Timber.e(e, "initCrashReporting failed");
        }
    }
}
