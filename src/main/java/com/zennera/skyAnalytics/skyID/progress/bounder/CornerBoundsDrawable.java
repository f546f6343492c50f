package com.zennera.skyAnalytics.skyID.progress.bounder;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the current bounds as a rect, if any are set.
 */
public class CornerBoundsDrawable extends BoundsDrawable{
    @Override
    public void drawBounds(Canvas canvas, Paint paint) {
        // Read once into a local so the null check and the draw use the same reference.
        Rect bounds = this.bounds;
        if (bounds != null) {
            canvas.drawRect(bounds, paint);
        }
    }

}
