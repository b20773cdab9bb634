/*
 * Lets time be injected, so token expiry checks follow a supplied clock.
 */
package com.norletor.smartid.client;

/**
 * Source of the current time, in milliseconds since January 1, 1970 00:00:00.0 UTC.
 */
public interface Clock {
    long currentTimeMillis();
}
