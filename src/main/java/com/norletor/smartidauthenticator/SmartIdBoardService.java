/*
 * Android service that hands out the binder of a board account authenticator, which it builds once
 * in onCreate. Each bind is refused with a null binder until Utils.isSetupCompleted reports that
 * setup is done.
 */
package com.norletor.smartidauthenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.norletor.smartid.client.Utils;
import com.norletor.smartidauthenticator.internal.SmartIdBoardAuthenticator;

public class SmartIdBoardService extends Service {

    private static final String TAG = "SmartIdBoardService";

    SmartIdBoardAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new SmartIdBoardAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Setup is checked on every bind, not at creation, so a bind that arrives after setup
        // finishes succeeds with the authenticator built earlier.
        if (!Utils.isSetupCompleted(this)) {
            Log.e(TAG, "Setup was not completed. No bind to service allowed");
            return null;
        } else {
            return authenticator.getIBinder();
        }
    }

}
