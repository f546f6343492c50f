/*
 * Five vertical bars that stretch in turn: the container creates five rectangle sprites with
 * staggered delays and gives each a narrow, full-height slot across the square part of its bounds.
 * Each bar repeats a vertical scale pulse over 1200, so the delays send the stretch from left to
 * right.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.style;

import android.animation.ValueAnimator;
import android.graphics.Rect;

import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.animation.SpriteAnimatorBuilder;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite.RectSprite;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite.Sprite;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite.SpriteContainer;

public class Wave extends SpriteContainer {
    public Wave() {
    }

    public Sprite[] onCreateChild() {
        Wave.WaveItem[] children = new Wave.WaveItem[5];

        for(int i = 0; i < children.length; ++i) {
            children[i] = new Wave.WaveItem();
            // Delays of 600, 700, 800, 900 and 1000 for bars 0 to 4, so each bar starts 100 after
            // its left neighbour.
            children[i].setAnimationDelay(i * 100 + 600);
        }

        return children;
    }

    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        bounds = clipSquare(bounds);
        int itemWidth = bounds.width() / this.getChildCount();
        // Integer division happens before the multiply: for width 250, itemWidth is 50 and
        // itemDrawableWidth is 250 / 5 * 3 = 150.
        int itemDrawableWidth = bounds.width() / 5 * 3;

        for(int i = 0; i < this.getChildCount(); ++i) {
            Sprite child = this.getChildAt(i);
            // Each bar starts a fifth of a slot into its slot and is itemDrawableWidth / 5 wide;
            // with the numbers above, bar 1 spans 60 to 90 from the left edge.
            int left = bounds.left + i * itemWidth + itemWidth / 5;
            int right = left + itemDrawableWidth / 5;
            child.setDrawBounds(left, bounds.top, right, bounds.bottom);
        }

    }

    public class WaveItem extends RectSprite {
        public WaveItem() {
            // Starts at 40% height, the resting value the animation returns to.
            this.setScaleY(0.4F);
        }

        public ValueAnimator onCreateAnimation() {
            // The bar rises from 0.4 to full height by 20% of the cycle, falls back to 0.4 by 40%,
            // then rests for the remaining 60%.
            float[] fractions = new float[]{0.0F, 0.2F, 0.4F, 1.0F};
            return (new SpriteAnimatorBuilder(this))
                    .scaleY(fractions, 0.4F, 1.0F, 0.4F, 0.4F)
                    .duration(1200L)
                    .easeInOut(fractions)
                    .build();
        }
    }
}
