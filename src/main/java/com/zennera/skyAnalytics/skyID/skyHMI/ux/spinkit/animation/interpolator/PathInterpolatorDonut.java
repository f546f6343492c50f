/*
 * Turns a path into a lookup table of points sampled evenly along its length, then answers time
 * fractions by binary search over the x values and linear interpolation between neighbouring
 * samples. The four-float constructor builds a cubic from (0,0) to (1,1) and hands it to the path
 * constructor, which fills the two arrays once; after that getInterpolation only reads them.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.animation.interpolator;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.animation.Interpolator;

class PathInterpolatorDonut implements Interpolator {
    private final float[] mX;
    private final float[] mY;

    public PathInterpolatorDonut(Path path) {
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float pathLength = pathMeasure.getLength();
        // About 500 samples per unit of path length, plus one so that both the start and the end
        // of the path are sampled.
        int numPoints = (int)(pathLength / 0.002F) + 1;
        this.mX = new float[numPoints];
        this.mY = new float[numPoints];
        float[] position = new float[2];

        for(int i = 0; i < numPoints; ++i) {
            // Samples are spaced by distance along the path, so index 0 is the start point and
            // index numPoints - 1 the end point.
            float distance = (float)i * pathLength / (float)(numPoints - 1);
            pathMeasure.getPosTan(distance, position, null);
            this.mX[i] = position[0];
            this.mY[i] = position[1];
        }

    }

    public PathInterpolatorDonut(float controlX1, float controlY1, float controlX2, float controlY2) {
        this(createCubic(controlX1, controlY1, controlX2, controlY2));
    }

    public float getInterpolation(float t) {
        // Clamping fixes the ends at exactly 0 and 1, so the table is searched only for t strictly
        // between them.
        if (t <= 0.0F) {
            return 0.0F;
        } else if (t >= 1.0F) {
            return 1.0F;
        } else {
            int start = 0;
            int end = this.mX.length - 1;

            // Halves the range until end = start + 1, keeping t between mX[start] and mX[end];
            // this relies on x growing along the path.
            while(end - start > 1) {
                int median = (start + end) / 2;
                if (t < this.mX[median]) {
                    end = median;
                } else {
                    start = median;
                }
            }

            float xRange = this.mX[end] - this.mX[start];
            // Two samples with the same x would divide by zero, so the start sample's y is
            // returned directly.
            if (xRange == 0.0F) {
                return this.mY[start];
            } else {
                float tInRange = t - this.mX[start];
                float fraction = tInRange / xRange;
                float startY = this.mY[start];
                float endY = this.mY[end];
                // Example: mX 0.2 to 0.3 with mY 0.1 to 0.3 and t = 0.25 gives fraction 0.5 and
                // result 0.1 + 0.5 * 0.2 = 0.2.
                return startY + fraction * (endY - startY);
            }
        }
    }

    private static Path createCubic(float controlX1, float controlY1, float controlX2, float controlY2) {
        Path path = new Path();
        path.moveTo(0.0F, 0.0F);
        path.cubicTo(controlX1, controlY1, controlX2, controlY2, 1.0F, 1.0F);
        return path;
    }
}
