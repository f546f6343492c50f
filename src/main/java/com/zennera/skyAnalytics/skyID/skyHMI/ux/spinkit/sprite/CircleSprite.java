/*
 * Draws the sprite as a circle centred in its draw bounds, with the shorter side as diameter; for
 * example, 40 x 30 bounds give radius 15.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class CircleSprite extends ShapeSprite {
    @Override
    void drawShape(Canvas canvas, Paint paint) {
        Rect bounds = getDrawBounds();
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
    }
}
