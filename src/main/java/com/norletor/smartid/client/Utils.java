/*
 * Static helpers that read device state; a missing setting reads as 0, so it does not count as
 * complete.
 */
package com.norletor.smartid.client;

import android.content.Context;
import android.provider.Settings;

public final class Utils {

    private Utils() {
    }

    /**
     * True once the device's setup wizard has finished.
     */
    public static boolean isSetupCompleted(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "user_setup_complete", 0) == 1;
    }
}
