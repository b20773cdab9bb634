package com.norletor.commonframework;

import android.os.UserHandle;

/**
 * Stand-in for the device's common framework: the owner (guest session) is user 0.
 */
public class SMARTUserHandle {

    public static boolean isOwnerUser() {
        return UserHandle.myUserId() == UserHandle.USER_SYSTEM;
    }
}
