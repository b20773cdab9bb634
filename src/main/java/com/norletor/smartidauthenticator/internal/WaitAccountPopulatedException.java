/*
 * A checked exception, so callers must handle the not-yet-populated case; it carries only a
 * message.
 */
package com.norletor.smartidauthenticator.internal;

/**
 * Thrown while the personalization service has not yet populated the user's account.
 */
public class WaitAccountPopulatedException extends Exception {

    public WaitAccountPopulatedException(String message) {
        super(message);
    }
}
