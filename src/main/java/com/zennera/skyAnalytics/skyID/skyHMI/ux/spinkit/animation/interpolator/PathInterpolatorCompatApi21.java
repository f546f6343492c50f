/*
 * Builds a platform PathInterpolator, a cubic Bézier easing curve from (0, 0) to (1, 1) through
 * the two given control points; the class itself has no instances.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.animation.interpolator;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

class PathInterpolatorCompatApi21 {
    private PathInterpolatorCompatApi21() {
    }

    public static Interpolator create(float controlX1, float controlY1, float controlX2, float controlY2) {
        return new PathInterpolator(controlX1, controlY1, controlX2, controlY2);
    }
}
