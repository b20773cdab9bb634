/*
 * Gson target for the account endpoint; only the account id is read.
 */
package com.norletor.smartid.client;

/**
 * Body of GET /api/account: the account behind a token.
 */
public class UserInfo {
    public String id;
}
