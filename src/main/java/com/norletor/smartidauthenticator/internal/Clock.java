package com.norletor.smartidauthenticator.internal;

/**
 * Simple clock interface to get current time.
 */
interface Clock {

    /**
     * @return the current time in milliseconds since January 1, 1970 00:00:00.0 UTC
     */
    long currentTimeMillis();

}
