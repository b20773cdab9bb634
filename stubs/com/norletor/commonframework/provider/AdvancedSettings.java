package com.norletor.commonframework.provider;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the device's advanced settings: whether usage data may be shared, from
 * Settings.Global "smart_share_data_usage".
 */
public class AdvancedSettings {

    public static final String SHARE_DATA_USAGE = "smart_share_data_usage";

    public static boolean isShareDataUsageEnabled(Context context, boolean defaultValue) {
        return Settings.Global.getInt(context.getContentResolver(), SHARE_DATA_USAGE, defaultValue ? 1 : 0) == 1;
    }
}
