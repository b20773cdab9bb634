package com.norletor.userservice;

import com.norletor.userservice.IUserEntitlementListener;

/** The sign-in app's user service. */
interface IUserService {
    void getEntitlementCached(IUserEntitlementListener listener, int timeoutMillis);
}
