/*
 * Shared base for SmartIdClientOrProxy implementations, holding the sign-in app's package and the
 * broadcast that asks a user to sign back in.
 */
package com.norletor.smartid.client;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

public abstract class SmartIdClientOrProxyBase implements SmartIdClientOrProxy {

    static final String SMART_SIGN_IN = "com.norletor.smartsignin";
    static final String ACTION_SHOW_SIGN_BACK_IN = SMART_SIGN_IN + ".SHOW_SIGN_BACK_IN";
    static final String EXTRA_TRACE_TOKEN = "traceToken";

    /**
     * Asks the sign-in app to show its sign-back-in prompt.
     */
    public static void showSignBackIn(@NonNull Context context, @NonNull String traceToken) {
        Intent intent = new Intent(ACTION_SHOW_SIGN_BACK_IN);
        // Setting the package limits delivery to receivers in the sign-in app.
        intent.setPackage(SMART_SIGN_IN);
        intent.putExtra(EXTRA_TRACE_TOKEN, traceToken);
        // Returns without knowing whether any receiver handled the broadcast.
        context.sendBroadcast(intent);
    }
}
