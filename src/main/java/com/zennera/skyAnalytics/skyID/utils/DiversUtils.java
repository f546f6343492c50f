/*
 * Builds time-based numeric identifiers and reads the app's native library directory.
 */
package com.zennera.skyAnalytics.skyID.utils;

import android.content.Context;

import java.util.Locale;
import java.util.Random;

public abstract class DiversUtils {
    public static String GuidGenerator() {
        Locale localeFR = new Locale("fr", "MA");
        // The result is 30 chars: millis padded to 13, a random below 99999999 padded to 8, and a
        // random below 999999999 padded to 9.
        return String.format(localeFR, "%13d%08d%09d", System.currentTimeMillis(), new Random().nextInt(99999999),new Random().nextInt(999999999));
    }
    public static String liteGuidGenerator() {
        Locale localeFR = new Locale("fr", "MA");
        // Same layout with both random parts fixed at 0, so only the millis vary.
        return String.format(localeFR, "%13d%08d%09d", System.currentTimeMillis(), 0,0);
    }
    public static String getNativeLibraryDir(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }
}
