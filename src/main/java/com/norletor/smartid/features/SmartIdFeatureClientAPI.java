/*
 * Forwards feature queries to a bound Android service and turns its AIDL callbacks into RxJava
 * types. The ServiceConnection pushes the current interface, or a null placeholder on disconnect,
 * into a BehaviorSubject. Each call first waits through getService for a non-null interface, then
 * issues the remote call on the io scheduler. observeFeatureEnabled also keeps the
 * service-supplied dispose handle so it can stop the remote stream when the subscriber disposes. A
 * failed bind puts the subject into error, so every later call fails with that error.
 */
package com.norletor.smartid.features;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.norletor.smartid.IAsyncDisposableListener;
import com.norletor.smartid.IAsyncListener;
import com.norletor.smartid.IDisposeListener;
import com.norletor.smartid.ISmartIdFeatureService;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.atomic.AtomicReference;

// Binds to the id feature service and forwards the SmartIdFeatureClient
// calls to it over the bound interface.
public class SmartIdFeatureClientAPI implements SmartIdFeatureClient {
    private static final String TAG = "SmartIdFeatureClientAPI";
    private Context appContext;
    /**
     * Replays the latest connection state to each new subscriber. The wrapper lets a disconnect be
     * represented, since RxJava rejects null items.
     */
    private BehaviorSubject<AtomicReference<ISmartIdFeatureService>> serviceSubject = BehaviorSubject.create();

    public SmartIdFeatureClientAPI(@NonNull Context context) {
        appContext = context.getApplicationContext();
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                serviceSubject.onNext(new AtomicReference<>(ISmartIdFeatureService.Stub.asInterface(iBinder)));
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                serviceSubject.onNext(new AtomicReference<>(null));
            }
        };
        // BIND_AUTO_CREATE starts the service if needed. A false return means onServiceConnected
        // will never fire, so the subject is errored instead of leaving callers waiting forever.
        if (!appContext.bindService(SmartIdFeatureService.SERVICE_INTENT, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceSubject.onError(new RuntimeException("Unable to bind to id feature service"));
            Log.e(TAG, "Unable to bind to id feature service");
        }
    }

    /**
     * Takes the current non-null interface if present, otherwise the next one pushed. If the
     * subject was errored at bind time, the returned Single fails with that error.
     */
    private Single<ISmartIdFeatureService> getService() {
        // filter any null emits, new AtomicReference allows for a null but still calls our downstream callbacks
        return serviceSubject.filter(serviceReference -> serviceReference.get() != null)
                .firstOrError()
                .map(AtomicReference::get);
    }

    @Override
    public Completable pullFeatures() {
        return getService()
                .subscribeOn(Schedulers.io())
                .flatMap(service -> Single.<String>create(emitter ->
                        service.pullFeatures(new IAsyncListener.Stub() {
                            @Override
                            public void onSuccess(String successMessage) throws RemoteException {
                                emitter.onSuccess(successMessage);
                            }

                            @Override
                            public void onError(String errorMessage) throws RemoteException {
                                // tryOnError drops an error that arrives after the Single has
                                // already finished or been disposed, instead of sending it to the
                                // global RxJava error handler.
                                emitter.tryOnError(new Throwable(errorMessage));
                            }
                        }))
                )
                .ignoreElement();
    }

    @Override
    public Single<Boolean> getFeatureEnabled(@NonNull String featureName) {
        return getService()
                .subscribeOn(Schedulers.io())
                .flatMap(service -> Single.<Boolean>create(emitter -> {
                    service.getFeatureEnabled(featureName, new IAsyncListener.Stub() {
                        @Override
                        public void onSuccess(String successMessage) throws RemoteException {
                            // Only "true" in any letter case gives true; "yes", an empty string or
                            // null all give false.
                            emitter.onSuccess(Boolean.parseBoolean(successMessage));
                        }

                        @Override
                        public void onError(String errorMessage) throws RemoteException {
                            emitter.tryOnError(new Throwable(errorMessage));
                        }
                    });
                }));
    }

    @Override
    public Observable<Boolean> observeFeatureEnabled(@NonNull String featureName) {
        // Created once per returned Observable and filled when the service hands over its dispose
        // handle.
        AtomicReference<IDisposeListener> disposeListenerAtomicReference = new AtomicReference<>();
        return getService()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .flatMap(service -> Observable.<Boolean>create(emitter -> {
                    service.observeFeatureEnabled(featureName, new IAsyncDisposableListener.Stub() {
                        @Override
                        public void onSuccess(String successMessage) throws RemoteException {
                            // Each service push emits one value; nothing here completes the
                            // stream, so it runs until error or disposal.
                            emitter.onNext(Boolean.parseBoolean(successMessage));
                        }

                        @Override
                        public void onError(String errorMessage) throws RemoteException {
                            emitter.tryOnError(new Throwable(errorMessage));
                        }

                        @Override
                        public void onDisposeListenerSetup(IDisposeListener disposeListener) throws RemoteException {
                            // If the subscriber disposed before the handle arrived, doOnDispose
                            // saw null and did nothing, so the service is told to dispose here.
                            if (emitter.isDisposed()) {
                                disposeListener.onDispose();
                            } else {
                                disposeListenerAtomicReference.set(disposeListener);
                            }
                        }
                    });
                }))
                .doOnDispose(() -> {
                    // Null when the handle has not arrived yet; that case is handled in
                    // onDisposeListenerSetup.
                    IDisposeListener disposeListener = disposeListenerAtomicReference.get();
                    if (disposeListener != null) {
                        disposeListener.onDispose();
                    }
                });
    }
}
