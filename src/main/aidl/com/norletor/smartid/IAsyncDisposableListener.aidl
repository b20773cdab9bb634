package com.norletor.smartid;

import com.norletor.smartid.IDisposeListener;

interface IAsyncDisposableListener {
    void onSuccess(String successMessage);
    void onError(String errorMessage);
    void onDisposeListenerSetup(IDisposeListener disposeListener);
}
