/*
 * Gson maps the board account server's JSON onto these fields. SmartIdBoardAuthBundleProvider
 * treats a null accountId as failure and reports rawError as the message.
 */
package com.norletor.smartidauthenticator.internal;

import com.google.gson.annotations.SerializedName;

/**
 * JSON response from board account server.
 *
 */
class BoardAccountResponse {

    String accountId;
    String key;
    String kid;
    String expiration;
    Error error;
    String rawError;

    static class Error {
        String message;
        String code;
        String domain;
        /**
         * The JSON name timeStamp maps to this field.
         */
        @SerializedName("timeStamp")
        long timestamp;
        String traceId;
        boolean shouldRetry;


        int statusCode;
    }
}
