/*
 * Sweeps a scan bar left and right across a scan zone. The zone's width is known only after
 * layout, so startScanAnimator builds the animator inside a one-time global layout listener.
 * stopScanAnimator cancels it and hides the bar on the UI thread.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.zennera.skyAnalytics.R;

public class AnimatorVScanBar {

    Activity activity;

    ImageView scannerBar;

    View scannerLayout;

    ObjectAnimator animator;

    public AnimatorVScanBar(Activity activity_) {
        this.activity = activity_;
        this.scannerLayout = this.activity.findViewById(R.id.zonescan2);
        this.scannerBar = this.activity.findViewById(R.id.bar2);
        this.scannerBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Touches views directly, so it must be called on the UI thread; the sweep starts at the
     * zone's next layout pass.
     */
    public void startScanAnimator() {
        animator = null;
        scannerBar.setVisibility(View.VISIBLE);
        scannerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Now we can retrieve the width and height
                scannerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Centered on the bar's position: a zone 800 pixels wide gives a sweep from
                    // -400 to +400.
                    animator = ObjectAnimator.ofFloat(scannerBar, "translationX",
                            -(scannerLayout.getWidth() / 2.f),
                             (scannerLayout.getWidth() / 2.f));

                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.setRepeatCount(Animation.INFINITE);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.setDuration(1500);
                animator.start();
            }
        });
    }

    public void stopScanAnimator() {
        activity.runOnUiThread(()-> {
            // The animator is null until the layout callback has run, hence the check.
            if (animator != null) animator.cancel();
            scannerBar.clearAnimation();
            scannerBar.setVisibility(View.INVISIBLE);
        });
    }
}
