/*
 * Shows and hides an indeterminate wave spinner in the activity's wave_progress bar. Its colour is
 * fixed once in the constructor. The start and stop methods post only visibility changes to the UI
 * thread, so they can be called from any thread.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.style.Wave;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

public class AnimatorLoadingWave {

    ProgressBar progressBar;
    Activity activity;
    private Wave wave;

    public AnimatorLoadingWave(Activity activity) {
        this.activity = activity;
        progressBar = (ProgressBar) activity.findViewById(R.id.wave_progress);

        wave = new Wave();

        // A channel-specific colour string takes precedence over the bundled resource colour.
        // Color.parseColor throws IllegalArgumentException if the stored string is not a colour it
        // recognises.
        if(SkyIDSettings.ChannelSettings.get("main_colors_bounder_corners")!=null){
            wave.setColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_bounder_corners")));

        }else{
            wave.setColor(activity.getResources().getColor(R.color.bounder_corners));

        }

        progressBar.setIndeterminateDrawable(wave);
    }

    public void startLoadingAnimator(){

        activity.runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
        });

    }

    /**
     * INVISIBLE keeps the bar's layout space, so the surrounding views do not shift when the
     * spinner is toggled.
     */
    public void stopLoadingAnimator(){

        activity.runOnUiThread(() -> {
            progressBar.setVisibility(View.INVISIBLE);
        });

    }

}
