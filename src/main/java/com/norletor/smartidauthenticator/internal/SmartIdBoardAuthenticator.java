/*
 * Android account authenticator for board accounts. Adding an account only registers a name and
 * type with the device AccountManager. Each token request builds a fresh chain of web service, JWT
 * helper, token provider and account data, then returns the board auth bundle provider's bundle
 * unchanged. The ServerClock singleton is handed to both the JWT helper and the token provider.
 */
package com.norletor.smartidauthenticator.internal;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import com.norletor.smartidjwt.SmartIdJwt;

import timber.log.Timber;

public class SmartIdBoardAuthenticator extends SmartIdAuthenticator {

    Context context;
    private AccountManager accountManager;

    public SmartIdBoardAuthenticator(Context context) {
        super(context);

        this.context = context;

        // Looked up through getSystemService on the given context; it registers accounts here and
        // is passed to BoardAccountData in getAuthToken.
        accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures,
                             Bundle options) throws NetworkErrorException {
        try {
            // add account to the acount manager on the device
            String accountName = options.getString(AccountManager.KEY_ACCOUNT_NAME);
            Account account = new Account(accountName, accountType);
            // Password and user data are left null, and the boolean result is ignored, so an
            // account that already exists still yields the same success bundle.
            accountManager.addAccountExplicitly(account, null , null);

            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);

            return result;
        }
        catch (Error | RuntimeException e) {
            Timber.e(e);
            throw e;
        }
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) throws NetworkErrorException {
        SmartIdWebService service = createWebService();
        String smartIdUrl = getSmartIdUrl();
        ServerClock serverClock = ServerClock.getInstance();

        SmartIdJwt smartIdJwt = new SmartIdJwt(context, serverClock);
        SmartIdWebServiceClient webServiceClient = new SmartIdWebServiceClient(service, new BoardAccountRequest(), smartIdUrl, smartIdJwt);
        TraceTokenGenerator traceTokenGenerator = new TraceTokenGenerator();
        SmartIdBoardTokenProvider tokenProvider = new SmartIdBoardTokenProvider(webServiceClient, serverClock, traceTokenGenerator);
        BoardAccountData accountData = new BoardAccountData(context, accountManager, account);
        SmartIdBoardAuthBundleProvider authBundleProvider = new SmartIdBoardAuthBundleProvider(
            tokenProvider,
            account,
            accountData,
            () -> System.currentTimeMillis());

        return authBundleProvider.getAuthBundle();
    }
}
