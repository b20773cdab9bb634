/*
 * Gets the signed-in user's account details from the identity service and keeps a local Android
 * account entry for that user. Each user-info request sends a bearer token from getTokenSource and
 * a random trace token. It is retried once after an HTTP 401, and a second 401 shows the
 * sign-back-in prompt. populateLocalAccountCache creates the local account through AccountManager,
 * waiting while the authenticator reports that it is not ready. getAccountId caches the returned
 * id so getDebugDisplayProperties can show it.
 */
package com.norletor.smartid.client;

import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.smartregionapi.IRegionService;
import com.norletor.smartregionapi.SMARTRegionManager;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.UUID;

import okhttp3.OkHttpClient;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;

@SuppressWarnings("unused")
public class SmartIdUserClient extends SmartIdClient {

    /**
     * getAccountName fills the placeholder with getAccountAuthority(), so an authority of "eu"
     * gives "smart_user_name_eu".
     */
    private static final String USER_ACCOUNT_NAME_FORMAT = "smart_user_name_%s";
    /**
     * Must match the authenticator's errorMessage exactly. Only this message makes
     * populateLocalAccountCache sleep and call addAccount again; any other error is thrown.
     */
    private static final String ERROR_MUST_WAIT_FOR_ACCOUNT_POPULATED = "wait for account populated";
    @NonNull
    private final ISmartIdApi smartIdApi;
    @NonNull
    private final Context context;
    @NonNull
    protected final String accountType = "com" + ".norletor.smartidlib_user_account";
    /**
     * Stays null until a getAccountId call succeeds, and is then overwritten on each success.
     */
    @Nullable
    private String accountId = null;

    public SmartIdUserClient(@NonNull Context context, @NonNull Clock clock, @NonNull Scheduler thread, @NonNull IRegionService regionService) {
        super(context, clock, thread, regionService);
        this.context = context;

        // The Retrofit interface's "/api/account" path resolves against this region-specific base
        // URL.
        String baseUrl = regionService.getURL("id");
        OkHttpClient httpClient = new OkHttpClient().newBuilder()
                .addInterceptor(logger)
                .build();
        GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create(gson);
        smartIdApi = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(gsonConverterFactory)
                .build()
                .create(ISmartIdApi.class);
    }

    public SmartIdUserClient(@NonNull Context context) {
        this(context, System::currentTimeMillis, Schedulers.io(), new SMARTRegionManager(context));
    }

    public static boolean IsGuestUser(@NonNull Context context) {
        return SMARTUserHandle.isOwnerUser();
    }

    private interface ISmartIdApi {

        @NonNull
        @GET("/api/account")
        Single<UserInfo> getUserInfo(@NonNull @Header("X-Smart-TraceToken") String traceToken, @NonNull @Header("Authorization") String bearerToken);
    }

    private boolean isHttp401(Throwable throwable) {
        return throwable instanceof HttpException && ((HttpException) throwable).code() == 401;
    }

    @Override
    public void showSignBackIn(@NonNull String traceToken) {
        SmartIdClientOrProxyBase.showSignBackIn(context, traceToken);
    }

    @NonNull
    @VisibleForTesting
    public Single<UserInfo> getUserInfo() {
        String traceToken = UUID.randomUUID().toString();
        // The trace token is created once per getUserInfo call, so the retry and the sign-back-in
        // prompt share it. retry resubscribes the whole chain, so getTokenSource is subscribed
        // again before the second request. It retries only on a 401 and at most once.
        return getTokenSource().flatMap(accessToken -> smartIdApi.getUserInfo(traceToken, String.format("Bearer %s", accessToken)))
                .retry(1, it -> isHttp401(it))
                .doOnError(it -> {
                    if (isHttp401(it)) {
                        showSignBackIn(traceToken);
                    }
                });
    }

    @NonNull
    @Override
    protected String getAccountName() {
        return String.format(Locale.US, USER_ACCOUNT_NAME_FORMAT, getAccountAuthority());
    }

    @Override
    @WorkerThread
    protected void populateLocalAccountCache() throws Exception {
        // Returns before any lookup or creation when IsGuestUser is true, leaving account
        // unchanged.
        if (IsGuestUser(context)){
            return;
        }

        if (this.account == null) {
            this.account = getAccount();
        }

        // addAccount is reached only when neither the cached field nor getAccount yields an
        // account.
        if (this.account != null) {
            return;
        }

        Bundle options = new Bundle();
        options.putString("authAccount", getAccountName());
        // getResult blocks, which is why this method is worker-thread only. The loop has no
        // attempt limit: it polls every 200 ms for as long as the authenticator answers with the
        // wait message.
        for (; ; ) {
            AccountManagerFuture<Bundle> accountFuture = accountManager
                    .addAccount(accountType, null, null, options, null, null, null);


            Bundle b = accountFuture.getResult();

            if (!b.containsKey("errorCode")) {
                this.account = getAccount();
                if (this.account != null) {
                    return;
                }

                // The authenticator reported success but getAccount still finds nothing, so this
                // is treated as a failure, not retried.
                throw new RuntimeException("Account not created");

            } else if (ERROR_MUST_WAIT_FOR_ACCOUNT_POPULATED.equals(b.getString("errorMessage"))) {
                Thread.sleep(200);
                // Loop
            } else {
                throw new RuntimeException(b.getString("errorMessage"));
            }
        }
    }

    @NonNull
    @Override
    public Single<String> getAccessToken() {
        resetTokenStrings();
        return super.getAccessToken();
    }

    @NonNull
    @Override
    public Single<String> getAccountId() {
        // Caching happens only on success; an error leaves the previous accountId in place.
        return getUserInfo().map(it -> {
            accountId = it.id;
            return it.id;
        });
    }

    @NonNull
    @Override
    public synchronized SmartIdClientOrProxy.DebugDisplayProperties getDebugDisplayProperties() {
        SmartIdClientOrProxy.DebugDisplayProperties baseProps = super.getDebugDisplayProperties();
        // Keeps the base token and times but shows the id cached by getAccountId instead of the
        // base value.
        return new SmartIdClientOrProxy.DebugDisplayProperties(baseProps.token,
                accountId,
                baseProps.issueTime,
                baseProps.expireTime);
    }

    @Override
    protected boolean isValidToken(TokenInfo info) {
        // The expiry must be strictly after the issue time: issueTime 1000 with expireTime 1000 is
        // invalid, and 1001 is valid.
        return info != null && info.token != null && info.expireTime > info.issueTime;
    }

    @NonNull
    @Override
    protected String getAccountType() {
        return accountType;
    }
}
