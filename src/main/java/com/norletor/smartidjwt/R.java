package com.norletor.smartidjwt;

/**
 * Android generated resources file.
 */
public final class R {
    private R() {
        // Hidden constructor
    }
}
