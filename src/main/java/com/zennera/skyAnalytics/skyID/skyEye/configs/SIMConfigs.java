/*
 * Replaces the static field with a new empty map on each call and returns it.
 */
package com.zennera.skyAnalytics.skyID.skyEye.configs;

import java.util.HashMap;
import java.util.Map;

public abstract class SIMConfigs {

    private static Map<String, String> SIMConfigs = new HashMap<>();

    public static Map<String, String> SIMConfigs() {

        SIMConfigs = new HashMap<>();
        return SIMConfigs;
    }


}
