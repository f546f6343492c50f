/*
 * Static factory that passes four cubic Bézier control-point coordinates straight to
 * PathInterpolatorCompatApi21 and returns its interpolator unchanged.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.animation.interpolator;

import android.view.animation.Interpolator;

public abstract class PathInterpolatorCompat {
    public PathInterpolatorCompat() {
    }

    public static Interpolator create(float controlX1, float controlY1, float controlX2, float controlY2) {
        return PathInterpolatorCompatApi21.create(controlX1, controlY1, controlX2, controlY2);
    }
}
