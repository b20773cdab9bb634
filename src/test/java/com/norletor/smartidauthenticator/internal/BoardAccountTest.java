package com.norletor.smartidauthenticator.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.os.Bundle;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norletor.commandservice.DeviceHost;
import com.norletor.smartidauthenticator.SmartIdBoardService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoardAccountTest {

    private static final Account BOARD = new Account("board", "com.norletor.smartidlib_board_account");
    private static final String PROVISION = "/v1/api/board/provision";

    private DeviceHost host;
    private AccountManager accountManager;

    @Before
    public void setUp() {
        host = DeviceHost.start(RuntimeEnvironment.getApplication());
        accountManager = AccountManager.get(host.application);
    }

    @After
    public void tearDown() {
        ServerClock.getInstance().setCurrentTimeMillis(System.currentTimeMillis());
        host.stop();
    }

    private IAccountAuthenticator addBoard() throws Exception {
        IAccountAuthenticator authenticator = host.bind(SmartIdBoardService.class);
        DeviceHost.addAccount(authenticator, BOARD.type, BOARD.name);
        return authenticator;
    }

    private BoardAccountData data() {
        return new BoardAccountData(host.application, accountManager, BOARD);
    }

    @Test
    public void boardTokenFromBindThroughGetAuthToken() throws Exception {
        Settings.Secure.putInt(host.application.getContentResolver(), "user_setup_complete", 0);
        assertNull(host.bind(SmartIdBoardService.class));
        Settings.Secure.putInt(host.application.getContentResolver(), "user_setup_complete", 1);

        IAccountAuthenticator authenticator = host.bind(SmartIdBoardService.class);
        Bundle added = DeviceHost.addAccount(authenticator, BOARD.type, BOARD.name);
        assertEquals(BOARD.name, added.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(BOARD, accountManager.getAccountsByType(BOARD.type)[0]);

        Bundle first = DeviceHost.getAuthToken(authenticator, BOARD);
        JsonObject token = JsonParser.parseString(first.getString(AccountManager.KEY_AUTHTOKEN)).getAsJsonObject();
        assertEquals(data().getAccountId(), token.get("accountId").getAsString());
        assertEquals(data().getKid(), token.get("kid").getAsString());
        assertTrue(token.get("privateKey").getAsString().startsWith("-----BEGIN PRIVATE KEY-----"));
        assertEquals(3600_000L, token.get("expireTime").getAsLong() - token.get("issueTime").getAsLong());
        // The credentials are stored encrypted, not as they came.
        assertNotEquals(data().getKid(), accountManager.getUserData(BOARD, "com.norletor.boardservices.prefs.creds.kId").trim());

        Bundle second = DeviceHost.getAuthToken(authenticator, BOARD);
        assertNotEquals(token.get("token").getAsString(),
                JsonParser.parseString(second.getString(AccountManager.KEY_AUTHTOKEN)).getAsJsonObject().get("token").getAsString());
        assertEquals(1, host.server.requestCount(PROVISION));
    }

    @Test
    public void expiredOrRevokedKeyIsSoftResetOnceAndInvalidAccountIsANetworkError() throws Exception {
        IAccountAuthenticator authenticator = addBoard();
        DeviceHost.getAuthToken(authenticator, BOARD);
        String accountId = data().getAccountId();
        String oldKid = data().getKid();

        host.server.expireKey(oldKid);
        Bundle renewed = DeviceHost.getAuthToken(authenticator, BOARD);
        assertNotNull(renewed.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(1, host.server.requestCount("/v1/api/board/softReset"));
        assertEquals(accountId, data().getAccountId());
        assertNotEquals(oldKid, data().getKid());

        host.server.setAccountStatusValid(accountId, false);
        Bundle refused = DeviceHost.getAuthToken(authenticator, BOARD);
        assertEquals(AccountManager.ERROR_CODE_NETWORK_ERROR, refused.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(1, host.server.requestCount("/v1/api/board/softReset"));
    }

    @Test
    public void serverTimeMoreThanThreeMinutesOffAdjustsTheClockAndRetries() throws Exception {
        long offset = 10 * 60_000L;
        host.server.setClockOffsetMillis(offset);
        IAccountAuthenticator authenticator = addBoard();

        // Provision is refused for the stale device JWT, then retried with the server's time.
        assertNotNull(DeviceHost.getAuthToken(authenticator, BOARD).getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(2, host.server.requestCount(PROVISION));
        assertEquals(offset, ServerClock.getInstance().currentTimeMillis() - System.currentTimeMillis(), 5_000);

        // The token request alone is refused, adjusted and retried once.
        host.server.setClockOffsetMillis(-offset);
        assertNotNull(DeviceHost.getAuthToken(authenticator, BOARD).getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(-offset, ServerClock.getInstance().currentTimeMillis() - System.currentTimeMillis(), 5_000);
        assertEquals(2, host.server.requestCount(PROVISION));
    }

    @Test
    public void refusedProvisionIsBadAuthenticationWithTheRawError() throws Exception {
        host.server.setProvisioningEnabled(false);
        Bundle refused = DeviceHost.getAuthToken(addBoard(), BOARD);
        assertEquals(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, refused.getInt(AccountManager.KEY_ERROR_CODE));
        assertTrue(refused.getString(AccountManager.KEY_ERROR_MESSAGE).contains("\"forbidden\""));
        assertNull(data().getAccountId());
    }
}
