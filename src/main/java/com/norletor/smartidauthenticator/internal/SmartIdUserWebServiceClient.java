/*
 * Refreshes a user access token over HTTP, sending a JWT as client secret. refreshAccessToken
 * derives the JWT audience from the server URL, then makes up to three attempts through
 * refreshToken. refreshToken executes each request synchronously, reads the server time and
 * corrects the shared ServerClock on large skew. Codes other than 400, 401 and 500 return at once;
 * a 500 waits before retrying, and a 400 or 401 may switch to the alternative refresh token. If
 * the last attempt still ends in one of those three codes, the sign-back-in prompt is shown.
 */
package com.norletor.smartidauthenticator.internal;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norletor.smartid.client.SmartIdClientOrProxyBase;
import com.norletor.smartidjwt.SmartIdJwt;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import retrofit2.Response;

import timber.log.Timber;

class SmartIdUserWebServiceClient {

    SmartIdWebService webService;
    String smartIdUrl;
    SmartIdJwt smartIdJwt;
    ServerClock serverClock;
    Context context;

    Gson gson = new Gson();

    //region Constructors
    SmartIdUserWebServiceClient(
            Context context,
            SmartIdWebService webService,
            String smartIdUrl,
            SmartIdJwt smartIdJwt,
            ServerClock serverClock) {
        this.webService = webService;
        this.smartIdUrl = smartIdUrl;
        this.smartIdJwt = smartIdJwt;
        this.serverClock = serverClock;
        this.context = context;
    }
    //endregion

    //region Public
    TokenResponse refreshAccessToken(String traceToken, String token, String alternativeRefreshToken, String clientId, String boardAccountId, String boardAccountKId, String boardAccountKey) throws IOException {
        // The authority is the host and optional port of the URL; without one, no request is sent
        // and null is returned.
        String audUrl = Uri.parse(smartIdUrl).getAuthority();
        if (audUrl == null) {
            return null;
        }

        ResponsePair responsePair = new ResponsePair(new TokenResponse(), HttpURLConnection.HTTP_OK);
        // A mutable box lets the anonymous RequestBody, which can only capture effectively final
        // variables, read whichever refresh token the loop last chose.
        Holder<String> refreshTokenHolder = new Holder<>(token);
        for (int i = 0; i < MAX_RETRY; i ++) {
            // A new client secret is built for each attempt, after any clock correction made while
            // handling the previous attempt's error reply.
            String clientSecret = smartIdJwt.createTokenJwt(audUrl, boardAccountId, boardAccountKId, boardAccountKey, clientId);
            responsePair = refreshToken(traceToken, new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse(MEDIA_PLAIN_TEXT);
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // client_id is the clientId parameter, as in the client secret. Values are
                    // inserted as they are, without URL encoding.
                    String content = String.format("client_id=%s&client_secret=%s&grant_type=refresh_token&refresh_token=%s", clientId, clientSecret, refreshTokenHolder.value);
                    sink.writeUtf8(content);
                }
            });

            // Any status outside 400, 401 and 500, including other errors, ends the loop and
            // returns that reply.
            if (!responsePair.showSignBackIn()) {
                // No error, return the response.
                return responsePair.tokenResponse;
            } else {
                Timber.d("refreshToken error, error code: %d", responsePair.code);
            }

            // A 500 keeps the same refresh token and sleeps SLEEP_TIME milliseconds; an
            // interrupted sleep is ignored and the next attempt runs at once.
            if (responsePair.isInternalError()) {
                try {
                    // The server may be busy with something,
                    // sleep for a while and retry again.
                    Thread.sleep(SLEEP_TIME);
                } catch (Exception ex) {
                }
            } else {

                // Trace with 400 or 401 on every attempt: attempt one and attempt two both send
                // token. Only after the second failure is the alternative chosen, so a non-empty
                // alternative is sent on the third attempt.
                if (i == 1 && !TextUtils.isEmpty(alternativeRefreshToken)) {
                    // Try the second refresh token since the first one failed.
                    Timber.d("Retrying with alt refresh token.");
                    refreshTokenHolder.value = alternativeRefreshToken;
                } else {
                    // Retry the first refresh token since it failed even if there is no alternative refresh token.
                    refreshTokenHolder.value = token;
                }
            }
        }

        // Shown once, after all attempts, with the trace token every attempt carried.
        if (responsePair.showSignBackIn()) {
            Timber.d("refreshToken error, showing sign back in dialog.");
            SmartIdClientOrProxyBase.showSignBackIn(context, traceToken);
        }

        return responsePair.tokenResponse;
    }
    //endregion

    //region Private classes
    private static class ResponsePair {
        TokenResponse tokenResponse;
        int code;
        ResponsePair(TokenResponse tokenResponse, int code) {
            this.tokenResponse = tokenResponse;
            this.code = code;
        }
        /**
         * A 500 counts here too, so a server error that persists through all attempts also prompts
         * sign-in.
         */
        boolean showSignBackIn() {
            return HttpURLConnection.HTTP_BAD_REQUEST == code ||
                    HttpURLConnection.HTTP_UNAUTHORIZED == code ||
                    HttpURLConnection.HTTP_INTERNAL_ERROR == code;
        }
        boolean isInternalError() {
            return HttpURLConnection.HTTP_INTERNAL_ERROR == code;
        }
    }

    static class Holder<T> {
        public T value;

        Holder(T val) {
            value = val;
        }
    }
    //endregion

    //region Private
    /**
     * Execute an API call with the refresh token
     * @param traceToken the trace token
     * @return the token response together with the HTTP status code
     * @throws IOException
     */
    private ResponsePair refreshToken(String traceToken, RequestBody requestBody) throws IOException {
        // Retrofit's execute runs on the calling thread; network failures reach the caller as
        // IOException.
        Response<TokenResponse> response = webService.refreshUserAccessToken(traceToken, requestBody).execute();
        if (response.isSuccessful()) {
            TokenResponse tr = response.body();

            // check the HTTP Date header (server time)
            String dateHeader = response.headers().get("date");
            // Pattern of the HTTP Date header. The parsed time becomes the reply's timestamp, and
            // an unparseable header falls back to the local ServerClock reading.
            SimpleDateFormat date_format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
            try {
                tr.timestamp = date_format.parse(dateHeader).getTime();
            } catch (ParseException e) {
                Timber.d("Exception when parsing server timestamp while refreshing user token. Will use local serverClock instead");
                tr.timestamp = serverClock.currentTimeMillis();
            }

            return new ResponsePair(tr, HttpURLConnection.HTTP_OK);
        } else {
            ResponseBody responseBody = response.errorBody();
            if (responseBody == null) {
                // Without an error body, the caller still gets a non-null TokenResponse with
                // default fields, plus the status code.
                return new ResponsePair(new TokenResponse(), response.code());
            }

            try {
                String resp = responseBody.string();
                TokenResponse tokenResponse = gson.fromJson(resp, TokenResponse.class);
                // The raw error text is kept so the bundle provider can use it as the error
                // message.
                tokenResponse.rawError = resp;

                // Here the clock is only corrected; the loop in refreshAccessToken decides whether
                // another attempt follows.
                if (tokenResponse.timestamp > 0 &&
                        Math.abs(tokenResponse.timestamp - serverClock.currentTimeMillis()) > MAX_SERVER_TIME_OFFSET) {
                    // server time is out of sync with our clock. adjust now
                    serverClock.setCurrentTimeMillis(tokenResponse.timestamp);
                }

                return new ResponsePair(tokenResponse, response.code());
            } catch (Exception e) {
                Timber.e(e, "Error passing error response.");
            }
            return new ResponsePair(new TokenResponse(), response.code());
        }
    }
    //endregion

    //region Constants
    private static final int MAX_RETRY = 3;
    private static final int MAX_SERVER_TIME_OFFSET = 180000; // 3 minutes
    private static final int SLEEP_TIME = 300;
    private final static String MEDIA_PLAIN_TEXT = "text/plain";
    //endregion
}
