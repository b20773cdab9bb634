/*
 * Gson fills these fields by name; any field absent from the JSON stays null or 0.
 */
package com.norletor.smartid.client;

/**
 * The auth token that the SMART ID authenticators hand out, as JSON. Times are in milliseconds.
 */
public class TokenInfo {
    public String token;
    public String accountId;
    public long issueTime;
    public long expireTime;
}
