/*
 * Abstract base for the account authenticators. It answers editProperties, confirmCredentials and
 * updateCredentials with an unsupported-operation error bundle, and reports no features for any
 * account. createWebService builds a Retrofit SmartIdWebService whose base URL comes from
 * SMARTRegionManager's "id" entry. Every request passes through one logging interceptor chosen by
 * WEB_LOG_ENABLED.
 */
package com.norletor.smartidauthenticator.internal;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.norletor.smartregionapi.SMARTRegionManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public abstract class SmartIdAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Selects the interceptor in createLoggingInterceptor: true picks WebLog, and false picks a
     * body-level HttpLoggingInterceptor.
     */
    protected static final Boolean WEB_LOG_ENABLED = true;
    protected static final String SMART_ID_URL = "SMART_ID_URL";
    protected static final String TAG = "SmartIdBoardAuth";

    protected Context context;

    public SmartIdAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String s) {
        return getUnsupportedOperationBundle();
    }


    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle bundle) throws NetworkErrorException {
        return getUnsupportedOperationBundle();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle) throws NetworkErrorException {
        return getUnsupportedOperationBundle();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] strings) throws NetworkErrorException {
        // Always answers false, so no feature query on these accounts matches.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    private Bundle getUnsupportedOperationBundle() {
        Bundle bundle = new Bundle();
        // The literal "errorCode" is the same key as AccountManager.KEY_ERROR_CODE, so callers see
        // an unsupported-operation error.
        bundle.putInt("errorCode", AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type string is used as its own label.
        return authTokenType;
    }

    /**
     * Builds a new client and Retrofit instance on each call, so the region URL is looked up again
     * each time.
     */
    protected SmartIdWebService createWebService() {
        OkHttpClient client = createHttpClient(createLoggingInterceptor());
        Retrofit retrofit = provideRetrofit(client, GsonConverterFactory.create(new Gson()), getSmartIdUrl());
        return retrofit.create(SmartIdWebService.class);
    }

    protected String getSmartIdUrl() {
        // This URL becomes the Retrofit base URL; Retrofit rejects a base URL that does not end in
        // a slash.
        return new SMARTRegionManager(context).getURL("id");
    }

    private Retrofit provideRetrofit(OkHttpClient client, GsonConverterFactory factory, String serverUrl) {
        return new Retrofit.Builder()
                .baseUrl(serverUrl)
                .client(client)
                .addConverterFactory(factory)
                .build();
    }

    private OkHttpClient createHttpClient(Interceptor loggingInterceptor) {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.addInterceptor(loggingInterceptor);
        return builder.build();
    }

    private Interceptor createLoggingInterceptor() {
        if (WEB_LOG_ENABLED) {
            return new WebLog();
        } else {
            // Timber.tag applies only to the next log call, so the tag is set before each message.
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> {
                Timber.tag(TAG);
                Timber.d(message);
            });
            // BODY level logs request and response lines, headers and bodies.
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            return interceptor;
        }
    }
}
