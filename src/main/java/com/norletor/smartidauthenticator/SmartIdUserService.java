/*
 * Android service that exposes the binder of a user account authenticator. The authenticator is
 * created in onCreate only when SMARTUserHandle.isOwnerUser() returns false; otherwise it stays
 * null and every bind is refused.
 */
package com.norletor.smartidauthenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.smartidauthenticator.internal.SmartIdUserAuthenticator;

import timber.log.Timber;

public class SmartIdUserService extends Service {

    SmartIdUserAuthenticator authenticator = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Creation is skipped whenever isOwnerUser() returns true, leaving authenticator null for
        // the life of this service instance.
        if (SMARTUserHandle.isOwnerUser()) {
            Timber.e("Cannot create user account on Guest account");
            return;
        }
        authenticator = new SmartIdUserAuthenticator(this);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder here means the client gets no connection; this happens every time onCreate
        // took the early return.
        if (authenticator == null) {
            return null;
        }
        return authenticator.getIBinder();
    }
}
