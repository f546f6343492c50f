/*
 * Installs an arc spinner as the indeterminate drawable of the activity's circle progress bar and
 * colours it from the configured setting, falling back to a resource colour. Visibility changes
 * are posted to the UI thread, and refreshColors reapplies the same colour rule to the same
 * spinner.
 */
package com.zennera.skyAnalytics.skyID.internal.progress;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.config.ConfigStore;
import com.zennera.skyAnalytics.skyID.internal.progress.drawable.spinner.ArcProgressDrawable;

public class ProgressController {
Activity activity;
ProgressBar progressBar;
/**
 * Kept so refreshColors recolours the spinner already attached to the bar.
 */
private ArcProgressDrawable spinnerDrawable;



    public ProgressController(Activity activity) {
        this.activity = activity;
        progressBar = (ProgressBar) activity.findViewById(R.id.circle_progress);
        spinnerDrawable = new ArcProgressDrawable();
        // configured color takes precedence over the resource default
        if (ConfigStore.settings.get("main_colors_bounder_corners")!=null){
            // Color.parseColor throws IllegalArgumentException if the configured string is not a
            // recognised colour.
            spinnerDrawable.setColor(Color.parseColor(ConfigStore.settings.get("main_colors_bounder_corners")));
        }else {
            spinnerDrawable.setColor(activity.getResources().getColor(R.color.bounder_corners));
        }
        progressBar.setIndeterminateDrawable(spinnerDrawable);
    }

    public void showProgress(){
        // Posting through runOnUiThread lets callers on any thread show the bar.
        activity.runOnUiThread(()-> progressBar.setVisibility(View.VISIBLE));
    }

    public void refreshColors(){
        if (ConfigStore.settings.get("main_colors_bounder_corners")!=null){
            spinnerDrawable.setColor(Color.parseColor(ConfigStore.settings.get("main_colors_bounder_corners")));
        }else {
            spinnerDrawable.setColor(activity.getResources().getColor(R.color.bounder_corners));
        }
        progressBar.setIndeterminateDrawable(spinnerDrawable);
    }



}
