/*
 * Static helpers returning the current time in epoch milliseconds and the device's ANDROID_ID from
 * secure settings.
 */
package com.zennera.skyAnalytics.skyID.skySecure.tools;

import android.content.Context;
import android.provider.Settings;

public abstract class Utils {
    public static long getTimeStamp(){
        return System.currentTimeMillis();
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
