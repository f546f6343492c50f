/*
 * Reports whether an active network exists, and its type, as strings in a map.
 * NetworkConfigs(Activity) replaces the static map and fills it from isNetworkConnected and
 * getNetworkType, which each ask ConnectivityManager for the active network.
 */
package com.zennera.skyAnalytics.skyID.skyEye.configs;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

public abstract class NetworkConfigs {

    private static Map<String, String> NetworkConfigs = new HashMap<>();

    public static Map<String, String> NetworkConfigs(Activity activity) {

        NetworkConfigs = new HashMap<>();
        NetworkConfigs.put("isNetworkConnected", isNetworkConnected(activity) + "");
        NetworkConfigs.put("ConnectivityTYPE", getNetworkType(activity) + "");
        return NetworkConfigs;
    }


    public static boolean isNetworkConnected(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Any active network counts, without checking whether it has finished connecting.
        return activeNetwork != null;
    }

    private static String getNetworkType(Context context) {
        String connectivityType = "none";
        // These defaults remain when there is no active network, giving "none - UNKNOWN".
        String connectivitySubType = "UNKNOWN";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null) {
            int type = activeNetworkInfo.getType();
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                    connectivityType = "Mobile";
                    // The subtype is filled only for mobile networks, e.g. "Mobile - LTE"; other
                    // types keep "UNKNOWN", as in "Wifi - UNKNOWN".
                    connectivitySubType = activeNetworkInfo.getSubtypeName();
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    connectivityType = "Wifi";
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    connectivityType = "WiMAX";
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    connectivityType = "Ethernet";
                    break;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    connectivityType = "Bluetooth";
                    break;
                case ConnectivityManager.TYPE_VPN:
                    connectivityType = "VPN";
                    break;
                default:
                    // Upper-case "NONE" marks an active network of an unlisted type, distinct from
                    // the lower-case "none" used when there is no active network.
                    connectivityType = "NONE";
            }
        }

        return connectivityType + " - " + connectivitySubType;
    }

}
