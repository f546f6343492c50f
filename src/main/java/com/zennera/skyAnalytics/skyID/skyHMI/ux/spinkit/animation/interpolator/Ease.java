/*
 * Supplies an ease-in-out timing curve as a cubic Bézier interpolator with control points (0.42,
 * 0) and (0.58, 1).
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.animation.interpolator;

import android.view.animation.Interpolator;

public abstract class Ease {
    public Ease() {
    }

    public static Interpolator inOut() {
        return PathInterpolatorCompat.create(0.42F, 0.0F, 0.58F, 1.0F);
    }
}
