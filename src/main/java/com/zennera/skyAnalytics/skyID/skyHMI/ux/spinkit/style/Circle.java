/*
 * Twelve-dot ring spinner: onCreateChild makes the dots with staggered start delays, and
 * onBoundsChange places them on a circle inside the largest centred square. Each dot pulses its
 * scale from 0 to 1 and back every 1200 ms.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.style;

import android.animation.ValueAnimator;
import android.graphics.Rect;

import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.animation.SpriteAnimatorBuilder;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite.CircleSprite;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite.Sprite;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite.SpriteContainer;

/** Twelve dots on a ring that grow and shrink one after the other. */
public class Circle extends SpriteContainer {
    public Circle() {
    }

    public Sprite[] onCreateChild() {
        Sprite[] dots = new Sprite[12];
        for (int i = 0; i < dots.length; ++i) {
            dots[i] = new Circle.Dot();
            // The delay is 1200 / 12 * i = 100 ms * i, so the twelve dots start one after another
            // across one 1200 ms cycle, which matches each dot's duration.
            dots[i].setAnimationDelay(1200 / 12 * i);
        }
        return dots;
    }

    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        bounds = clipSquare(bounds);
        int radius = bounds.width() / 2;
        // For example, a 120 x 120 square at (0, 0) gives radius 60 and dot radius 10, with dot
        // centres 50 from the middle; dot 0 sits at (60, 10) and dot 3 at (110, 60), going
        // clockwise from the top.
        int dotRadius = radius / 6;
        for (int i = 0; i < this.getChildCount(); ++i) {
            double angle = 2 * Math.PI * i / this.getChildCount();
            int x = bounds.centerX() + (int) ((radius - dotRadius) * Math.sin(angle));
            int y = bounds.centerY() - (int) ((radius - dotRadius) * Math.cos(angle));
            this.getChildAt(i).setDrawBounds(x - dotRadius, y - dotRadius, x + dotRadius, y + dotRadius);
        }
    }

    public class Dot extends CircleSprite {
        public Dot() {
            // Starting at scale 0 keeps each dot hidden until its delayed animation begins.
            this.setScale(0.0F);
        }

        public ValueAnimator onCreateAnimation() {
            float[] fractions = new float[]{0.0F, 0.5F, 1.0F};
            return (new SpriteAnimatorBuilder(this))
                    .scale(fractions, 0.0F, 1.0F, 0.0F)
                    .duration(1200L)
                    .easeInOut(fractions)
                    .build();
        }
    }
}
