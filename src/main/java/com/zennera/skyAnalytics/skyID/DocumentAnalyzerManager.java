/*
 * Runs one document-capture session for a host activity, from reading its launch extras to handing
 * a result back. The constructor copies the extras into shared SkyIDSettings maps, may install the
 * bundled core on a first run, and sends a token validation whose answer reaches
 * handleAPITokenValidationResult and then loadSkyID. That step either loads the core now or waits
 * for an upgrade callback to do it, after which handleLoadingResult configures the camera
 * analyzer. A camera result arrives in handleOCRResult and may lead to an NFC read ending in
 * handleNFCResult. Both paths, and handleFailedOperations, finish through continueWithUIFlow,
 * which the is_flow_ended flag lets run only once while upload, billing and trace callbacks
 * follow.
 */
package com.zennera.skyAnalytics.skyID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skyEye.DeviceConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.SkyIDExceptionHandler;
import com.zennera.skyAnalytics.skyID.skyEye.configs.CameraConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.configs.NFCConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skyHMI.messages.SkyMessenger;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.AnimatorLoadingWave;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.AnimatorOCRScan;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.AnimatorProcessing;
import com.zennera.skyAnalytics.skyID.skyNet.APICalls;
import com.zennera.skyAnalytics.skyID.skySecure.LoaderOfSkyDACore;
import com.zennera.skyAnalytics.skyID.skyServices.CamBasedDocsAnalyzer;
import com.zennera.skyAnalytics.skyID.skyServices.NFCBasedDocsAnalyzer;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDManager;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;
import com.zennera.skyAnalytics.skyID.utils.DiversUtils;
import com.zennera.skyAnalytics.skyID.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one host activity, which must forward onResume, onPause, onDestroy,
 * onBackPressed and onNewIntent to it. It is also the result handler for the camera analyzer, the
 * NFC analyzer, the core manager and the API client, so all their outcomes come back through the
 * overriding methods below.
 */
public class DocumentAnalyzerManager implements ManagerInterface, CamBasedDocsAnalyzer.ResultHandler, NFCBasedDocsAnalyzer.ResultHandler, SkyIDManager.ResultHandler, APICalls.APIResultHandler {
    /**
     * Set only by handleNFCResult. The NFC timeout reads it twice, once when the timer ends and
     * again after the grace delay, and fails the NFC step only if it is still false both times.
     */
    AtomicBoolean is_nfc_result_returned = new AtomicBoolean(false);

    Activity motherActivity;
    /**
     * Container from the document_analyzer layout that holds the camera analyzer view until
     * startNFCProcessing removes it.
     */
    ViewGroup contentFrame;

    /**
     * API client built with this manager as its handler, so every request made through it answers
     * in one of the handleAPI methods further down.
     */
    APICalls call;
    LoaderOfSkyDACore loaderOfSkyDACore;

    AnimatorOCRScan animatorOCRScan;
    AnimatorLoadingWave animatorLoadingWave;
    AnimatorProcessing animatorProcessing;
    private final CamBasedDocsAnalyzer camBasedDocsAnalyzer;
    NFCBasedDocsAnalyzer nFCBasedDocsAnalyzer;

    /**
     * Codes of checks the camera pass could not validate, replaced by the set passed to
     * handleOCRResult. updateStatusCodeAndLabel turns them into a status code, and they are sent
     * as MetaInfos.
     */
    Set<String> InvalidChecks = new HashSet<String>();
    /**
     * Stays null until handleOCRResult stores the analyzer's set, and an "NFC" entry there is what
     * asks for the NFC step.
     */
    Set<String> processingModes;

    /**
     * Passed to startOCRProcessingAnimation. It is not reassigned in this class, so it stays 0.
     */
    int SCREEN_ORIENTATION = 0;

    /**
     * Merged file map: a copy of the camera files, with NFC files put on top by handleNFCResult.
     * Because it is a copy, merging never alters OCRBasedRequestedFiles.
     */
    Map <String, String> RequestedFiles = new HashMap<String, String>();
    /**
     * Holds the very map object the camera analyzer passed in, not a copy.
     */
    Map <String, String> OCRBasedRequestedFiles = new HashMap<String, String>();
    Map <String, String> NFCBasedRequestedFiles = new HashMap<String, String>();
    /**
     * All three start empty. RequestedInformations becomes the merged JSON text, while the two
     * prefixed strings keep each source's own result.
     */
    String RequestedInformations = "", OCRBasedRequestedInformations = "", NFCBasedRequestedInformations="";
    /**
     * Defaults describe a successful session. handleFailedOperations sets ResultStatus to -1
     * together with its own code and label, and continueWithUIFlow uses that to choose between
     * returning a result and finishing with a failure. do_nfc_processing is not reassigned in this
     * class.
     */
    String StatusCode = "000"; String StatusLabel = "EVERYTHINGS_IS_OK"; int ResultStatus = 1; boolean do_nfc_processing = true;
    /**
     * isNormalQuit is static and shared by every instance. It becomes true when the result starts
     * being returned, and false if building that result throws. is_flow_ended lets the session
     * end once, whichever of its callbacks calls continueWithUIFlow first.
     */
    boolean is_nfc_process = false, is_back_pressed= false, is_flow_ended = false; public static boolean isNormalQuit;

    /**
     * delayedTime is the wait before finishing after a failure, and it is stored by
     * handleFailedOperations. timeOutExitReason comes from the camera analyzer and stays null when
     * none is given.
     */
    int delayedTime; String timeOutExitReason = null;
    /**
     * The handler is bound to the main looper, so the NFC grace check runs on the UI thread.
     * onDestroy cancels the timer and clears the handler's queue so neither can fire after the
     * activity is gone.
     */
    CountDownTimer nfcTimeoutTimer; final Handler nfcTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Every extra is read from getIntent().getExtras(), so the activity must be started with a
     * bundle. Country is required because its lower-cased value is appended to ServiceID.
     */
    public DocumentAnalyzerManager(Activity motherActivity){
        this.motherActivity = motherActivity;

        // Trace is initialised before anything else here, since later steps in this constructor
        // can add exception traces.
        Trace.init(motherActivity);

        // ProductID is fixed at "01" and is sent with every data upload.
        SkyIDSettings.UserPrams.put("ProductID", "01");

        // The token is reused for validation, upgrade, upload and billing requests.
        SkyIDSettings.UserPrams.put("Token", motherActivity.getIntent().getExtras().getString("Token"));
        // A missing ExtraData extra is stored as an empty string, never as null.
        if (motherActivity.getIntent().getExtras().getString("ExtraData") == null)
            SkyIDSettings.UserPrams.put("ExtraData", "");
        else
            SkyIDSettings.UserPrams.put("ExtraData", motherActivity.getIntent().getExtras().getString("ExtraData"));

        SkyIDSettings.UserPrams.put("Language", motherActivity.getIntent().getExtras().getString("Language"));
        SkyIDSettings.UserPrams.put("Country", motherActivity.getIntent().getExtras().getString("Country"));

        // The service ID is the ServiceID extra followed by the country in lower case. For
        // example, "kyc" with Country "FR" gives "kycfr".
        SkyIDSettings.UserPrams.put("ServiceID", motherActivity.getIntent().getExtras().getString("ServiceID") + SkyIDSettings.UserPrams.get("Country").toLowerCase());
        // A GUID is generated below when the caller did not supply one. CallID, by contrast, is
        // generated anew for every manager instance.
        SkyIDSettings.UserPrams.put("GUID", motherActivity.getIntent().getExtras().getString("GUID"));

        SkyIDSettings.UserPrams.put("successReturnIntent", motherActivity.getIntent().getExtras().getString("successReturnIntent"));
        SkyIDSettings.UserPrams.put("errorReturnIntent", motherActivity.getIntent().getExtras().getString("errorReturnIntent"));

        SkyIDSettings.UserPrams.put("CallID", DiversUtils.GuidGenerator());

        if (SkyIDSettings.UserPrams.get("GUID") == null)
            SkyIDSettings.UserPrams.put("GUID", DiversUtils.GuidGenerator());

        // Built with this manager as its second argument, and the instance is not kept in a field.
        new SkyIDExceptionHandler(motherActivity, this);
        SkyMessenger.init(motherActivity);
        SkyIDManager.Init(motherActivity);
        // Stored preferences are loaded first, and the UISettings and ServiceSettings extras are
        // applied after them.
        SkyIDSettings.loadSettingsFromPrefs(motherActivity);

        if (motherActivity.getIntent().getExtras().getString("UISettings") != null)
            SkyIDSettings.initUISettings(motherActivity.getIntent().getExtras().getString("UISettings"));

        if (motherActivity.getIntent().getExtras().getString("ServiceSettings") != null)
            SkyIDSettings.setSettings(motherActivity.getIntent().getExtras().getString("ServiceSettings"));

        // The Headers extra is cast unchecked to a string map. Any exception here is swallowed and
        // leaves APICalls.headers as it was, while an absent extra sets it to null.
        try {
            APICalls.headers = (Map<String, String>) motherActivity.getIntent().getSerializableExtra("Headers");
        } catch (Exception e) { }

        // The API client has to exist before the upgrade call and initializeAPICalls below.
        call = new APICalls(motherActivity, this);

        // FirstRun must be present in GlobalSettings, because equals is called on the stored
        // value.
        boolean isSkyIDCoreFirstRun = SkyIDSettings.GlobalSettings.get("FirstRun").equals("true");
        // Each of these flags is keyed by a version string, so a version never seen before has no
        // stored value and reads the default true.
        boolean isFirstSkyIDSDKRunOfNewVersion = motherActivity.getSharedPreferences(motherActivity.getPackageName(), Context.MODE_PRIVATE).getBoolean("isFirstSDKRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDSDKVersion"), true);
        boolean isFirsteKYCRunOfNewVersion = motherActivity.getSharedPreferences(motherActivity.getPackageName(), Context.MODE_PRIVATE).getBoolean("isFirstEKYCRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDeKYCVersion"), true);
        boolean isFirstCoreRunOfNewVersion = motherActivity.getSharedPreferences(motherActivity.getPackageName(), Context.MODE_PRIVATE).getBoolean("isFirstCoreRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDCoreVersion"), true);

        // Any one of the four conditions triggers the reset: all three version flags are stored as
        // false and FirstRun is cleared. The device ID is then taken, the bundled core asset is
        // copied into the main directory, and the last-update time stamp is reset.
        if (isFirstSkyIDSDKRunOfNewVersion || isFirsteKYCRunOfNewVersion || isSkyIDCoreFirstRun || isFirstCoreRunOfNewVersion) {
            motherActivity.getSharedPreferences(motherActivity.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("isFirstSDKRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDSDKVersion"), false).apply();
            motherActivity.getSharedPreferences(motherActivity.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("isFirstEKYCRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDeKYCVersion"), false).apply();
            motherActivity.getSharedPreferences(motherActivity.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("isFirstCoreRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDCoreVersion"), false).apply();

            SkyIDSettings.GlobalSettings.put("FirstRun", "false");
            CameraConfigs.requestCAMERAConfigs();
            SkyIDSettings.GlobalSettings.put("DeviceID", DeviceConfigs.GetDeviceID(motherActivity));
            Utils.copyAsset(motherActivity.getAssets(), "core/SkyIDCore.zennera", new File(SkyIDManager.mainDirectory, SkyIDManager.SkyIDCoreName).getAbsolutePath());
            SkyIDSettings.GlobalSettings.put("TimeStampOfLastUpdate", "0000000000000");
        }

        // The hash is computed on every construction and after the copy above, so on a first run
        // it describes the freshly copied core file.
        SkyIDSettings.GlobalSettings.put("SkyIDCoreHashValue", Utils.MD5File(new File(SkyIDManager.mainDirectory ,SkyIDManager.SkyIDCoreName)));

        // An upgrade can start here before the token is validated. Setting currentlyUpgrading
        // first makes the compareAndSet calls in loadSkyID skip starting a second one.
        if (SkyIDManager.shouldIUpgradeNow() && SkyIDSettings.CAN_I_UPDATE_SKYID_CORE) {
            SkyIDManager.currentlyUpgrading.set(true);
            call.UpgradeSkyID(SkyIDSettings.getAPI_URLToUpgradeSkyID(), SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.GlobalSettings.get("TimeStampOfLastUpdate"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"));
        }
        // The validation answer arrives in handleAPITokenValidationResult, which continues to
        // loadSkyID on success.
        initializeAPICalls();

        DeviceConfigs.UpdateDeviceConfigs(motherActivity); //Get Some Device Settings

        // Keeps the screen on for the whole capture session.
        motherActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        motherActivity.setContentView(R.layout.document_analyzer);
        contentFrame = (ViewGroup) motherActivity.findViewById(R.id.content_frame);

        animatorOCRScan = new AnimatorOCRScan(motherActivity);
        // The loading wave runs until startOCRProcessingUI or handleFailedOperations stops it.
        animatorLoadingWave = new AnimatorLoadingWave(motherActivity); animatorLoadingWave.startLoadingAnimator();
        animatorProcessing = new AnimatorProcessing(motherActivity);

        // The camera analyzer is the first child of the content frame and reports back through
        // this manager's CamBasedDocsAnalyzer.ResultHandler methods.
        camBasedDocsAnalyzer = new CamBasedDocsAnalyzer(motherActivity, motherActivity, this);
        contentFrame.addView(camBasedDocsAnalyzer);

        loaderOfSkyDACore = new LoaderOfSkyDACore(motherActivity, this);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        nFCBasedDocsAnalyzer = new NFCBasedDocsAnalyzer(motherActivity, this);

        // Stored as the string "1" or "0" in UserPrams. getExtraData checks NFC support again on
        // its own.
        SkyIDSettings.UserPrams.put("isNFCSupported", (NFCConfigs.isNFCProcessingModeSupported(motherActivity)) ? "1" : "0");
    }

    /**
     * Sends the token together with the stored time stamp, application ID and device ID, and its
     * answer reaches handleAPITokenValidationResult.
     */
    private void initializeAPICalls() {
        call.ValidateToken(SkyIDSettings.getAPI_URLToValidateToken(), SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.GlobalSettings.get("TimeStampOfLastUpdate"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"));
    }
    /**
     * is_nfc_process becomes true only in startNFCProcessing, so before that resuming always
     * restarts the camera. In the NFC phase, scanning restarts on the UI thread only when NFC is
     * on, no read is running and no dialog is open. When NFC is off the user is sent to the system
     * NFC settings again.
     */
    public void onResume() {
        //WE STILL USE NFC
        if (do_nfc_processing && is_nfc_process) {
            if (NFCConfigs.isNFCEnabled(motherActivity)) {
                if (!NFCBasedDocsAnalyzer.in_progress.get() && !NFCBasedDocsAnalyzer.is_dialog_opened)
                    motherActivity.runOnUiThread(() -> {
                        SkyMessenger.communicateMessage(motherActivity, "#", "info",  1, SkyIDSettings.getChannelMessage("052"), 0);
                        nFCBasedDocsAnalyzer.startNFCScanning();
                    });
            }
            else activateNFC();
        }
        else camBasedDocsAnalyzer.startCamera(0);
    }
    /**
     * NFC scanning is stopped only while NFC is enabled. Every other case falls through to
     * stopping the camera, even in the NFC phase where the camera is already stopped.
     */
    public void onPause() {
        if (do_nfc_processing && is_nfc_process && NFCConfigs.isNFCEnabled(motherActivity))
            nFCBasedDocsAnalyzer.stopNFCScanning();
        else camBasedDocsAnalyzer.stopCamera();
    }
    /**
     * Cancelling the timer alone would leave a grace check already posted.
     * removeCallbacksAndMessages(null) drops every pending post on the handler, so that check
     * cannot fail the session after destruction.
     */
    public void onDestroy() {
        SkyMessenger.onDestroy();
        CamBasedDocsAnalyzer.process_steps = -1; //Stops Camera Analyzer Service

        if (camBasedDocsAnalyzer!= null) camBasedDocsAnalyzer.onDestroy();
        if (nFCBasedDocsAnalyzer != null) nFCBasedDocsAnalyzer.stopNFCScanning();
        if (nfcTimeoutTimer != null) nfcTimeoutTimer.cancel();
        nfcTimeoutHandler.removeCallbacksAndMessages(null);
    }
    /**
     * Messages are blocked and the analyzer is stopped on every press, but only the first press
     * reports failure "993" with a 10 ms delay. The is_back_pressed flag also makes loadSkyID and
     * handleLoadingResult do nothing afterwards.
     */
    public void onBackPressed() {
        SkyMessenger.blockToasty();
        CamBasedDocsAnalyzer.process_steps = -1; //Stops Camera Analyzer Service
        //Stops Activity
        if (!is_back_pressed) {
            is_back_pressed = true;
            handleFailedOperations(motherActivity, 10, "993", SkyIDSettings.getChannelMessage("993", "eng"));
        }
    }

    /**
     * NFC intents that reach the activity are passed on only while no read is in progress, so a
     * tag seen again during a read is ignored.
     */
    public void onNewIntent(Intent intent) {
        Log.d("NFCBasedDocsAnalyzer", "DocumentAnalyzerManager.onNewIntent");
        if (!NFCBasedDocsAnalyzer.in_progress.get()) nFCBasedDocsAnalyzer.handleIntent(intent);
    }

    /**
     * Decides whether the core loads now or only after an upgrade callback, keeping the key in
     * SkyIDManager.tempKey for the later load. An upgrade flag of "1" turns on both always-check
     * and can-update, and any other value turns both off.
     */
    private void loadSkyID(String tempKey) {
        SkyIDSettings.shouldISendUpgrade = SkyIDSettings.getActivation_Upgrade();
        if("1".equals(SkyIDSettings.shouldISendUpgrade))
        {
            SkyIDSettings.SHOULD_I_ALWAYS_CHECK_UPDATES = true;
            SkyIDSettings.CAN_I_UPDATE_SKYID_CORE = true;
        }
        else
        {
            SkyIDSettings.SHOULD_I_ALWAYS_CHECK_UPDATES = false;
            SkyIDSettings.CAN_I_UPDATE_SKYID_CORE = false;
        }
        if (!is_back_pressed) {
            // An inactive service shows message "003" and fails with an 8000 ms delay. It also
            // clears any load that was waiting for an upgrade.
            if (!SkyIDSettings.checkServiceActiveness()) {
                SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("003"), "warning", 1, SkyIDSettings.getChannelMessage("003"), 0);
                handleFailedOperations(motherActivity, 8000, "003", SkyIDSettings.getChannelMessage("003", "eng"));
                SkyIDManager.shouldILoadAfterUpgrade.set(false);
            } else {
                // An unsupported language falls back to the channel's defaultLanguage, and the
                // messenger is initialised again with the new language.
                if (!SkyIDSettings.checkLanguageActiveness()) {
                    SkyIDSettings.UserPrams.put("Language", SkyIDSettings.ChannelSettings.get("defaultLanguage"));
                    SkyMessenger.init(motherActivity);
                }
                if (SkyIDSettings.SHOULD_I_ALWAYS_CHECK_UPDATES) {
                    // compareAndSet starts an upgrade only if none is already running; the load
                    // waits for whichever upgrade ends.
                    if (SkyIDManager.currentlyUpgrading.compareAndSet(false, true)) {
                        call.UpgradeSkyID(SkyIDSettings.getAPI_URLToUpgradeSkyID(), SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.GlobalSettings.get("TimeStampOfLastUpdate"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"));
                    }
                    // The load is deferred even when an upgrade was already running, so
                    // handleUpgradeResult or handleAPISkyIDUpgradeResult performs it.
                    SkyIDManager.shouldILoadAfterUpgrade.set(true);
                    SkyIDManager.tempKey = tempKey;
                } else {
                    // Loading waits for an upgrade only when updates are allowed and either the
                    // current core cannot serve or an Immediate upgrade is pending. For example,
                    // with can-update true, UpgradeType "Immediate" and shouldIUpgrade "true", the
                    // load is deferred. With can-update false, the core loads at once.
                    if (SkyIDSettings.CAN_I_UPDATE_SKYID_CORE &&
                            (
                                    !SkyIDManager.SkyIDCanServe ||
                                            (SkyIDSettings.GlobalSettings.get("UpgradeType").equals("Immediate") && (SkyIDSettings.GlobalSettings.get("shouldIUpgrade").equals("true"))
                                            )
                            )
                    ) {
                        SkyIDManager.shouldILoadAfterUpgrade.set(true);
                        SkyIDManager.tempKey = tempKey;
                    } else {
                        SkyIDManager.shouldILoadAfterUpgrade.set(false);
                        loaderOfSkyDACore.loadDex(tempKey);
                    }
                }

                // When the core was loaded at once but an upgrade is still pending, it is started
                // in the background. Its result does not load the core again, because
                // shouldILoadAfterUpgrade was set to false above.
                if (!SkyIDSettings.SHOULD_I_ALWAYS_CHECK_UPDATES && (SkyIDSettings.GlobalSettings.get("shouldIUpgrade").equals("true")) && SkyIDSettings.CAN_I_UPDATE_SKYID_CORE)
                    if (SkyIDManager.currentlyUpgrading.compareAndSet(false, true)) {
                        call.UpgradeSkyID(SkyIDSettings.getAPI_URLToUpgradeSkyID(), SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.GlobalSettings.get("TimeStampOfLastUpdate"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"));
                    }
            }
        }
    }

    /**
     * Camera analyzer callbacks are forwarded straight to the scan animation.
     */
    @Override
    public void DoFlipAnimation() {
        animatorOCRScan.DoFlipAnimation();
    }
    @Override
    public void ChangeScanState(boolean good) {
        animatorOCRScan.RedOrGreen(good);
    }

    /**
     * Whether the upgrade worked or not, a load waiting for it runs once. compareAndSet clears the
     * flag, so a second result cannot load again. Only a successful upgrade clears shouldIUpgrade,
     * and both branches persist the settings.
     */
    @Override
    public void handleUpgradeResult(boolean ReturnFlag) {
        if (ReturnFlag) {
            Log.d("UpLoad", ""+SkyIDManager.shouldILoadAfterUpgrade);
            if (SkyIDManager.shouldILoadAfterUpgrade.compareAndSet(true, false)) {
                loaderOfSkyDACore.loadDex(SkyIDManager.tempKey);
            }
            SkyIDSettings.GlobalSettings.put("shouldIUpgrade", "false");
            SkyIDSettings.synchronizePrefsSettings(motherActivity);
        } else {
            if (SkyIDManager.shouldILoadAfterUpgrade.compareAndSet(true, false))
                loaderOfSkyDACore.loadDex(SkyIDManager.tempKey);
            SkyIDSettings.synchronizePrefsSettings(motherActivity);
        }
    }

    /**
     * Nothing happens after a back press or when the flag is false. On success the camera
     * analyzer's settings are changed, the texts are updated and the key is handed to setSettings,
     * and then the processing and NFC animations refresh their colours.
     */
    public void handleLoadingResult(boolean ReturnFlag, String tempKey) {
        if (!is_back_pressed)
            if (ReturnFlag) {
                camBasedDocsAnalyzer.changeSettings();
                animatorOCRScan.updateTextViews();
                camBasedDocsAnalyzer.setSettings(tempKey);
                animatorProcessing.update();
                nFCBasedDocsAnalyzer.animatorNFC.updateUIColors();
            }
    }

    @Override
    public void startOCRProcessingUI() {
        // The same service message "01_recto" is passed as both the text and the message argument.
        SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getServiceMessage("01_recto"), "info", 1, SkyIDSettings.getServiceMessage("01_recto"), 0);
        animatorLoadingWave.stopLoadingAnimator();
        animatorOCRScan.startOCRProcessingAnimation(SCREEN_ORIENTATION);
    }

    /**
     * Generic service results are accepted and ignored.
     */
    @Override
    public void handleAPIServiceResult(boolean ReturnFlag, String Response){

    }

    // After OCR Service Ends
    @Override
    public void handleOCRResult(String RequestedInformationsJsonObject, Map<String, String> RequestedFilesMap, Set<String> InvalidChecksSet, Set<String> processingModes, String timeOutExitReason) {
        // Ends the camera scan and checks whether NFC processing can follow
        animatorOCRScan.hideScannerBar();
        // Billing and trace activation are read again for each result, so the branches below use
        // the current settings.
        SkyIDSettings.shouldISendBilling= SkyIDSettings.getActivation_Billing();
        SkyIDSettings.shouldISendTraces= SkyIDSettings.getActivation_Traces();

        // The OCR-only fields keep the analyzer's own objects. RequestedFiles gets a copy so that
        // NFC files merged later stay out of OCRBasedRequestedFiles.
        OCRBasedRequestedFiles = RequestedFilesMap;
        OCRBasedRequestedInformations = RequestedInformationsJsonObject;

        RequestedFiles = new HashMap<String, String>(RequestedFilesMap);
        RequestedInformations = RequestedInformationsJsonObject;
        this.processingModes = processingModes;
        InvalidChecks = InvalidChecksSet;
        this.timeOutExitReason = timeOutExitReason;

        // NFC follows only when the device supports it, the analyzer listed "NFC" in
        // processingModes and do_nfc_processing is true. Otherwise the session ends on the camera
        // result.
        if (NFCConfigs.isNFCProcessingModeSupported(motherActivity) && processingModes.contains("NFC") && do_nfc_processing) {
            startNFCProcessing();
        } else {
            animatorProcessing.startProcessingAnimator();

            // Exactly one branch runs. Saving data uploads the full result, billing mode "1" bills
            // every session, and mode "0" bills only while no billing has been recorded as sent.
            // Anything else goes to traces. Each branch starts its request on a new thread and
            // ends the flow at once without waiting, so the callbacks that follow find
            // is_flow_ended set.
            if (SkyIDSettings.canISaveData()) {
                // prepareExtractedInformationsToSend runs on the new thread, and it also
                // recomputes StatusCode and StatusLabel through updateStatusCodeAndLabel.
                new Thread(()-> call.SendExtractedData(
                        SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.UserPrams.get("ProductID"), SkyIDSettings.UserPrams.get("ServiceID"), SkyIDSettings.UserPrams.get("GUID"),
                        SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), prepareExtractedInformationsToSend(),
                        RequestedFilesMap
                )).start();
                continueWithUIFlow();
            }
            else if("1".equals(SkyIDSettings.shouldISendBilling))
            {
                new Thread(() -> call.sendDataForBilling(SkyIDSettings.UserPrams.get("Token"),
                        SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), SkyIDSettings.UserPrams.get("GUID"),
                        StatusCode,
                        new HashMap<String, String>()
                )).start();
                continueWithUIFlow();
            }
            else if("0".equals(SkyIDSettings.shouldISendBilling)  && !SkyIDSettings.isBillingDataSent())
            {
                new Thread(() -> call.sendDataForBilling(SkyIDSettings.UserPrams.get("Token"),
                        SkyIDSettings.GlobalSettings.get("applicationID"),
                        SkyIDSettings.GlobalSettings.get("DeviceID"),
                        SkyIDSettings.UserPrams.get("GUID"),
                        StatusCode,
                        new HashMap<String, String>()
                )).start();
                // Recording billing as sent makes later results in mode "0" skip this branch.
                SkyIDSettings.setBillingDataSent(true);
                continueWithUIFlow();
            }
            else proceedWithUIFlow();
        }
    }

    /**
     * Removes the secondary cin_id_2 and validity_date_2 fields from the result.
     */
    private String cleanResultBeforeReturnToApplication(String Result) {

        // The substring test avoids parsing JSON when neither key appears. A parse error leaves
        // Result unchanged, and a null Result is caught here and returned as null. For example,
        // {"cin_id":"A","cin_id_2":"B"} becomes {"cin_id":"A"}.
        try {
            if (Result.contains("cin_id_2") || Result.contains("validity_date_2")) {
                JSONObject jsonObj = new JSONObject(Result);
                if (jsonObj.has("cin_id_2")) {
                    jsonObj.remove("cin_id_2");
                }
                if (jsonObj.has("validity_date_2")) {
                    jsonObj.remove("validity_date_2");
                }
                return jsonObj.toString();
            }
        } catch (Exception e) {
            Log.e("Error", "Error While Cleaning");
        }
        return Result;
    }

    /**
     * With ResultStatus 1 the result goes back to the app. Otherwise the activity finishes after
     * delayedTime with the stored failure code and label. Later calls, from the upload, billing
     * and trace callbacks, do nothing.
     */
    private void continueWithUIFlow() {
        // The first caller ends the session and every later call returns at once. This is why each
        // upload, billing or trace branch can call it without checking the others.
        if (is_flow_ended) return;
        is_flow_ended = true;
        // ResultStatus is -1 only after handleFailedOperations. In that case the activity finishes
        // after delayedTime with the stored code and label, and otherwise the stored fields are
        // returned as the result.
        if (ResultStatus == 1) handleResult(RequestedInformations, OCRBasedRequestedInformations, NFCBasedRequestedInformations, RequestedFiles, OCRBasedRequestedFiles, NFCBasedRequestedFiles, InvalidChecks, processingModes, timeOutExitReason);
        else Utils.postDelayedFinish(motherActivity, delayedTime, ResultStatus, StatusCode, StatusLabel);
    }

    /**
     * The failure fields are stored first, so that continueWithUIFlow finishes with the failure
     * instead of returning data. For example, a back press records "993" with a 10 ms delay and a
     * token rejection records the server's code with 8000 ms. If the flow had already ended, only
     * the upload below still happens.
     */
    @Override
    public void handleFailedOperations(Activity motherActivity, int delayedTime, String StatusCode, String StatusLabel) {
        SkyMessenger.blockToasty();
        CamBasedDocsAnalyzer.process_steps = -1; //Stops Camera Analyzer Service

        // ResultStatus has to be -1 before the JSON below is built, so that it is sent as -1, and
        // before continueWithUIFlow picks its branch.
        this.StatusCode = StatusCode; this.StatusLabel = StatusLabel; this.ResultStatus = -1; this.delayedTime = delayedTime;

        animatorOCRScan.hideScannerBar();

        animatorLoadingWave.stopLoadingAnimator();
        animatorProcessing.startProcessingAnimator();

        JSONObject ExtractedInformations = new JSONObject();

        try {
            ExtractedInformations.put("StatusCode", StatusCode);
            ExtractedInformations.put("StatusLabel", StatusLabel);
            ExtractedInformations.put("ResultStatus", ResultStatus);
            ExtractedInformations.put("StatusExtraData", getExtraData());
        } catch (Exception e) {
            Trace.addExceptionTrace("Exception", "02-handleVerificationResult", e);
            e.printStackTrace();
        }
        // The status-only upload is sent whether or not canISaveData allows saving, and it carries
        // the camera files. Its callback sees ResultStatus -1 and skips billing.
        new Thread(()-> call.SendExtractedData(
                SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.UserPrams.get("ProductID"), SkyIDSettings.UserPrams.get("ServiceID"), SkyIDSettings.UserPrams.get("GUID"),
                SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), ExtractedInformations.toString(),
                OCRBasedRequestedFiles
        )).start();

        continueWithUIFlow();
    }
    /**
     * Maps the timeout reason and InvalidChecks onto a code and label, overwriting the fields each
     * time it runs. The three max-frames reasons give 102 or 103 (102 when check "01" is listed),
     * 104 and 105. Any other reason, or none, falls to the check list. An empty set gives "000",
     * and "01" gives 102. "06", "05" or "40" give 103. Otherwise "12" or "13" give "000", and
     * anything else gives 103.
     */
    public void updateStatusCodeAndLabel() {
        Log.d("handleAPISkyIDBilling", "ReturnResult");
        try {
            if(timeOutExitReason != null) {
                // Reasons are compared ignoring case. An unknown reason such as "UserCancelled"
                // follows the same check-list rules as a null reason.
                if (timeOutExitReason.equalsIgnoreCase("MaxFramesIfSomeFieldsNotValidated") || timeOutExitReason.equalsIgnoreCase("MaxFramesIfSomeFieldsNotExtracted") || timeOutExitReason.equalsIgnoreCase("MaxFramesIfDocumentNotDetected")) {
                    if(timeOutExitReason.equalsIgnoreCase("MaxFramesIfSomeFieldsNotValidated"))
                    {
                        if(InvalidChecks.contains("01"))
                        {
                            StatusCode = "102";
                            StatusLabel = "Face picture not acquired";
                        } else {
                            StatusCode = "103";
                            StatusLabel = "Some checks are not validated";
                        }
                    } else if(timeOutExitReason.equalsIgnoreCase("MaxFramesIfSomeFieldsNotExtracted"))
                    {
                        StatusCode = "104";
                        StatusLabel = "Some fields are not extracted";
                    } else
                    {
                        StatusCode = "105";
                        StatusLabel = "The document not detected";
                    }
                } else {
                    if (InvalidChecks.isEmpty()) {
                        StatusCode = "000";
                        StatusLabel = "Everythings is ok";
                    } else {
                        if (InvalidChecks.contains("01")) {
                            StatusCode = "102"; //Face picture not acquired
                            StatusLabel = "Face picture not acquired";
                        } else {
                            if(InvalidChecks.contains("06"))
                            {
                                StatusCode = "103"; //Some checks are not verified
                                StatusLabel = "Some checks are not verified";
                            }
                            else {
                                if(InvalidChecks.contains("05"))
                                {
                                    StatusCode = "103"; //Some checks are not verified
                                    StatusLabel = "Some checks are not verified";
                                }
                                else {
                                    if(InvalidChecks.contains("40"))
                                    {
                                        StatusCode = "103"; //Some checks are not verified
                                        StatusLabel = "Some checks are not verified";
                                    }
                                    else {
                                        // Checks "12" and "13" win over any other unlisted code.
                                        // For example, {"12","07"} gives "000", while {"07"} alone
                                        // gives 103.
                                        if(InvalidChecks.contains("12") || InvalidChecks.contains("13"))
                                        {
                                            StatusCode = "000";
                                            StatusLabel = "Everythings is ok";
                                        }
                                        else {
                                            StatusCode = "103"; //Some checks are not verified
                                            StatusLabel = "Some checks are not verified";
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // This null-reason branch applies the same check-list mapping as the
                // unknown-reason branch above.
                if (InvalidChecks.isEmpty()) {
                    StatusCode = "000";
                    StatusLabel = "Everythings is ok";
                } else {
                    if (InvalidChecks.contains("01")) {
                        StatusCode = "102"; //Face picture not acquired
                        StatusLabel = "Face picture not acquired";
                    } else {
                        if(InvalidChecks.contains("06"))
                        {
                            StatusCode = "103"; //Some checks are not verified
                            StatusLabel = "Some checks are not verified";
                        }
                        else {
                            if(InvalidChecks.contains("05"))
                            {
                                StatusCode = "103"; //Some checks are not verified
                                StatusLabel = "Some checks are not verified";
                            }
                            else {
                                if(InvalidChecks.contains("40"))
                                {
                                    StatusCode = "103"; //Some checks are not verified
                                    StatusLabel = "Some checks are not verified";
                                }
                                else {
                                    if(InvalidChecks.contains("12") || InvalidChecks.contains("13"))
                                    {
                                        StatusCode = "000";
                                        StatusLabel = "Everythings is ok";
                                    }
                                    else {
                                        StatusCode = "103"; //Some checks are not verified
                                        StatusLabel = "Some checks are not verified";
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a null InvalidChecks, is traced, and the code and label keep
            // whatever they held before.
            e.printStackTrace();

            Trace.addExceptionTrace("Exception", "01-ReturnResult-3", e);
        }
    }
    /**
     * Switches the session from camera to NFC. is_nfc_process makes onResume and onPause drive NFC
     * from now on, and the screen is locked to portrait. The camera view is removed, the camera
     * results are fed to the NFC analyzer and the timeout is started, all on the UI thread.
     * Scanning starts at once only when NFC is already on. Otherwise the settings screen opens and
     * onResume starts scanning when the user returns.
     */
    public void startNFCProcessing() {
        is_nfc_process = true;
        camBasedDocsAnalyzer.stopCamera();
        animatorOCRScan.removeOCRComponents();

        motherActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        motherActivity.runOnUiThread(()-> {
            contentFrame.removeView(camBasedDocsAnalyzer);
            nFCBasedDocsAnalyzer.animatorNFC.displayBackground();
            try {
                // The merged fields at this point still hold only the camera results. A feed
                // failure is traced and the timeout still starts.
                nFCBasedDocsAnalyzer.feed(RequestedInformations, RequestedFiles,SkyIDSettings.UserPrams.get("GUID") );
            } catch (Exception e) {
                Trace.addExceptionTrace("Exception", "NFCBasedDocsAnalyzer-startNFCScanningForTheFirstTime-2", e);
                e.printStackTrace();
            }
            // The setting is in seconds, so 30 gives a 30000 ms timer. It starts even when NFC is
            // off, which means time spent in the settings screen counts against it.
            returnResultAfterTimeDelay(SkyIDSettings.getNFCTimeout() * 1000);
        });

        boolean isNFCEnabled = activateNFC();

        if (isNFCEnabled)
            motherActivity.runOnUiThread(()-> {
                SkyMessenger.communicateMessage(motherActivity, "#", "info",  1, SkyIDSettings.getChannelMessage("052"), 0);
                nFCBasedDocsAnalyzer.startNFCScanning();
            });
        Log.d("startNFCProcessing", "RequestedInformations: " + RequestedInformations);
        Log.d("startNFCProcessing", "RequestedInformations: " + RequestedFiles);
    }


    // After NFC Service Ended
    @Override
    public void handleNFCResult(String RequestedInformationsJsonObject, Map<String, String> RequestedFilesMap) {
        SkyIDSettings.shouldISendBilling= SkyIDSettings.getActivation_Billing();
        SkyIDSettings.shouldISendTraces= SkyIDSettings.getActivation_Traces();

        // Marked first, so that a timeout grace check running later does not fail the session.
        is_nfc_result_returned.set(true);
        NFCBasedRequestedFiles = RequestedFilesMap;
        NFCBasedRequestedInformations = RequestedInformationsJsonObject;

        // NFC files are added on top of the camera files, and an NFC file with the same key
        // replaces the camera one.
        if(RequestedFiles == null)RequestedFiles = new HashMap<String, String>();

        for (Map.Entry<String, String> FileEntry : RequestedFilesMap.entrySet())
            RequestedFiles.put(FileEntry.getKey(), FileEntry.getValue());

        // NFC fields override camera fields with the same key. For example, OCR {"a":1,"b":2} and
        // NFC {"b":3} give {"a":1,"b":3}. If either text fails to parse, RequestedInformations
        // keeps only the camera result.
        try {
            JSONObject OcrRequestedInformations = new JSONObject(RequestedInformations);
            JSONObject NFC_RequestedInformations = new JSONObject(NFCBasedRequestedInformations);
            Iterator<String> it = NFC_RequestedInformations.keys();
            while (it.hasNext()) {
                String key = it.next();
                OcrRequestedInformations.put(key, NFC_RequestedInformations.get(key));
            }
            RequestedInformations = OcrRequestedInformations.toString();
        } catch (Exception e) {
            Trace.addExceptionTrace("Exception", "01-handleNFCResult-1", e);
            e.printStackTrace();
        }

        animatorProcessing.startProcessingAnimator();

        // The branches match handleOCRResult. On the billing paths, the proceedWithUIFlow call
        // after continueWithUIFlow can still start a trace upload, but it cannot end the flow a
        // second time. The last branch calls handleResult directly, so it neither goes through
        // continueWithUIFlow nor sets is_flow_ended.
        if (SkyIDSettings.canISaveData()) {
            Log.d("HelloSam", "SendExtractedData: " + RequestedInformations);
            new Thread(()-> call.SendExtractedData(
                    SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.UserPrams.get("ProductID"), SkyIDSettings.UserPrams.get("ServiceID"), SkyIDSettings.UserPrams.get("GUID"),
                    SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), prepareExtractedInformationsToSend(),
                    RequestedFiles)).start();
            continueWithUIFlow();
        }
        else if("1".equals(SkyIDSettings.shouldISendBilling)) {
            new Thread(() -> call.sendDataForBilling(SkyIDSettings.UserPrams.get("Token"),
                    SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), SkyIDSettings.UserPrams.get("GUID"),
                    StatusCode,
                    new HashMap<String, String>()
            )).start();
            continueWithUIFlow();
            proceedWithUIFlow();
        }
        else if("0".equals(SkyIDSettings.shouldISendBilling)  && !SkyIDSettings.isBillingDataSent())
        {
            new Thread(() -> call.sendDataForBilling(SkyIDSettings.UserPrams.get("Token"),
                    SkyIDSettings.GlobalSettings.get("applicationID"),
                    SkyIDSettings.GlobalSettings.get("DeviceID"),
                    SkyIDSettings.UserPrams.get("GUID"),
                    StatusCode,
                    new HashMap<String, String>()
            )).start();
            SkyIDSettings.setBillingDataSent(true);
            continueWithUIFlow();
            proceedWithUIFlow();
        }
        else
            handleResult(RequestedInformations, OCRBasedRequestedInformations, NFCBasedRequestedInformations, RequestedFiles, OCRBasedRequestedFiles, NFCBasedRequestedFiles, InvalidChecks, processingModes, timeOutExitReason );
    }
    /**
     * When traces are enabled, they are sent on a new thread and handleAPITraceSendingResult
     * answers later. The flow is ended now in either case.
     */
    private void proceedWithUIFlow() {
        if("1".equals(SkyIDSettings.shouldISendTraces)) {
            new Thread(() -> Trace.sendTraces(motherActivity, this)).start();
            continueWithUIFlow();
        }
        else {
            continueWithUIFlow();
        }
    }
    /**
     * Builds the upload body. The three result texts and MetaInfos are added as strings rather
     * than nested objects. Each field has its own try, so one failure drops only that field.
     */
    public String prepareExtractedInformationsToSend() {
        JSONObject Informations = new JSONObject();
        JSONObject MetaInfos = new JSONObject();

        try {
            // The checks and modes become JSON arrays inside MetaInfos, which is then added as a
            // string.
            MetaInfos.put("InvalidChecks", new JSONArray(InvalidChecks));
            MetaInfos.put("processingModes", new JSONArray(processingModes));
        } catch (Exception e) {e.printStackTrace();}

        try {
            // The regex matches a backslash followed by a slash, turning each "\/" into "/".
            Informations.put("RequestedInformations", RequestedInformations.replaceAll("\\\\/", "/"));
        } catch (Exception e) {e.printStackTrace();}

        try {
            Informations.put("OCRBasedRequestedInformations", OCRBasedRequestedInformations.replaceAll("\\\\/", "/"));
        } catch (Exception e) {e.printStackTrace();}


        try {
            // A null NFC result is replaced by "{}" in the field itself, so later readers see "{}"
            // as well.
            if (NFCBasedRequestedInformations==null) NFCBasedRequestedInformations = new JSONObject().toString();
            Informations.put("NFCBasedRequestedInformations", NFCBasedRequestedInformations.replaceAll("\\\\/", "/"));
        } catch (Exception e) {e.printStackTrace();}

        try {
            Informations.put("StatusExtraData", getExtraData());
        } catch (Exception e) {e.printStackTrace();}

        try {
            // The status fields are recomputed here, so an upload also updates StatusCode and
            // StatusLabel as a side effect.
            updateStatusCodeAndLabel();
            Informations.put("SDKStatusCode", StatusCode);
            Informations.put("SDKStatusLabel", StatusLabel);

        } catch (Exception e) {e.printStackTrace();}

        try {
            Informations.put("MetaInfos", MetaInfos.toString());
        } catch (Exception e) {e.printStackTrace();}

        // Removing the backslashes in front of quotes lets the nested JSON strings appear inline.
        // For example, the serialized value "{\"k\":\"v\"}" becomes "{"k":"v"}".
        return Informations.toString().replace("\\\"", "\"");
    }
    /**
     * Snapshot of camera analyzer state for uploads and for MetaInfos. Elapsed time is in whole
     * seconds using integer division, so 12345 ms gives 12. A startTime of 0 counts as not started
     * and reports 0.
     */
    public JSONObject getExtraData() {
        JSONObject StatusExtraData = new JSONObject();
        try {
            if(camBasedDocsAnalyzer.startTime != 0) {
                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - camBasedDocsAnalyzer.startTime;
                elapsedTime = elapsedTime / 1000;
                StatusExtraData.put("elapsedTime", elapsedTime);
            } else {
                StatusExtraData.put("elapsedTime", 0);
            }
            StatusExtraData.put("isNFCSupported", NFCConfigs.isNFCProcessingModeSupported(motherActivity));
            StatusExtraData.put("isTextRecognizerOperational", camBasedDocsAnalyzer.isTextRecognizerOperational);
            StatusExtraData.put("isFaceDetectorOperational", camBasedDocsAnalyzer.isFaceDetectorOperational);
            StatusExtraData.put("OCREngine", camBasedDocsAnalyzer.OCREngine);
            StatusExtraData.put("faceDetectionEngine", camBasedDocsAnalyzer.faceDetectionEngine);
            StatusExtraData.put("process_steps", CamBasedDocsAnalyzer.process_steps);
            StatusExtraData.put("StatusIndice", camBasedDocsAnalyzer.StatusIndice);
            StatusExtraData.put("isCoreLoaded", camBasedDocsAnalyzer.isCoreLoaded);
            StatusExtraData.put("areEnginesInitilized", camBasedDocsAnalyzer.areEnginesInitilized);
            StatusExtraData.put("frontSide", camBasedDocsAnalyzer.frontSide);
        } catch (Exception e) {
            Trace.addExceptionTrace("Exception", "02-handleVerificationResult", e);
            e.printStackTrace();
        }
        return StatusExtraData;
    }
    // Fails the NFC step if no result arrived within the delay, unless a read is still in progress.
    // onDestroy cancels the timer and its delayed check.
    public void returnResultAfterTimeDelay(int time_delay){
        // The tick interval equals the whole duration, so onTick has nothing to do. onFinish then
        // waits a further 3000 ms through the handler before deciding. A 30000 ms timeout
        // therefore first checks at about 33000 ms.
        nfcTimeoutTimer = new CountDownTimer(time_delay, time_delay) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!is_nfc_result_returned.get()) {
                    nfcTimeoutHandler.postDelayed(() -> {
                        if (!is_nfc_result_returned.get()) {
                            // A read still in progress gets a whole new timeout. That call
                            // replaces nfcTimeoutTimer, so onDestroy always cancels the latest
                            // timer.
                            if (NFCBasedDocsAnalyzer.in_progress.get()) returnResultAfterTimeDelay(time_delay);
                            else {
                                // With no result and no read running, scanning stops and the
                                // failure animation plays. A warning trace is added and the
                                // session fails with code "006" and a 4000 ms delay.
                                nFCBasedDocsAnalyzer.stopNFCScanning();
                                nFCBasedDocsAnalyzer.animatorNFC.startOnScanFailureAnimation();
                                Trace.addTrace(Trace.WARNING_TRACE, "DocumentAnalyzerManager-returnResultAfterTimeDelay", "", "");
                                handleFailedOperations(motherActivity, 4000,"006", SkyIDSettings.getChannelMessage("006", "eng"));
                            }
                        }
                    }, 3000);
                }
            }
        }.start();
    }
    /**
     * Logs and passes its arguments on unchanged.
     */
    public void handleResult(String RequestedInformations,
                             String OCRBasedRequestedInformations,
                             String NFCBasedRequestedInformations,
                             Map <String, String> RequestedFiles,
                             Map <String, String> OCRBasedRequestedFiles,
                             Map <String, String> NFCBasedRequestedFiles,
                             Set<String> InvalidChecks,
                             Set<String> processingModes,
                             String timeOutExitReason) {
        Log.d("handleAPISkyIDBilling", "handleResult");
        ReturnResultToApplication(RequestedInformations, OCRBasedRequestedInformations, NFCBasedRequestedInformations,
                RequestedFiles, OCRBasedRequestedFiles, NFCBasedRequestedFiles, InvalidChecks, processingModes, timeOutExitReason);
    }
    /**
     * Builds the result intent and always finishes the host activity, even if building the intent
     * throws. Both result texts lose their cin_id_2 and validity_date_2 fields first. isNormalQuit
     * stays true only when no step below throws.
     */
    public void ReturnResultToApplication(String RequestedInformations,
                                          String OCRBasedRequestedInformations,
                                          String NFCBasedRequestedInformations,
                                          Map <String, String> RequestedFiles,
                                          Map <String, String> OCRBasedRequestedFiles,
                                          Map <String, String> NFCBasedRequestedFiles,
                                          Set<String> InvalidChecks,
                                          Set<String> processingModes,
                                          String timeOutExitReason) {
        RequestedInformations = cleanResultBeforeReturnToApplication(RequestedInformations);
        OCRBasedRequestedInformations = cleanResultBeforeReturnToApplication(OCRBasedRequestedInformations);

        SkyMessenger.blockToasty();
        CamBasedDocsAnalyzer.process_steps = -1; //Stops Camera Analyzer Service
        Log.d("handleAPISkyIDBilling", "ReturnResult");
        try {
            isNormalQuit = true;
            Intent intent = new Intent();

            // A valid class name in successReturnIntent gives an explicit intent to that activity.
            // Otherwise the empty intent is returned as the activity result.
            if (Utils.isValidClass(SkyIDSettings.UserPrams.get("successReturnIntent")))
            {
                intent = new Intent(motherActivity, Class.forName(SkyIDSettings.UserPrams.get("successReturnIntent")));
            }


            // The GUID goes out as a string extra, or as the integer -1 when it is null.
            intent.putExtra("GUID", (SkyIDSettings.UserPrams.get("GUID") != null) ? (Serializable) SkyIDSettings.UserPrams.get("GUID") : -1);
            JSONObject hmMetaInformations = new JSONObject();
            hmMetaInformations.put("InvalidChecks", new JSONArray(InvalidChecks));
            hmMetaInformations.put("processingModes", new JSONArray(processingModes));
            hmMetaInformations.put("StatusExtraData", getExtraData());

            intent.putExtra("RequestedInformations", RequestedInformations.replaceAll("\\\\/", "/"));

            intent.putExtra("OCRBasedRequestedInformations", OCRBasedRequestedInformations.replaceAll("\\\\/", "/"));
            intent.putExtra("NFCBasedRequestedInformations", (NFCBasedRequestedInformations==null) ? new JSONObject().toString().replaceAll("\\\\/", "/") : NFCBasedRequestedInformations.replaceAll("\\\\/", "/"));
            intent.putExtra("MetaInfos", hmMetaInformations.toString());

            // The status is recomputed before the code and label extras are added, so they reflect
            // the final checks and timeout reason.
            updateStatusCodeAndLabel();

            intent.putExtra("StatusCode", StatusCode);
            intent.putExtra("StatusLabel", StatusLabel);

            JSONObject RequestedFilesJsonObject = new JSONObject();
            JSONObject OCRBasedRequestedFilesJsonObject = new JSONObject();
            JSONObject NFCBasedRequestedFilesJsonObject = new JSONObject();

            try {
                for (Map.Entry<String, String> FileEntry : RequestedFiles.entrySet())
                    RequestedFilesJsonObject.put(FileEntry.getKey(), FileEntry.getValue());

                // When only FaceFile_1 exists, its value is also published under FaceFile in
                // RequestedFiles alone.
                if (!RequestedFilesJsonObject.has("FaceFile") && RequestedFilesJsonObject.has("FaceFile_1"))
                    RequestedFilesJsonObject.put("FaceFile", RequestedFilesJsonObject.getString("FaceFile_1"));
            } catch (Exception e) {isNormalQuit = false; Trace.addExceptionTrace("Exception", "01-ReturnResult-1", e); e.printStackTrace();}

            // Each file map is converted in its own try, so a failure leaves that JSON object
            // empty and clears isNormalQuit.
            try {
                for (Map.Entry<String, String> FileEntry : OCRBasedRequestedFiles.entrySet())
                    OCRBasedRequestedFilesJsonObject.put(FileEntry.getKey(), FileEntry.getValue());
            } catch (Exception e) {isNormalQuit = false; Trace.addExceptionTrace("Exception", "01-ReturnResult-1-1", e); e.printStackTrace();}

            try {
                for (Map.Entry<String, String> FileEntry : NFCBasedRequestedFiles.entrySet())
                    NFCBasedRequestedFilesJsonObject.put(FileEntry.getKey(), FileEntry.getValue());
            } catch (Exception e) {isNormalQuit = false; Trace.addExceptionTrace("Exception", "01-ReturnResult-1-2", e); e.printStackTrace();}

            try {
                intent.putExtra("RequestedFiles", RequestedFilesJsonObject.toString().replaceAll("\\\\/", "/"));
                intent.putExtra("OCRBasedRequestedFiles", OCRBasedRequestedFilesJsonObject.toString().replaceAll("\\\\/", "/"));
                intent.putExtra("NFCBasedRequestedFiles", NFCBasedRequestedFilesJsonObject.toString().replaceAll("\\\\/", "/"));

            } catch (Exception e) { isNormalQuit = false; Trace.addExceptionTrace("Exception", "01-ReturnResult-2", e); e.printStackTrace();}

            // An invalid or missing class name returns RESULT_OK to the caller. A valid one starts
            // the named activity instead.
            if (!Utils.isValidClass(SkyIDSettings.UserPrams.get("successReturnIntent")) || SkyIDSettings.UserPrams.get("successReturnIntent") == null){
                motherActivity.setResult(DocumentAnalyzer.RESULT_OK,intent);
            }else {
                motherActivity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Trace.addExceptionTrace("Exception", "01-ReturnResult-3", e);
            isNormalQuit = false;
        }
        // Runs after both the success path and the catch.
        motherActivity.finish();
    }

    // Get Response for Api Calls
    @Override
    public void handleAPITokenValidationResult(boolean isSendData,String Response) {
        // A failed request fails the session with "002". A status of "000" synchronizes settings
        // from response_data and then loads with the "key" inside it. Any other status fails with
        // the server's own code and label and cancels a deferred load. A response that cannot be
        // parsed is only traced.
        Log.d("hihi APITokenValidation","response received: " + isSendData);
        if (isSendData) {
            try {
                JSONObject AuthTokenResponse = new JSONObject(Response);

                String StatusLabel = AuthTokenResponse.getString("status_label");
                String StatusCode = AuthTokenResponse.getString("status_code");

                if (StatusCode.equals("000")) {
                    // Settings are synchronized from response_data before loadSkyID runs its
                    // activeness and update checks.
                    SkyIDSettings.synchronizeSettings(motherActivity, AuthTokenResponse.getString("response_data"));
                    loadSkyID(new JSONObject(AuthTokenResponse.getString("response_data")).getString("key"));
                } else {
                    SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("001"), "error", 1, SkyIDSettings.getChannelMessage("001"), 0);
                    handleFailedOperations(motherActivity, 8000, StatusCode, StatusLabel);
                    SkyIDManager.shouldILoadAfterUpgrade.set(false);
                }
            } catch (JSONException e) {
                Trace.addExceptionTrace("Exception", "01-handleAPITokenValidationResult-1", e);
                e.printStackTrace();
            }
        } else {
            SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("002"), "warning", 1, SkyIDSettings.getChannelMessage("002"), 0);
            handleFailedOperations(motherActivity, 8000, "002", SkyIDSettings.getChannelMessage("002", "eng"));
        }
    }
    @Override
    public void handleAPISkyIDUpgradeResult(boolean ReturnFlag, byte[] Data, Map<String, String> hmHeaders) {
        // On a failed upgrade, fall back to the installed core if there is one
        if (!ReturnFlag || Data == null || hmHeaders == null || hmHeaders.get("SkyIDCore-custom-header") == null || !hmHeaders.get("SkyIDCore-custom-header").equals("000")) {
            // A version above 0 means a core is installed, and it is loaded instead if a load
            // waits for the upgrade. parseInt throws if SkyIDCoreVersion is missing or not numeric.
            if (Integer.parseInt(SkyIDSettings.GlobalSettings.get("SkyIDCoreVersion")) > 0) {
                // Clearing currentlyUpgrading lets a later loadSkyID start a new upgrade. A load
                // that was waiting then uses the installed core.
                SkyIDManager.currentlyUpgrading.set(false);
                if (SkyIDManager.shouldILoadAfterUpgrade.compareAndSet(true, false))
                    loaderOfSkyDACore.loadDex(SkyIDManager.tempKey);
            } else {
                // With no installed core to fall back on, the session fails with "002" and an 8000
                // ms delay.
                SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("002"), "warning", 1, SkyIDSettings.getChannelMessage("002"), 0);
                handleFailedOperations(motherActivity, 8000, "002", SkyIDSettings.getChannelMessage("002", "eng"));
            }
        } else
            SkyIDManager.updateSkyIDCore(motherActivity, this, this, ReturnFlag, Data, hmHeaders); //Update Core
    }
    /**
     * Runs after an upload. A successful session then moves on to billing using the same rules as
     * handleOCRResult, and a failed session (ResultStatus -1) goes to traces. Since the flow has
     * usually ended by now, what remains is the chained request.
     */
    @Override
    public void handleAPIDataSendingResult(boolean ReturnFlag, String Response) {

        SkyIDSettings.shouldISendBilling= SkyIDSettings.getActivation_Billing();
        SkyIDSettings.shouldISendTraces= SkyIDSettings.getActivation_Traces();

        Log.d("handleAPIDataSending","response: "+ Response);
        if( ResultStatus == 1 && "1".equals(SkyIDSettings.shouldISendBilling)) {
            new Thread(() -> call.sendDataForBilling(SkyIDSettings.UserPrams.get("Token"),
                    SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), SkyIDSettings.UserPrams.get("GUID"),
                    StatusCode,
                    new HashMap<String, String>()
            )).start();
            continueWithUIFlow();
        }
        else if( ResultStatus == 1 && "0".equals(SkyIDSettings.shouldISendBilling) && !SkyIDSettings.isBillingDataSent())
        {
            new Thread(() -> call.sendDataForBilling(SkyIDSettings.UserPrams.get("Token"),
                    SkyIDSettings.GlobalSettings.get("applicationID"),
                    SkyIDSettings.GlobalSettings.get("DeviceID"),
                    SkyIDSettings.UserPrams.get("GUID"),
                    StatusCode,
                    new HashMap<String, String>()
            )).start();
            SkyIDSettings.setBillingDataSent(true);
            continueWithUIFlow();
        }
        else proceedWithUIFlow();
    }

    /**
     * Runs after billing and sends traces when they are enabled. Its continueWithUIFlow calls only
     * end the flow if nothing has ended it yet.
     */
    @Override
    public void handleAPISkyIDBilling(boolean ReturnFlag, String Response) {

        SkyIDSettings.shouldISendTraces= SkyIDSettings.getActivation_Traces();

        if("1".equals(SkyIDSettings.shouldISendTraces)) {
            new Thread(() -> Trace.sendTraces(motherActivity, this)).start();
            continueWithUIFlow();
        }
        else continueWithUIFlow();
    }

    /**
     * Last link of the chain. The flow is ended only when traces are still enabled.
     */
    @Override
    public void handleAPITraceSendingResult(boolean ReturnFlag, String Response) {
        Log.d("handleAPITraceSending","response: "+ Response);
        SkyIDSettings.shouldISendTraces= SkyIDSettings.getActivation_Traces();

        if("1".equals(SkyIDSettings.shouldISendTraces))
            continueWithUIFlow();
    }

    /**
     * Returns true when NFC is on. Otherwise it shows message "005", opens the system NFC settings
     * and returns false, leaving onResume to start scanning once the user comes back.
     */
    public boolean activateNFC() {
        Log.d("", "00");
        boolean isNFCEnabled;
        isNFCEnabled  = NFCConfigs.isNFCEnabled(motherActivity);

        if (isNFCEnabled) return true;
        else {
            SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("005"), "warning", 1, SkyIDSettings.getChannelMessage("005"), 0);
            Intent settingsIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
            motherActivity.startActivity(settingsIntent);
        }
        return false;
    }
}
