/*
 * Declares one method that returns a current time as milliseconds.
 */
package com.norletor.smartidjwt;

public interface IServerClock {
    long currentTimeMillis();
}
