package com.norletor.smartid.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norletor.commandservice.DeviceHost;

import io.reactivex.observers.TestObserver;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartIdFeatureClientAPITest {

    private static final String FEATURE = "dark_mode";
    private static final String UNKNOWN = "Unknown feature: missing";
    private static final String UNBOUND = "Unable to bind to id feature service";

    private DeviceHost host;

    @Before
    public void setUp() {
        host = DeviceHost.start(RuntimeEnvironment.getApplication());
        host.featureService.setFeatureEnabled(FEATURE, true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private SmartIdFeatureClientAPI boundClient() {
        SmartIdFeatureClientAPI client = new SmartIdFeatureClientAPI(host.application);
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    @Test
    public void featureFlagsFromBoundService() {
        SmartIdFeatureClientAPI client = boundClient();
        assertTrue(client.pullFeatures().blockingAwait(10, TimeUnit.SECONDS));
        assertTrue(client.getFeatureEnabled(FEATURE).timeout(10, TimeUnit.SECONDS).blockingGet());

        TestObserver<Boolean> changes = client.observeFeatureEnabled(FEATURE).test();
        changes.awaitCount(1);
        host.featureService.setFeatureEnabled(FEATURE, false);
        changes.awaitCount(2);
        changes.assertValues(true, false);
        changes.dispose();
    }

    @Test
    public void disposingObserverReleasesServiceObserver() {
        TestObserver<Boolean> observer = boundClient().observeFeatureEnabled(FEATURE).test();
        observer.awaitCount(1);
        assertEquals(1, host.featureService.observerCount(FEATURE));

        observer.dispose();
        assertEquals(0, host.featureService.observerCount(FEATURE));
    }

    @Test
    public void serviceErrorsAndFailedBindReachSubscribers() {
        SmartIdFeatureClientAPI client = boundClient();
        client.getFeatureEnabled("missing").test().awaitDone(10, TimeUnit.SECONDS).assertErrorMessage(UNKNOWN);
        client.observeFeatureEnabled("missing").test().awaitDone(10, TimeUnit.SECONDS).assertErrorMessage(UNKNOWN);

        shadowOf(host.application).declareComponentUnbindable(SmartIdFeatureService.SERVICE_INTENT.getComponent());
        SmartIdFeatureClientAPI unbound = new SmartIdFeatureClientAPI(host.application);
        unbound.pullFeatures().test().awaitDone(10, TimeUnit.SECONDS).assertErrorMessage(UNBOUND);
        unbound.getFeatureEnabled(FEATURE).test().awaitDone(10, TimeUnit.SECONDS).assertErrorMessage(UNBOUND);
        unbound.observeFeatureEnabled(FEATURE).test().awaitDone(10, TimeUnit.SECONDS).assertErrorMessage(UNBOUND);
    }
}
