/*
 * OkHttp interceptor that logs the method and URL before passing the request on, then the status
 * code and URL after the reply; the request and response are returned unchanged.
 */
package com.norletor.smartidauthenticator.internal;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Logs each request line and the response code under SmartIdAuthenticator.TAG, without bodies.
 */
class WebLog implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Timber's tag applies only to the next log call, so it is set again before each one.
        Timber.tag(SmartIdAuthenticator.TAG);
        Timber.d("--> %s %s", request.method(), request.url());
        // If proceed throws, the IOException passes through and no response line is logged.
        Response response = chain.proceed(request);
        Timber.tag(SmartIdAuthenticator.TAG);
        Timber.d("<-- %d %s", response.code(), request.url());
        return response;
    }
}
