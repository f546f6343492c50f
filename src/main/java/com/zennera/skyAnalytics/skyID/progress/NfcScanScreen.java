/*
 * Drives the on-screen feedback while an identity document is read over NFC: an instruction
 * animation, four step rows with spinners and check icons, an overall progress bar, and a final
 * success or error image. The constructor binds the views and applies the configured colors.
 * Callers then move the screen forward with showInitialStep, which schedules showSecondStep 20 s
 * later; showProgressStart when reading begins; updateStep once per read stage; and finally
 * showError or the delayed success image. Almost all view work is posted through the activity's
 * runOnUiThread, while the reminder timer and its counter pendingHideCount live on a main-looper
 * handler that showProgressStart and showError clear. A failed stage also starts a service sync
 * and a log upload from the caller's own thread.
 */
package com.zennera.skyAnalytics.skyID.progress;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.config.ConfigStore;
import com.zennera.skyAnalytics.skyID.data.ServiceCaller;
import com.zennera.skyAnalytics.skyID.data.log.AppLog;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.roundcornerprogressbar.IconRoundCornerProgressBar;
import com.zennera.skyAnalytics.skyID.liveness.RuntimeFlags;
import com.zennera.skyAnalytics.skyID.progress.bounder.ProgressIndicatorDrawable;
import com.zennera.skyAnalytics.skyID.ui.nfc.indicator.style.ArcProgressDrawable;
import com.zennera.skyAnalytics.skyID.ui.nfc.indicator.style.CircleProgressDrawable;
import com.zennera.skyAnalytics.skyID.ui.notification.NotificationHelper;

import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Most public methods wrap their view work in runOnUiThread, so a reader thread can call them; the
 * constructor, resetViews and applyColors touch views directly and so must run on the UI thread,
 * as Android requires for any view change.
 */
public class NfcScanScreen {
    /**
     * Tint for the validated check icons in updateStep. applyColors sets it from the secondary
     * progress bar color, or from the bounder_corners resource when that key is absent.
     */
    int accentColor;
    // Nombre de passages differes au second step encore en attente ; seul le dernier l'active.
    int pendingHideCount = 0;
    // Runs the reminder timers; reading and the error screen drop the pending ones.
    final Handler reminderHandler = new Handler(Looper.getMainLooper());
    /**
     * Every view lookup, resource read and runOnUiThread call goes through this activity, and it
     * is also handed to NotificationHelper, ServiceCaller and AppLog.
     */
    Activity activity;
    /**
     * Shows the instruction animations and, at the end, the result image: nfc_last_ok after a full
     * success or nfc_last_echec from showError.
     */
    final GifImageView animationView;
    TextView sentenceText;
    ImageView backgroundImage;
    LinearLayout progressStepsLayout;
    LinearLayout stepsLayout;
    ConstraintLayout scanNfcLayout;
    ProgressBar authenticationProgress;
    ProgressBar infosExtractionProgress;
    ProgressBar bioExtractionProgress;
    ProgressBar authenticityExtractionProgress;
    ProgressBar scanProgressBar;
    ImageView authenticationValidatedIcon;
    ImageView infosValidatedIcon;
    ImageView bioValidatedIcon;
    ImageView authenticityValidatedIcon;
    ImageView authenticationPendingIcon;
    ImageView infosPendingIcon;
    ImageView bioPendingIcon;
    ImageView authenticityPendingIcon;
    TextView scanTextView;
    /**
     * Overall progress bar, scaled 0 to 100 by the constructor, so the values 20, 40, 60, 80 and
     * 100 set later read directly as percentages.
     */
    IconRoundCornerProgressBar roundProgressBar;

    /**
     * Binds views by id, so the activity's content layout must already hold these ids. If it
     * doesn't, findViewById returns null and the setMax call below throws a NullPointerException.
     */
    public NfcScanScreen(Activity activity) {
        super();
        this.activity = activity;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        animationView = activity.findViewById(R.id.nfc_gif_animation);
        sentenceText = activity.findViewById(R.id.textView_nfc_sentence);
        backgroundImage = activity.findViewById(R.id.imageView_background2);
        progressStepsLayout = activity.findViewById(R.id.nfc_progress_steps_main_layout);
        stepsLayout = activity.findViewById(R.id.nfc_layout_steps);
        ConstraintLayout authenticationLayout = activity.findViewById(R.id.nfc_layout_authentication);
        ConstraintLayout infosExtractionLayout = activity.findViewById(R.id.nfc_layout_infos_extraction);
        ConstraintLayout bioExtractionLayout = activity.findViewById(R.id.nfc_layout_bio_extraction);
        ConstraintLayout authenticityExtractionLayout = activity.findViewById(R.id.nfc_layout_authenticity_extraction);
        scanNfcLayout = activity.findViewById(R.id.nfc_progress_scan_nfc_layout);
        authenticationProgress = activity.findViewById(R.id.nfc_progress_authentication);
        infosExtractionProgress = activity.findViewById(R.id.nfc_progress_infos_extraction);
        bioExtractionProgress = activity.findViewById(R.id.nfc_progress_bio_extraction);
        authenticityExtractionProgress = activity.findViewById(R.id.nfc_progress_authenticity_extraction);
        scanProgressBar = activity.findViewById(R.id.progress_nfc_scan_progressbar);
        authenticationValidatedIcon = activity.findViewById(R.id.nfc_imageview_validated_authentication);
        infosValidatedIcon = activity.findViewById(R.id.nfc_imageview_validated_infos_extraction);
        bioValidatedIcon = activity.findViewById(R.id.nfc_imageview_validated_bio_extraction);
        authenticityValidatedIcon = activity.findViewById(R.id.nfc_imageview_validated_authenticity_extraction);
        authenticationPendingIcon = activity.findViewById(R.id.nfc_imageview_pending_authentication);
        infosPendingIcon = activity.findViewById(R.id.nfc_imageview_pending_infos_extraction);
        bioPendingIcon = activity.findViewById(R.id.nfc_imageview_pending_bio_extraction);
        authenticityPendingIcon = activity.findViewById(R.id.nfc_imageview_pending_authenticity_extraction);
        scanTextView = activity.findViewById(R.id.progress_nfc_scan_textView);
        roundProgressBar = activity.findViewById(R.id.progress_nfc);
        roundProgressBar.setMax(100);
        // applyColors dereferences roundProgressBar, scanTextView, sentenceText and the four step
        // spinners, so it must come after all the lookups above.
        applyColors();
        //Initial views appearance
        resetViews();
        pendingHideCount = 0;
    }

    /**
     * Returns the screen to its idle state: the step area is collapsed, every stage shows its
     * pending icon with its spinner and check hidden, and the sentence is reset to text key 052
     * but left invisible. INVISIBLE keeps a view's space in the layout while GONE removes it, so
     * the step panels collapse while the animation, sentence and scan panel keep their place.
     */
    public void resetViews() {
        animationView.setVisibility(View.INVISIBLE);
        sentenceText.setVisibility(View.INVISIBLE);
        backgroundImage.setVisibility(View.INVISIBLE);
        sentenceText.setText(ConfigStore.getText("052"));
        progressStepsLayout.setVisibility(View.GONE);
        scanNfcLayout.setVisibility(View.INVISIBLE);
        roundProgressBar.setVisibility(View.INVISIBLE);
        stepsLayout.setVisibility(View.GONE);
        authenticationProgress.setVisibility(View.INVISIBLE);
        infosExtractionProgress.setVisibility(View.INVISIBLE);
        bioExtractionProgress.setVisibility(View.INVISIBLE);
        authenticityExtractionProgress.setVisibility(View.INVISIBLE);
        authenticationValidatedIcon.setVisibility(View.INVISIBLE);
        infosValidatedIcon.setVisibility(View.INVISIBLE);
        bioValidatedIcon.setVisibility(View.INVISIBLE);
        authenticityValidatedIcon.setVisibility(View.INVISIBLE);
        authenticationPendingIcon.setVisibility(View.VISIBLE);
        infosPendingIcon.setVisibility(View.VISIBLE);
        bioPendingIcon.setVisibility(View.VISIBLE);
        authenticityPendingIcon.setVisibility(View.VISIBLE);
    }

    /**
     * For each of three keys, ConfigStore.colors is read: a present string goes through
     * Color.parseColor, which throws IllegalArgumentException on a malformed value, and an absent
     * key falls back to R.color.bounder_corners. Each key drives one group of views: the main bar,
     * the sentences with the scan spinner, and the four step spinners with accentColor.
     */
    public void applyColors() {
        // Set in both branches, so the bar's track behind the progress is drawn transparent
        // whatever the configuration.
        roundProgressBar.setProgressBackgroundColor(Color.parseColor("#00000000"));
        if (ConfigStore.colors.get("main_colors_nfc_main_progress_bar") != null) {
            roundProgressBar.setProgressColor(Color.parseColor(ConfigStore.colors.get("main_colors_nfc_main_progress_bar")));
            roundProgressBar.setIconBackgroundColor(Color.parseColor(ConfigStore.colors.get("main_colors_nfc_main_progress_bar")));
        } else {
            roundProgressBar.setProgressColor(activity.getResources().getColor(R.color.bounder_corners));
            roundProgressBar.setIconBackgroundColor(activity.getResources().getColor(R.color.bounder_corners));
        }
        if (ConfigStore.colors.get("main_colors_nfc_main_sentences") != null) {
            scanTextView.setTextColor(Color.parseColor(ConfigStore.colors.get("main_colors_nfc_main_sentences")));
            sentenceText.setTextColor(Color.parseColor(ConfigStore.colors.get("main_colors_nfc_main_sentences")));
            // The sentence color also tints the indeterminate spinner in the scan panel, so the
            // two always match.
            ProgressIndicatorDrawable circle = new CircleProgressDrawable();
            circle.setColor(Color.parseColor(ConfigStore.colors.get("main_colors_nfc_main_sentences")));
            scanProgressBar.setIndeterminateDrawable(circle);
        } else {
            sentenceText.setTextColor(activity.getResources().getColor(R.color.bounder_corners));
            scanTextView.setTextColor(activity.getResources().getColor(R.color.bounder_corners));
            ProgressIndicatorDrawable circle = new CircleProgressDrawable();
            circle.setColor(activity.getResources().getColor(R.color.bounder_corners));
            scanProgressBar.setIndeterminateDrawable(circle);
        }
        if (ConfigStore.colors.get("main_colors_nfc_secondary_progress_bar") != null) {
            // Each bar gets its own ArcProgressDrawable instance, because a Drawable holds one set
            // of bounds and one callback and cannot serve four ProgressBars at once.
            ProgressIndicatorDrawable arc = new ArcProgressDrawable();
            arc.setColor(Color.parseColor(ConfigStore.colors.get("main_colors_nfc_secondary_progress_bar")));
            authenticationProgress.setIndeterminateDrawable(arc);
            arc = new ArcProgressDrawable();
            arc.setColor(Color.parseColor(ConfigStore.colors.get("main_colors_nfc_secondary_progress_bar")));
            infosExtractionProgress.setIndeterminateDrawable(arc);
            arc = new ArcProgressDrawable();
            arc.setColor(Color.parseColor(ConfigStore.colors.get("main_colors_nfc_secondary_progress_bar")));
            bioExtractionProgress.setIndeterminateDrawable(arc);
            arc = new ArcProgressDrawable();
            arc.setColor(Color.parseColor(ConfigStore.colors.get("main_colors_nfc_secondary_progress_bar")));
            authenticityExtractionProgress.setIndeterminateDrawable(arc);
            // Kept so that updateStep tints each validated icon in the same color as the spinner
            // it replaces.
            accentColor = Color.parseColor(ConfigStore.colors.get("main_colors_nfc_secondary_progress_bar"));
        } else {
            ProgressIndicatorDrawable arc = new ArcProgressDrawable();
            arc.setColor(activity.getResources().getColor(R.color.bounder_corners));
            authenticationProgress.setIndeterminateDrawable(arc);
            arc = new ArcProgressDrawable();
            arc.setColor(activity.getResources().getColor(R.color.bounder_corners));
            infosExtractionProgress.setIndeterminateDrawable(arc);
            arc = new ArcProgressDrawable();
            arc.setColor(activity.getResources().getColor(R.color.bounder_corners));
            bioExtractionProgress.setIndeterminateDrawable(arc);
            arc = new ArcProgressDrawable();
            arc.setColor(activity.getResources().getColor(R.color.bounder_corners));
            authenticityExtractionProgress.setIndeterminateDrawable(arc);
            accentColor = activity.getResources().getColor(R.color.bounder_corners);
        }
    }

    /**
     * Cancelling the reminders and zeroing the counter comes first, so a queued 20 s callback
     * cannot later call showSecondStep and cover the error image. The delayed success runnable in
     * updateStep sits on a different handler and is not cancelled here.
     */
    public void showError() {
        activity.runOnUiThread(() -> {
            reminderHandler.removeCallbacksAndMessages(null);
            pendingHideCount = 0;
            progressStepsLayout.setVisibility(View.GONE);
            scanNfcLayout.setVisibility(View.INVISIBLE);
            // GONE rather than INVISIBLE, so the error image is not offset by the space of an
            // empty sentence.
            sentenceText.setVisibility(View.GONE);
            NotificationHelper.showStatus(activity, "#", "error", 1, "", 0);
            animationView.setImageResource(R.drawable.nfc_last_echec);
            animationView.setVisibility(View.VISIBLE);
        });
    }

    public void showInitialStep() {
        // The stopped check runs on the caller's thread before posting. The posted runnable does
        // not check again, but the delayed reminder does.
        if (RuntimeFlags.stoppedFlag.get()) return;
        activity.runOnUiThread(() -> {
            resetViews();
            // The animation is chosen from ServiceID. The two exact values are tested first, then
            // any ID containing "03": for example "0301" gets nfc_first_animation_pass, and every
            // other ID gets the id-card animation. requireNonNull throws a NullPointerException on
            // the UI thread if the config has no ServiceID.
            if (Objects.requireNonNull(ConfigStore.config.get("ServiceID")).equals("0102mar")) {
                animationView.setImageResource(R.drawable.nfc_first_animation_mar_id_card);
            } else if (Objects.requireNonNull(ConfigStore.config.get("ServiceID")).equals("0405mar")) {
                animationView.setImageResource(R.drawable.nfc_first_animation_mar_residence_card);
            } else if (Objects.requireNonNull(ConfigStore.config.get("ServiceID")).contains("03")) {
                animationView.setImageResource(R.drawable.nfc_first_animation_pass);
            } else {
                animationView.setImageResource(R.drawable.nfc_first_animation_id_card);
            }
            scanTextView.setText(ConfigStore.getText("062"));
            sentenceText.setText(ConfigStore.getText("052"));
            // Unlike showSecondStep and showProgressStart, this message is sent even when
            // RuntimeFlags.silent is set.
            NotificationHelper.showMessage(activity, "#", "warning", false, 1, ConfigStore.getText("052"), 0);
            roundProgressBar.setVisibility(View.GONE);
            scanNfcLayout.setVisibility(View.VISIBLE);
            progressStepsLayout.setVisibility(View.VISIBLE);
            sentenceText.setVisibility(View.VISIBLE);
            backgroundImage.setVisibility(View.VISIBLE);
            animationView.setVisibility(View.VISIBLE);
            // Each call adds one pending reminder, and each reminder removes one when it fires, so
            // only the last one can reach zero. For example, calls at 0 s and 5 s raise the count
            // to 2; the reminder at 20 s leaves 1 and does nothing, and the one at 25 s reaches 0
            // and shows the second step, 20 s after the latest call.
            pendingHideCount++;
            // reminderHandler is bound to the main looper, so the callback touches views on the UI
            // thread.
            reminderHandler.postDelayed(() -> {
                pendingHideCount--;
                // Besides reaching zero, the reminder rechecks the stopped flag, because the flow
                // may have been stopped during the 20 s wait.
                if (!RuntimeFlags.stoppedFlag.get() && pendingHideCount <= 0) {
                    showSecondStep();
                }
            }, 20000L);
        });
    }

    public void showBackground() {
        activity.runOnUiThread(() -> backgroundImage.setVisibility(View.VISIBLE));
    }

    /**
     * Reached from the reminder or called directly. It neither resets the views nor schedules
     * another reminder; it only swaps the animation and the sentence (text key 053) and shows the
     * scan panel again. Only the two exact ServiceID values have their own animation here: any
     * other ID, including one containing "03", gets nfc_second_animation_orange.
     */
    public void showSecondStep() {
        if (RuntimeFlags.stoppedFlag.get()) return;
        activity.runOnUiThread(() -> {
            if (Objects.requireNonNull(ConfigStore.config.get("ServiceID")).equals("0102mar")) {
                animationView.setImageResource(R.drawable.nfc_second_animation_mar_id_card_orange);
            } else if (Objects.requireNonNull(ConfigStore.config.get("ServiceID")).equals("0405mar")) {
                animationView.setImageResource(R.drawable.nfc_second_animation_mar_residence_card_orange);
            } else {
                animationView.setImageResource(R.drawable.nfc_second_animation_orange);
            }
            animationView.setVisibility(View.VISIBLE);
            sentenceText.setText(ConfigStore.getText("053"));
            // Silent mode suppresses only the notification; the sentence on screen still changes.
            if (!RuntimeFlags.silent) {
                NotificationHelper.showMessage(activity, "#", "warning", false, 1, ConfigStore.getText("053"), 0);
            }
            roundProgressBar.setVisibility(View.GONE);
            scanNfcLayout.setVisibility(View.VISIBLE);
            progressStepsLayout.setVisibility(View.VISIBLE);
            sentenceText.setVisibility(View.VISIBLE);
            backgroundImage.setVisibility(View.VISIBLE);
            animationView.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Marks the start of the actual read. Clearing the reminders stops a pending showSecondStep
     * from switching the screen back to the scan instructions in the middle of the read. Unlike
     * the two instruction steps, it has no stopped check.
     */
    public void showProgressStart() {
        activity.runOnUiThread(() -> {
            reminderHandler.removeCallbacksAndMessages(null);
            pendingHideCount = 0;
            animationView.setVisibility(View.GONE);
            sentenceText.setText(ConfigStore.getText("054"));
            if (!RuntimeFlags.silent) {
                NotificationHelper.showMessage(activity, "#", "warning", false, 1, ConfigStore.getText("054"), 0);
            }
            // Starts at 20 so that each of the four stages in updateStep adds 20 and a full
            // success ends at 100.
            roundProgressBar.setProgress(20L);
            roundProgressBar.setVisibility(View.VISIBLE);
            scanNfcLayout.setVisibility(View.GONE);
            progressStepsLayout.setVisibility(View.VISIBLE);
            sentenceText.setVisibility(View.VISIBLE);
            backgroundImage.setVisibility(View.VISIBLE);
            stepsLayout.setVisibility(View.VISIBLE);
            infosValidatedIcon.setVisibility(View.INVISIBLE);
            bioValidatedIcon.setVisibility(View.INVISIBLE);
            authenticityValidatedIcon.setVisibility(View.INVISIBLE);
            authenticationValidatedIcon.setVisibility(View.INVISIBLE);
            // Only the authentication stage starts with its spinner running; the other three keep
            // their pending icons until updateStep promotes them one at a time.
            authenticationPendingIcon.setVisibility(View.INVISIBLE);
            infosPendingIcon.setVisibility(View.VISIBLE);
            bioPendingIcon.setVisibility(View.VISIBLE);
            authenticityPendingIcon.setVisibility(View.VISIBLE);
            authenticationProgress.setVisibility(View.VISIBLE);
        });
    }

    /**
     * step selects one of four stages, and a result of 1 means success while any other value means
     * failure. On success the stage's spinner gives way to a check tinted with accentColor, the
     * next stage's pending icon is swapped for its spinner, and the bar gains 20. On failure the
     * stage shows an error-colored icon and a stage-specific sentence, and neither the bar nor the
     * next stage moves. An unknown step code changes nothing on screen, and a null step throws a
     * NullPointerException inside the UI runnable.
     */
    public void updateStep(String step, int result) {
        this.activity.runOnUiThread(() -> {
            switch (step) {
                case "064":
                    switch (result) {
                        case 1:
                            authenticationProgress.setVisibility(View.INVISIBLE);
                            authenticationValidatedIcon.setImageResource(R.drawable.validated);
                            authenticationValidatedIcon.setColorFilter(accentColor);
                            authenticationValidatedIcon.setVisibility(View.VISIBLE);
                            infosPendingIcon.setVisibility(View.INVISIBLE);
                            infosExtractionProgress.setVisibility(View.VISIBLE);
                            roundProgressBar.setProgress(40L);
                            break;
                        default:
                            authenticationProgress.setVisibility(View.INVISIBLE);
                            authenticationValidatedIcon.setImageResource(R.drawable.iconmonstr_check_mark_circle_resize);
                            authenticationValidatedIcon.setColorFilter(this.activity.getResources().getColor(R.color.colorError));
                            authenticationValidatedIcon.setVisibility(View.VISIBLE);
                            // This is the one stage whose failure updates only the sentence and
                            // sends no notification.
                            sentenceText.setText(ConfigStore.getText("058"));
                            break;
                    }
                    break;
                case "065":
                    switch (result) {
                        case 1:
                            infosExtractionProgress.setVisibility(View.INVISIBLE);
                            infosValidatedIcon.setImageResource(R.drawable.validated);
                            infosValidatedIcon.setColorFilter(accentColor);
                            infosValidatedIcon.setVisibility(View.VISIBLE);
                            bioPendingIcon.setVisibility(View.INVISIBLE);
                            bioExtractionProgress.setVisibility(View.VISIBLE);
                            roundProgressBar.setProgress(60L);
                            break;
                        default:
                            infosExtractionProgress.setVisibility(View.INVISIBLE);
                            infosValidatedIcon.setImageResource(R.drawable.iconmonstr_check_mark_circle_resize);
                            infosValidatedIcon.setColorFilter(this.activity.getResources().getColor(R.color.colorError));
                            infosValidatedIcon.setVisibility(View.VISIBLE);
                            sentenceText.setText(ConfigStore.getText("059"));
                            NotificationHelper.showMessage(this.activity, "#", "warning", true, 1, ConfigStore.getText("059"), 0);
                            break;
                    }
                    break;
                case "066":
                    switch (result) {
                        case 1:
                            bioExtractionProgress.setVisibility(View.INVISIBLE);
                            bioValidatedIcon.setImageResource(R.drawable.validated);
                            bioValidatedIcon.setColorFilter(accentColor);
                            bioValidatedIcon.setVisibility(View.VISIBLE);
                            authenticityPendingIcon.setVisibility(View.INVISIBLE);
                            authenticityExtractionProgress.setVisibility(View.VISIBLE);
                            roundProgressBar.setProgress(80L);
                            break;
                        default:
                            bioExtractionProgress.setVisibility(View.INVISIBLE);
                            bioValidatedIcon.setImageResource(R.drawable.iconmonstr_check_mark_circle_resize);
                            bioValidatedIcon.setColorFilter(this.activity.getResources().getColor(R.color.colorError));
                            bioValidatedIcon.setVisibility(View.VISIBLE);
                            sentenceText.setText(ConfigStore.getText("060"));
                            NotificationHelper.showMessage(this.activity, "#", "warning", true, 1, ConfigStore.getText("060"), 0);
                            break;
                    }
                    break;
                case "067":
                    switch (result) {
                        case 1:
                            authenticityExtractionProgress.setVisibility(View.INVISIBLE);
                            authenticityValidatedIcon.setImageResource(R.drawable.validated);
                            authenticityValidatedIcon.setColorFilter(accentColor);
                            authenticityValidatedIcon.setVisibility(View.VISIBLE);
                            sentenceText.setText(ConfigStore.getText("056"));
                            roundProgressBar.setProgress(100L);
                            // This Handler is created inside the UI-thread runnable, so it binds
                            // to the main looper. The full bar and the last check stay visible for
                            // 2 s before the result image replaces the step panel.
                            new Handler().postDelayed(() -> {
                                progressStepsLayout.setVisibility(View.GONE);
                                scanNfcLayout.setVisibility(View.INVISIBLE);
                                NotificationHelper.showStatus(this.activity, "#", "success", 1, "", 0);
                                animationView.setImageResource(R.drawable.nfc_last_ok);
                                animationView.setVisibility(View.VISIBLE);
                            }, 2000L);
                            break;
                        default:
                            authenticityExtractionProgress.setVisibility(View.INVISIBLE);
                            authenticityValidatedIcon.setImageResource(R.drawable.iconmonstr_check_mark_circle_resize);
                            authenticityValidatedIcon.setColorFilter(this.activity.getResources().getColor(R.color.colorError));
                            authenticityValidatedIcon.setVisibility(View.VISIBLE);
                            sentenceText.setText(ConfigStore.getText("061"));
                            NotificationHelper.showMessage(this.activity, "#", "warning", true, 1, ConfigStore.getText("061"), 0);
                            break;
                    }
                    break;
                default:
                    break;
            }
        });
        // Runs on the caller's thread right after posting, so the sync and the log upload may
        // start before the failure icon is drawn. It fires for any result other than 1, even with
        // a step code the switch ignores.
        if (result != 1)
        {
            Activity activity = this.activity;
            Map<Long, JSONObject> cache = AppLog.cache;
            ServiceCaller.sync(activity);
            AppLog.send(activity, null, true);
        }
    }
}
