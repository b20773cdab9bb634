package com.norletor.smartid;

import com.norletor.smartid.IAsyncDisposableListener;
import com.norletor.smartid.IAsyncListener;

/** The id feature service of the sign-in server's feature flags. */
interface ISmartIdFeatureService {
    void pullFeatures(IAsyncListener listener);
    void getFeatureEnabled(String featureName, IAsyncListener listener);
    void observeFeatureEnabled(String featureName, IAsyncDisposableListener listener);
}
