/*
 * Plain holder filled by UserAccountData.getUserTokens; issueTime and expiryTime are 0 when never
 * stored.
 */
package com.norletor.smartidauthenticator.internal;

/**
 * A user's token set with the board credentials that sign its refresh requests. Times are in
 * milliseconds.
 */
public class UserTokens {
    public String accessToken;
    public String refreshToken;
    public long issueTime;
    public long expiryTime;
    public String scope;
    public String boardAccountId;
    public String boardKId;
    public String boardPrivateKey;
}
