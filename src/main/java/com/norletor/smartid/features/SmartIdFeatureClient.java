/*
 * Client view of feature flags: pullFeatures refreshes them, getFeatureEnabled answers once for
 * one name, and observeFeatureEnabled returns a stream for one name.
 */
package com.norletor.smartid.features;

import androidx.annotation.NonNull;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * The id feature service's flags, as seen by a client.
 */
public interface SmartIdFeatureClient {

    Completable pullFeatures();

    Single<Boolean> getFeatureEnabled(@NonNull String featureName);

    Observable<Boolean> observeFeatureEnabled(@NonNull String featureName);
}
