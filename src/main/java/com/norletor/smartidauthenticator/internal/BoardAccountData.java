/*
 * Holds a board account's id, key id and secret, stored AES-encrypted in the Android account's
 * user data through the AccountDataBase helpers. Every getter re-reads and decrypts all three
 * values, so values written by setAccount are seen on the next read. setAccount fetches the AES
 * key before it writes anything.
 */
package com.norletor.smartidauthenticator.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import io.reactivex.exceptions.Exceptions;

import timber.log.Timber;

public class BoardAccountData extends AccountDataBase {

    /**
     * User data keys for the three encrypted values; changing them makes values already stored
     * unreachable.
     */
    private static final String PREF_ACCOUNT_ID = "com.norletor.boardservices.prefs.accountId";
    private static final String PREF_KID = "com.norletor.boardservices.prefs.creds.kId";
    private static final String PREF_SECRET = "com.norletor.boardservices.prefs.creds.secret";

    private String accountId;
    private String accountKid;
    private String accountKey;



    BoardAccountData(Context context, AccountManager accountManager, Account account) {
        super(context, accountManager,account);
    }

    /**
     * Each getter decrypts all three fields, not only the one it returns; a value that is absent
     * or fails to decrypt comes back null.
     */
    public String getAccountId() {
        loadAccount();
        return accountId;
    }

    public String getKid() {
        loadAccount();
        return accountKid;
    }

    public String getKey() {
        loadAccount();
        return accountKey;
    }

    /**
     * Save encrypted board account data.
     * @param accountId Board account id.
     * @param kid Board account key id.
     * @param key Board account secret key.
     */
    void setAccount(String accountId, String kid, String key){
        // Fetching the key first makes a missing key fail before any of the three values is
        // written, so a partial update is avoided.
        if(getAesKey() == null){
            Timber.e("setAccount: Cannot get aes key.");
            throw new RuntimeException("Cannot get aes key.");
        }
        // A null argument is stored as null and clears that entry instead of being encrypted.
        encryptUserData(PREF_ACCOUNT_ID, accountId);
        encryptUserData(PREF_KID, kid);
        encryptUserData(PREF_SECRET, key);
    }

    /**
     * Loads encrypted board account data
     */
    private void loadAccount() {

        try {
            // If no key is available, the fields keep whatever was loaded before, and the getters
            // return those values.
            if (getAesKey() != null) {
                accountId = decryptUserData(PREF_ACCOUNT_ID);
                accountKid = decryptUserData(PREF_KID);
                accountKey = decryptUserData(PREF_SECRET);
            } else {
                Timber.e("loadAccount: Cannot get aes key.");
            }
        } catch (Throwable t){
            throw Exceptions.propagate(t);
        }
    }
}
