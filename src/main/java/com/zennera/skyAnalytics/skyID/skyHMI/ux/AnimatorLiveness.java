/*
 * Shows on-screen liveness prompts by swapping animated GIFs into a top image view, with fade
 * transitions. The constructor must run after the activity's layout is inflated, because it looks
 * up both views once and hides them. A caller passes a two-character code to
 * startLivenessAnimation, which picks one prompt method. Each prompt method first queues the
 * fade-out and hide of stopTopAnimation and then queues its own fade-in. All view changes go
 * through runOnUiThread, so these methods can be called from a background thread.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zennera.skyAnalytics.R;

import pl.droidsonroids.gif.GifImageView;

public class AnimatorLiveness {

    private Activity activity;
    private Context context;
    private Animation fadeIn, fadeOut;
    private GifImageView topGif;
    private GifImageView middleGif;
    private int duration = 2500;

    /**
     * Both fades are loaded once here and shared by every start call. If either view id is absent
     * from the current layout, the setVisibility calls throw a NullPointerException.
     */
    public AnimatorLiveness(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;

        this.topGif = (GifImageView) activity.findViewById(R.id.topGif);
        this.middleGif = (GifImageView) activity.findViewById(R.id.middleGif);
        this.topGif.setVisibility(View.GONE);
        this.middleGif.setVisibility(View.GONE);

        this.fadeIn = AnimationUtils.loadAnimation(this.context, R.anim.fadein);
        this.fadeOut = AnimationUtils.loadAnimation(this.context, R.anim.fadeout);
    }

    /**
     * Codes other than "01" to "07" fall through the switch and change nothing. A null code throws
     * a NullPointerException, because Java's switch on a String dereferences it.
     */
    public void startLivenessAnimation(String animationCode) {
        switch (animationCode) {
            case "01":
                startTopBlinkingAnimation();
                break;
            case "02":
                startTopRotationAnimation();
                break;
            case "03":
                startTopSmilingAnimation();
                break;
            case "04":
                startTopLeftRotationAnimation();
                break;
            case "05":
                startTopRightRotationAnimation();
                break;
            case "06":
                startTopLeftToRightRotationAnimation();
                break;
            // "07" shows the same rotation GIF as "02".
            case "07":
                startTopRotationAnimation();
                break;

        }
    }

    /**
     * The five other start methods follow this same pattern and differ only in the drawable.
     * runOnUiThread runs the block at once on the UI thread and otherwise posts it in call order.
     * Either way, the hide from stopTopAnimation is applied before the new image fades in.
     */
    public void startTopSmilingAnimation() {
        stopTopAnimation();
        activity.runOnUiThread(() -> {
            topGif.setImageResource(R.drawable.smiling);
            topGif.startAnimation(fadeIn);
            topGif.setVisibility(View.VISIBLE);
        });
    }

    public void startTopRightRotationAnimation() {
        stopTopAnimation();
        activity.runOnUiThread(() -> {
            topGif.setImageResource(R.drawable.right_rotation);
            topGif.startAnimation(fadeIn);
            topGif.setVisibility(View.VISIBLE);
        });
    }


    public void startTopRotationAnimation() {
        stopTopAnimation();
        activity.runOnUiThread(() -> {
            topGif.setImageResource(R.drawable.rotation);
            topGif.startAnimation(fadeIn);
            topGif.setVisibility(View.VISIBLE);
        });
    }

    public void startTopLeftToRightRotationAnimation() {
        stopTopAnimation();
        activity.runOnUiThread(() -> {
            topGif.setImageResource(R.drawable.rotation_left_to_right);
            topGif.startAnimation(fadeIn);
            topGif.setVisibility(View.VISIBLE);
        });
    }

    public void startTopLeftRotationAnimation() {
        stopTopAnimation();
        activity.runOnUiThread(() -> {
            topGif.setImageResource(R.drawable.left_rotation);
            topGif.startAnimation(fadeIn);
            topGif.setVisibility(View.VISIBLE);
        });
    }

    public void startTopBlinkingAnimation() {
        stopTopAnimation();
        activity.runOnUiThread(() -> {
            topGif.setImageResource(R.drawable.blink);
            topGif.startAnimation(fadeIn);
            topGif.setVisibility(View.VISIBLE);
        });
    }

    /**
     * The view is set to GONE right after the fade-out starts, in the same block. A following
     * start call then makes it visible again.
     */
    public void stopTopAnimation() {
        activity.runOnUiThread(() -> {
            topGif.startAnimation(fadeOut);
            topGif.setVisibility(View.GONE);
        });
    }

}
