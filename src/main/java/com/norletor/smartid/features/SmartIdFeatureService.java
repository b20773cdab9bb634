/*
 * Holds the explicit intent that binds the SMART ID app's feature service; the class cannot be
 * instantiated.
 */
package com.norletor.smartid.features;

import android.content.ComponentName;
import android.content.Intent;

/**
 * The id feature service of the SMART ID app.
 */
public final class SmartIdFeatureService {

    private static final String PACKAGE_NAME = "com.norletor.smartid";

    /**
     * An explicit component in the package, followed by ".features.SmartIdFeatureService";
     * DeviceHost maps this same intent to its feature service.
     */
    public static final Intent SERVICE_INTENT = new Intent()
            .setComponent(new ComponentName(PACKAGE_NAME, PACKAGE_NAME + ".features.SmartIdFeatureService"));

    private SmartIdFeatureService() {
    }
}
