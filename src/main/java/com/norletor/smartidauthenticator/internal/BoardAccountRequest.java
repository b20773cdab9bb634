package com.norletor.smartidauthenticator.internal;

import android.os.Build;

/**
 * JSON structure of account creation request.
 */
class BoardAccountRequest {
    private String productCode = "com.norletor.commandservice";
    private String softwareVersion = "3.3";
    /**
     * Read at construction; Build.getSerial throws SecurityException without phone-state
     * permission.
     */
    private String serialNumber = Build.getSerial();
}
