/*
 * Reports the display size measured three ways, plus its density, as strings in a map.
 * ScreenConfigs(Activity) replaces the static map on each call and reads metrics from the
 * activity's window manager, from the real display metrics and from the display's own width and
 * height.
 */
package com.zennera.skyAnalytics.skyID.skyEye.configs;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public abstract class ScreenConfigs {

    private static Map<String, String> ScreenConfigs = new HashMap<>();

    public static Map<String, String> ScreenConfigs(Activity activity) {

        ScreenConfigs = new HashMap<>();
        DisplayMetrics dm = new DisplayMetrics();
        // Fills dm with the app-visible display metrics, which can leave out areas such as system
        // bars; this gives DisplaySize.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full physical size of the display, used for RealResolution and
        // for choosing the density bucket.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);

        ScreenConfigs.put("DisplaySize", "( " + dm.widthPixels + " , " + dm.heightPixels + " )");
        ScreenConfigs.put("RealResolution", "( " + metrics.widthPixels + " , " + metrics.heightPixels + " )");
        ScreenConfigs.put("Resolution", "( " + defaultDisplay.getWidth() + " , " + defaultDisplay.getHeight() + " )");

        // The bucket is picked from the real metrics' densityDpi, while the printed number comes
        // from the resources' metrics. Thresholds are 120, 160, 240, 320, 480 and 640 dpi, so 420
        // dpi falls below 480 and prints as "420 ( xxhdpi )" when both sources agree; below 120
        // prints "N/A".
        if (metrics.densityDpi < DisplayMetrics.DENSITY_LOW) {
            ScreenConfigs.put("DisplayDensity", activity.getResources().getDisplayMetrics().densityDpi + " ( N/A )");
        } else if (metrics.densityDpi < DisplayMetrics.DENSITY_MEDIUM) {
            ScreenConfigs.put("DisplayDensity", activity.getResources().getDisplayMetrics().densityDpi + " ( ldpi )");
        } else if (metrics.densityDpi < DisplayMetrics.DENSITY_HIGH) {
            ScreenConfigs.put("DisplayDensity", activity.getResources().getDisplayMetrics().densityDpi + " ( mdpi )");
        } else if (metrics.densityDpi < DisplayMetrics.DENSITY_XHIGH) {
            ScreenConfigs.put("DisplayDensity", activity.getResources().getDisplayMetrics().densityDpi + " ( hdpi )");
        } else if (metrics.densityDpi < DisplayMetrics.DENSITY_XXHIGH) {
            ScreenConfigs.put("DisplayDensity", activity.getResources().getDisplayMetrics().densityDpi + " ( xhdpi )");
        } else if (metrics.densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
            ScreenConfigs.put("DisplayDensity", activity.getResources().getDisplayMetrics().densityDpi + " ( xxhdpi )");
        } else if (metrics.densityDpi >= DisplayMetrics.DENSITY_XXXHIGH) {
            ScreenConfigs.put("DisplayDensity", activity.getResources().getDisplayMetrics().densityDpi + " ( xxxhdpi )");
        } else {
            ScreenConfigs.put("DisplayDensity", activity.getResources().getDisplayMetrics().densityDpi + " ( N/A )");
        }


        return ScreenConfigs;

    }


}
