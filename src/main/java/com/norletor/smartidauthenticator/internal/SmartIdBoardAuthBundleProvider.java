/*
 * Builds the Bundle an account authenticator returns for a board token. It reads the stored
 * credentials and asks the token provider for an access token. If the provider returns new account
 * data, that data is saved first. On success the Bundle holds a Gson-serialized TokenInfo plus the
 * account name and type; on failure it holds an error code and message. I/O failures surface as
 * NetworkErrorException.
 */
package com.norletor.smartidauthenticator.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.os.Bundle;

import com.google.gson.Gson;

import java.io.IOException;

/**
 * Provides the authentication bundle for the board account.
 */
class SmartIdBoardAuthBundleProvider {

    private SmartIdBoardTokenProvider tokenProvider;
    private Account account;
    private BoardAccountData boardAccountData;
    /**
     * Source of the issue time stamped into TokenInfo and of the base for its expiry time.
     */
    private Clock clock;
    private Gson gson = new Gson();

    SmartIdBoardAuthBundleProvider(SmartIdBoardTokenProvider tokenProvider, Account account, BoardAccountData boardAccountData, Clock clock) {
        this.tokenProvider = tokenProvider;
        this.account = account;
        this.boardAccountData = boardAccountData;
        this.clock = clock;
    }

    /**
     * Provides bundle having:
     * <ul>
     *     <li>token information as {@link TokenInfo} serialized to JSON (key: "authtoken")</li>
     *     <li>account name (key: "authAccount")</li>
     *     <li>account type (key: "accountType")</li>
     * </ul>
     *
     * @return bundle with authentication information.
     * @throws NetworkErrorException Thrown if the token request fails with an I/O error.
     */
    Bundle getAuthBundle() throws NetworkErrorException {
        Bundle bundle = new Bundle();
        try {
            // Passes the stored credentials; each getter decrypts all three values again.
            SmartIdBoardTokenProvider.TokenResult tokenResult = tokenProvider.getAccessToken(boardAccountData.getAccountId(), boardAccountData.getKid(), boardAccountData.getKey());
            // Account data in the result with a null accountId is a failure whose rawError becomes
            // the error message.
            if (tokenResult.account != null) {
                if (tokenResult.account.accountId == null) {
                    bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
                    bundle.putString(AccountManager.KEY_ERROR_MESSAGE, tokenResult.account.rawError);
                    return bundle;
                }
                // New credentials are saved before the token is built, and the getters below read
                // them back, so TokenInfo carries the new values.
                boardAccountData.setAccount(tokenResult.account.accountId, tokenResult.account.kid, tokenResult.account.key);
            }
            if (tokenResult.token == null) {
                // Reached when the result carries neither a failed account nor a token.
                throw new RuntimeException("No account error or token provided");
            }
            if (tokenResult.token.accessToken != null) {
                // expiresIn is multiplied by 1000, so it is taken as seconds. Example: issue time
                // 1000000 ms and expiresIn 3600 give expireTime 4600000.
                long issueTime = clock.currentTimeMillis();
                TokenInfo tokenInfo = new TokenInfo(tokenResult.token.accessToken,
                        boardAccountData.getAccountId(),
                        issueTime,
                        issueTime + tokenResult.token.expiresIn.longValue() * 1000L,
                        boardAccountData.getKid(),
                        boardAccountData.getKey());
                bundle.putString(AccountManager.KEY_AUTHTOKEN, gson.toJson(tokenInfo));
                bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            } else {
                // A token without accessToken is reported as bad authentication with the token's
                // rawError.
                bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
                bundle.putString(AccountManager.KEY_ERROR_MESSAGE, tokenResult.token.rawError);
            }
        } catch (IOException e) {
            // Only IOException becomes NetworkErrorException; runtime exceptions, such as the one
            // thrown above, propagate unchanged.
            throw new NetworkErrorException(e);
        }
        return bundle;
    }

    /**
     * Gson serializes these fields under their Java names, so renaming a field changes the JSON
     * that readers of authtoken parse; privateKey carries the value from getKey.
     */
    static class TokenInfo {
        String token;
        String accountId;
        long issueTime;
        long expireTime;
        String kid;
        String privateKey;

        TokenInfo(String token, String accountId, long issueTime, long expireTime, String kid, String privateKey) {
            this.token = token;
            this.accountId = accountId;
            this.issueTime = issueTime;
            this.expireTime = expireTime;
            this.kid = kid;
            this.privateKey = privateKey;
        }
    }
}
