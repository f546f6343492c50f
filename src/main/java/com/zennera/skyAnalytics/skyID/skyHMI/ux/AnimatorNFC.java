/*
 * Drives the on-screen feedback for an NFC document read by switching one activity's views between
 * a scanning stage, a support stage, a four-step reading stage and a final success or failure
 * picture. The constructor looks up every view once and applies the channel colors. Each public
 * method posts its view changes to the UI thread. The scanning stage arms a 20-second timer that
 * moves to the support stage unless a read has begun, as shown by
 * NFCBasedDocsAnalyzer.in_progress. During a read, each step's success hides its spinner, shows a
 * tick, advances the bar by 20 and reveals the next step's spinner.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skyHMI.messages.SkyMessenger;
import com.akexorcist.roundcornerprogressbar.IconRoundCornerProgressBar;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.sprite.SpriteContainer;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.style.Circle;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.style.ThreeBounce;
import com.zennera.skyAnalytics.skyID.skyServices.NFCBasedDocsAnalyzer;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

import java.util.Objects;

import pl.droidsonroids.gif.GifImageView;

/**
 * This class is used to animate the NFC reading process
 * It is used to display the different steps of the reading process
 * It is also used to display the results of the reading process
 * It is also used to display the error messages
 * It is also used to display the success or error state of the animation
 * It is also used to display the progress of the reading process through a progress bar
 */
public class AnimatorNFC {
    /**
     * Activity context
     */
    Activity activity;
    /**
     * Handler bound to the main looper
     */
    Handler handler;
    /**
     * Text view to display the state of the reading process
     */
    TextView textView_nfc_sentence;
    /**
     * ImageView to display the background image
     */
    ImageView imageView_background;
    /**
     * ImageView to display the NFC animation
     */
    final GifImageView nfc_gif_animation;
    /**
     * Layout to display the progress steps
     */
    LinearLayout nfc_progress_steps_main_layout;
    /**
     * Layout holding the progress steps
     */
    LinearLayout nfc_layout_steps;
    /**
     * Layout of the authentication step
     */
    ConstraintLayout nfc_layout_authentication;
    /**
     * Layout of the information extraction step
     */
    ConstraintLayout nfc_layout_infos_extraction;
    /**
     * Layout of the biometric extraction step
     */
    ConstraintLayout nfc_layout_bio_extraction;
    /**
     * Layout of the authenticity extraction step
     */
    ConstraintLayout nfc_layout_authenticity_extraction;
    /**
     * Layout of the scan step
     */
    ConstraintLayout nfc_progress_scan_nfc_layout;
    /**
     * Progress bar to display the progress of the authentication step
     */
    ProgressBar nfc_progress_authentication;
    /**
     * Progress bar to display the progress of the information extraction step
     */
    ProgressBar nfc_progress_infos_extraction;
    /**
     * Progress bar to display the progress of the biometric extraction step
     */
    ProgressBar nfc_progress_bio_extraction;
    /**
     * Progress bar to display the progress of the authenticity extraction step
     */
    ProgressBar nfc_progress_authenticity_extraction;
    /**
     * Progress bar to display the progress of the scan step
     */
    ProgressBar progress_nfc_scan_progressbar;
    /**
     * ImageView to display the state of the authentication step
     */
    ImageView nfc_imageview_validated_authentication;
    /**
     * ImageView to display the state of the information extraction step
     */
    ImageView nfc_imageview_validated_infos_extraction;
    /**
     * ImageView to display the state of the biometric extraction step
     */
    ImageView nfc_imageview_validated_bio_extraction;
    /**
     * ImageView to display the state of the authenticity extraction step
     */
    ImageView nfc_imageview_validated_authenticity_extraction;
    /**
     * ImageView to display the state of the pending authentication step
     */
    ImageView nfc_imageview_pending_authentication;
    /**
     * ImageView to display the state of the pending information extraction step
     */
    ImageView nfc_imageview_pending_infos_extraction;
    /**
     * ImageView to display the state of the pending biometric extraction step
     */
    ImageView nfc_imageview_pending_bio_extraction;
    /**
     * ImageView to display the state of the pending authenticity extraction step
     */
    ImageView nfc_imageview_pending_authenticity_extraction;
    /**
     * Text view to display the state of the scan step
     */
    TextView progress_nfc_scan_textView;
    /**
     * Progress bar to display the progress of the reading process
     */
    IconRoundCornerProgressBar progress_nfc;
    /**
     * Color to use for the validated state of each step
     * */
    int nfc_imageview_validated_color;

    /**
     * Class constructor to initialize the different components of the animation
     * @param activity Activity context
     */
    public AnimatorNFC(Activity activity) {
        // Every lookup below needs the activity's content view to be set already; a missing id
        // gives null, and the first use, such as setMax on progress_nfc, then throws.
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
        this.nfc_gif_animation = activity.findViewById(R.id.nfc_gif_animation);
        this.textView_nfc_sentence = activity.findViewById(R.id.textView_nfc_sentence);
        this.imageView_background = activity.findViewById(R.id.imageView_background2);
        this.nfc_progress_steps_main_layout = activity.findViewById(R.id.nfc_progress_steps_main_layout);
        this.nfc_layout_steps = activity.findViewById(R.id.nfc_layout_steps);
        this.nfc_layout_authentication = activity.findViewById(R.id.nfc_layout_authentication);
        this.nfc_layout_infos_extraction = activity.findViewById(R.id.nfc_layout_infos_extraction);
        this.nfc_layout_bio_extraction = activity.findViewById(R.id.nfc_layout_bio_extraction);
        this.nfc_layout_authenticity_extraction = activity.findViewById(R.id.nfc_layout_authenticity_extraction);
        this.nfc_progress_scan_nfc_layout = activity.findViewById(R.id.nfc_progress_scan_nfc_layout);
        this.nfc_progress_authentication = activity.findViewById(R.id.nfc_progress_authentication);
        this.nfc_progress_infos_extraction = activity.findViewById(R.id.nfc_progress_infos_extraction);
        this.nfc_progress_bio_extraction = activity.findViewById(R.id.nfc_progress_bio_extraction);
        this.nfc_progress_authenticity_extraction = activity.findViewById(R.id.nfc_progress_authenticity_extraction);
        this.progress_nfc_scan_progressbar = activity.findViewById(R.id.progress_nfc_scan_progressbar);
        this.nfc_imageview_validated_authentication = activity.findViewById(R.id.nfc_imageview_validated_authentication);
        this.nfc_imageview_validated_infos_extraction = activity.findViewById(R.id.nfc_imageview_validated_infos_extraction);
        this.nfc_imageview_validated_bio_extraction = activity.findViewById(R.id.nfc_imageview_validated_bio_extraction);
        this.nfc_imageview_validated_authenticity_extraction = activity.findViewById(R.id.nfc_imageview_validated_authenticity_extraction);
        this.nfc_imageview_pending_authentication = activity.findViewById(R.id.nfc_imageview_pending_authentication);
        this.nfc_imageview_pending_infos_extraction = activity.findViewById(R.id.nfc_imageview_pending_infos_extraction);
        this.nfc_imageview_pending_bio_extraction = activity.findViewById(R.id.nfc_imageview_pending_bio_extraction);
        this.nfc_imageview_pending_authenticity_extraction = activity.findViewById(R.id.nfc_imageview_pending_authenticity_extraction);
        this.progress_nfc_scan_textView = activity.findViewById(R.id.progress_nfc_scan_textView);
        this.progress_nfc = activity.findViewById(R.id.progress_nfc);
        // With a max of 100, the reading steps can set progress directly as percentages: 20 when
        // reading starts, then 40, 60, 80 and 100 as each step succeeds.
        this.progress_nfc.setMax(100f);
        // Colors are applied before initComponents because updateUIColors also sets
        // nfc_imageview_validated_color, which later tints each successful step's tick.
        updateUIColors();
        initComponents();
        // Starts with no pending scanning timers, so the first timer to expire can trigger the
        // support stage.
        counter = 0;
    }

    /**
     * Update the UI colors
     */
    public void updateUIColors() {
        // A fully transparent background leaves only the filled part of the main bar visible.
        progress_nfc.setProgressBackgroundColor(Color.parseColor("#00000000"));
        // Each color block below uses the channel setting when one is present and otherwise falls
        // back to the bounder_corners resource; a value that is present but malformed makes
        // Color.parseColor throw IllegalArgumentException.
        if(SkyIDSettings.ChannelSettings.get("main_colors_nfc_main_progress_bar") != null){
            progress_nfc.setProgressColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_nfc_main_progress_bar")));
            progress_nfc.setIconBackgroundColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_nfc_main_progress_bar")));
        }else {
            progress_nfc.setProgressColor(activity.getResources().getColor(R.color.bounder_corners));
            progress_nfc.setIconBackgroundColor(activity.getResources().getColor(R.color.bounder_corners));
        }

        if(SkyIDSettings.ChannelSettings.get("main_colors_nfc_main_sentences") != null){
            progress_nfc_scan_textView.setTextColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_nfc_main_sentences")));
            textView_nfc_sentence.setTextColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_nfc_main_sentences")));
            // The sentences and the scan progress bar share one setting, so the bouncing indicator
            // is built here with the same color as the scan text.
            SpriteContainer threeBounce = new ThreeBounce();
            threeBounce.setColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_nfc_main_sentences")));
            progress_nfc_scan_progressbar.setIndeterminateDrawable(threeBounce);
        }else {
            textView_nfc_sentence.setTextColor(activity.getResources().getColor(R.color.bounder_corners));
            progress_nfc_scan_textView.setTextColor(activity.getResources().getColor(R.color.bounder_corners));
            SpriteContainer threeBounce = new ThreeBounce();
            threeBounce.setColor(activity.getResources().getColor(R.color.bounder_corners));
            progress_nfc_scan_progressbar.setIndeterminateDrawable(threeBounce);
        }

        // Each of the four step progress bars gets its own Circle instance. The same color is then
        // stored in nfc_imageview_validated_color to tint the success ticks.
        if(SkyIDSettings.ChannelSettings.get("main_colors_nfc_secondary_progress_bar") != null){
            SpriteContainer threeBounce = new Circle();
            threeBounce.setColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_nfc_secondary_progress_bar")));
            nfc_progress_authentication.setIndeterminateDrawable(threeBounce);
// ============================================== //
            threeBounce = new Circle();
            threeBounce.setColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_nfc_secondary_progress_bar")));
            nfc_progress_infos_extraction.setIndeterminateDrawable(threeBounce);
// ============================================== //
            threeBounce = new Circle();
            threeBounce.setColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_nfc_secondary_progress_bar")));
            nfc_progress_bio_extraction.setIndeterminateDrawable(threeBounce);
// ============================================== //
            threeBounce = new Circle();
            threeBounce.setColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_nfc_secondary_progress_bar")));
            nfc_progress_authenticity_extraction.setIndeterminateDrawable(threeBounce);
            nfc_imageview_validated_color = Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_nfc_secondary_progress_bar"));
        }else {
            // The fallback mirrors the branch above, so nfc_imageview_validated_color is set on
            // both paths before any step can succeed.
            SpriteContainer threeBounce = new Circle();
            threeBounce.setColor(activity.getResources().getColor(R.color.bounder_corners));
            nfc_progress_authentication.setIndeterminateDrawable(threeBounce);
// ============================================= //
            threeBounce = new Circle();
            threeBounce.setColor(activity.getResources().getColor(R.color.bounder_corners));
            nfc_progress_infos_extraction.setIndeterminateDrawable(threeBounce);
// ============================================= //
            threeBounce = new Circle();
            threeBounce.setColor(activity.getResources().getColor(R.color.bounder_corners));
            nfc_progress_bio_extraction.setIndeterminateDrawable(threeBounce);
// ============================================= //
            threeBounce = new Circle();
            threeBounce.setColor(activity.getResources().getColor(R.color.bounder_corners));
            nfc_progress_authenticity_extraction.setIndeterminateDrawable(threeBounce);
            nfc_imageview_validated_color = activity.getResources().getColor(R.color.bounder_corners);
        }
    }

    /**
     * Initializes the different components of the animation to a default state
     */
    public void initComponents(){
        // Resets to the idle layout: the animation, sentence and background are hidden, both step
        // containers are collapsed, and each step shows only its pending icon. It touches views
        // directly, so it must run on the UI thread; startOnScanningAnimation calls it inside
        // runOnUiThread.
        nfc_gif_animation.setVisibility(View.INVISIBLE);
        textView_nfc_sentence.setVisibility(View.INVISIBLE);
        imageView_background.setVisibility(View.INVISIBLE);
        // The sentence is preloaded with channel message 052, the same text the scanning stage
        // shows, so it is ready as soon as it is made visible.
        textView_nfc_sentence.setText(SkyIDSettings.getChannelMessage("052"));

        // GONE takes these layouts out of measurement entirely, while INVISIBLE on the scan layout
        // and the main bar keeps their space reserved.
        nfc_progress_steps_main_layout.setVisibility(View.GONE);
        nfc_progress_scan_nfc_layout.setVisibility(View.INVISIBLE);
        progress_nfc.setVisibility(View.INVISIBLE);

        nfc_layout_steps.setVisibility(View.GONE);

        // All four step spinners start hidden; the reading stage reveals them one at a time.
        nfc_progress_authentication.setVisibility(View.INVISIBLE);
        nfc_progress_infos_extraction.setVisibility(View.INVISIBLE);
        nfc_progress_bio_extraction.setVisibility(View.INVISIBLE);
        nfc_progress_authenticity_extraction.setVisibility(View.INVISIBLE);

        nfc_imageview_validated_authentication.setVisibility(View.INVISIBLE);
        nfc_imageview_validated_infos_extraction.setVisibility(View.INVISIBLE);
        nfc_imageview_validated_bio_extraction.setVisibility(View.INVISIBLE);
        nfc_imageview_validated_authenticity_extraction.setVisibility(View.INVISIBLE);

        // Pending icons start visible. During reading, each one is swapped for its step's spinner
        // once that step becomes active.
        nfc_imageview_pending_authentication.setVisibility(View.VISIBLE);
        nfc_imageview_pending_infos_extraction.setVisibility(View.VISIBLE);
        nfc_imageview_pending_bio_extraction.setVisibility(View.VISIBLE);
        nfc_imageview_pending_authenticity_extraction.setVisibility(View.VISIBLE);
    }

    /**
     * Displays the background image
     */
    public void displayBackground(){
        // Only posts a visibility change, so it can be called from any thread.
        activity.runOnUiThread(() -> imageView_background.setVisibility(View.VISIBLE));
    }

    /**
     * Number of pending scanning animation timers
     */
    int counter = 0;
    /**
     * Start the scanning animation
     */
    public void startOnScanningAnimation() {
        Log.d("NFCBasedDocsAnalyzer", "AnimatorNFC.startOnScanningAnimation  ");
        // Skipped entirely once a read is in progress, so a late scan trigger cannot reset the
        // reading steps back to the idle layout.
        if(!NFCBasedDocsAnalyzer.in_progress.get())
            activity.runOnUiThread(() -> {
                // Resets first so that views left over from an earlier read or failure are cleared
                // before the scanning views are shown.
                initComponents();
                // ServiceID must be present in UserPrams, or requireNonNull throws
                // NullPointerException. The two exact matches are checked before the substring
                // test. For example, 0310 contains 03 and gets nfc_first_animation_pass, while
                // 0102 does not and gets nfc_first_animation_id_card.
                if(Objects.requireNonNull(SkyIDSettings.UserPrams.get("ServiceID")).equals("0102mar")){
                    nfc_gif_animation.setImageResource(R.drawable.nfc_first_animation_mar_id_card);
                }else if(Objects.requireNonNull(SkyIDSettings.UserPrams.get("ServiceID")).equals("0405mar")){
                    nfc_gif_animation.setImageResource(R.drawable.nfc_first_animation_mar_residence_card);
                }else {
                    if (Objects.requireNonNull(SkyIDSettings.UserPrams.get("ServiceID")).contains("03")) {
                        nfc_gif_animation.setImageResource(R.drawable.nfc_first_animation_pass);
                    } else {
                        nfc_gif_animation.setImageResource(R.drawable.nfc_first_animation_id_card);
                    }
                }
                progress_nfc_scan_textView.setText(SkyIDSettings.getChannelMessage("062"));
                textView_nfc_sentence.setText(SkyIDSettings.getChannelMessage("052"));
                // Sends through SkyMessenger the same channel message that the sentence shows,
                // passing false, whereas step failures pass true.
                SkyMessenger.communicateMessage(activity, "#", "warning", false, 1, SkyIDSettings.getChannelMessage("052"), 0);

                // The main bar stays hidden during scanning; only the scan layout with its
                // bouncing indicator, the sentence, the background and the animation are shown.
                progress_nfc.setVisibility(View.GONE);
                nfc_progress_scan_nfc_layout.setVisibility(View.VISIBLE);
                nfc_progress_steps_main_layout.setVisibility(View.VISIBLE);
                textView_nfc_sentence.setVisibility(View.VISIBLE);
                imageView_background.setVisibility(View.VISIBLE);
                nfc_gif_animation.setVisibility(View.VISIBLE);

                // counter holds the number of timers still pending, so repeated calls let only the
                // most recent timer switch stages. Example: calls at 0 s and 5 s raise counter to
                // 2. The first timer, at 20 s, drops it to 1 and does nothing. The second, at 25
                // s, drops it to 0 and starts the support stage if no read has begun.
                counter++;
                // This Handler is created inside the runOnUiThread block, so it binds to the main
                // looper, and both the increment and the decrement of counter happen on the UI
                // thread.
                new Handler().postDelayed(() -> {
                    counter--;
                    // in_progress is checked again at expiry because a read may have started
                    // during the 20 seconds; startSupportAnimation then checks it once more before
                    // posting.
                    if(!NFCBasedDocsAnalyzer.in_progress.get() && counter <= 0)
                        startSupportAnimation();
                }, 20000);
            });
    }

    /**
     * Start the support animation
     */
    public void startSupportAnimation() {
        Log.d("NFCBasedDocsAnalyzer", "AnimatorNFC.startSupportAnimation  ");
        // Same guard as the scanning stage: nothing is posted once a read is in progress.
        if(!NFCBasedDocsAnalyzer.in_progress.get())
            activity.runOnUiThread(() -> {
                // Unlike the scanning stage, there is no substring test here. Any ServiceID other
                // than the two exact matches gets nfc_second_animation_orange, and ServiceID must
                // still be non-null.
                if(Objects.requireNonNull(SkyIDSettings.UserPrams.get("ServiceID")).equals("0102mar")){
                    nfc_gif_animation.setImageResource(R.drawable.nfc_second_animation_mar_id_card_orange);
                }else if(Objects.requireNonNull(SkyIDSettings.UserPrams.get("ServiceID")).equals("0405mar")){
                    nfc_gif_animation.setImageResource(R.drawable.nfc_second_animation_mar_residence_card_orange);
                }else {
                    nfc_gif_animation.setImageResource(R.drawable.nfc_second_animation_orange);
                }
                nfc_gif_animation.setVisibility(View.VISIBLE);
                // Channel message 053 replaces the scanning text of 052.
                textView_nfc_sentence.setText(SkyIDSettings.getChannelMessage("053"));
                // The messenger call is skipped while is_dialog_opened is set, but the sentence
                // text is still updated.
                if(!NFCBasedDocsAnalyzer.is_dialog_opened)
                    SkyMessenger.communicateMessage(activity, "#", "warning", false, 1, SkyIDSettings.getChannelMessage("053"), 0);

                // Visibilities are set again in full, matching the scanning stage, because this
                // method does not call initComponents.
                progress_nfc.setVisibility(View.GONE);
                nfc_progress_scan_nfc_layout.setVisibility(View.VISIBLE);
                nfc_progress_steps_main_layout.setVisibility(View.VISIBLE);
                textView_nfc_sentence.setVisibility(View.VISIBLE);
                imageView_background.setVisibility(View.VISIBLE);
                nfc_gif_animation.setVisibility(View.VISIBLE);
            });
    }

    /**
     * Starts the reading animation
     */
    public void startOnReadingAnimation() {
        Log.d("NFCBasedDocsAnalyzer", "AnimatorNFC.startOnReadingAnimation  ");
        // Has no in_progress guard, so it runs whenever called and replaces the scanning or
        // support layout with the step list and main bar.
        activity.runOnUiThread(() -> {
            // The animation is removed while the steps are shown; it returns only with the final
            // success or failure picture.
            nfc_gif_animation.setVisibility(View.GONE);
            textView_nfc_sentence.setText(SkyIDSettings.getChannelMessage("054"));
            // The messenger call is skipped while is_dialog_opened is set, but the sentence text is
            // still updated.
            if(!NFCBasedDocsAnalyzer.is_dialog_opened)
                SkyMessenger.communicateMessage(activity, "#", "warning", false, 1, SkyIDSettings.getChannelMessage("054"), 0);
            
            // 20 out of the max of 100 marks the read as started before any step result arrives;
            // each successful step then adds 20.
            progress_nfc.setProgress(20F);
            progress_nfc.setVisibility(View.VISIBLE);
            nfc_progress_scan_nfc_layout.setVisibility(View.GONE);
            nfc_progress_steps_main_layout.setVisibility(View.VISIBLE);
            textView_nfc_sentence.setVisibility(View.VISIBLE);
            imageView_background.setVisibility(View.VISIBLE);
            nfc_layout_steps.setVisibility(View.VISIBLE);
            
            // Ticks are hidden again so that a new read on the same screen does not show results
            // from an earlier one.
            nfc_imageview_validated_authentication.setVisibility(View.INVISIBLE);
            nfc_imageview_validated_infos_extraction.setVisibility(View.INVISIBLE);
            nfc_imageview_validated_bio_extraction.setVisibility(View.INVISIBLE);
            nfc_imageview_validated_authenticity_extraction.setVisibility(View.INVISIBLE);
            
            // The first step's pending icon gives way to its spinner, shown just below; the other
            // three stay pending until the step before them succeeds.
            nfc_imageview_pending_authentication.setVisibility(View.INVISIBLE);
            nfc_imageview_pending_infos_extraction.setVisibility(View.VISIBLE);
            nfc_imageview_pending_bio_extraction.setVisibility(View.VISIBLE);
            nfc_imageview_pending_authenticity_extraction.setVisibility(View.VISIBLE);

            nfc_progress_authentication.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Update the reading animation
     * @param key check code
     * @param state check state
     */
    public void updateOnReadingAnimation(String key, int state) {
        Log.d("NFCBasedDocsAnalyzer", "AnimatorNFC.updateOnReadingAnimation  ");
        activity.runOnUiThread(() -> {
            // Keys 064 to 067 drive the authentication, information, biometric and authenticity
            // steps in that order. Any other key changes no view but still reaches the trace call
            // below when state is not 1.
            switch (key){
                case "064":{
                    // Only state 1 counts as success; every other value, including 0 and
                    // negatives, takes the failure branch.
                    if(state == 1){
                        nfc_progress_authentication.setVisibility(View.INVISIBLE);
                        // On success the tick uses the validated drawable tinted with
                        // nfc_imageview_validated_color. The information step's pending icon is
                        // then swapped for its spinner, and the bar moves to 40.
                        nfc_imageview_validated_authentication.setImageResource(R.drawable.validated);
                        nfc_imageview_validated_authentication.setColorFilter(nfc_imageview_validated_color);
                        nfc_imageview_validated_authentication.setVisibility(View.VISIBLE);

                        nfc_imageview_pending_infos_extraction.setVisibility(View.INVISIBLE);
                        nfc_progress_infos_extraction.setVisibility(View.VISIBLE);
                        progress_nfc.setProgress(40F);
                    }else {
                        // Failure shows the check-mark drawable tinted with colorError and does
                        // not start the next step, so the later steps stay pending. Unlike the
                        // other steps' failure branches, this one only changes the sentence and
                        // sends no SkyMessenger message.
                        nfc_progress_authentication.setVisibility(View.INVISIBLE);
                        nfc_imageview_validated_authentication.setImageResource(R.drawable.iconmonstr_check_mark_circle_resize);
                        nfc_imageview_validated_authentication.setColorFilter(activity.getResources().getColor(R.color.colorError));
                        nfc_imageview_validated_authentication.setVisibility(View.VISIBLE);
                        textView_nfc_sentence.setText(SkyIDSettings.getChannelMessage("058"));
                    }
                }break;

                case "065":{
                    if(state == 1){
                        // Same pattern as 064: success tints a tick, hands the spinner to the
                        // biometric step and sets the bar to 60.
                        nfc_progress_infos_extraction.setVisibility(View.INVISIBLE);
                        nfc_imageview_validated_infos_extraction.setImageResource(R.drawable.validated);
                        nfc_imageview_validated_infos_extraction.setColorFilter(nfc_imageview_validated_color);
                        nfc_imageview_validated_infos_extraction.setVisibility(View.VISIBLE);

                        nfc_imageview_pending_bio_extraction.setVisibility(View.INVISIBLE);
                        nfc_progress_bio_extraction.setVisibility(View.VISIBLE);
                        progress_nfc.setProgress(60F);
                    }else {
                        // Failure leaves the biometric and authenticity steps pending and sends
                        // channel message 059 with the boolean argument true.
                        nfc_progress_infos_extraction.setVisibility(View.INVISIBLE);
                        nfc_imageview_validated_infos_extraction.setImageResource(R.drawable.iconmonstr_check_mark_circle_resize);
                        nfc_imageview_validated_infos_extraction.setColorFilter(activity.getResources().getColor(R.color.colorError));
                        nfc_imageview_validated_infos_extraction.setVisibility(View.VISIBLE);
                        textView_nfc_sentence.setText(SkyIDSettings.getChannelMessage("059"));
                        SkyMessenger.communicateMessage(activity, "#", "warning", true, 1, SkyIDSettings.getChannelMessage("059"), 0);
                    }
                }break;

                case "066":{
                    if(state == 1){
                        // Success hands the spinner to the authenticity step and sets the bar to
                        // 80.
                        nfc_progress_bio_extraction.setVisibility(View.INVISIBLE);
                        nfc_imageview_validated_bio_extraction.setImageResource(R.drawable.validated);
                        nfc_imageview_validated_bio_extraction.setColorFilter(nfc_imageview_validated_color);
                        nfc_imageview_validated_bio_extraction.setVisibility(View.VISIBLE);

                        nfc_imageview_pending_authenticity_extraction.setVisibility(View.INVISIBLE);
                        nfc_progress_authenticity_extraction.setVisibility(View.VISIBLE);
                        progress_nfc.setProgress(80F);
                    }else {
                        // Failure leaves the authenticity step pending and sends channel message
                        // 060.
                        nfc_progress_bio_extraction.setVisibility(View.INVISIBLE);
                        nfc_imageview_validated_bio_extraction.setImageResource(R.drawable.iconmonstr_check_mark_circle_resize);
                        nfc_imageview_validated_bio_extraction.setColorFilter(activity.getResources().getColor(R.color.colorError));
                        nfc_imageview_validated_bio_extraction.setVisibility(View.VISIBLE);
                        textView_nfc_sentence.setText(SkyIDSettings.getChannelMessage("060"));
                        SkyMessenger.communicateMessage(activity, "#", "warning", true, 1, SkyIDSettings.getChannelMessage("060"), 0);
                    }
                }break;

                // For the last step, success has no next spinner to reveal, so it fills the bar to
                // 100 and shows channel message 056.
                case "067":{
                    if(state == 1){
                        nfc_progress_authenticity_extraction.setVisibility(View.INVISIBLE);
                        nfc_imageview_validated_authenticity_extraction.setImageResource(R.drawable.validated);
                        nfc_imageview_validated_authenticity_extraction.setColorFilter(nfc_imageview_validated_color);
                        nfc_imageview_validated_authenticity_extraction.setVisibility(View.VISIBLE);

                        textView_nfc_sentence.setText(SkyIDSettings.getChannelMessage("056"));
                        progress_nfc.setProgress(100F);

                        // Created on the UI thread, so this runs on the main looper after 2
                        // seconds, leaving the full bar and ticks on screen before the step
                        // layouts are hidden and nfc_last_ok is shown.
                        new Handler().postDelayed(() -> {
                            nfc_progress_steps_main_layout.setVisibility(View.GONE);
                            nfc_progress_scan_nfc_layout.setVisibility(View.INVISIBLE);
                            // The success call uses the shorter communicateMessage form with an
                            // empty text.
                            SkyMessenger.communicateMessage(activity, "#", "success", 1, "", 0);
                            nfc_gif_animation.setImageResource(R.drawable.nfc_last_ok);
                            nfc_gif_animation.setVisibility(View.VISIBLE);
                        }, 2000);
                    }else {
                        // Failure of the last step shows the error mark and sends channel message
                        // 061; no final picture is scheduled here.
                        nfc_progress_authenticity_extraction.setVisibility(View.INVISIBLE);
                        nfc_imageview_validated_authenticity_extraction.setImageResource(R.drawable.iconmonstr_check_mark_circle_resize);
                        nfc_imageview_validated_authenticity_extraction.setColorFilter(activity.getResources().getColor(R.color.colorError));
                        nfc_imageview_validated_authenticity_extraction.setVisibility(View.VISIBLE);
                        textView_nfc_sentence.setText(SkyIDSettings.getChannelMessage("061"));
                        SkyMessenger.communicateMessage(activity, "#", "warning", true, 1, SkyIDSettings.getChannelMessage("061"), 0);

                    }
                }break;
            }
        });
        // This check runs on the calling thread, outside the posted block. Traces are therefore
        // sent for any state other than 1, whatever the key, possibly before the UI update above
        // has run.
        if(state != 1)
            Trace.sendTraces(activity, null, true, false, false);
    }

    /**
     * Starts the scan failure animation
     */
    public void startOnScanFailureAnimation() {
        Log.d("NFCBasedDocsAnalyzer", "AnimatorNFC.startOnScanFailureAnimation  ");
        // Has no in_progress guard, so it can end any stage, including a read whose steps already
        // show ticks. It hides both step containers and the sentence, then shows nfc_last_echec.
        activity.runOnUiThread(() -> {
            nfc_progress_steps_main_layout.setVisibility(View.GONE);
            nfc_progress_scan_nfc_layout.setVisibility(View.INVISIBLE);
            textView_nfc_sentence.setVisibility(View.GONE);
            // The error call uses the same short form as the success path, with an empty text.
            SkyMessenger.communicateMessage(activity, "#", "error", 1, "", 0);
            nfc_gif_animation.setImageResource(R.drawable.nfc_last_echec);
            nfc_gif_animation.setVisibility(View.VISIBLE);
        });
    }

}
