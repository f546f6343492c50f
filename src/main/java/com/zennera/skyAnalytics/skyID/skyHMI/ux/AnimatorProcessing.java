/*
 * Shows an indeterminate progress spinner drawn by a Circle drawable. Its color comes from the
 * channel settings when present and from a resource color otherwise. The constructor and update
 * apply the same choice, so update re-tints the spinner after the settings change, while
 * startProcessingAnimator only makes the bar visible on the UI thread.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.style.Circle;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

public class AnimatorProcessing {

    Activity activity;
    /**
     * Progress bar processing
     */
    ProgressBar progressBar;
    /**
     * Custom spinner kit
     */
    private Circle circle;

    public AnimatorProcessing(Activity activity) {
        this.activity = activity;
        this.progressBar = activity.findViewById(R.id.circle_progress);
        this.circle = new Circle();
        // The channel color string must be accepted by Color.parseColor, or the constructor
        // throws.
        if(SkyIDSettings.ChannelSettings.get("main_colors_bounder_corners") != null)
            circle.setColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_bounder_corners")));
        else
            circle.setColor(activity.getResources().getColor(R.color.bounder_corners));
        progressBar.setIndeterminateDrawable(circle);
    }

    public void update() {
        if(SkyIDSettings.ChannelSettings.get("main_colors_bounder_corners") != null)
            circle.setColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_bounder_corners")));
        else
            circle.setColor(activity.getResources().getColor(R.color.bounder_corners));
        // Assigning the drawable again makes the progress bar use the re-tinted Circle.
        progressBar.setIndeterminateDrawable(circle);
    }

    public void startProcessingAnimator() {
        activity.runOnUiThread(()-> {
            progressBar.setVisibility(View.VISIBLE);
        });
    }

}
