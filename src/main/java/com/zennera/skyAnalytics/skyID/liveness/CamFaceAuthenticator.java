/*
 * Runs a camera-preview liveness check as a state machine over authState, handling each preview
 * frame by the current state and then re-arming the one-shot preview callback. initVerification
 * must run first: it starts the native engine through reflective NativeBridge methods, records the
 * first check id and sets state 0. State 0 shows guidance for the pending check and moves to state
 * 1. State 1 passes each frame to the native engine, updates progress, landmarks and hints, and
 * reads processState to restart a check, fail with code 504, or advance to state 2 once selfie
 * faces are parsed. State 2 hides the guidance and sends the captured frames and selfie results to
 * the verification service in the background, and handleAPIServiceResult forwards a reply that
 * carries a similarity to the listener.
 */
package com.zennera.skyAnalytics.skyID.liveness;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.device.CameraAuthenticatorBase;
import com.zennera.skyAnalytics.skyID.VerificationController;
import com.zennera.skyAnalytics.skyID.certificates.ApiClient;
import com.zennera.skyAnalytics.skyID.loader.BridgeUtil;
import com.zennera.skyAnalytics.skyID.loader.NativeBridge;
import com.zennera.skyAnalytics.skyID.faces.FaceResultParser;
import com.zennera.skyAnalytics.skyID.package_.default_.FeatureCache;
import com.zennera.skyAnalytics.skyID.diagnostics.logging.AppLog;
import com.zennera.skyAnalytics.skyID.ui.messages.NotificationHelper;
import com.zennera.skyAnalytics.skyID.progress.FrameTimer;
import com.zennera.skyAnalytics.skyID.progress.LivenessSteps;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.roundcornerprogressbar.IconRoundCornerProgressBar;
import com.zennera.skyAnalytics.skyID.config.ConfigStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance registers itself for the next preview frame at the end of every onPreviewFrame
 * call, so frames keep arriving only while that re-registration succeeds.
 */
public class CamFaceAuthenticator extends CameraAuthenticatorBase implements ApiClient.ResponseListener {

    ImageView scanBar;
    TextView tipText;
    TextView sentenceText;
    private Context context;
    private Activity activity;
    /**
     * Counts consecutive frames without a face in state 1; a detected face resets it to zero, and
     * from the third miss onward the scan bar turns red.
     */
    int noFaceCount = 0, maxNoFaceCount = 3;
    Callback callback;

    String sessionId, transactionId;
    /**
     * Static, so every instance shares it: -1 is idle (no branch runs and the callback is only
     * re-armed), 0 presents the next check, 1 tracks the face, and 2 sends results.
     */
    public static int authState = -1;

    /**
     * Set by initVerification and replaced after every tracked frame from NextLivenessCheckID; a
     * null or unrecognised id shows no step guidance.
     */
    public String nextLivenessCheckId;

    /**
     * Overwritten with the preview size on every frame, so it always describes the latest frame.
     */
    public static int frameWidth;
    public static int frameHeight;
    /**
     * Holds only the latest frame under a single key built from ProductID; each frame replaces the
     * previous one, and each new instance resets the static map.
     */
    public static Map<String, byte[]> frameCache;
    /**
     * Per-face string results from FaceResultParser; filled in state 1 when processState is -2 or
     * 2 and passed to verifyFace in state 2.
     */
    public static Map<String, String> selfieResults;
    Camera.Parameters cameraParameters;

    /**
     * Set by initVerification; engineReady stays false if any step of the native initialisation
     * throws.
     */
    public Long lastInitTime = 0L;
    public boolean configLoaded = false;
    public boolean engineReady = false;
    /**
     * Used to scale frames for landmark drawing; initVerification overrides it from
     * TARGET_FRAME_WIDTH and falls back to 480 when the setting cannot be parsed.
     */
    public static double targetFrameWidth = 480;

    private FrameTimer frameTimer;
    private LivenessSteps steps;

    IconRoundCornerProgressBar progressBar;
    ApiClient apiClient;
    ApiClient.ResultListener apiListener;

    public CamFaceAuthenticator(android.content.Context context, Activity activity,
                                ApiClient.ResultListener apiListener, Callback callback, String transactionId, String sessionId) {

        super(context, false, true, true);
        this.sessionId = sessionId;
        this.transactionId = transactionId;
        this.context = context;
        this.activity = activity;
        this.callback = callback;
        this.apiListener = apiListener;

        // Both static maps are recreated here, which discards results held from any earlier
        // instance.
        frameCache = new HashMap<>();

        apiClient = new ApiClient(context, apiListener);
        selfieResults = new HashMap<>();

        this.tipText = activity.findViewById(R.id.tip);
        this.scanBar = activity.findViewById(R.id.bar2);
        this.frameTimer = new FrameTimer(context, 500, 100, 3000);
        this.steps = new LivenessSteps(activity, context);

        progressBar = activity.findViewById(R.id.progress_2);
        progressBar.setMax(100);
        // A themed colour string overrides the resource colour; Color.parseColor throws
        // IllegalArgumentException for a malformed value, and that would fail construction.
        if(ConfigStore.uiColors.get("main_colors_bounder_corners") != null)
            progressBar.setProgressColor(Color.parseColor(ConfigStore.uiColors.get("main_colors_bounder_corners")));
        else
            progressBar.setProgressColor(activity.getResources().getColor(R.color.bounder_corners));

        progressBar.setProgressBackgroundColor(Color.parseColor("#A6D6D6D6"));
        // Stays hidden until initVerification makes it visible on the UI thread.
        progressBar.setVisibility(View.INVISIBLE);

        sentenceText = activity.findViewById(R.id.textView_sentence_id_01_01);

    }

    /**
     * Posts the update to the UI thread so it can be called from the preview callback; the bar's
     * maximum is 100, so values are percentages.
     */
    private void setTimeStatus(int progressVal) {
        try {
            activity.runOnUiThread(() -> {
                progressBar.setProgress(progressVal);
            });
        } catch (Exception e) {
            AppLog.logException("Exception", "02S-setTimeStatus", e);
        }
    }

    /**
     * Overlay colours change only when both theme keys are present, while the progress colour
     * falls back to the resource colour exactly as in the constructor.
     */
    public void applyThemeColors() {
        if(ConfigStore.uiColors.get("main_colors_face_landmarks") != null && ConfigStore.uiColors.get("main_colors_extracted_infos") != null)
            setOverlayColors(
                    Color.parseColor(ConfigStore.uiColors.get("main_colors_extracted_infos")),
                    Color.parseColor(ConfigStore.uiColors.get("main_colors_face_landmarks")));
        if(ConfigStore.uiColors.get("main_colors_bounder_corners") != null)
            progressBar.setProgressColor(Color.parseColor(ConfigStore.uiColors.get("main_colors_bounder_corners")));
        else
            progressBar.setProgressColor(activity.getResources().getColor(R.color.bounder_corners));
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // Parameters are read again on every frame, so the preview size used for scaling always
        // matches the current frame.
        cameraParameters = camera.getParameters();
        Camera.Size size = cameraParameters.getPreviewSize();

        frameCache.put((String) ConfigStore.productInfo.get("ProductID") + "_" + (String) ConfigStore.productInfo.get("ProductID"), data);

        this.frameWidth = size.width;
        this.frameHeight = size.height;

        // Scale is targetFrameWidth / frameHeight: with the default 480 and a 640x480 preview the
        // factor is 1.0, giving scaledHeight 480 and scaledWidth 640.
        int scaledHeight = (int) (((double) this.targetFrameWidth / (double) this.frameHeight) * (double) this.frameHeight);
        int scaledWidth = (int) (((double) this.targetFrameWidth / (double) this.frameHeight) * (double) this.frameWidth);

        // View width is paired with the scaled height and view height with the scaled width: a
        // 720x1280 view over that 640x480 frame gives 720/480 = 1.5 and 1280/640 = 2.0.
        float horFactor = (float) getWidth() / (float) scaledHeight;
        float verFactor = (float) getHeight() / (float) scaledWidth;

        // States -1 and any other value match no case, so only the callback re-registration at the
        // end runs.
        switch (this.authState){
            case 0: //Just Desplay one of next check
                // Advancing first means the next frame is tracked even while the UI updates below
                // are still queued.
                this.authState = 1;
                activity.runOnUiThread(() -> tipText.setText(ConfigStore.getCheckSentence(this.nextLivenessCheckId, "01")));
                NotificationHelper.showMessage(this.context, "#", "info", 1, ConfigStore.getCheckSentence(this.nextLivenessCheckId, "01"), 0);
                activity.runOnUiThread(() -> sentenceText.setVisibility(View.INVISIBLE));

                // Check "07" reuses the guidance for check two. Unknown or missing ids show no step
                // guidance.
                switch (String.valueOf(this.nextLivenessCheckId)) {
                    case "01":
                        this.steps.showCheckOne();
                        break;
                    case "02":
                        this.steps.showCheckTwo();
                        break;
                    case "03":
                        this.steps.showCheckThree();
                        break;
                    case "04":
                        this.steps.showCheckFour();
                        break;
                    case "05":
                        this.steps.showCheckFive();
                        break;
                    case "06":
                        this.steps.showCheckSix();
                        break;
                    case "07":
                        this.steps.showCheckTwo();
                        break;
                    default:
                        break;
                }
                // Each newly presented check starts with a full progress bar.
                setTimeStatus(100);
                activity.runOnUiThread(() -> tipText.setVisibility(View.INVISIBLE));
                break;
            case 1: //Track the face until the current check is finished
                try {
                    // The result is treated as a map; a missing required key or a failed cast
                    // throws into the catch below, which logs it and leaves authState at 1, so the
                    // next frame is simply processed again.
                    Object result = NativeBridge.processFrameMethod.invoke(NativeBridge.instance, data,
                            camera.getParameters().getPreviewFormat(), size.width, size.height, true
                    );

                    // Trace merging is wrapped separately so a malformed CoreTraces value never
                    // stops frame handling.
                    try{
                        if (((Map<String, Object>) result).get("CoreTraces") != null) {
                            Map<Long, JSONObject> coreTraces = (Map<Long, JSONObject>) ((Map<String, Object>) result).get("CoreTraces");
                            if (coreTraces != null && coreTraces.size() > 0)
                                AppLog.traces.putAll(coreTraces);
                        }
                    }catch (Exception e){}

                    if(((Map<String, Object>) result).get("message") != null) {
                        Map<String, Object> messageInfos = (Map<String, Object>) Objects.requireNonNull(((Map<String, Object>) result).get("message"));
                        NotificationHelper.showParsedMessage(this.context, (String) messageInfos.get("txt_message"), (String) messageInfos.get("txt_type"), (String) messageInfos.get("txt_length"), (String) messageInfos.get("voice_message"), (String) messageInfos.get("voice_queue_mode"));
                    }
                    // Unlike message, progress is required; requireNonNull throws
                    // NullPointerException when it is absent.
                    setTimeStatus((Integer) Objects.requireNonNull(((Map<String, Object>) result).get("progress")));

                    //Display landmarks
                    boolean faceDetected = (boolean) Objects.requireNonNull(((Map<String, Object>) result).get("isFaceDetected"));
                    if (faceDetected) {
                        this.noFaceCount = 0;
                        // Status 8 gives the success colour, 9 the error colour, and anything else
                        // the warning colour.
                        setLandmarksColors((Integer) Objects.requireNonNull(((Map<String, Object>) result).get("status")));
                        activity.runOnUiThread(() -> {
                            activity.runOnUiThread(() -> tipText.setVisibility(View.VISIBLE));
                            sentenceText.setVisibility(View.INVISIBLE);
                            scanBar.setImageResource(R.drawable.scan_green_bar_h);
                        });
                        activity.runOnUiThread(() -> drawLandmarks(
                                (List) ((Map<String, Object>) result).get("landmarks"),
                                horFactor, verFactor));
                    } else {
                        activity.runOnUiThread(() -> sentenceText.setVisibility(View.VISIBLE));
                        activity.runOnUiThread(() -> drawLandmarks(new ArrayList<>(), horFactor, verFactor));
                        // With maxNoFaceCount 3, the first two misses only hide the landmarks and
                        // the third turns the scan bar red; a later detected face switches it back
                        // to green.
                        this.noFaceCount++;
                        if (this.noFaceCount >= this.maxNoFaceCount) {
                            activity.runOnUiThread(() -> {
                                activity.runOnUiThread(() -> tipText.setVisibility(View.INVISIBLE));
                                scanBar.setImageResource(R.drawable.scan_red_bar_h);
                            });
                        }
                    }

                    // Read before processState is checked, so a return to state 0 presents the
                    // newly reported check.
                    this.nextLivenessCheckId = (String) ((Map<String, Object>) result).get("NextLivenessCheckID");

                    // A processState of 1 or -1 returns to state 0, so the next frame displays the
                    // guidance for nextLivenessCheckId.
                    if (((Integer) Objects.requireNonNull(((Map<String, Object>) result).get("processState"))) == 1
                            || ((Integer) Objects.requireNonNull(((Map<String, Object>) result).get("processState"))) == -1
                            || ((Integer) Objects.requireNonNull(((Map<String, Object>) result).get("processState"))) == -1) {
                        this.authState = 0;
                    } else if (((Integer) Objects.requireNonNull(((Map<String, Object>) result).get("processState"))) == -2) {
                        // For processState -2 the timer stops, selfie faces are still parsed,
                        // landmarks are cleared, and the controller receives liveness-finished
                        // followed by a 504 result with the configured message before the state
                        // goes idle.
                        frameTimer.stop();
                        this.selfieResults = FaceResultParser.parseSelfieFaces((List) ((Map<String, Object>) result).get("SelfieFaces"), sessionId, "slf_1_");
                        activity.runOnUiThread(() -> drawLandmarks(new ArrayList<>(), horFactor, verFactor));
                        ((VerificationController) this.callback).onLivenessFinished();

                        AppLog.addTrace("DEBUG_TRACE", "CamBasedFaceAuthenticator-onPreviewFrame-01", "liveness_result",
                                "# LivenessVerificationResult:  false #");
                        ((VerificationController) this.callback).returnResult("504", ConfigStore.responseMessages.get("ResponseCode-504"),
                                -1, -1, "-1", "");

                        NotificationHelper.showMessage(this.context, "#", "info", 1, "", 0);
                        this.authState = -1;
                    }
                    else if (((Integer) Objects.requireNonNull(((Map<String, Object>) result).get("processState"))) == 2) {
                        // For processState 2, state 2 is entered only when at least one selfie
                        // face was parsed; otherwise the state stays 1 and tracking continues.
                        this.selfieResults = FaceResultParser.parseSelfieFaces((List) ((Map<String, Object>) result).get("SelfieFaces"), sessionId, "slf_1_");
                        NotificationHelper.showMessage(this.context, "#", "info", 1, "", 0);
                        if (this.selfieResults.size() > 0) {
                            ((VerificationController) this.callback).onLivenessFinished();
                            this.authState = 2;
                        }
                    }
                } catch (Exception e) {
                    AppLog.logException("Exception", "02S-case1", e);
                }
                break;
            case 2:
                try {
                    // Runs once: this case ends by setting authState to -1, so later frames skip
                    // it.
                    this.steps.hideSteps();

                    //hide the liveness guidance
                    AppLog.addTrace("DEBUG_TRACE", "CamBasedFaceAuthenticator-onPreviewFrame-02", "liveness_result",
                            "# LivenessVerificationResult:  true #");

                    NotificationHelper.showMessage(this.context, "#", "info", 1, "", 0);
                    activity.runOnUiThread(() -> drawLandmarks(new ArrayList<>(), horFactor, verFactor));
                    activity.runOnUiThread(() -> tipText.setVisibility(View.INVISIBLE));
                    activity.runOnUiThread(() -> sentenceText.setVisibility(View.INVISIBLE));
                    //send liveness results

                    AsyncTask.execute(() -> {
                        try {

                            // In the background thread, faces are cropped only when the setting is
                            // "true"; a missing setting makes requireNonNull throw, which is
                            // logged, and verifyFace still runs because it sits outside this try.
                            if (Objects.requireNonNull(ConfigStore.serviceSettings.get("product_02_service_settings_crop_faces")).equalsIgnoreCase("true"))
                                VerificationController.croppedFaces = (Map) NativeBridge.cropFacesMethod.invoke(NativeBridge.instance, VerificationController.capturedFrames);

                        } catch (Exception e) {
                            AppLog.logException("Exception", "03S-initSkyFaceVerification-initSkyLiveness", e);
                        }

                        apiClient.verifyFace(transactionId, ConfigStore.appSettings.get("applicationID"), ConfigStore.appSettings.get("DeviceID"), sessionId,
                                VerificationController.capturedFrames, selfieResults);
                    });

                    // Set immediately rather than after the upload, so frames arriving while the
                    // background task runs cannot start a second upload.
                    this.authState = -1;

                } catch (Exception e) {
                    AppLog.logException("Exception", "02S-case2", e);
                }
                break;
        }

        try {
            // A one-shot callback delivers a single frame, so it must be registered again each
            // time; if this throws, frame delivery silently stops.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * The sessionId parameter, not the field, is converted by BridgeUtil and passed to the native
     * engine.
     */
    public void initVerification(String sessionId)
    {
        configLoaded = true;
        lastInitTime = System.currentTimeMillis();
        String matchingEngine = "";
        try {
            // A missing or unreadable matchingEngine setting is logged, and the variable keeps its
            // initial value, which is stored as ENGINE.
            matchingEngine = ConfigStore.getSettings().getString("matchingEngine");
        }
        catch(Exception e)
        {
            AppLog.logException("Exception", "settings-getMatchingEngine", e);
        }
        ConfigStore.engineSettings.put("ENGINE", matchingEngine);

        try {
            // Native initialisation returns the id of the first check, which state 0 presents.
            nextLivenessCheckId = (String) NativeBridge.initMethod.invoke(NativeBridge.instance,
                    this.context, BridgeUtil.convertSessionId(sessionId), ConfigStore.engineSettings, ConfigStore.productInfo);
            // The detector flag is stored as a string in the shared feature cache.
            FeatureCache.supportCache.put("isFaceDetectorOperational", "" + (boolean) NativeBridge.isFaceDetectorOperationalMethod.invoke(NativeBridge.instance));

            if(ConfigStore.appSettings.get("areConfigsSent").equals("false"))
                AppLog.addTrace("INFO_TRACE", "FacebasedAuthenticator", "new installation", "");

            // Only reached when every native call above succeeds; any exception skips it and sets
            // engineReady to false.
            engineReady = true;
            try {
                this.targetFrameWidth = ConfigStore.getSettings().has("TARGET_FRAME_WIDTH") ?
                        Integer.parseInt(ConfigStore.getSettings().getString("TARGET_FRAME_WIDTH"))
                        : 480;
            }
            catch(Exception e)
            {
                this.targetFrameWidth = 480;
            }
        } catch (Exception e) {
            engineReady = false;
            AppLog.logException("Exception", "02S-initSkyFaceVerification-initSkyLiveness", e);
        }
        // This block runs whether or not initialisation succeeded, so state 0 is entered and
        // onLivenessStarted fires even when engineReady is false.
        activity.runOnUiThread(() -> {

            tipText.setTextColor(
                    Color.parseColor(ConfigStore.uiColors.get("main_colors_sentences")));
            // Setting the state here lets the next preview frame present the first check.
            this.authState = 0;

            ((VerificationController) this.callback).onLivenessStarted();
            progressBar.setVisibility(View.VISIBLE);

        });
    }

    /**
     * A false result is ignored; for a true result, response_data is itself a JSON string that is
     * parsed again, and the listener is called and the state reset only when a similarity field
     * exists; otherwise the JSONException is logged.
     */
    @Override
    public void handleAPIServiceResult(boolean result, String resultString) {
        if (result) {
            try {
                JSONObject resultData = new JSONObject(resultString);

                // fails with a JSONException when the similarity is missing
                JSONObject responseData = new JSONObject(resultData.getString("response_data"));
                responseData.getString("similarity");

                apiListener.onVerificationResult(result, resultString);
                this.authState = -1;
            } catch (JSONException e) {
                AppLog.logException("Exception", "02-handleAPIServiceResult", e);
            }
        }
    }

    public interface Callback {
    }

    /**
     * Called per frame with a detected face; only the landmark colour is chosen from the status,
     * and -1 is passed as the first overlay colour.
     */
    public void setLandmarksColors(int status) {
        switch (status) {
            case 8: {
                //success
                this.setOverlayColors(-1, getResources().getColor(R.color.colorSuccess));
                break;
            }
            case 9: {
                //error
                this.setOverlayColors(-1, getResources().getColor(R.color.colorError));
                break;
            }
            default: {
                //warning
                this.setOverlayColors(-1, getResources().getColor(R.color.colorWarning));
                break;
            }
        }
    }

}
