/*
 * Binds to a user service in another package over Android IPC and exposes its entitlement results
 * as Rx streams. Construction runs the rebind runnable, which binds the service and, if binding
 * fails, retries every five seconds on the main looper. Connection callbacks push a holder into a
 * replaying subject, with a null service on disconnect. Refresh requests pass through a debounced
 * subject into refreshEntitlement, which waits for a live service and calls getEntitlementCached.
 * Successes land in a cached state subject and failures in a failure subject, and getEntitlement
 * reads both.
 */
package com.norletor.userserviceclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.norletor.userservice.IUserEntitlementListener;
import com.norletor.userservice.IUserService;
import com.norletor.userservice.UserEntitlement;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.SerialDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Retrieves user entitlement information from Smart SignIn service.
 *
 * Example: to get entitlement information
 * entitlementProvider.getEntitlement().subscribe(
 *      state -> Timber.d(state),
 *      error -> Timber.e(error));
 *
 * To refresh entitlement
 * entitlementProvider.refreshEntitlement();
 *
 * To disconnect
 * entitlementProvider.disconnect(context);
 */
public class EntitlementProvider {

    /**
     * Debounce window: requests closer together than 2 seconds collapse into one
     * refreshEntitlement call, fired 2 seconds after the last of them.
     */
    private static final int sRefreshIntervalSeconds = 2;

    /**
     * Passed to getEntitlementCached as its second argument, alongside the listener.
     */
    private static final int sEntitlementRefreshTimeoutMilli = 10000;

    /**
     * Handler.postDelayed takes milliseconds, so each rebind retry waits 5 seconds.
     */
    private static final long SERVICE_REBIND_DELAY = 5000;

    /**
     * Bound to the main looper, so rebind attempts and their removal run on the main thread.
     */
    private final Handler handler;

    private static final String SMART_SIGN_IN = "com.norletor.smartsignin";
    private static final String SMART_USER_SERVICE =
            SMART_SIGN_IN + ".service.UserService";

    /**
     * Set only from bindService's result; guards against binding twice and against unbinding
     * without a bind.
     */
    private boolean serviceBound = false;

    /**
     * RxJava 2 subjects reject null, hence the holder; the BehaviorSubject replays the latest one,
     * so a later refreshEntitlement still finds an already connected service.
     */
    private final BehaviorSubject<UserServiceHolder> connectionPublisher =
                                      BehaviorSubject.create();
    /**
     * Serialized because listener callbacks may arrive on binder threads; the BehaviorSubject
     * hands the last state to each new getEntitlement subscriber.
     */
    final Subject<UserEntitlementState> entitlementPublisher =
                                           BehaviorSubject.<UserEntitlementState>create().toSerialized();
    /**
     * A PublishSubject keeps nothing, so requests emitted while no debounce subscription exists
     * are dropped.
     */
    private final Subject<Boolean> refreshPublisher =
                                           PublishSubject.<Boolean>create().toSerialized();
    /**
     * Failures of entitlement requests, which end a getEntitlement call that has no state yet.
     */
    private final Subject<Throwable> failurePublisher =
                                           PublishSubject.<Throwable>create().toSerialized();

    /**
     * Setting a SerialDisposable disposes the previous subscription, so only one pending refresh
     * wait stays alive.
     */
    private final SerialDisposable refreshDisposable = new SerialDisposable();
    /**
     * Holds the single debounce pipeline; initConnection replaces it and disconnect clears it.
     */
    private final SerialDisposable refreshPublisherDisposable = new SerialDisposable();

    private Context context;

    /**
     * Disconnecting first clears any bind and both subscriptions, so each attempt starts fresh;
     * uses the context field.
     */
    private final Runnable rebindRunnable = () -> {
        disconnect(context);

        if(!initConnection(context)) {
            Timber.d("Service not bound, retry.");
            tryRebindService();
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Timber.d("EntitlementProvider service connected.");
            // Prevent rebinding if service connection connected.
            cancelRebindTry();

            // asInterface wraps the raw binder in the IUserService proxy.
            connectionPublisher.onNext(new UserServiceHolder(IUserService.Stub.asInterface(iBinder)));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Timber.d("EntitlementProvider service disconnected.");
            // The null holder makes refreshEntitlement's filter skip it, so new refreshes wait for
            // the next connection.
            connectionPublisher.onNext(new UserServiceHolder(null));

            // Try to reconnect service connection.
            tryRebindService();
        }
    };

    public EntitlementProvider(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        // Binds synchronously during construction; a failed bind only schedules a retry.
        rebindRunnable.run();
    }


    private void cancelRebindTry() {
        handler.removeCallbacks(rebindRunnable);
    }

    private void tryRebindService() {
        handler.postDelayed(rebindRunnable, SERVICE_REBIND_DELAY);
    }

    private boolean initConnection(Context context) {
        try {
            if(!serviceBound) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(SMART_SIGN_IN, SMART_USER_SERVICE));
                // Returns false when the service cannot be bound; the connection itself arrives
                // later through serviceConnection.
                serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

            if (serviceBound) {
                // While the debounce timer runs, DROP discards requests that exceed downstream
                // demand.
                Disposable disposable = refreshPublisher.observeOn(Schedulers.io())
                        .toFlowable(BackpressureStrategy.DROP)
                        .debounce(sRefreshIntervalSeconds,
                                TimeUnit.SECONDS)
                        .subscribe(connected -> refreshEntitlement(),
                                throwable -> Timber.e(throwable, "Exception publishing refresh event."));
                refreshPublisherDisposable.set(disposable);
                // Queues an initial refresh, which fires once the 2 second debounce window passes.
                refreshPublisher.onNext(true);
            }
        } catch (Exception e) {
            Timber.e(e, "Exception initializing entitlement service connection.");
        }
        return serviceBound;
    }

    public void disconnect(Context context) {
        if (serviceBound) {
            // Android does not call onServiceDisconnected for an explicit unbind, so no rebind is
            // scheduled here.
            context.unbindService(serviceConnection);
            serviceBound = false;
        }
        // Disposes any pending refresh wait and the debounce pipeline; refresh requests are
        // ignored until initConnection runs again.
        refreshDisposable.set(null);
        refreshPublisherDisposable.set(null);
    }

    public Single<UserEntitlementState> getEntitlement() {
        Timber.d("get entitlement.");
        refreshPublisher.onNext(true);
        // Takes the first state and completes. That is the cached state if one exists, which may
        // predate the refresh just requested. Without one, a failed request ends the Single with
        // its error.
        return entitlementPublisher.mergeWith(failurePublisher.flatMap(error -> Observable.<UserEntitlementState>error(error)))
                .takeUntil(state -> true).singleOrError();
    }

    public void refreshEntitlement() {
        Timber.d("Refreshing entitlement.");
        // filter plus takeUntil complete on the first holder with a live service, and takeLast(1)
        // emits that one holder. If the service is connected, the replayed holder passes at once;
        // otherwise the call waits for onServiceConnected.
        Disposable disposable = connectionPublisher.observeOn(Schedulers.io()).filter(holder -> holder.userService != null)
                .takeUntil(holder -> holder.userService != null)
                .takeLast(1)
                .map(holder -> holder.userService)
                .subscribe(userService -> {
                    try {
                        userService.getEntitlementCached(new IUserEntitlementListener.Stub() {
                            @Override
                            public void onUserEntitlementSuccess(UserEntitlement userEntitlement) {
                                entitlementPublisher.onNext(UserEntitlementState.createWith(userEntitlement));
                            }

                            @Override
                            public void onUserEntitlementFailed(int errorCode) {
                                Timber.e("Get entitlement error: %d", errorCode);
                                // Wrapping the code in an exception lets a waiting getEntitlement
                                // Single fail, unless a state arrived first.
                                failurePublisher.onNext(new IllegalStateException("Get entitlement error: " + errorCode));
                            }
                        }, sEntitlementRefreshTimeoutMilli);
                    } catch (Exception e) {
                        Timber.d(e, "Exception refreshing user entitlement.");
                        // RemoteException from the dead-binder case ends up here as well.
                        failurePublisher.onNext(e);
                    }
                },
                error -> Timber.e(error, "Refresh entitlement exception."));
        refreshDisposable.set(disposable);
    }

    static class UserServiceHolder {

        public IUserService userService;

        UserServiceHolder(IUserService userService) {
            this.userService = userService;
        }

    }
}
