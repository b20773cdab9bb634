package com.norletor.userserviceclient;

import com.norletor.userservice.UserEntitlement;

/**
 * The entitlement state that EntitlementProvider hands out.
 */
public class UserEntitlementState {

    private final UserEntitlement userEntitlement;

    private UserEntitlementState(UserEntitlement userEntitlement) {
        this.userEntitlement = userEntitlement;
    }

    static UserEntitlementState createWith(UserEntitlement userEntitlement) {
        return new UserEntitlementState(userEntitlement);
    }

    public UserEntitlement getUserEntitlement() {
        return userEntitlement;
    }

    @Override
    public String toString() {
        return "UserEntitlementState{entitlement=" + (userEntitlement == null ? null : userEntitlement.getEntitlement()) + "}";
    }
}
