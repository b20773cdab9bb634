/*
 * Runs the whole flow as one Robolectric test. DeviceHost.start prepares the device, then the
 * board authenticator is bound and given an account, and its JSON token supplies the board account
 * id, key id and private key. Those values, together with tokens from server.signIn, go into the
 * personalization options before the user authenticator is asked for its token. The user token is
 * then stored in AccountManager so SmartIdUserClient can read it, and the feature and entitlement
 * clients are run against the configured bound services. host.stop sits in finally, so the server
 * is shut down even when a step throws.
 */
package com.norletor.commandservice;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norletor.smartid.client.SmartIdUserClient;
import com.norletor.smartid.features.SmartIdFeatureClientAPI;
import com.norletor.smartidauthenticator.SmartIdBoardService;
import com.norletor.smartidauthenticator.SmartIdUserService;
import com.norletor.standins.SmartIdServer;
import com.norletor.userservice.UserEntitlement;
import com.norletor.userserviceclient.EntitlementProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app on Robolectric, its host here (README: the start command). Robolectric creates
 * App from the manifest; the host's part is done by DeviceHost. Then the two authenticators are
 * asked for tokens, and the client libraries are called, printing what each returns.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceHost host = DeviceHost.start(app);
        try {
            System.out.println("Application: " + app.getClass().getName());

            // The account type is passed both as the account type and as the auth token type.
            Account board = new Account("board", "com.norletor.smartidlib_board_account");
            IAccountAuthenticator boardAuthenticator = host.bind(SmartIdBoardService.class);
            DeviceHost.addAccount(boardAuthenticator, board.type, board.name);
            // authToken throws if the reply carries no token, for example when the authenticator
            // answered through onError. The parsed JSON must carry "token", "accountId", "kid" and
            // "privateKey", which are read below.
            JsonObject boardToken = authToken(DeviceHost.getAuthToken(boardAuthenticator, board));
            System.out.println("Board token: " + boardToken.get("token").getAsString()
                    + " for board account " + boardToken.get("accountId").getAsString());

            // A user signs in on the board: the personalization service holds the user's tokens
            // and the board's credentials.
            ShadowProcess.setUid(10 * 100_000 + 10_001);
            // The uid set just above is 10 * 100,000 + 10,001 = 1,010,001, that is user 10 with
            // app id 10001 under Android's 100,000-uid-per-user range. The server then signs in
            // user-1 and returns access and refresh tokens with a lifetime in seconds.
            SmartIdServer.Tokens signedIn = host.server.signIn("user-1");
            Bundle options = new Bundle();
            options.putString("accessToken", signedIn.accessToken);
            options.putString("refreshToken", signedIn.refreshToken);
            options.putLong("issued", System.currentTimeMillis());
            // Both times are in milliseconds; for example, expiresIn 3600 gives expires = now +
            // 3,600,000.
            options.putLong("expires", System.currentTimeMillis() + signedIn.expiresIn * 1000L);
            // The board's credentials from its token travel with the user's options.
            options.putString("boardAccountId", boardToken.get("accountId").getAsString());
            options.putString("boardKId", boardToken.get("kid").getAsString());
            options.putString("boardPrivateKey", boardToken.get("privateKey").getAsString());
            // Must happen before the user authenticator is called below, so the options are in
            // place when it asks for them.
            host.personalization.setUserOptions(options);

            // The account name embeds server.authority(), the server's host and port.
            Account user = new Account("smart_user_name_" + host.server.authority(), "com.norletor.smartidlib_user_account");
            IAccountAuthenticator userAuthenticator = host.bind(SmartIdUserService.class);
            DeviceHost.addAccount(userAuthenticator, user.type, user.name);
            Bundle userResult = DeviceHost.getAuthToken(userAuthenticator, user);
            System.out.println("User token: " + authToken(userResult).get("token").getAsString());
            // The system's AccountManager keeps the token that the authenticator returned.
            AccountManager.get(app).setAuthToken(user, user.type, userResult.getString(AccountManager.KEY_AUTHTOKEN));

            // SmartIdClient.getTokenSource fetches through AccountManager.blockingGetAuthToken,
            // and the setAuthToken call above lets that return the stored token. blockingGet waits
            // for the result.
            SmartIdUserClient userClient = new SmartIdUserClient(app);
            System.out.println("SmartIdUserClient access token: " + userClient.getAccessToken().blockingGet());
            System.out.println("SmartIdUserClient account id: " + userClient.getAccountId().blockingGet());

            host.featureService.setFeatureEnabled("cloud_sync", true);
            SmartIdFeatureClientAPI featureClient = new SmartIdFeatureClientAPI(app);
            // Runs the queued main-looper work, such as the connection callback from the bind,
            // before the flag is read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Feature cloud_sync enabled: " + featureClient.getFeatureEnabled("cloud_sync").blockingGet());

            host.userService.setEntitlement(new UserEntitlement("premium"));
            EntitlementProvider entitlementProvider = new EntitlementProvider(app);
            shadowOf(Looper.getMainLooper()).idle();
            // The timeout makes a connection that never completes fail after 10 seconds instead of
            // hanging.
            System.out.println("Entitlement: " + entitlementProvider.getEntitlement().timeout(10, TimeUnit.SECONDS).blockingGet());
            // Unbinds; DeviceHost set unbinding not to call onServiceDisconnected.
            entitlementProvider.disconnect(app);
        } finally {
            host.stop();
        }
    }

    /**
     * Turns an authenticator reply into JSON. It throws IllegalStateException naming the bundle
     * when KEY_AUTHTOKEN is absent, and getAsJsonObject throws if the token is not a JSON object.
     */
    private static JsonObject authToken(Bundle result) {
        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (token == null) {
            throw new IllegalStateException("No token: " + result);
        }
        return JsonParser.parseString(token).getAsJsonObject();
    }
}
