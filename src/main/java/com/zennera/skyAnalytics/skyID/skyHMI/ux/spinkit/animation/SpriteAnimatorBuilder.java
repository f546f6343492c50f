/*
 * Collects one keyframe array per property name in two parallel lists, so entry i of properties
 * goes with entry i of keyframes. build turns each pair into a PropertyValuesHolder on the sprite,
 * and ObjectAnimator finds setters such as setScale from those names. easeInOut only edits
 * keyframes already added, so call it after scale or scaleY and before build.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.animation;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.animation.interpolator.Ease;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite.Sprite;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a repeating keyframe animation of a sprite's scale: each fraction gets the value at the
 * same index, e.g. fractions {0, 0.5, 1} with values {0, 1, 0} grow then shrink the sprite.
 */
public class SpriteAnimatorBuilder {
    private final Sprite sprite;
    private final List<Keyframe[]> keyframes = new ArrayList<>();
    private final List<String> properties = new ArrayList<>();
    /**
     * Each cycle lasts 2000 ms unless duration is called.
     */
    private long duration = 2000L;

    public SpriteAnimatorBuilder(Sprite sprite) {
        this.sprite = sprite;
    }

    public SpriteAnimatorBuilder scale(float[] fractions, float... values) {
        return holder("scale", fractions, values);
    }

    public SpriteAnimatorBuilder scaleY(float[] fractions, float... values) {
        return holder("scaleY", fractions, values);
    }

    /**
     * values must be at least as long as fractions; extra values are ignored, and too few throw
     * ArrayIndexOutOfBoundsException.
     */
    private SpriteAnimatorBuilder holder(String property, float[] fractions, float... values) {
        Keyframe[] frames = new Keyframe[fractions.length];
        for (int i = 0; i < fractions.length; i++) {
            frames[i] = Keyframe.ofFloat(fractions[i], values[i]);
        }
        properties.add(property);
        keyframes.add(frames);
        return this;
    }

    public SpriteAnimatorBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    /** Eases in and out towards each keyframe at the given fractions. */
    public SpriteAnimatorBuilder easeInOut(float... fractions) {
        Interpolator interpolator = Ease.inOut();
        for (Keyframe[] frames : keyframes) {
            for (Keyframe frame : frames) {
                for (float fraction : fractions) {
                    // Fractions are compared as exact floats, so only values equal to a keyframe's
                    // fraction match, such as the same literals passed to scale.
                    if (frame.getFraction() == fraction) frame.setInterpolator(interpolator);
                }
            }
        }
        return this;
    }

    public ValueAnimator build() {
        PropertyValuesHolder[] holders = new PropertyValuesHolder[properties.size()];
        for (int i = 0; i < holders.length; i++) {
            holders[i] = PropertyValuesHolder.ofKeyframe(properties.get(i), keyframes.get(i));
        }
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(sprite, holders);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // The delay is read when build runs and, with infinite repeats, applies only before the
        // first cycle.
        animator.setStartDelay(sprite.getAnimationDelay());
        return animator;
    }
}
