/*
 * Returns the public static configs map itself, so callers share and can change its entries.
 */
package com.zennera.skyAnalytics.skyID.skyEye.configs;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class GoogleVisionConfigs {

    public static Map<String, String> configs = new HashMap<>();

    public static Map<String, String> Configs(Context context) {

        return configs;
    }


}
