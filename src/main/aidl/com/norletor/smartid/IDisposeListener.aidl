package com.norletor.smartid;

interface IDisposeListener {
    void onDispose();
}
