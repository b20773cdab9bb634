/*
 * Android account authenticator for user accounts. Adding an account first checks that
 * PersonalizationManager can supply user options. If it cannot, a wait error is returned and
 * nothing is registered; otherwise the name and type go to the device AccountManager. Each token
 * request assembles a fresh user web service client, token provider and account data around the
 * shared ServerClock and returns the user auth bundle provider's result.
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

public class SmartIdUserAuthenticator extends SmartIdAuthenticator {

    private AccountManager accountManager;

    public SmartIdUserAuthenticator(Context context) {
        super(context);

        // Obtained with AccountManager.get; it registers accounts here and is passed to
        // UserAccountData for each token request.
        accountManager = AccountManager.get(context);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        try {
            // The returned options are discarded; the call serves only as a readiness check that
            // can throw WaitAccountPopulatedException.
            PersonalizationManager.getUserOptions(context);
        } catch (WaitAccountPopulatedException e) {
            Bundle result = new Bundle();
            result.putInt(AccountManager.KEY_ERROR_CODE, PersonalizationManager.ERROR_CODE_MUST_WAIT_FOR_ACCOUNT_POPULATED);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "wait for account populated");
            return result;
        }

        try {
            // add account to the acount manager on the device
            String accountName = options.getString(AccountManager.KEY_ACCOUNT_NAME);
            Account account = new Account(accountName, accountType);
            // The boolean result is ignored, so an existing account yields the same success
            // bundle; password and user data stay null.
            accountManager.addAccountExplicitly(account, null, null);

            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);

            return result;
        } catch (Error | RuntimeException e) {
            Timber.e(e);
            throw e;
        }
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        SmartIdWebService service = createWebService();
        String smartIdUrl = getSmartIdUrl();
        ServerClock serverClock = ServerClock.getInstance();

        SmartIdJwt smartIdJwt = new SmartIdJwt(context, serverClock);
        SmartIdUserWebServiceClient webServiceClient = new SmartIdUserWebServiceClient(context, service, smartIdUrl, smartIdJwt, serverClock);
        TraceTokenGenerator traceTokenGenerator = new TraceTokenGenerator();
        SmartIdUserTokenProvider tokenProvider = new SmartIdUserTokenProvider(webServiceClient, traceTokenGenerator);
        UserAccountData accountData = new UserAccountData(context, accountManager, account);
        SmartIdUserAuthBundleProvider authBundleProvider = new SmartIdUserAuthBundleProvider(context, tokenProvider, account, accountData);

        return authBundleProvider.getAuthBundle();
    }
}
