/*
 * Base of the spinner shapes: a Drawable that keeps its own draw rectangle, scale factors, colour
 * and alpha, and draws through drawSelf after scaling the canvas about that rectangle's centre.
 * Animation is created lazily: start asks the subclass for an animator once and listens to it.
 * Each animation frame then invalidates the drawable so its host redraws.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * An animated drawable shape of the spinners: it draws itself inside its draw bounds, scaled
 * about their centre by scale * scaleY, and redraws on every frame of its animation.
 */
public abstract class Sprite extends Drawable implements ValueAnimator.AnimatorUpdateListener, Animatable {
    /**
     * Changed by the animator through setScale and setScaleY, whose names match the properties
     * SpriteAnimatorBuilder animates.
     */
    private float scale = 1f;
    private float scaleY = 1f;
    private int alpha = 255;
    private int animationDelay;
    private int color;
    /**
     * Kept apart from the Drawable bounds so a container can place each child at its own spot;
     * onBoundsChange copies the Drawable bounds here.
     */
    private final Rect drawBounds = new Rect();
    private ValueAnimator animator;

    public abstract ValueAnimator onCreateAnimation();

    protected abstract void drawSelf(Canvas canvas);

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        // No invalidate here; the redraw comes from onAnimationUpdate after the animator sets the
        // value.
        this.scale = scale;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public int getAnimationDelay() {
        return animationDelay;
    }

    public void setAnimationDelay(int animationDelay) {
        this.animationDelay = animationDelay;
    }

    public Rect getDrawBounds() {
        return drawBounds;
    }

    public void setDrawBounds(int left, int top, int right, int bottom) {
        drawBounds.set(left, top, right, bottom);
    }

    /** The largest square centred in the bounds. */
    public Rect clipSquare(Rect rect) {
        int side = Math.min(rect.width(), rect.height());
        int left = rect.centerX() - side / 2;
        int top = rect.centerY() - side / 2;
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        setDrawBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save();
        // The vertical factor is scale * scaleY, so scaleY stretches only vertically on top of the
        // overall scale; save and restore keep the scaling from affecting later drawing.
        canvas.scale(scale, scale * scaleY, drawBounds.centerX(), drawBounds.centerY());
        drawSelf(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    public void start() {
        if (animator == null) {
            animator = onCreateAnimation();
            // A null animator means the sprite is static; the subclass is asked again on the next
            // start.
            if (animator == null) return;
            animator.addUpdateListener(this);
        }
        // A running animator is not started again, so its current cycle is not restarted.
        if (!animator.isStarted()) animator.start();
    }

    @Override
    public void stop() {
        // end jumps to the final values; the animator is kept and reused by the next start.
        if (animator != null) animator.end();
    }

    @Override
    public boolean isRunning() {
        return animator != null && animator.isStarted();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
