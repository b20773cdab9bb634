/*
 * Process-wide singleton clock that returns device time shifted by an offset. setCurrentTimeMillis
 * stores the difference between a server-reported time and the local clock. The holder class
 * creates the instance on first use of getInstance.
 */
package com.norletor.smartidauthenticator.internal;

import android.util.Log;

import com.norletor.smartidjwt.IServerClock;

/**
 * This class holds current time corrected by an offset returned from the SMARTID server.
 */
public class ServerClock implements IServerClock {

    /**
     * Volatile, so an offset written on one thread is visible to readers on other threads.
     */
    private volatile long offset;


    private static class InstanceHolder {
        public static final ServerClock INSTANCE = new ServerClock();
    }


    private ServerClock(){}


    static ServerClock getInstance() {
        return InstanceHolder.INSTANCE;
    }


    @Override
    public  long currentTimeMillis() {
        return System.currentTimeMillis() + offset;
    }


    void setCurrentTimeMillis(long serverCurrentTimeMillis) {
        // Example: server time 1000500 and local time 1000000 give an offset of 500, and later
        // reads add 500 to local time.
        offset = serverCurrentTimeMillis - System.currentTimeMillis();
        Log.d("ServerClock", String.format("Server clock adjusted: %d", offset));
    }

}
