package com.zennera.skyAnalytics.skyID.package_.default_;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for storing (caching) results from various check functions.
 */
public class FeatureCache
{
    /** Shared map of cached check results, keyed by feature name. */
    public static Map<String,String> supportCache = new HashMap<>();

}
