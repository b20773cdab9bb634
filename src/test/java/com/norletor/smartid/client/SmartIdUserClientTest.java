package com.norletor.smartid.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.norletor.commandservice.DeviceHost;
import com.norletor.smartregionapi.SMARTRegionManager;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import retrofit2.HttpException;

@RunWith(RobolectricTestRunner.class)
public class SmartIdUserClientTest {

    private static final String TYPE = "com.norletor.smartidlib_user_account";
    private static final int USER_10_UID = 10 * 100000 + 10001;
    private static final String ACCOUNT = "/api/account";

    private DeviceHost host;
    private AccountManager accountManager;
    private Account account;

    private void start(int uid) {
        ShadowProcess.setUid(uid);
        host = DeviceHost.start(RuntimeEnvironment.getApplication());
        accountManager = AccountManager.get(host.application);
        account = new Account("smart_user_name_" + host.server.authority(), TYPE);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void storeToken(String token, long issueTime, long expireTime) {
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, TYPE, String.format(
                "{\"token\":\"%s\",\"accountId\":null,\"issueTime\":%d,\"expireTime\":%d}",
                token, issueTime, expireTime));
    }

    private SmartIdUserClient syncClient() {
        return new SmartIdUserClient(host.application, () -> 5_000L, Schedulers.trampoline(),
                new SMARTRegionManager(host.application));
    }

    @Test
    public void signedInUserTokenAndAccountIdThroughTheAppClients() {
        start(USER_10_UID);
        String token = host.server.signIn("user-42").accessToken;
        long now = System.currentTimeMillis();
        storeToken(token, now, now + 3_600_000L);

        SmartIdUserClient client = new SmartIdUserClient(host.application);
        assertEquals(token, client.getAccessToken().blockingGet());
        assertNull(client.getDebugDisplayProperties().accountId);
        assertEquals("user-42", client.getAccountId().blockingGet());

        SmartIdClientOrProxy.DebugDisplayProperties debug = client.getDebugDisplayProperties();
        assertEquals(token, debug.token);
        assertEquals("user-42", debug.accountId);
        assertEquals(Long.toString(now), debug.issueTime);
        assertEquals(Long.toString(now + 3_600_000L), debug.expireTime);

        UserInfo info = new UserInfoClient(host.application).getUserInfoFromToken(Single.just(token)).blockingGet();
        assertEquals("user-42", info.id);
        assertEquals(2, host.server.requestCount(ACCOUNT));
        assertTrue(shadowOf(host.application).getBroadcastIntents().isEmpty());
    }

    @Test
    public void twoUnauthorizedAnswersAskForSignBackIn() {
        start(USER_10_UID);
        storeToken("not-issued", 1_000L, 9_000L);
        SmartIdUserClient client = syncClient();

        Exception fromClient = assertThrows(HttpException.class, () -> client.getAccountId().blockingGet());
        assertEquals(401, ((HttpException) fromClient).code());
        assertEquals(2, host.server.requestCount(ACCOUNT));
        assertNull(client.getDebugDisplayProperties().accountId);

        assertThrows(HttpException.class, () -> new UserInfoClient(host.application)
                .getUserInfoFromToken(Single.just("not-issued")).blockingGet());
        assertEquals(4, host.server.requestCount(ACCOUNT));

        List<Intent> prompts = shadowOf(host.application).getBroadcastIntents();
        assertEquals(2, prompts.size());
        for (Intent prompt : prompts) {
            assertEquals("com.norletor.smartsignin.SHOW_SIGN_BACK_IN", prompt.getAction());
            assertEquals("com.norletor.smartsignin", prompt.getPackage());
            assertFalse(prompt.getStringExtra("traceToken").isEmpty());
        }
        assertFalse(prompts.get(0).getStringExtra("traceToken").equals(prompts.get(1).getStringExtra("traceToken")));
    }

    @Test
    public void invalidTokenIsInvalidatedThenErrors() {
        start(USER_10_UID);
        storeToken("t", 1_000L, 1_000L);

        Exception e = assertThrows(IllegalStateException.class, () -> syncClient().getAccessToken().blockingGet());
        assertEquals("No valid token for " + account.name, e.getMessage());
        assertNull(accountManager.peekAuthToken(account, TYPE));
        assertEquals(0, host.server.requestCount(ACCOUNT));
    }

    @Test
    public void missingAccountIsAddedUnderTheIdAuthorityButNotForGuest() {
        start(0);
        shadowOf(accountManager).addAuthenticator(TYPE);
        assertThrows(IllegalStateException.class, () -> syncClient().getAccessToken().blockingGet());
        assertNull(shadowOf(accountManager).getNextAddAccountOptions());

        ShadowProcess.setUid(USER_10_UID);
        Exception e = assertThrows(RuntimeException.class, () -> syncClient().getAccessToken().blockingGet());
        assertEquals("Account not created", e.getMessage());
        assertEquals(account.name, shadowOf(accountManager).getNextAddAccountOptions().getString("authAccount"));
    }
}
