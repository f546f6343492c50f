/*
 * Builds a map of the user's language, region and variant system properties, substituting "en",
 * "US" and an empty string when a property is unset, and replaces the stored map on each call.
 */
package com.zennera.skyAnalytics.skyID.skyEye.configs;

import java.util.HashMap;
import java.util.Map;

public abstract class UserConfigs {

    private static Map<String,String> UserConfigs=new HashMap<>();

    public static Map<String,String> UserConfigs(){

        UserConfigs = new HashMap<>();

        UserConfigs.put("user.language",System.getProperty("user.language", "en"));
        UserConfigs.put("user.region",System.getProperty("user.region", "US"));
        UserConfigs.put("user.variant",System.getProperty("user.variant", ""));

        return UserConfigs;

    }

}
