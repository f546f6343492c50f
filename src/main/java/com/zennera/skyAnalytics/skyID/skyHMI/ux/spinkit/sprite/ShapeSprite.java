package com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite;

import android.graphics.Canvas;
import android.graphics.Paint;

/** A sprite filled with its colour, in the shape its subclass draws. */
public abstract class ShapeSprite extends Sprite {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    protected void drawSelf(Canvas canvas) {
        paint.setColor(getColor());
        paint.setAlpha(getAlpha() * android.graphics.Color.alpha(getColor()) / 255);
        drawShape(canvas, paint);
    }

    abstract void drawShape(Canvas canvas, Paint paint);
}
