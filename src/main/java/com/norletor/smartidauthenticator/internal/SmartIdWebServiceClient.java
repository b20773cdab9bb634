/*
 * Wraps SmartIdWebService calls for a board. Provisioning and soft reset send an unsigned device
 * JWT as the bearer, while token requests send an RS256 assertion signed with the board key. Each
 * call runs synchronously, and a non-2xx reply is not thrown. Instead it comes back as the
 * response type parsed from the error body, with rawError set, and account calls also put the HTTP
 * status in error.statusCode. Callers must therefore inspect the returned object; exceptions come
 * only from I/O. Every JWT's audience is the authority of smartIdUrl.
 */
package com.norletor.smartidauthenticator.internal;

import android.net.Uri;

import com.google.gson.Gson;
import com.norletor.smartidjwt.SmartIdJwt;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Runs the board's calls to the SMART ID server. Error bodies are parsed into the response type,
 * with rawError holding the body as received.
 */
class SmartIdWebServiceClient {

    /**
     * Grant type sent with the signed assertion on the token call.
     */
    private static final String JWT_BEARER_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final String BEARER = "Bearer ";

    private SmartIdWebService webService;
    private BoardAccountRequest request;
    private String smartIdUrl;
    private SmartIdJwt smartIdJwt;
    private Gson gson = new Gson();

    SmartIdWebServiceClient(SmartIdWebService webService, BoardAccountRequest request, String smartIdUrl, SmartIdJwt smartIdJwt) {
        this.webService = webService;
        this.request = request;
        this.smartIdUrl = smartIdUrl;
        this.smartIdJwt = smartIdJwt;
    }

    BoardAccountResponse provisionAccount(String traceToken) throws IOException {
        // A new device JWT is built per call, so its iat and exp come from the server clock at
        // that moment.
        return executeAccountCall(webService.provisionAccount(traceToken, BEARER + smartIdJwt.createDeviceJwt(getAudience()), request));
    }

    BoardAccountResponse softResetAccount(String traceToken) throws IOException {
        return executeAccountCall(webService.softResetAccount(traceToken, BEARER + smartIdJwt.createDeviceJwt(getAudience()), request));
    }

    TokenResponse getAccessToken(String traceToken, String accountId, String kid, String key) throws IOException {
        // clientId is null here, so the assertion carries no client_id claim.
        String assertion = smartIdJwt.createTokenJwt(getAudience(), accountId, kid, key, null);
        Response<TokenResponse> response = webService.getAccessToken(traceToken, accountId, kid, assertion, JWT_BEARER_GRANT_TYPE).execute();
        if (response.isSuccessful()) {
            return response.body();
        }
        String body = readErrorBody(response);
        TokenResponse tokenResponse = parseErrorBody(body, TokenResponse.class);
        // An empty or non-JSON body parses to null, so a fresh response is created to carry
        // rawError.
        if (tokenResponse == null) {
            tokenResponse = new TokenResponse();
        }
        tokenResponse.rawError = body;
        return tokenResponse;
    }

    private BoardAccountResponse executeAccountCall(Call<BoardAccountResponse> call) throws IOException {
        Response<BoardAccountResponse> response = call.execute();
        if (response.isSuccessful()) {
            return response.body();
        }
        String body = readErrorBody(response);
        BoardAccountResponse accountResponse = parseErrorBody(body, BoardAccountResponse.class);
        if (accountResponse == null) {
            accountResponse = new BoardAccountResponse();
        }
        // Guarantees error is non-null on failure; for example, a 409 with body {} returns
        // error.statusCode 409 and rawError "{}".
        if (accountResponse.error == null) {
            accountResponse.error = new BoardAccountResponse.Error();
        }
        accountResponse.error.statusCode = response.code();
        accountResponse.rawError = body;
        return accountResponse;
    }

    /**
     * Any parse failure is logged and reported as null rather than thrown.
     */
    private <T> T parseErrorBody(String body, Class<T> type) {
        try {
            return gson.fromJson(body, type);
        } catch (Exception e) {
            Timber.e(e, "Error parsing error response.");
            return null;
        }
    }

    private static String readErrorBody(Response<?> response) throws IOException {
        ResponseBody errorBody = response.errorBody();
        // string() reads and closes the body, so it can be read only once.
        return errorBody == null ? null : errorBody.string();
    }

    /**
     * The JWT audience is the host and port of the server URL.
     */
    private String getAudience() {
        // Every URL with the same host and port gives the same audience, whatever its scheme or
        // path.
        return Uri.parse(smartIdUrl).getAuthority();
    }
}
