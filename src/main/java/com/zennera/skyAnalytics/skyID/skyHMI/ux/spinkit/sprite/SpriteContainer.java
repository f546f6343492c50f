/*
 * Groups child sprites that are created once, in the constructor. Colour changes and start or stop
 * calls go to every child. Children draw one by one inside the container's scaled canvas, and each
 * child's invalidation passes up to the container.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A sprite made of child sprites: it draws, colours, starts and stops them together, and redraws
 * whenever one of them changes.
 */
public abstract class SpriteContainer extends Sprite implements Drawable.Callback {
    private final Sprite[] sprites;

    public SpriteContainer() {
        // This runs inside the superclass constructor, before a subclass's field initialisers and
        // constructor body, so onCreateChild must not rely on them.
        sprites = onCreateChild();
        // As each child's callback, the container receives the child's invalidateSelf in
        // invalidateDrawable below, which invalidates the container in turn.
        for (Sprite sprite : sprites) sprite.setCallback(this);
        onChildCreated(sprites);
    }

    public abstract Sprite[] onCreateChild();

    public void onChildCreated(Sprite... sprites) {
    }

    public int getChildCount() {
        return sprites.length;
    }

    public Sprite getChildAt(int index) {
        return sprites[index];
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        for (Sprite sprite : sprites) sprite.setColor(color);
    }

    @Override
    public ValueAnimator onCreateAnimation() {
        return null;
    }

    @Override
    protected void drawSelf(Canvas canvas) {
        for (Sprite sprite : sprites) sprite.draw(canvas);
    }

    /**
     * Each child runs its own animator with its own delay; the container's own animator is never
     * created.
     */
    @Override
    public void start() {
        for (Sprite sprite : sprites) sprite.start();
    }

    @Override
    public void stop() {
        for (Sprite sprite : sprites) sprite.stop();
    }

    @Override
    public boolean isRunning() {
        for (Sprite sprite : sprites) if (sprite.isRunning()) return true;
        return false;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
    }
}
