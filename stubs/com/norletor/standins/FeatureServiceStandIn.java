package com.norletor.standins;

import android.os.RemoteException;

import com.norletor.smartid.IAsyncDisposableListener;
import com.norletor.smartid.IAsyncListener;
import com.norletor.smartid.IDisposeListener;
import com.norletor.smartid.ISmartIdFeatureService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SMART ID app's id feature service, for runs and tests on this machine: it holds
 * the feature flags that its caller sets and tells observers of each change until they dispose.
 * An unknown feature is answered with an error.
 */
public class FeatureServiceStandIn extends ISmartIdFeatureService.Stub {

    private final Map<String, Boolean> features = new ConcurrentHashMap<>();
    private final Map<String, List<IAsyncDisposableListener>> observers = new ConcurrentHashMap<>();

    public void setFeatureEnabled(String featureName, boolean enabled) {
        features.put(featureName, enabled);
        for (IAsyncDisposableListener observer : observersOf(featureName)) {
            try {
                observer.onSuccess(Boolean.toString(enabled));
            } catch (RemoteException e) {
                observersOf(featureName).remove(observer);
            }
        }
    }

    public int observerCount(String featureName) {
        return observersOf(featureName).size();
    }

    @Override
    public void pullFeatures(IAsyncListener listener) throws RemoteException {
        listener.onSuccess(Integer.toString(features.size()));
    }

    @Override
    public void getFeatureEnabled(String featureName, IAsyncListener listener) throws RemoteException {
        Boolean enabled = features.get(featureName);
        if (enabled == null) {
            listener.onError("Unknown feature: " + featureName);
        } else {
            listener.onSuccess(enabled.toString());
        }
    }

    @Override
    public void observeFeatureEnabled(String featureName, IAsyncDisposableListener listener) throws RemoteException {
        Boolean enabled = features.get(featureName);
        if (enabled == null) {
            listener.onError("Unknown feature: " + featureName);
            return;
        }
        observersOf(featureName).add(listener);
        listener.onDisposeListenerSetup(new IDisposeListener.Stub() {
            @Override
            public void onDispose() {
                observersOf(featureName).remove(listener);
            }
        });
        listener.onSuccess(enabled.toString());
    }

    private List<IAsyncDisposableListener> observersOf(String featureName) {
        return observers.computeIfAbsent(featureName, name -> new CopyOnWriteArrayList<>());
    }
}
