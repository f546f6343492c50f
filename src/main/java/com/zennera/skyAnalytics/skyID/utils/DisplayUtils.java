package com.zennera.skyAnalytics.skyID.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public abstract class DisplayUtils {

    /**
     * The screen size in pixels, e.g. (1080, 1920) on a portrait full HD screen.
     */
    public static Point getScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2).
     */
    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
