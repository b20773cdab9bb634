/*
 * Returns a fresh random UUID string on every call.
 */
package com.norletor.smartidauthenticator.internal;

import java.util.UUID;

/**
 * Makes the trace tokens that let the server's logs be searched for one operation.
 */
class TraceTokenGenerator {

    String generateTraceToken() {
        return UUID.randomUUID().toString();
    }
}
