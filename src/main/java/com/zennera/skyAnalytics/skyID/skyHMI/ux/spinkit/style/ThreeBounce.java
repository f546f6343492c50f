/*
 * Three-dot loading animation: the container creates three circle sprites, staggers their start
 * delays and places them in a row centred vertically in the square part of its bounds. Each dot
 * runs the same scale pulse over 1400, so the delays make the pulse pass from the left dot to the
 * right one.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.style;

import android.animation.ValueAnimator;
import android.graphics.Rect;

import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.animation.SpriteAnimatorBuilder;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite.CircleSprite;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite.Sprite;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite.SpriteContainer;

public class ThreeBounce extends SpriteContainer {
    public ThreeBounce() {
    }

    public Sprite[] onCreateChild() {
        return new Sprite[]{
                new ThreeBounce.Bounce(),
                new ThreeBounce.Bounce(),
                new ThreeBounce.Bounce()};
    }

    public void onChildCreated(Sprite... sprites) {
        super.onChildCreated(sprites);
        // The first dot keeps its default delay; the second and third start 160 and 320 later,
        // both well inside the 1400 cycle.
        sprites[1].setAnimationDelay(160);
        sprites[2].setAnimationDelay(320);
    }

    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        bounds = clipSquare(bounds);
        // Each dot's diameter is a quarter of the square's width; for a square 240 wide starting
        // at 0, the radius is 30 and the dots span 0 to 60, 80 to 140 and 160 to 220.
        int ballRadius = bounds.width() / 8;
        int top = bounds.centerY() - ballRadius;
        int bottom = bounds.centerY() + ballRadius;

        for(int i = 0; i < this.getChildCount(); ++i) {
            int left = bounds.left + bounds.width() * i / 3;
            int right = left + ballRadius * 2;
            this.getChildAt(i).setDrawBounds(left, top, right, bottom);
        }

    }

    public class Bounce extends CircleSprite {
        public Bounce() {
            // Starts at scale 0, the same value the animation begins and ends with, so no dot
            // shows before its delay runs out.
            this.setScale(0.0F);
        }

        public ValueAnimator onCreateAnimation() {
            // The dot grows from 0 to full size by 40% of the cycle, shrinks back to 0 by 80%,
            // then stays hidden for the final fifth.
            float[] fractions = new float[]{0.0F, 0.4F, 0.8F, 1.0F};
            return (new SpriteAnimatorBuilder(this))
                    .scale(fractions, 0.0F, 1.0F, 0.0F, 0.0F)
                    .duration(1400L)
                    .easeInOut(fractions)
                    .build();
        }
    }
}
