package com.norletor.userservice;

import com.norletor.userservice.UserEntitlement;

interface IUserEntitlementListener {
    void onUserEntitlementSuccess(in UserEntitlement userEntitlement);
    void onUserEntitlementFailed(int errorCode);
}
