/*
 * Builds the AccountManager result bundle for a user token request. It compares the tokens stored
 * for the account with those from PersonalizationManager and picks one set. It refreshes that set
 * through the user token provider, with the other set's refresh token as a fallback. On success it
 * stores the new tokens and returns the access token as JSON; failures are reported as an error
 * code and message in the bundle.
 */
package com.norletor.smartidauthenticator.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import java.io.IOException;

import timber.log.Timber;

class SmartIdUserAuthBundleProvider {

    private Gson gson = new Gson();

    private Context context;
    private Account account;
    private UserAccountData accountData;
    private SmartIdUserTokenProvider userTokenProvider;

    SmartIdUserAuthBundleProvider(
            Context context,
            SmartIdUserTokenProvider tokenProvider,
            Account account,
            UserAccountData accountData) {
        this.context = context;
        this.userTokenProvider = tokenProvider;
        this.account = account;
        this.accountData = accountData;
    }

    /**
     * Returns an authorization bundle containing a token json object or an error result.
     * @return Bundle containing the token or the error code and error message.
     * @throws NetworkErrorException
     */
    Bundle getAuthBundle() throws NetworkErrorException {
        Bundle result = new Bundle();
        UserTokens userTokens = accountData.getUserTokens();
        UserTokens tokensFromPersonalization;

        try {
            // Personalization that is not ready yet ends the request here with its own error code,
            // before any token is chosen or refreshed.
            tokensFromPersonalization = PersonalizationManager.getToken(context);
        } catch (WaitAccountPopulatedException e) {
            result.putInt(AccountManager.KEY_ERROR_CODE, PersonalizationManager.ERROR_CODE_MUST_WAIT_FOR_ACCOUNT_POPULATED);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "wait for account populated");
            return result;
        }

        // Pick the valid one.
        // If both are valid, pick the later one to refresh.
        UserTokens tokens;
        if (isValid(tokensFromPersonalization) && isValid(userTokens)) {
            // Example: personalization tokens issued at 1000 and stored tokens at 2000 pick the
            // stored ones; on equal issue times the stored tokens also win because of the <=
            // comparison.
            tokens = tokensFromPersonalization.issueTime <= userTokens.issueTime ? userTokens : tokensFromPersonalization;
        } else if (!isValid(tokensFromPersonalization)) {
            if (isValid(userTokens)) {
                tokens = userTokens;
            } else {
                // With neither set holding an access token, the bundle carries a
                // bad-authentication error and tokens stays null, which skips the refresh below.
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "User access token is invalid.");
                tokens = null;
            }
        } else {
            tokens = tokensFromPersonalization;
        }

        if (tokens != null) {
            try {
                String alternativeRefreshToken = null;
                // Compared by reference: when the personalization tokens were picked, the stored
                // refresh token becomes the fallback; otherwise the personalization refresh token
                // is, when that set exists.
                if (tokens == tokensFromPersonalization && userTokens != null) {
                    alternativeRefreshToken = userTokens.refreshToken;
                } else if (tokensFromPersonalization != null){
                    alternativeRefreshToken = tokensFromPersonalization.refreshToken;
                }

                // Refresh the user token.
                result = refreshUserToken(tokens, alternativeRefreshToken);
            }
            catch(IOException e) {
                // An IOException leaves result as the empty bundle created above, which then
                // receives the remote-exception error.
                Timber.e(e);

                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_REMOTE_EXCEPTION);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "Cannot refresh token.");
            }
        }

        return result;
    }

    void setUserTokens(String refreshToken, String accessToken, long issueTime, long expiryTime, String scope, String clientId, String kid, String key) {
        accountData.setUserTokens(refreshToken, accessToken, issueTime, expiryTime, scope, clientId, kid, key);
    }

    //region Private
    private boolean isValid(UserTokens tokens) {
        // A set counts as valid when it has a non-empty access token; its refresh token and expiry
        // are not checked here.
        return (tokens != null && tokens.accessToken != null && tokens.accessToken.length() > 0);
    }

    private Bundle refreshUserToken(UserTokens tokens, String alternativeRefreshToken) throws IOException {
        Bundle result = new Bundle();

        // A missing or empty refresh token fails without any network call.
        if (tokens.refreshToken != null && tokens.refreshToken.length() != 0) {
            SmartIdBoardTokenProvider.TokenResult tokenResult =
                    userTokenProvider.refreshAccessToken(tokens.refreshToken, alternativeRefreshToken, tokens.scope, tokens.boardAccountId, tokens.boardKId, tokens.boardPrivateKey);
            // A null token reply, as when the client finds no authority in the server URL, gives a
            // bad-authentication error whose message comes from the account reply, which is null
            // on this path.
            if (tokenResult.token == null) {
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, tokenResult.account != null ? tokenResult.account.rawError : null);
            } else if (tokenResult.token.accessToken == null || tokenResult.token.refreshToken == null) {
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, tokenResult.token.rawError);
            } else {
                long issueTime = System.currentTimeMillis();
                // The long literal keeps the multiplication in long arithmetic; an expiresIn of
                // 3600 seconds puts expiry 3,600,000 ms after the local issue time.
                long expiryTime = issueTime + tokenResult.token.expiresIn * 1000L;
                result.putString(
                        AccountManager.KEY_AUTHTOKEN,
                        gson.toJson(new SmartIdBoardAuthBundleProvider.TokenInfo(tokenResult.token.accessToken, null, issueTime, expiryTime, null, null)));
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);

                // Update the refresh and update token for this account.
                setUserTokens(tokenResult.token.refreshToken, tokenResult.token.accessToken, issueTime, expiryTime, tokens.scope, tokens.boardAccountId, tokens.boardKId, tokens.boardPrivateKey);
            }
        } else {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid refresh token.");
        }

        return result;
    }
    //endregion
}
