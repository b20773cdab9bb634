package com.norletor.smartidauthenticator.internal;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Both token calls post to api/oauth2/token. getAccessToken form-encodes its fields, and its scope
 * field carries the value passed as kid. refreshUserAccessToken sends a caller-built body whose
 * content type comes from that body. Provision and soft reset send the access token as the
 * Authorization header with a BoardAccountRequest body.
 */
interface SmartIdWebService {

    /**
     * Retrieve an access token from the authentication server given a client ID and board account.
     * @param traceToken Unique token used for searching logs.
     * @param accountId The account ID previously created for the board.
     * @param kid The key ID the board provide as the 'kid' claim.
     * @param assertion The JWT to prove ownership of the private key.
     * @return The full response containing an ACCESS TOKEN or an error.
     */
    @POST("api/oauth2/token")
    @FormUrlEncoded
    Call<TokenResponse> getAccessToken(
            @Header(TRACE_TOKEN) String traceToken,
            @Field("client_id") String accountId,
            @Field("scope") String kid,
            @Field("assertion") String assertion,
            @Field("grant_type") String jwtBearerScheme);

    /**
     * Refresh an access token from the authentication server given a user refresh token and JWT.
     * @param traceToken Unique token used for searching logs.
     * @return The full response containing an ACCESS TOKEN or an error.
     */
    @POST("api/oauth2/token")
    Call<TokenResponse> refreshUserAccessToken(
            @Header(TRACE_TOKEN) String traceToken,
            @Body RequestBody formEncodedCredentials);

    /**
     * Provision a new account for the board.
     * @param traceToken Unique token used for searching logs.
     * @param accessToken The access token to provide authorized access to the endpoint.
     * @param request The content body to provide any additional fields required.
     * @return The full response containing the requested account or an error.
     */
    @POST("v1/api/board/provision")
    Call<BoardAccountResponse> provisionAccount(
        @Header(TRACE_TOKEN) String traceToken,
        @Header(AUTHORIZATION_HEADER) String accessToken,
        @Body BoardAccountRequest request
    );

    /**
     * Reset an account for the board.
     * @param traceToken Unique token used for searching logs.
     * @param accessToken The access token to provide authorized access to the endpoint.
     * @param request The content body to provide any additional fields required.
     * @return The full response containing the new update account or an error.
     */
    @POST("v1/api/board/softReset")
    Call<BoardAccountResponse> softResetAccount(
        @Header(TRACE_TOKEN) String traceToken,
        @Header(AUTHORIZATION_HEADER) String accessToken,
        @Body BoardAccountRequest request
    );

    //region Constants
    /**
     * Every call sends the trace token header. Callers reuse one trace token across all retries of
     * a single operation.
     */
    String TRACE_TOKEN = "X-Smart-TraceToken";
    String AUTHORIZATION_HEADER = "Authorization";
    //endregion
}
