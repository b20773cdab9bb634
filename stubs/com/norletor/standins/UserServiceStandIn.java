package com.norletor.standins;

import android.os.RemoteException;

import com.norletor.userservice.IUserEntitlementListener;
import com.norletor.userservice.IUserService;
import com.norletor.userservice.UserEntitlement;

/**
 * Stand-in for the sign-in app's UserService, for runs and tests on this machine: it reports the
 * entitlement that its caller set; until then, or after a failure code is set, it reports that
 * code.
 */
public class UserServiceStandIn extends IUserService.Stub {

    /** Reported while no entitlement is set. */
    public static final int ERROR_NO_ENTITLEMENT = 404;

    private UserEntitlement entitlement;
    private int failureCode = ERROR_NO_ENTITLEMENT;
    private int requests;

    public synchronized void setEntitlement(UserEntitlement entitlement) {
        this.entitlement = entitlement;
    }

    public synchronized void setFailureCode(int failureCode) {
        this.failureCode = failureCode;
        this.entitlement = null;
    }

    public synchronized int requestCount() {
        return requests;
    }

    @Override
    public void getEntitlementCached(IUserEntitlementListener listener, int timeoutMillis) throws RemoteException {
        UserEntitlement current;
        int code;
        synchronized (this) {
            requests++;
            current = entitlement;
            code = failureCode;
        }
        if (current != null) {
            listener.onUserEntitlementSuccess(current);
        } else {
            listener.onUserEntitlementFailed(code);
        }
    }
}
