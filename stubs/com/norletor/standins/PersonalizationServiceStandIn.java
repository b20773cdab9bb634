package com.norletor.standins;

import android.os.Bundle;
import android.os.ISMARTPersonalizationService;

/**
 * Stand-in for the device's personalization system service, for runs and tests on this machine:
 * it returns the user options that its caller set, or a bundle with the error code that its caller
 * set. Register it with ShadowContextImpl.setSystemService("SMARTPersonalizationService", ...).
 */
public class PersonalizationServiceStandIn extends ISMARTPersonalizationService.Stub {

    private Bundle userOptions;
    private Integer errorCode;

    public synchronized void setUserOptions(Bundle userOptions) {
        this.userOptions = userOptions;
        this.errorCode = null;
    }

    public synchronized void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public synchronized Bundle getUserOptions() {
        if (errorCode != null) {
            Bundle error = new Bundle();
            error.putInt("errorCode", errorCode);
            return error;
        }
        return userOptions == null ? null : new Bundle(userOptions);
    }
}
