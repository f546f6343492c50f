/*
 * Runs a camera-preview liveness check, then sends the captured selfies and document images for
 * face matching. The static field process_steps drives a per-frame state machine in
 * onPreviewFrame: 0 shows the prompt for the current check, 1 feeds each frame to the liveness
 * core, 2 starts the matching request, and -1 processes nothing. The core is reached by reflection
 * through LoaderOfSkyFACore. initSkyLiveness must run first, because it sets currentCheck and
 * moves the state to 0. Widget updates are posted to the host activity's UI thread, and several
 * fields are static, so they are shared by every instance.
 */
package com.zennera.skyAnalytics.skyID.skyServices;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.camera.Cam.CameraView;
import com.zennera.skyAnalytics.skyID.FacebasedAuthenticatorManagerUsingMultipleDocs;
import com.zennera.skyAnalytics.skyID.skyEye.configs.GoogleVisionConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skyHMI.messages.SkyMessenger;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.AnimatorLiveness;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.BeepManager;
import com.akexorcist.roundcornerprogressbar.IconRoundCornerProgressBar;
import com.zennera.skyAnalytics.skyID.skyNet.APICalls;
import com.zennera.skyAnalytics.skyID.skySecure.Encrypt;
import com.zennera.skyAnalytics.skyID.skySecure.LoaderOfSkyFACore;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;
import com.zennera.skyAnalytics.skyID.utils.ImageJUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract preview view that must be subclassed. It implements the API service callback so that
 * matching responses can be filtered before they reach the host's own handler.
 */
public abstract class CamBasedFaceAuthenticatorNoiselesslyLiveness extends CameraView implements APICalls.APIServiceResultHandler {


    /**
     * Status codes for face problems. Of the status values, setLandmarksColors treats only 8 and 9
     * specially; every other value is drawn in the warning colour.
     */
    public static int STATUS_FACE_NOT_DETECTED = 1;
    public static int STATUS_FACE_TOO_BIG = 2;
    public static int STATUS_FACE_TOO_SMALL = 3;
    public static int STATUS_FACE_MOUTH_OPEN = 4;
    public static int STATUS_FACE_HORIZONTALLY_ROTATED = 5;
    public static int STATUS_FACE_VERTICALLY_ROTATED = 6;
    public static int STATUS_FACE_FLOUE = 7;
    public static int STATUS_FACE_OUTSIDE_BOX = 10;
    public static int STATUS_FACE_EYE_CLOSE = 10;

    /**
     * Default width of the frame used for scaling. initSkyLiveness overwrites it from settings,
     * and because it is static the new value applies to all instances.
     */
    public static double FA_TARGET_FRAME_WIDTH = 480;
    /**
     * State of the frame loop. No case handles -1, so frames in that state only re-arm the preview
     * callback.
     */
    public static int process_steps = -1;
    Camera.Parameters parameters;
    public String currentCheck;
    String GUID, Token;
    /**
     * Counts consecutive frames without a detected face. Any frame with a face resets it, and
     * reaching max_to_be_red turns the scan bar red.
     */
    int count_to_be_red = 0;
    int max_to_be_red = 3;
    public static int final_Width;
    public static int final_Height;
    /**
     * Holds only the latest preview frame, because every frame is stored under the same key and
     * overwrites the previous one.
     */
    public static Map<String, byte[]> FramesForTraces;
    public static Map<String, String> SelfieFacesFiles;
    public static int faceFound;
    private Context context;
    ResultHandler mResultHandler;
    APICalls.APIResultHandler mAPIResultHandler;
    APICalls call;
    /**
     * handleAPIServiceResult compares numberOfSentRequests with this limit to decide whether a
     * response is forwarded unconditionally.
     */
    final int MAX_REQUESTS = 5;
    int numberOfSentRequests = 0;
    boolean isFaceMatched = false;
    boolean alreadyFaceMatchingRequested = false;
    boolean isLivenessValidated = false;
    public Long startTime = 0L;
    public boolean isCoreLoaded = false;
    public boolean areEnginesInitilized = false;
    private Activity motherActivity;
    TextView txtView;
    ImageView bar;
    BeepManager beepManager;
    AnimatorLiveness animatorLiveness;
    IconRoundCornerProgressBar progress1;


    TextView textView_sentence_id_01_01;


    /**
     * Looks up widgets by ID in the host activity, so its layout must contain them. The
     * constructor replaces the static frame and selfie maps and keeps the progress bar hidden
     * until initSkyLiveness shows it.
     */
    public CamBasedFaceAuthenticatorNoiselesslyLiveness(final Context context, final Activity motherActivity, APICalls.APIResultHandler apiResultHandler, ResultHandler resultHandler, String Token, String GUID) {
        super(context, false, true, true);

        faceFound = 0;
        this.GUID = GUID;
        this.Token = Token;
        this.context = context;

        this.motherActivity = motherActivity;

        this.mResultHandler = resultHandler;
        this.mAPIResultHandler = apiResultHandler;

        this.FramesForTraces = new HashMap<>();
        call = new APICalls(context, apiResultHandler);
        SelfieFacesFiles = new HashMap<>();


        txtView = motherActivity.findViewById(R.id.tip);
        bar = motherActivity.findViewById(R.id.bar2);

        beepManager = new BeepManager(context, 500, 100, 3000);
        animatorLiveness = new AnimatorLiveness(motherActivity, context);

        progress1 = motherActivity.findViewById(R.id.progress_2);

        //set max number
        progress1.setMax(100);

        // A configured colour string takes precedence over the resource default. A malformed
        // string makes Color.parseColor throw IllegalArgumentException.
        if (SkyIDSettings.ChannelSettings.get("main_colors_bounder_corners") != null)
            progress1.setProgressColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_bounder_corners")));
        else
            progress1.setProgressColor(motherActivity.getResources().getColor(R.color.bounder_corners));
        progress1.setProgressBackgroundColor(Color.parseColor("#A6D6D6D6"));
        progress1.setVisibility(View.INVISIBLE);

        textView_sentence_id_01_01 = motherActivity.findViewById(R.id.textView_sentence_id_01_01);

    }


    /**
     * Marks the core as loaded and records the start time before initialisation, which returns the
     * ID of the first liveness check. If initialisation throws, areEnginesInitilized stays false,
     * but the UI block still runs, so process_steps becomes 0 in either case.
     */
    public void initSkyLiveness(String sky) {
        isCoreLoaded = true;
        startTime = System.currentTimeMillis();
        // ALLOWED_ENGINES is copied into the service settings before the call so that the core
        // receives it with the rest of those settings.
        SkyIDSettings.ServicesSettings.put("ALLOWED_ENGINES", SkyIDSettings.CoreSettings.get("ALLOWED_ENGINES"));
        try {
            this.currentCheck = (String) LoaderOfSkyFACore.initSkyLivenessMethod.invoke(LoaderOfSkyFACore.skyLivenessObject, context, Encrypt.cesaroDecrypt(sky), SkyIDSettings.ServicesSettings, SkyIDSettings.UserPrams);
            // Stores the detector's operational flag as the string "true" or "false".
            GoogleVisionConfigs.configs.put("isFaceDetectorOperational", "" + ((Boolean) LoaderOfSkyFACore.isFaceDetectorOperationalMethod.invoke(LoaderOfSkyFACore.skyLivenessObject)));
            mResultHandler.sendNotificationOfFirstInstallation();
            areEnginesInitilized = true;
            this.FA_TARGET_FRAME_WIDTH = SkyIDSettings.get_FA_TARGET_FRAME_WIDTH();
        } catch (Exception e) {
            e.printStackTrace();
            areEnginesInitilized = false;
            Trace.addExceptionTrace("Exception", "02S-initSkyFaceVerification-initSkyLiveness", e);
        }
        // process_steps is set to 0 only when this posted block runs, so per-frame processing
        // waits until the UI thread has handled it.
        motherActivity.runOnUiThread(() -> {
            this.txtView.setTextColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_sentences")));
            this.process_steps = 0;
            mResultHandler.finishLoadingRoutines();
            progress1.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Releases the reflective core only if it was loaded. A failure is traced and printed, not
     * rethrown.
     */
    public void onDestroy() {
        try {
            if (LoaderOfSkyFACore.skyLivenessObject != null) {
                LoaderOfSkyFACore.onDestroyMethod.invoke(LoaderOfSkyFACore.skyLivenessObject);
            }
        } catch (Exception e) {
            Trace.addExceptionTrace("Exception", "02S-onDestroy", e);
            e.printStackTrace();
        }
    }


    /**
     * Progress runs from 0 to 100 because of setMax(100). The update is posted because preview
     * callbacks can arrive off the UI thread.
     */
    private void setTimeStatus(int val) {
        try {
            motherActivity.runOnUiThread(() -> {
                progress1.setProgress(val);
            });
        } catch (Exception e) {
            Trace.addExceptionTrace("Exception", "02S-setTimeStatus", e);
            e.printStackTrace();
        }
    }


    /**
     * The callback is one-shot and is re-armed at the end, so each processed frame requests the
     * next one.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();

        FramesForTraces.put(SkyIDSettings.UserPrams.get("ProductID") + "_" + SkyIDSettings.UserPrams.get("ProductID"), data);

        final_Width = size.width;
        final_Height = size.height;

        // scale factors from the resized frame to the view
        float rateWidth = (float) getWidth() / (int) (FA_TARGET_FRAME_WIDTH / ((float) size.height) * (float) size.height);
        // Both denominators reduce to about FA_TARGET_FRAME_WIDTH, scaled by the frame's aspect
        // ratio, and the frame is treated as portrait. For example, with a 640x480 preview and
        // target 480, the denominators are 480 and 640, so on a 1080x1920 view rateWidth is 2.25
        // and rateHeight is 3.0.
        float rateHeight = (float) getHeight() / (int) (FA_TARGET_FRAME_WIDTH / ((float) size.height) * (float) size.width);

        switch (process_steps) {
            // Shows and announces the message for currentCheck, starts its animation and fills the
            // progress bar. Face analysis then begins on the next frame.
            case 0:

                // The state is advanced before the UI posts, so the next frame enters case 1 even
                // if those posts have not run yet.
                process_steps = 1;

                motherActivity.runOnUiThread(() -> {
                    txtView.setText(SkyIDSettings.getCheckMessage(currentCheck, "01"));
                });

                SkyMessenger.communicateMessage(context, "#", "info", 1, SkyIDSettings.getCheckMessage(currentCheck, "01"), 0);

                motherActivity.runOnUiThread(() -> {
                    textView_sentence_id_01_01.setVisibility(View.INVISIBLE);
                });
                Log.d("MYFASResults", " : textView_sentence_id_01_01: View.INVISIBLE");

                animatorLiveness.startLivenessAnimation(currentCheck);

                setTimeStatus(100);
                motherActivity.runOnUiThread(() -> {
                    txtView.setVisibility(View.INVISIBLE);
                });

                break;
            case 1:
                try {
                    // Passes the raw frame, its format and its size to the core. The returned map
                    // must hold progress, isFaceDetected, status and processState, and a missing
                    // one throws from requireNonNull. That exception is caught below, so the frame
                    // is skipped and the state stays unchanged.
                    Map<String, Object> checkLiveness = (Map<String, Object>) LoaderOfSkyFACore.checkLivenessMethod.invoke(LoaderOfSkyFACore.skyLivenessObject, data, camera.getParameters().getPreviewFormat(), size.width, size.height, true);
                    // Trace failures are swallowed so they cannot interrupt the liveness flow.
                    try {
                        if (checkLiveness.get("CoreTraces") != null) {
                            Trace.addBatchTrace(((Map<Long, JSONObject>) checkLiveness.get("CoreTraces")));
                        }
                    } catch (Exception e) {

                    }

                    if (checkLiveness.get("message") != null) {
                        communicateMessage((Map<String, String>) Objects.requireNonNull(checkLiveness.get("message")));
                    }

                    setTimeStatus((int) Objects.requireNonNull(checkLiveness.get("progress")));
                    // A detected face resets the red counter, colours the landmarks by status,
                    // shows the green bar and draws the scaled landmarks.
                    if ((boolean) Objects.requireNonNull(checkLiveness.get("isFaceDetected"))) {

                        count_to_be_red = 0;
                        setLandmarksColors((int) Objects.requireNonNull(checkLiveness.get("status")));
                        motherActivity.runOnUiThread(() -> {
                            motherActivity.runOnUiThread(() -> {
                                txtView.setVisibility(View.VISIBLE);
                            });

                            textView_sentence_id_01_01.setVisibility(View.INVISIBLE);
                            Log.d("MYFASResults", " : textView_sentence_id_01_01: View.INVISIBLE");

                            bar.setImageResource(R.drawable.scan_green_bar_h);
                        });
                        motherActivity.runOnUiThread(() -> {
                            drawFacePoints((List<List<Integer>>) checkLiveness.get("landmarks"), rateWidth, rateHeight);
                        });
                        Log.d("MYFASResults", " : LivenessFailed: " + checkLiveness.get("processState"));
                    } else {

                        motherActivity.runOnUiThread(() -> {
                            textView_sentence_id_01_01.setVisibility(View.VISIBLE);
                        });
                        Log.d("MYFASResults", " : textView_sentence_id_01_01: View.VISIBLE");

                        motherActivity.runOnUiThread(() -> {
                            // An empty list clears any landmarks left from an earlier frame.
                            drawFacePoints(new ArrayList<List<Integer>>(), rateWidth, rateHeight);
                        });

                        count_to_be_red++;
                        // For example, three frames in a row without a face bring the count to 3,
                        // which is at least max_to_be_red. The tip text is hidden and the bar
                        // turns red, and one detected frame resets this.
                        if (count_to_be_red >= max_to_be_red) {
                            motherActivity.runOnUiThread(() -> {
                                motherActivity.runOnUiThread(() -> {
                                    txtView.setVisibility(View.INVISIBLE);
                                });
                                bar.setImageResource(R.drawable.scan_red_bar_h);
                            });
                        }

                    }

                    // Updated on every frame, so when the state returns to 0, case 0 announces the
                    // next check.
                    currentCheck = (String) checkLiveness.get("NextLivenessCheckID");
                    // processState 1 or -1 goes back to step 0 to prompt the next check. -2 ends
                    // with failure, 2 completes liveness, and any other value keeps analysing
                    // frames in step 1.
                    if ((int) Objects.requireNonNull(checkLiveness.get("processState")) == 1 ||
                            (int) Objects.requireNonNull(checkLiveness.get("processState")) == -1 ||
                            (int) Objects.requireNonNull(checkLiveness.get("processState")) == -1) {
                        process_steps = 0;

                    } else if ((int) Objects.requireNonNull(checkLiveness.get("processState")) == -2) {

                        beepManager.beep();

                        // Selfie bitmaps are written to files named with the GUID and a prefix
                        // even when liveness fails.
                        this.SelfieFacesFiles = ImageJUtils.BitmapSelfies2Files(((List<Bitmap>) checkLiveness.get("SelfieFaces")), GUID, "slf_1_");


                        motherActivity.runOnUiThread(() -> {
                            drawFacePoints(new ArrayList<List<Integer>>(), rateWidth, rateHeight);
                        });

                        mResultHandler.startProcessingAnimation();
                        Trace.addTrace(Trace.DEBUG_TRACE, "CamBasedFaceAuthenticator-onPreviewFrame-01", "liveness_result", "# LivenessVerificationResult:  false #");
                        // Reports failure with code 504, its configured message and -1 for the
                        // similarity and liveness scores. The state then goes to -1 so no further
                        // frames are analysed.
                        mResultHandler.handleVerificationResult("504", SkyIDSettings.NetworksSettings.get("ResponseCode-504"), -1, -1, "-1", "");

                        SkyMessenger.communicateMessage(context, "#", "info", 1, "", 0);
                        process_steps = -1;

                    } else if ((int) Objects.requireNonNull(checkLiveness.get("processState")) == 2) {
                        this.SelfieFacesFiles = ImageJUtils.BitmapSelfies2Files(((List<Bitmap>) checkLiveness.get("SelfieFaces")), GUID, "slf_1_");
                        SkyMessenger.communicateMessage(context, "#", "info", 1, "", 0);
                        // The flow advances only if at least one selfie file was produced.
                        // Otherwise it stays in step 1 and keeps calling the core.
                        if (SelfieFacesFiles.size() > 0) {
                            mResultHandler.startProcessingAnimation();
                            process_steps = 2;
                        }
                    }
                } catch (Exception e) {
                    Trace.addExceptionTrace("Exception", "02S-case1", e);
                    e.printStackTrace();
                }
                break;

            // Runs once, on the frame after liveness succeeds. It clears the overlay and texts,
            // then starts the matching work on a background thread.
            case 2:
                try {
                    animatorLiveness.stopTopAnimation();
                    Trace.addTrace(Trace.DEBUG_TRACE, "CamBasedFaceAuthenticator-onPreviewFrame-02", "liveness_result", "# LivenessVerificationResult:  true #");
                    SkyMessenger.communicateMessage(context, "#", "info", 1, "", 0);

                    motherActivity.runOnUiThread(() -> {
                        drawFacePoints(new ArrayList<>(), rateWidth, rateHeight);
                    });

                    motherActivity.runOnUiThread(() -> {
                        txtView.setVisibility(View.INVISIBLE);
                    });

                    motherActivity.runOnUiThread(() -> {
                        textView_sentence_id_01_01.setVisibility(View.INVISIBLE);
                    });
                    Log.d("MYFASResults", " : textView_sentence_id_01_01: View.INVISIBLE");

                    AsyncTask.execute(() -> {

                        try {
                            // Cropping runs only when the setting equals "true", ignoring case. If
                            // the setting is missing, requireNonNull throws inside this try, and
                            // the request below is still sent.
                            if (Objects.requireNonNull(SkyIDSettings.TempSettings.get("product_02_service_settings_crop_faces")).equalsIgnoreCase("true"))
                                FacebasedAuthenticatorManagerUsingMultipleDocs.CroppedDocumentFiles = (Map) LoaderOfSkyFACore.cropFacesMethod.invoke(LoaderOfSkyFACore.skyLivenessObject, FacebasedAuthenticatorManagerUsingMultipleDocs.DocumentFiles);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Trace.addExceptionTrace("Exception", "03S-initSkyFaceVerification-initSkyLiveness", e);
                        }

                        // Sends the token, application ID, device ID, GUID, document files and
                        // selfie files in one request. The result returns through the handler
                        // given to APICalls.
                        call.RequestMultipleFaceMatching(Token, SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), GUID, FacebasedAuthenticatorManagerUsingMultipleDocs.DocumentFiles, SelfieFacesFiles);
                    });
                    // Set right after scheduling, so later frames fall through and only one
                    // request is issued.
                    process_steps = -1;
                } catch (Exception e) {
                    Trace.addExceptionTrace("Exception", "02S-case2", e);
                }
                break;
        }

        try {
            // Re-arms the one-shot callback. Failures are ignored, which stops the loop.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {

        }
    }

    /**
     * Only successful responses are handled. The message is parsed as JSON, its response_data
     * field is parsed again as JSON, and its similarity value is read. JSON errors are traced and
     * not forwarded.
     */
    @Override
    public void handleAPIServiceResult(boolean isOk, String message) {
        Log.i("handleAPITraceResult", "response: " + message);
        if (isOk) {
            JSONObject obj;
            try {
                obj = new JSONObject(message);
                JSONObject response_data = new JSONObject(obj.getString("response_data"));
                String similarity = response_data.getString("similarity");

                // Below MAX_REQUESTS every response is forwarded. At or above it, a response is
                // forwarded only if liveness was validated and similarity is "1". Forwarding a
                // response also stops frame processing.
                if (numberOfSentRequests >= MAX_REQUESTS) {
                    if (isLivenessValidated && (similarity.equals("1"))) {
                        mAPIResultHandler.handleAPIServiceResult(isOk, message);
                        process_steps = -1;
                    }
                } else {
                    mAPIResultHandler.handleAPIServiceResult(isOk, message);
                    process_steps = -1;
                }

            } catch (JSONException e) {
                Trace.addExceptionTrace("Exception", "02-handleAPIServiceResult", e);
            }
        }
    }


    /**
     * Maps the core's message keys onto the messenger's text and voice parameters.
     */
    private void communicateMessage(Map<String, String> oMessage) {
        SkyMessenger.communicateMessage(context, oMessage.get("txt_message"), oMessage.get("txt_type"), oMessage.get("txt_length"), oMessage.get("voice_message"), oMessage.get("voice_queue_mode"));
    }

    /**
     * Reapplies the configured colours, for example after settings change. The progress colour
     * uses the same fallback as the constructor.
     */
    public void changeSettings() {

        // The landmark and extracted-info colours change only when both colours are configured.
        if (SkyIDSettings.ChannelSettings.get("main_colors_face_landmarks") != null && SkyIDSettings.ChannelSettings.get("main_colors_extracted_infos") != null)
            setColorsOfExtractedInfosandFace(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_extracted_infos")),
                    Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_face_landmarks")));
        if (SkyIDSettings.ChannelSettings.get("main_colors_bounder_corners") != null)
            progress1.setProgressColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_bounder_corners")));
        else
            progress1.setProgressColor(motherActivity.getResources().getColor(R.color.bounder_corners));
    }

    /**
     * Extracted-info text is always white. The landmark colour is success for status 8, error for
     * 9, and warning for any other value.
     */
    public void setLandmarksColors(int status) {
        Log.d("MYFASResults", " : status: " + status);
        switch (status) {
            case 8:
                //Success
                setColorsOfExtractedInfosandFace(Color.WHITE, getResources().getColor(R.color.colorSuccess));
                break;
            case 9:
                //Error
                setColorsOfExtractedInfosandFace(Color.WHITE, getResources().getColor(R.color.colorError));
                break;
            default:
                //Warning
                setColorsOfExtractedInfosandFace(Color.WHITE, getResources().getColor(R.color.colorWarning));
        }

    }


    /**
     * Callbacks to the host. sendNotificationOfFirstInstallation fires only after core
     * initialisation succeeds, and finishLoadingRoutines fires on the UI thread after every
     * attempt. startProcessingAnimation fires when liveness ends with usable selfies or fails, and
     * handleVerificationResult is called here only for the 504 failure.
     */
    public interface ResultHandler {
        void sendNotificationOfFirstInstallation();

        void startProcessingAnimation();

        void finishLoadingRoutines();

        void handleVerificationResult(String ID, String VerficationResult, double sim, double lvn, String ApiMessage, String VerficationResult1);
    }
}
