package com.norletor.userserviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.os.Looper;

import com.norletor.commandservice.DeviceHost;
import com.norletor.userservice.UserEntitlement;

import io.reactivex.Single;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntitlementProviderTest {

    private DeviceHost host;

    @Before
    public void setUp() {
        host = DeviceHost.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static String entitlementOf(Single<UserEntitlementState> state) {
        return state.timeout(10, TimeUnit.SECONDS).blockingGet().getUserEntitlement().getEntitlement();
    }

    @Test
    public void entitlementFromBoundUserService() {
        host.userService.setEntitlement(new UserEntitlement("premium"));
        Single<UserEntitlementState> state = new EntitlementProvider(host.application).getEntitlement();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("premium", entitlementOf(state));
    }

    @Test
    public void failureBeforeAnyStateEndsGetEntitlementWithIt() {
        host.userService.setFailureCode(500);
        Single<UserEntitlementState> state = new EntitlementProvider(host.application).getEntitlement();
        shadowOf(Looper.getMainLooper()).idle();

        state.test().awaitDone(10, TimeUnit.SECONDS).assertError(error -> error.getMessage().contains("500"));
    }

    @Test
    public void droppedConnectionIsReboundAndDisconnectUnbinds() {
        EntitlementProvider provider = new EntitlementProvider(host.application);
        shadowOf(Looper.getMainLooper()).idle();
        ServiceConnection connection = shadowOf(host.application).getBoundServiceConnections().get(0);

        connection.onServiceDisconnected(DeviceHost.USER_SERVICE);
        host.userService.setEntitlement(new UserEntitlement("premium"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the rebound connection can answer: the dropped one was published as no service.
        assertEquals("premium", entitlementOf(provider.getEntitlement()));

        provider.disconnect(host.application);
        assertTrue(shadowOf(host.application).getBoundServiceConnections().isEmpty());
        assertTrue(shadowOf(host.application).getUnboundServiceConnections().contains(connection));
    }
}
