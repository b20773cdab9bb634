/*
 * Defines what a SMART ID client offers: the access token and account id as Singles, a snapshot of
 * the last token for debug screens, and a prompt asking the user to sign back in.
 */
package com.norletor.smartid.client;

import androidx.annotation.NonNull;

import io.reactivex.Single;

/**
 * The calls that a SMART ID client offers.
 */
public interface SmartIdClientOrProxy {

    @NonNull
    Single<String> getAccessToken();

    @NonNull
    Single<String> getAccountId();

    @NonNull
    DebugDisplayProperties getDebugDisplayProperties();

    /**
     * SmartIdClientOrProxyBase's static helper sends traceToken as the broadcast's traceToken
     * extra.
     */
    void showSignBackIn(@NonNull String traceToken);

    /**
     * What a debug screen shows of the last token.
     */
    class DebugDisplayProperties {
        /**
         * In SmartIdClient these are the cached strings: null before the first token or after
         * resetTokenStrings, and times are decimal milliseconds.
         */
        public final String token;
        public final String accountId;
        public final String issueTime;
        public final String expireTime;

        public DebugDisplayProperties(String token, String accountId, String issueTime, String expireTime) {
            this.token = token;
            this.accountId = accountId;
            this.issueTime = issueTime;
            this.expireTime = expireTime;
        }
    }
}
