/*
 * Gson target for the token endpoint's reply, whether a token or an error. On a failed call,
 * SmartIdWebServiceClient also sets rawError.
 */
package com.norletor.smartidauthenticator.internal;

import com.google.gson.annotations.SerializedName;

/**
 * JSON body of api/oauth2/token, for a token or an error.
 */
class TokenResponse {

    /**
     * accessToken, refreshToken and the error fields stay null when absent from the JSON.
     */
    @SerializedName("access_token")
    String accessToken;
    @SerializedName("refresh_token")
    String refreshToken;
    /**
     * Lifetime of the access token, in seconds.
     */
    @SerializedName("expires_in")
    Long expiresIn;
    String error;
    @SerializedName("error_description")
    String errorDescription;
    /**
     * Server time in milliseconds; the JSON name is "timeStamp", as in BoardAccountResponse.Error.
     */
    @SerializedName("timeStamp")
    long timestamp;
    /**
     * The error body as received; not read from JSON.
     */
    transient String rawError;
}
