package com.norletor.smartregionapi;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the region library: the URL named NAME is Settings.Global "smart_region_url_NAME",
 * which runs and tests point at this machine.
 */
public class SMARTRegionManager implements IRegionService {

    public static final String URL_SETTING_PREFIX = "smart_region_url_";

    private final Context context;

    public SMARTRegionManager(Context context) {
        this.context = context;
    }

    @Override
    public String getURL(String name) {
        return Settings.Global.getString(context.getContentResolver(), URL_SETTING_PREFIX + name);
    }
}
