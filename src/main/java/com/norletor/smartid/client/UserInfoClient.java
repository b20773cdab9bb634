/*
 * Builds its own Retrofit client against the region's "id" URL, using a plain OkHttp client and a
 * default Gson. It then fetches account details for any token Single the caller supplies. It does
 * not depend on the SmartId client classes, apart from the shared sign-back-in prompt.
 */
package com.norletor.smartid.client;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.norletor.smartregionapi.SMARTRegionManager;

import io.reactivex.Single;

import java.util.UUID;

import okhttp3.OkHttpClient;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;

/**
 * Client to retrieve {@link UserInfo} about a user based on their auth token
 */
public class UserInfoClient {

    @NonNull
    private final ISmartIdApi smartIdApi;
    @NonNull
    private final Context context;

    public UserInfoClient(@NonNull Context context) {
        this.context = context;

        // Creates a new region manager for each client instance and reads the base URL once, at
        // construction.
        String baseUrl = new SMARTRegionManager(context).getURL("id");
        OkHttpClient httpClient = new OkHttpClient().newBuilder()
                .build();
        GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create(new Gson());
        smartIdApi = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(gsonConverterFactory)
                .build()
                .create(ISmartIdApi.class);
    }

    private interface ISmartIdApi {

        @NonNull
        @GET("/api/account")
        Single<UserInfo> getUserInfo(@NonNull @Header("X-Smart-TraceToken") String traceToken, @NonNull @Header("Authorization") String bearerToken);
    }

    private boolean isHttp401(Throwable throwable) {
        return throwable instanceof HttpException && ((HttpException) throwable).code() == 401;
    }

    @NonNull
    public Single<UserInfo> getUserInfoFromToken(Single<String> token) {
        String traceToken = UUID.randomUUID().toString();
        // The retry resubscribes to the caller's token Single, so the second request gets a new
        // token only if that Single produces one on resubscription. A 401 is retried once; a
        // second 401 or any other error passes through to doOnError.
        return token
                .flatMap(accessToken -> smartIdApi.getUserInfo(traceToken, String.format("Bearer %s", accessToken)))
                .retry(1, it -> this.isHttp401(it))
                .doOnError(it -> {
                    if (isHttp401(it)) {
                        // The prompt receives the same trace token that was sent in both requests.
                        SmartIdClientOrProxyBase.showSignBackIn(context, traceToken);
                    }
                });
    }

}
