/*
 * Gives subclasses a token pipeline. Each getAccessToken or getAccountId runs
 * populateLocalAccountCache, which must set account, then fetches the token from AccountManager,
 * parses it as TokenInfo JSON and checks it against the clock. The fields of the last good token
 * are cached under the object's lock for getDebugDisplayProperties. Subclasses name the account
 * type and name, and getAccount finds a matching account. All of the work runs on the scheduler
 * passed to the constructor.
 */
package com.norletor.smartid.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norletor.smartregionapi.IRegionService;

import io.reactivex.Scheduler;
import io.reactivex.Single;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Base of the SMART ID clients: reads the token that the account's authenticator hands out through
 * the AccountManager.
 */
public abstract class SmartIdClient extends SmartIdClientOrProxyBase {

    /**
     * Turns token JSON into TokenInfo; parse maps malformed JSON to null.
     */
    protected final Gson gson = new Gson();
    protected final HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
    protected final AccountManager accountManager;
    @Nullable
    protected Account account;

    private final Clock clock;
    private final Scheduler scheduler;
    private final IRegionService regionService;

    private String tokenString;
    private String accountIdString;
    private String issueTimeString;
    private String expireTimeString;

    public SmartIdClient(@NonNull Context context, @NonNull Clock clock, @NonNull Scheduler scheduler, @NonNull IRegionService regionService) {
        this.clock = clock;
        this.scheduler = scheduler;
        this.regionService = regionService;
        this.accountManager = AccountManager.get(context);
    }

    @NonNull
    protected abstract String getAccountName();

    @NonNull
    protected abstract String getAccountType();

    @WorkerThread
    protected abstract void populateLocalAccountCache() throws Exception;

    @Nullable
    protected Account getAccount() {
        // Only accounts of the right type are searched; the first with an equal name wins, and the
        // result is null when none matches.
        for (Account candidate : accountManager.getAccountsByType(getAccountType())) {
            if (candidate.name.equals(getAccountName())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The host and port of the region's "id" URL.
     */
    protected String getAccountAuthority() {
        // Scheme and path are dropped, leaving the host and port.
        return Uri.parse(regionService.getURL("id")).getAuthority();
    }

    protected boolean isValidToken(TokenInfo info) {
        // A token is valid only while now is strictly earlier than expireTime; a token with
        // expireTime 1000 is already invalid at time 1000. JSON without expireTime leaves it at 0,
        // so such a token never passes once the clock is past 0.
        return info != null && info.token != null && clock.currentTimeMillis() < info.expireTime;
    }

    /**
     * Emits the access token of the account on the scheduler. A token that is not valid is
     * invalidated and asked for once more.
     */
    @NonNull
    protected Single<String> getTokenSource() {
        // Nothing runs until the Single is subscribed, and each subscription repeats the whole
        // fetch.
        return Single.fromCallable(() -> {
            populateLocalAccountCache();
            if (account == null) {
                throw new IllegalStateException("No account of type " + getAccountType());
            }
            // The true argument asks AccountManager to notify the user if authentication fails.
            String authToken = accountManager.blockingGetAuthToken(account, getAccountType(), true);
            TokenInfo info = parse(authToken);
            if (!isValidToken(info)) {
                // Removing the cached token makes the second call reach the authenticator instead
                // of returning the same string again.
                accountManager.invalidateAuthToken(getAccountType(), authToken);
                authToken = accountManager.blockingGetAuthToken(account, getAccountType(), true);
                info = parse(authToken);
                // There is only one retry; a second invalid token fails the Single.
                if (!isValidToken(info)) {
                    throw new IllegalStateException("No valid token for " + account.name);
                }
            }
            // Uses the same lock as resetTokenStrings and getDebugDisplayProperties, so the four
            // strings always come from one token.
            synchronized (this) {
                tokenString = info.token;
                accountIdString = info.accountId;
                issueTimeString = Long.toString(info.issueTime);
                expireTimeString = Long.toString(info.expireTime);
            }
            return info.token;
        }).subscribeOn(scheduler);
    }

    protected synchronized void resetTokenStrings() {
        tokenString = null;
        accountIdString = null;
        issueTimeString = null;
        expireTimeString = null;
    }

    @NonNull
    @Override
    public Single<String> getAccessToken() {
        return getTokenSource();
    }

    @NonNull
    @Override
    public Single<String> getAccountId() {
        // map runs after the callable has stored accountIdString in the same chain; the token
        // itself is ignored.
        return getTokenSource().map(token -> accountIdString);
    }

    @NonNull
    @Override
    public synchronized DebugDisplayProperties getDebugDisplayProperties() {
        return new DebugDisplayProperties(tokenString, accountIdString, issueTimeString, expireTimeString);
    }

    @Nullable
    private TokenInfo parse(@Nullable String authToken) {
        try {
            // fromJson returns null for a null string, and a body that is not a TokenInfo object
            // throws JsonSyntaxException, which becomes null; either way isValidToken then fails.
            return gson.fromJson(authToken, TokenInfo.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
