/*
 * Draws the sprite as a rectangle filling its draw bounds, using the paint ShapeSprite sets up.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class RectSprite extends ShapeSprite {
    @Override
    void drawShape(Canvas canvas, Paint paint) {
        canvas.drawRect(getDrawBounds(), paint);
    }
}
