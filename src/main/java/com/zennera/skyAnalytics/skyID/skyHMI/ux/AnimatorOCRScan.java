/*
 * Drives the animations of an ID-card scanning screen on views taken from the host activity. A
 * flip sequence fades in a tinted card image, squeezes it horizontally to nothing, swaps in the
 * back image, widens it again and fades it out. A scan-bar sequence sizes a bar from the screen
 * resolution and sweeps it up and down without end. Smaller methods recolor the bar, set the
 * prompt text and hide the views. All view changes go through runOnUiThread, so the public methods
 * may be called from worker threads.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;
import com.zennera.skyAnalytics.skyID.utils.DisplayUtils;

public class AnimatorOCRScan {

    /**
     * Host activity; every view is found in its layout, so its content view must be set before
     * construction.
     */
    Activity motherActivity;

    // Components
    ImageView lcard;
    TextView textView_sentence_id_01_01;
    ImageView imageView_background;
    ImageView scannerBar;

    // animators
    Animation fadein, fadeout;

    // constructor
    public AnimatorOCRScan(Activity activity_){
        this.motherActivity = activity_;
        // Looked up once here; the card view is instead looked up on each flip.
        this.scannerBar = this.motherActivity.findViewById(R.id.imageView_scanbar);
        this.textView_sentence_id_01_01  = this.motherActivity.findViewById(R.id.textView_sentence_id_01_01);
        this.imageView_background = this.motherActivity.findViewById(R.id.imageView_background);
    }

    /**
     * Timeline from the UI post: fade-in at 0 ms; at 1000 ms the prompt changes and the 750 ms
     * shrink starts; at about 1750 ms the back image is set and the 750 ms widen runs to about
     * 2500 ms; the fade-out is posted for 1000 + 1500 = 2500 ms, matching the end of the flip.
     */
    public void DoFlipAnimation() {
        new Thread(){
            public void run(){
                synchronized(this){
                    motherActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fadein = AnimationUtils.loadAnimation(motherActivity.getApplicationContext(), R.anim.fadein);
                            fadeout = AnimationUtils.loadAnimation(motherActivity.getApplicationContext(), R.anim.fadeout);
                            lcard = motherActivity.findViewById(R.id.lcard);
                            lcard.startAnimation(fadein);
                            Drawable d = ContextCompat.getDrawable(motherActivity, R.drawable.card_background);
                            // The channel color must be a string Color.parseColor accepts, such as
                            // #RRGGBB, or it throws; without a channel color, the primary dark
                            // resource color tints the card background.
                            if(SkyIDSettings.ChannelSettings.get("main_colors_bounder_corners") != null)
                                d.setColorFilter(new PorterDuffColorFilter(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_bounder_corners")), PorterDuff.Mode.SRC_ATOP));
                            else
                                d.setColorFilter(new PorterDuffColorFilter(motherActivity.getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP));

                            lcard.setBackground(d);
                            lcard.setImageResource(R.drawable.card_withoutframe);
                            lcard.setVisibility(View.VISIBLE);
                            // This Handler is created on the UI thread, so both delayed runnables
                            // also run on the UI thread.
                            new Handler().postDelayed(()-> {
                                textView_sentence_id_01_01.setText(SkyIDSettings.getServiceMessage("01_verso"));

                                // Scaling X from 1 to 0 and back to 1 imitates a card turning; the
                                // image is swapped when its width is zero, so the change is
                                // hidden.
                                ObjectAnimator amin1 = ObjectAnimator.ofFloat(lcard, "scaleX",1f, 0f);
                                ObjectAnimator amin2 = ObjectAnimator.ofFloat(lcard, "scaleX", 0f, 1f);
                                amin1.setInterpolator(new DecelerateInterpolator());
                                amin2.setInterpolator(new AccelerateDecelerateInterpolator());
                                amin1.setDuration(750);
                                amin2.setDuration(750);
                                amin1.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        lcard.setImageResource(R.drawable.card_back_withoutframe);
                                        amin2.start();
                                    }
                                });
                                amin1.start();

                                // Delayed from the start of the shrink: 1500 ms is the 750 + 750
                                // ms of both flip halves.
                                new Handler().postDelayed(()-> {
                                    lcard.startAnimation(fadeout);
                                    lcard.setVisibility(View.INVISIBLE);
                                }, 1500);
                            }, 1000);
                        }
                    });
                }
            }
        }.start();
    }

    // ObjectAnimator
    ObjectAnimator animator = null;

    /**
     * Worked sizes: at rotation 0 on a 1080-pixel-high screen, height is 864 and width 1425;
     * otherwise, on a 1080-pixel-wide screen, width is 972 and height 1506. Any nonzero rotation
     * takes the second branch.
     */
    public void startOCRProcessingAnimation(int rotationdegree) {

        animator = null;
        Point screenResolution = DisplayUtils.getScreenResolution(motherActivity.getApplicationContext());

        // CALCULATE WIDTH AND HEIGHT OF DETECTION
        int pers_height = 0;
        int pers_width = 0;

        if(rotationdegree == 0) {
            pers_height = (int) (screenResolution.y * 0.8f);
            pers_width = (int) (1.65f * pers_height);
        } else {
            pers_width = (int) (screenResolution.x * 0.90f);
            pers_height = (int) (1.55f * pers_width);
        }

        // to use in the lambda
        final int height = pers_height;
        final int width =  pers_width;

        motherActivity.runOnUiThread(()-> {
            scannerBar.setVisibility(View.VISIBLE);
            // The bar spans 95% of the computed width, e.g. 1353 pixels for 1425, and FIT_XY
            // stretches the image to that width.
            scannerBar.getLayoutParams().width = (int) (width * 0.95);
            scannerBar.setScaleType(ImageView.ScaleType.FIT_XY);
            scannerBar.requestLayout();
            // The sweep is centered on the bar's layout position: for height 864 it travels from
            // -432 to +432 pixels.
            animator = ObjectAnimator.ofFloat(scannerBar, "translationY",-height/2f, height/2f);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            // With REVERSE and INFINITE the bar goes down and back every 4000 ms for as long as
            // the animator runs; hideScannerBar and removeOCRComponents only hide the view and do
            // not cancel it.
            animator.setRepeatCount(Animation.INFINITE);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(2000);
            animator.start();
        });
    }

    public void hideScannerBar() {
        motherActivity.runOnUiThread(()-> {
            scannerBar.setVisibility(View.INVISIBLE);
        });
    }

    public void updateTextViews() {
        motherActivity.runOnUiThread(()-> {
            // Sets the recto prompt; the sentence color changes only when the channel provides
            // one, otherwise the current color stays.
            textView_sentence_id_01_01.setText(SkyIDSettings.getServiceMessage("01_recto"));
            if(SkyIDSettings.ChannelSettings.get("main_colors_sentences") != null)
                textView_sentence_id_01_01.setTextColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_sentences")));
        });
    }

    public void removeOCRComponents() {
        motherActivity.runOnUiThread(()-> {
            textView_sentence_id_01_01.setVisibility(View.INVISIBLE);
            imageView_background.setVisibility(View.INVISIBLE);
            scannerBar.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * Swaps the bar image to green when valid and red otherwise, leaving any running sweep
     * untouched.
     */
    public void RedOrGreen(boolean valid) {
        if(valid) {
            motherActivity.runOnUiThread(()-> {
                scannerBar.setImageResource(R.drawable.scan_green_bar);
            });
        } else {
            motherActivity.runOnUiThread(()-> {
                scannerBar.setImageResource(R.drawable.scan_red_bar);
            });
        }
    }
}
