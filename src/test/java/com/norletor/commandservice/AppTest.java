package com.norletor.commandservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.kappiq.shareusagedata.BoardConfiguration;

import io.reactivex.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static List<String> crashReporting() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void crashReportingFollowsTheUsageSharingSetting() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals(app, App.self());
        List<String> enabled = crashReporting();
        assertEquals("collectionEnabled=true", enabled.get(0));
        assertTrue(enabled.contains("userId=" + BoardConfiguration.getHashedBuildNumber(app)));
        assertTrue(enabled.contains("boardConfiguration=No module"));
        assertTrue(enabled.contains("deviceType=" + android.os.Build.BOARD));

        ShadowLog.clear();
        Settings.Global.putInt(app.getContentResolver(), AdvancedSettings.SHARE_DATA_USAGE, 0);
        app.onCreate();
        assertEquals(List.of("collectionEnabled=false"), crashReporting());
    }

    @Test
    public void rxJavaErrorWithNoSubscriberIsLoggedAndDoesNotEndTheProcess() {
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> uncaught.set(error));
        try {
            Single.error(new IOException("lost")).subscribe(value -> { });
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(previous);
        }
        assertEquals(null, uncaught.get());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("java.io.IOException: lost")));
    }
}
