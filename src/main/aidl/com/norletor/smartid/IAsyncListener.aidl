package com.norletor.smartid;

interface IAsyncListener {
    void onSuccess(String successMessage);
    void onError(String errorMessage);
}
