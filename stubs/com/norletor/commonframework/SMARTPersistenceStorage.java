package com.norletor.commonframework;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the device's common framework: the board's module type, read from
 * Settings.Global "smart_module_type" (0 when unset).
 */
public class SMARTPersistenceStorage {

    public static final String MODULE_TYPE = "smart_module_type";

    public static int getModuleType(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), MODULE_TYPE, 0);
    }
}
