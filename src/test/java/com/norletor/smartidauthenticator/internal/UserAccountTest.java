package com.norletor.smartidauthenticator.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.JsonParser;
import com.norletor.commandservice.DeviceHost;
import com.norletor.smartidauthenticator.SmartIdUserService;
import com.norletor.standins.SmartIdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

    private static final Account USER = new Account("user", "com.norletor.smartidlib_user_account");
    private static final String TOKEN = "/api/oauth2/token";

    private DeviceHost host;
    private SmartIdServer.Board board;

    @Before
    public void setUp() {
        host = DeviceHost.start(RuntimeEnvironment.getApplication());
        board = host.server.provisionBoard("board-serial");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Bundle options(String refreshToken, long issued) {
        Bundle options = new Bundle();
        options.putString("accessToken", "access-" + issued);
        options.putString("refreshToken", refreshToken);
        options.putLong("issued", issued);
        options.putLong("expires", issued + 3_600_000L);
        options.putString("scope", "client");
        options.putString("boardAccountId", board.accountId);
        options.putString("boardKId", board.kid);
        options.putString("boardPrivateKey", board.privateKeyPem);
        return options;
    }

    private UserAccountData data() {
        return new UserAccountData(host.application, AccountManager.get(host.application), USER);
    }

    private void store(String refreshToken, long issued) {
        data().setUserTokens(refreshToken, "access-" + issued, issued, issued + 3_600_000L, "client", board.accountId, board.kid, board.privateKeyPem);
    }

    private IAccountAuthenticator userAuthenticator() throws Exception {
        ShadowProcess.setUid(10 * 100_000 + 10_001);
        IAccountAuthenticator authenticator = host.bind(SmartIdUserService.class);
        DeviceHost.addAccount(authenticator, USER.type, USER.name);
        return authenticator;
    }

    @Test
    public void userTokenIsRefreshedFromBindThroughGetAuthToken() throws Exception {
        assertNull(host.bind(SmartIdUserService.class));

        ShadowProcess.setUid(10 * 100_000 + 10_001);
        IAccountAuthenticator authenticator = host.bind(SmartIdUserService.class);
        host.personalization.setErrorCode(PersonalizationManager.ERROR_CODE_MUST_WAIT_FOR_ACCOUNT_POPULATED);
        Bundle waiting = DeviceHost.addAccount(authenticator, USER.type, USER.name);
        assertEquals(-99, waiting.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(0, AccountManager.get(host.application).getAccountsByType(USER.type).length);

        String refreshToken = host.server.signIn("user-1").refreshToken;
        host.personalization.setUserOptions(options(refreshToken, 1_000L));
        assertEquals(USER.name, DeviceHost.addAccount(authenticator, USER.type, USER.name).getString(AccountManager.KEY_ACCOUNT_NAME));

        Bundle result = DeviceHost.getAuthToken(authenticator, USER);
        String token = JsonParser.parseString(result.getString(AccountManager.KEY_AUTHTOKEN)).getAsJsonObject().get("token").getAsString();
        UserTokens stored = data().getUserTokens();
        assertEquals(token, stored.accessToken);
        assertNotEquals(refreshToken, stored.refreshToken);
        assertEquals(board.kid, stored.boardKId);
        assertNotEquals(stored.refreshToken, AccountManager.get(host.application).getUserData(USER, "com.norletor.smartid.prefs.user.refreshToken").trim());
        assertEquals(1, host.server.requestCount(TOKEN));
    }

    @Test
    public void equalValuesAreStoredUnlikeAndValuesUnderTheZeroIvStillRead() throws Exception {
        userAuthenticator();
        UserAccountData data = data();
        AccountManager accountManager = AccountManager.get(host.application);
        data.encryptUserData("first", "same");
        data.encryptUserData("second", "same");
        assertNotEquals(accountManager.getUserData(USER, "first"), accountManager.getUserData(USER, "second"));
        assertEquals("same", data.decryptUserData("second"));

        Cipher zeroIv = Cipher.getInstance("AES/CBC/PKCS5Padding");
        zeroIv.init(Cipher.ENCRYPT_MODE, data.getAesKey(), new IvParameterSpec(new byte[16]));
        accountManager.setUserData(USER, "earlier", Base64.encodeToString(zeroIv.doFinal("kept".getBytes("UTF-8")), Base64.DEFAULT));
        assertEquals("kept", data.decryptUserData("earlier"));
    }

    @Test
    public void noAccessTokenAnywhereIsBadAuthenticationWithoutANetworkCall() throws Exception {
        Bundle result = DeviceHost.getAuthToken(userAuthenticator(), USER);
        assertEquals(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, result.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(0, host.server.requestCount(TOKEN));
    }

    @Test
    public void theLaterValidSetIsRefreshedAndTheOtherRefreshTokenIsTheThirdTry() throws Exception {
        IAccountAuthenticator authenticator = userAuthenticator();
        // Stored tokens are later than the personalization ones, so they are refreshed first.
        store(host.server.signIn("user-1").refreshToken, 2_000L);
        host.personalization.setUserOptions(options("unknown", 1_000L));
        assertEquals(USER.name, DeviceHost.getAuthToken(authenticator, USER).getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(1, host.server.requestCount(TOKEN));

        // Now the personalization set is later but its refresh token is refused twice.
        host.personalization.setUserOptions(options("unknown", System.currentTimeMillis() + 60_000L));
        assertEquals(USER.name, DeviceHost.getAuthToken(authenticator, USER).getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(4, host.server.requestCount(TOKEN));
    }

    @Test
    public void lastRefusalAsksTheSignInAppToShowSignBackIn() throws Exception {
        IAccountAuthenticator authenticator = userAuthenticator();
        store("unknown-stored", 1_000L);
        host.personalization.setUserOptions(options("unknown", 2_000L));

        Bundle result = DeviceHost.getAuthToken(authenticator, USER);
        assertEquals(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, result.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(3, host.server.requestCount(TOKEN));
        List<Intent> broadcasts = shadowOf(host.application).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals("com.norletor.smartsignin", broadcasts.get(0).getPackage());
        assertEquals(36, broadcasts.get(0).getStringExtra("traceToken").length());
    }
}
