/*
 * Stores and reads a user's token set in the account's user data through AccountDataBase's encrypt
 * and decrypt helpers, one entry per field under fixed keys. setUserTokens writes every field, and
 * getUserTokens reads them all back into a UserTokens, turning the stored decimal time strings
 * into longs. Times that were never stored read as 0. The board account id, key id and private key
 * are kept in the same record as the user's tokens.
 */
package com.norletor.smartidauthenticator.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * User tokens kept encrypted in account user data, each value on its own; times are stored as
 * strings.
 */
public class UserAccountData extends AccountDataBase {

    /**
     * All keys share one prefix; changing a key leaves values stored under the old key unread.
     */
    private static final String PREF_ACCESS_TOKEN = "com.norletor.smartid.prefs.user.accessToken";
    private static final String PREF_REFRESH_TOKEN = "com.norletor.smartid.prefs.user.refreshToken";
    private static final String PREF_ISSUE_TIME = "com.norletor.smartid.prefs.user.issueTime";
    private static final String PREF_EXPIRY_TIME = "com.norletor.smartid.prefs.user.expiryTime";
    private static final String PREF_SCOPE = "com.norletor.smartid.prefs.user.scope";
    private static final String PREF_BOARD_ACCOUNT_ID = "com.norletor.smartid.prefs.user.boardAccountId";
    private static final String PREF_BOARD_KID = "com.norletor.smartid.prefs.user.boardKId";
    private static final String PREF_BOARD_KEY = "com.norletor.smartid.prefs.user.boardPrivateKey";

    UserAccountData(Context context, AccountManager accountManager, Account account) {
        super(context, accountManager, account);
    }

    UserTokens getUserTokens() {
        UserTokens tokens = new UserTokens();
        tokens.accessToken = decryptUserData(PREF_ACCESS_TOKEN);
        tokens.refreshToken = decryptUserData(PREF_REFRESH_TOKEN);
        // A missing value becomes 0; a stored value that is not a decimal long throws
        // NumberFormatException.
        tokens.issueTime = parseTime(decryptUserData(PREF_ISSUE_TIME));
        tokens.expiryTime = parseTime(decryptUserData(PREF_EXPIRY_TIME));
        tokens.scope = decryptUserData(PREF_SCOPE);
        tokens.boardAccountId = decryptUserData(PREF_BOARD_ACCOUNT_ID);
        tokens.boardKId = decryptUserData(PREF_BOARD_KID);
        tokens.boardPrivateKey = decryptUserData(PREF_BOARD_KEY);
        return tokens;
    }

    /**
     * The parameter order is refresh token before access token, unlike the field order in
     * getUserTokens. clientId is stored as the board account id, kid as the board key id, and key
     * as the board private key.
     */
    void setUserTokens(String refreshToken, String accessToken, long issueTime, long expiryTime, String scope, String clientId, String kid, String key) {
        encryptUserData(PREF_REFRESH_TOKEN, refreshToken);
        encryptUserData(PREF_ACCESS_TOKEN, accessToken);
        // Times are stored as decimal strings; for example, 90000 becomes "90000" and parseTime
        // reads it back as 90000.
        encryptUserData(PREF_ISSUE_TIME, Long.toString(issueTime));
        encryptUserData(PREF_EXPIRY_TIME, Long.toString(expiryTime));
        encryptUserData(PREF_SCOPE, scope);
        encryptUserData(PREF_BOARD_ACCOUNT_ID, clientId);
        encryptUserData(PREF_BOARD_KID, kid);
        encryptUserData(PREF_BOARD_KEY, key);
    }

    private static long parseTime(String value) {
        return value == null ? 0 : Long.parseLong(value);
    }
}
