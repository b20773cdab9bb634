package com.norletor.userserviceclient;

/**
 * Resource registry for the client module.
 * <p>
 * This class contains symbolic references to app resources (localized strings,
 * for example, only).
 * </p>
 */
public final class R {

    /**
     * Make constructor private to prevent its use.
     */
    private R() {
    }

    /**
     * Localized strings resource registry.
     * <p>
     * This class contains constants linked to localized string resources.
     * </p>
     */
    public static final class string {

        private string() {
        }

        public static final int app_name = 2131492891;

    }
}
