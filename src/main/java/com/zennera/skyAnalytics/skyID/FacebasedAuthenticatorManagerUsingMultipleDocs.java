/*
 * Runs one face-authentication session that compares the user's face against several identity
 * documents, hosted inside a caller's Activity that forwards its lifecycle calls here. The
 * constructor copies the launching intent's extras into the shared SkyIDSettings maps, checks and
 * re-keys the document files, starts token validation (and possibly a core upgrade), and builds
 * the camera screen. Work then moves through asynchronous callbacks: a valid token leads to
 * loadSkyID, a loaded core starts liveness, and results are sent out. From the data-sending
 * handler the chain runs to billing, then trace sending, then ReturnResults, which delivers an
 * intent and finishes the Activity. Every failure goes through handleFailedOperations, which sets
 * ResultStatus to -1 so the same chain skips billing and ends with an error return.
 */
package com.zennera.skyAnalytics.skyID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skyEye.DeviceConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.SkyIDExceptionHandler;
import com.zennera.skyAnalytics.skyID.skyEye.configs.CameraConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.configs.GoogleVisionConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skyHMI.messages.SkyMessenger;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.AnimatorLoadingWave;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.AnimatorProcessing;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.AnimatorVScanBar;
import com.zennera.skyAnalytics.skyID.skyNet.APICalls;
import com.zennera.skyAnalytics.skyID.skySecure.LoaderOfSkyFACore;
import com.zennera.skyAnalytics.skyID.skyServices.CamBasedDocsAnalyzer;
import com.zennera.skyAnalytics.skyID.skyServices.CamBasedFaceAuthenticator;
import com.zennera.skyAnalytics.skyID.skyServices.CamBasedFaceAuthenticatorNoiselesslyLiveness;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDManager;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;
import com.zennera.skyAnalytics.skyID.utils.DiversUtils;
import com.zennera.skyAnalytics.skyID.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebasedAuthenticatorManagerUsingMultipleDocs implements ManagerInterface, APICalls.APIResultHandler, CamBasedFaceAuthenticatorNoiselesslyLiveness.ResultHandler, SkyIDManager.ResultHandler {
    /**
     * Cleared when areDocumentFilesValid rejects the documents; while false the constructor starts
     * neither the upgrade nor token validation and fails the session with code 004 instead.
     */
    boolean are_documentFiles_valid = true;
    /**
     * Set once by the first back press; afterwards loadSkyID and handleLoadingResult do nothing,
     * and further back presses send no second failure.
     */
    boolean is_back_pressed = false;
    /**
     * Stays 1 on the normal path and becomes -1 in handleFailedOperations;
     * handleAPIDataSendingResult reads it to choose between billing (1) and going straight to
     * trace sending (-1).
     */
    int ResultStatus = 1;
    /**
     * Holds the delay passed to the most recent handleFailedOperations call.
     */
    int delayedTime;


    /**
     * Single request object for the session, built with this instance as its result handler, so
     * every network reply comes back to one of the handleAPI methods below.
     */
    APICalls call;

    /**
     * Latest outcome of the session, filled by handleVerificationResult, handleAPIServiceResult or
     * handleFailedOperations; handleAPITraceSendingResult calls equals on the status code, so one
     * of those must have run before traces come back.
     */
    String response_StatusCode;
    String response_StatusLabel;
    String response_sky_face_match_decision_code;
    String response_sky_face_match_decision_label;
    double response_sky_face_match_distance;
    double response_sky_face_match_accuracy;
    /**
     * Per-document results keyed by the caller's own document keys, translated through DocIDs;
     * handleAPIServiceResult replaces all three maps on each reply.
     */
    Map<String, String> sky_face_match_decision_codes_per_document = new HashMap<>();
    Map<String, String> sky_face_match_distances_per_document = new HashMap<>();
    Map<String, String> sky_face_match_accuracies_per_document = new HashMap<>();




    Activity motherActivity;
    /**
     * Session identifier, static so it is shared across instances: taken from the GUID extra, else
     * from the document file names, else generated.
     */
    static String GUID;

    /**
     * Set to true once ReturnResults has built and delivered its intent, and to false when that
     * step throws.
     */
    public static boolean isNormalQuit = false;


    private View scannerLayout;


    ViewGroup textureView;
    ProgressBar rotateLoading;
    ImageView scannerBar;
    /**
     * Assigned from the DocumentFiles extra in the constructor and then replaced by
     * areDocumentFilesValid with the same lists under doc_1..doc_n keys.
     */
    static public Map<String,List<String>> DocumentFiles = null;
    /**
     * Passed back to the caller as the CroppedFaces extra when the crop_faces service setting is
     * "true".
     */
    public static Map<String, List<String>> CroppedDocumentFiles;


    /**
     * Maps each generated doc_n key back to the caller's original key; handleAPIServiceResult uses
     * it to translate the server's per-document keys.
     */
    public static Map<String,String> DocIDs;


    TextView
            textView_sentence_id_01_01;




    AnimatorVScanBar animatorScanBar;
    AnimatorLoadingWave animatorLoadingWave;
    AnimatorProcessing animatorProcessing;


    /**
     * Static camera view that runs liveness and verification; created in the constructor and also
     * reached from getExtraData for its timing and progress fields.
     */
    public static CamBasedFaceAuthenticator mCamBasedFaceAuthenticator;
    LoaderOfSkyFACore loaderOfSkyFACore;

    /**
     * Needs a launching intent that carries extras, because getExtras() returns null when there
     * are none and every read below would then throw. Settings must be loaded before the intent
     * values are written into UserPrams, and the document check must run before the GUID fallback
     * because it rewrites DocumentFiles.
     */
    public FacebasedAuthenticatorManagerUsingMultipleDocs (Activity motherActivity) {
        this.motherActivity = motherActivity;
        Trace.init(motherActivity);
        SkyIDSettings.loadSettingsFromPrefs(motherActivity);
        // These two identifiers travel with every SendExtractedData call made by this class.
        SkyIDSettings.UserPrams.put("ProductID", "02");
        SkyIDSettings.UserPrams.put("ServiceID", "01");

        // Missing Token or Language extras are stored as null values, not defaults.
        SkyIDSettings.UserPrams.put("Token", motherActivity.getIntent().getExtras().getString("Token"));
        SkyIDSettings.UserPrams.put("Language",motherActivity.getIntent().getExtras().getString("Language"));
        // UI and service settings are applied only when the caller sent them, so otherwise the
        // values loaded from preferences stay in force.
        if(motherActivity.getIntent().getExtras().getString("UISettings") != null){
            SkyIDSettings.initUISettings(motherActivity.getIntent().getExtras().getString("UISettings"));
        }


        if(motherActivity.getIntent().getExtras().getString("ServiceSettings") != null){
            SkyIDSettings.setSettings(motherActivity.getIntent().getExtras().getString("ServiceSettings"));
        }

        // ExtraData is stored as an empty string rather than null when the caller omits it.
        if (motherActivity.getIntent().getExtras().getString("ExtraData") == null) {
            SkyIDSettings.UserPrams.put("ExtraData", "");
        } else {
            SkyIDSettings.UserPrams.put("ExtraData", motherActivity.getIntent().getExtras().getString("ExtraData"));
        }

        // Class names of the activities ReturnResults may start; a name that fails
        // Utils.isValidClass makes it fall back to setResult on the host Activity.
        SkyIDSettings.UserPrams.put("successReturnMatchedIntent",motherActivity.getIntent().getExtras().getString("successReturnMatchedIntent"));
        SkyIDSettings.UserPrams.put("successReturnNotMatchedIntent",motherActivity.getIntent().getExtras().getString("successReturnNotMatchedIntent"));
        SkyIDSettings.UserPrams.put("errorReturnIntent",motherActivity.getIntent().getExtras().getString("errorReturnIntent"));


        // A fresh call identifier is generated for every construction, unlike GUID which can come
        // from the caller.
        SkyIDSettings.UserPrams.put("CallID", DiversUtils.GuidGenerator());
        new SkyIDExceptionHandler(motherActivity,this);


        SkyMessenger.init(motherActivity);
        SkyIDManager.Init(motherActivity);

        // The cast is unchecked: the extra is trusted to be a map of keys to lists of file paths.
        DocumentFiles = (Map<String, List<String>>) motherActivity.getIntent().getSerializableExtra("DocumentFiles");
        GUID = motherActivity.getIntent().getExtras().getString("GUID");

        if(!areDocumentFilesValid()){
            are_documentFiles_valid = false;
        }
        // Two fallbacks: getGUID can itself return an empty string, e.g. a file named "__face.jpg"
        // splits to an empty prefix, which the second check then replaces with a generated id.
        if(GUID == null || GUID.isEmpty()){
            GUID = getGUID(DocumentFiles);
        }
        if(GUID == null || GUID.isEmpty()){
            GUID = DiversUtils.liteGuidGenerator();
        }
        SkyIDSettings.UserPrams.put("GUID", GUID);


        // Any exception while reading the Headers extra is swallowed, leaving APICalls.headers
        // with whatever value it already had.
        try{
            APICalls.headers = (Map<String, String>) motherActivity.getIntent().getSerializableExtra("Headers");
        }catch (Exception e){

        }



        call = new APICalls(motherActivity, this);

        // The first-run preference keys include the stored SDK and eKYC version strings, so a new
        // version reads its flag as true again and repeats the one-time setup; GlobalSettings must
        // hold a FirstRun entry or equals throws.
        boolean isFirstRun = SkyIDSettings.GlobalSettings.get("FirstRun").equals("true");
        boolean isFirstSDKRun = motherActivity.getSharedPreferences(motherActivity.getPackageName(), Context.MODE_PRIVATE).getBoolean("isFirstSDKRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDSDKVersion"), true);

        boolean isFirstEKYCRun = motherActivity.getSharedPreferences(motherActivity.getPackageName(), Context.MODE_PRIVATE).getBoolean("isFirstEKYCRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDeKYCVersion"), true);
        // Runs when any of the three flags is set: clears both version flags and FirstRun,
        // requests camera configs, stores the device id, copies the bundled core into the main
        // directory and resets the stored update timestamp sent with later upgrade and token
        // requests.
        if (isFirstSDKRun || isFirstEKYCRun || isFirstRun)
        {
            // Code to run once.
            motherActivity.getSharedPreferences(motherActivity.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("isFirstSDKRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDSDKVersion"), false).apply();
            motherActivity.getSharedPreferences(motherActivity.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("isFirstEKYCRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDeKYCVersion"), false).apply();
            SkyIDSettings.GlobalSettings.put("FirstRun", "false");
            CameraConfigs.requestCAMERAConfigs();
            SkyIDSettings.GlobalSettings.put("DeviceID", DeviceConfigs.GetDeviceID(motherActivity));
            Utils.copyAsset(motherActivity.getAssets(),"core/SkyIDCore.zennera", new File(SkyIDManager.mainDirectory, SkyIDManager.SkyIDCoreName).getAbsolutePath());
            SkyIDSettings.GlobalSettings.put("TimeStampOfLastUpdate", "0000000000000");
        }

        // Hashed on every construction and after the copy above, so the stored value always
        // describes the core file currently on disk.
        SkyIDSettings.GlobalSettings.put("SkyIDCoreHashValue", Utils.MD5File(new File(SkyIDManager.mainDirectory, SkyIDManager.SkyIDCoreName)));


        // The upgrading flag is raised before the request so that loadSkyID's compareAndSet will
        // not start a second upgrade while this one runs.
        if(SkyIDManager.shouldIUpgradeNow() && SkyIDSettings.CAN_I_UPDATE_SKYID_CORE && are_documentFiles_valid)
        {

            SkyIDManager.currentlyUpgrading.set(true);

            call.UpgradeSkyID(SkyIDSettings.getAPI_URLToUpgradeSkyID(), SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.GlobalSettings.get("TimeStampOfLastUpdate"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID") );
        }


        if(are_documentFiles_valid)
        {
            // Its reply arrives in handleAPITokenValidationResult, which is where the core loading
            // sequence begins.
            call.ValidateToken(SkyIDSettings.getAPI_URLToValidateToken(), SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.GlobalSettings.get("TimeStampOfLastUpdate"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID") );
        }

        /**
         * Face Matching UI
         */

        motherActivity.setContentView(R.layout.activity_faces_matching);
        // Keeps the screen awake for the whole camera session.
        motherActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mCamBasedFaceAuthenticator = new CamBasedFaceAuthenticator(motherActivity,motherActivity, this,this, SkyIDSettings.UserPrams.get("Token"), GUID);
        
        textureView = (ViewGroup) motherActivity.findViewById(R.id.view_f);
        // The camera view is placed inside the view_f container of the inflated layout, so
        // setContentView must come first.
        textureView.addView(mCamBasedFaceAuthenticator);

        rotateLoading = (ProgressBar) motherActivity.findViewById(R.id.rotateloading);
        textView_sentence_id_01_01 = (TextView) motherActivity.findViewById(R.id.textView_sentence_id_01_01);
        scannerLayout = motherActivity.findViewById(R.id.zonescan2);
        scannerBar  = (ImageView) motherActivity.findViewById(R.id.bar2);



        animatorScanBar = new AnimatorVScanBar(motherActivity );
        animatorLoadingWave = new AnimatorLoadingWave(motherActivity);
        animatorProcessing = new AnimatorProcessing(motherActivity);

        // The loading wave runs until finishLoadingRoutines or handleFailedOperations stops it.
        animatorLoadingWave.startLoadingAnimator();

        loaderOfSkyFACore = new LoaderOfSkyFACore(motherActivity, this);
        // The shared liveness step counter is reset here and again on every exit path: onDestroy,
        // onBackPressed, ReturnResults and handleFailedOperations.
        CamBasedFaceAuthenticatorNoiselesslyLiveness.process_steps = -1;

        // Invalid documents fail the session once the views it animates exist.
        if(!are_documentFiles_valid){
            // Shows the 004 message to the user, then fails with the English label, which is what
            // gets sent to the server.
            SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("004"),"error", 1, SkyIDSettings.getChannelMessage("004"),0);
            handleFailedOperations(motherActivity,10000,"004",SkyIDSettings.getChannelMessage("004", "eng"));
        }
    }

    /**
     * Camera start and stop are tied to the host Activity's onResume and onPause, which must
     * forward to these methods.
     */
    public void onResume() {
        mCamBasedFaceAuthenticator.startCamera(1);

    }



    public void onPause() {
        mCamBasedFaceAuthenticator.stopCamera();

    }


    /**
     * Returns false for a null or empty map, any null or empty list, any path that does not exist,
     * or any path that makes File throw (a null path, for instance). Only when every file passes
     * does it re-key, e.g. {"passport":[a,b],"id":[c]} becomes doc_1 and doc_2 in HashMap
     * iteration order with DocIDs {"doc_1":"passport","doc_2":"id"}. Calling it a second time
     * would map doc_n keys onto doc_n keys and lose the original names in DocIDs.
     */
    public boolean areDocumentFilesValid(){
        if(DocumentFiles == null || DocumentFiles.isEmpty()) return false;
        for(Map.Entry<String, List<String>> entry : DocumentFiles.entrySet()) {
            if(entry.getValue() == null || entry.getValue().isEmpty()){
                return false;
            }
            for(String current_file: entry.getValue()) {
                try {
                    File test= new File(current_file);
                    if(!test.exists())
                    {
                        return false;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        // Re-key the documents as doc_1..doc_n, keeping the original keys in DocIDs
        DocIDs = new HashMap<String, String>();
        Map<String,List<String>> newDocumentFiles = new HashMap<>();
        int i=1;
        for(Map.Entry<String, List<String>> entry : DocumentFiles.entrySet()) {
            // The file lists are carried over as they are; only the keys change.
            newDocumentFiles.put("doc_"+i,entry.getValue());
            DocIDs.put("doc_"+i,entry.getKey());
            i++;
        }
        DocumentFiles = newDocumentFiles;

        return true;
    }

    /**
     * Takes the first file that splits without throwing and returns the part of its last path
     * segment before "__", e.g. "/data/ab12__face.jpg" gives "ab12"; a name with no "__", like
     * "photo.jpg", is returned whole. A generated GUID is returned only when no file yields a
     * value.
     */
    public String getGUID(Map<String,List<String>> docs){
        for(Map.Entry<String, List<String>> entry : docs.entrySet()) {
            for(String file: entry.getValue()){
                try {

                    // The GUID is the file name prefix before "__"
                    return file.split("/")[file.split("/").length - 1].split("__")[0];
                }catch (Exception e){
                    e.printStackTrace();

                }
            }
        }
        return DiversUtils.GuidGenerator();
    }

    /**
     * The camera view is destroyed only if the constructor got as far as creating it.
     */
    public void onDestroy() {
        SkyMessenger.onDestroy();
        CamBasedFaceAuthenticatorNoiselesslyLiveness.process_steps = -1;
         if(mCamBasedFaceAuthenticator != null)mCamBasedFaceAuthenticator.onDestroy();
    }

    /**
     * Messages are blocked and the liveness counter reset on every press, but only the first press
     * fails the session, with code 993 and a 10 ms delay.
     */
    public void onBackPressed(){
        SkyMessenger.blockToasty();
        CamBasedFaceAuthenticatorNoiselesslyLiveness.process_steps = -1;
        if(!is_back_pressed){
            is_back_pressed = true;
            handleFailedOperations(motherActivity, 10,"993",SkyIDSettings.getChannelMessage("993", "eng"));

        }

    }

    /**
     * Picks one of three paths for the key: with SHOULD_I_ALWAYS_CHECK_UPDATES it starts an
     * upgrade if none is running and always defers the load; when the core may be updated and
     * either cannot serve or an immediate upgrade is pending, it defers without starting one here;
     * otherwise it loads at once. A deferred key waits in tempKey until handleUpgradeResult or
     * handleAPISkyIDUpgradeResult loads it.
     */
    public void loadSkyID(String key){
        if(!is_back_pressed){
            // An inactive service ends the session with code 003 before anything is loaded.
            if(!SkyIDSettings.checkServiceActiveness()){
                SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("003"),"warning", 1, SkyIDSettings.getChannelMessage("003"),0);
                handleFailedOperations(motherActivity,10000,"003",SkyIDSettings.getChannelMessage("003", "eng"));
                return;
            }
            // An inactive language is swapped for the channel's default and the messenger
            // re-initialised so later messages use it.
            if(!SkyIDSettings.checkLanguageActiveness()){
                SkyIDSettings.UserPrams.put("Language", SkyIDSettings.ChannelSettings.get("defaultLanguage"));
                SkyMessenger.init(motherActivity);
            }

            if(SkyIDSettings.SHOULD_I_ALWAYS_CHECK_UPDATES  ){
                // compareAndSet lets only one upgrade run at a time. The key is parked in tempKey
                // so that handleUpgradeResult can load it after whichever upgrade ends.
                if(SkyIDManager.currentlyUpgrading.compareAndSet(false,true)){
                    call.UpgradeSkyID(SkyIDSettings.getAPI_URLToUpgradeSkyID(), SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.GlobalSettings.get("TimeStampOfLastUpdate"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"));
                }
                SkyIDManager.shouldILoadAfterUpgrade.set(true);
                SkyIDManager.tempKey = key;

            }else if(SkyIDSettings.CAN_I_UPDATE_SKYID_CORE && (!SkyIDManager.SkyIDCanServe ||  ( SkyIDSettings.GlobalSettings.get("UpgradeType").equals("Immediate") && SkyIDSettings.GlobalSettings.get("shouldIUpgrade").equals("true") )  )){
                SkyIDManager.shouldILoadAfterUpgrade.set(true);
                SkyIDManager.tempKey = key;
            }else{
                // Clearing the flag keeps a background upgrade started below from loading the core
                // a second time.
                SkyIDManager.shouldILoadAfterUpgrade.set(false);
                loaderOfSkyFACore.loadDex(key);

            }


            // Without always-check, a pending upgrade is started here: in the deferred path its
            // result loads the parked key, and in the immediate path it only refreshes the core
            // for later sessions.
            if(!SkyIDSettings.SHOULD_I_ALWAYS_CHECK_UPDATES){

                if(SkyIDSettings.GlobalSettings.get("shouldIUpgrade").equals("true")  && SkyIDSettings.CAN_I_UPDATE_SKYID_CORE ){

                    if(SkyIDManager.currentlyUpgrading.compareAndSet(false,true)){
                        call.UpgradeSkyID(SkyIDSettings.getAPI_URLToUpgradeSkyID(), SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.GlobalSettings.get("TimeStampOfLastUpdate"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"));
                    }

                }
            }

        }
    }

    public void stopScanBarAnimation(){

        animatorScanBar.stopScanAnimator();
    }

    /**
     * Replaces the scan bar with the processing animation.
     */
    @Override
    public void startProcessingAnimation(){

        animatorScanBar.stopScanAnimator();

        animatorProcessing.startProcessingAnimator();


    }

    /**
     * Applies current settings to the camera view and the sentence text; called once the core has
     * loaded.
     */
    public void changeSettings(){

        mCamBasedFaceAuthenticator.changeSettings();

        updateTextViews();

    }

    /**
     * The main_colors_sentences value must be a colour string that Color.parseColor accepts, such
     * as "#RRGGBB", or it throws IllegalArgumentException.
     */
    private void updateTextViews(){

        textView_sentence_id_01_01.setText(SkyIDSettings.getServiceMessage("01"));
        textView_sentence_id_01_01.setTextColor(Color.parseColor((SkyIDSettings.ChannelSettings.get("main_colors_sentences"))));


    }



    @Override
    public void sendNotificationOfFirstInstallation() {
        // A new-installation trace is added only while areConfigsSent still reads "false".
        if(SkyIDSettings.GlobalSettings.get("areConfigsSent").equals("false"))
            Trace.addTrace(Trace.INFO_TRACE,"FacebasedAuthenticator","new installation","");

    }

    @Override
    public void handleUpgradeResult(boolean result) {
        if(result){

            if(SkyIDManager.shouldILoadAfterUpgrade.compareAndSet(true,false)){
                loaderOfSkyFACore.loadDex(SkyIDManager.tempKey);
            }
            SkyIDSettings.GlobalSettings.put("shouldIUpgrade","false");
            SkyIDSettings.synchronizePrefsSettings(motherActivity);

        }else if(SkyIDManager.shouldILoadAfterUpgrade.compareAndSet(true,false)){
            // A failed upgrade still loads a waiting key with the core that is there.
            loaderOfSkyFACore.loadDex(SkyIDManager.tempKey);
        }

    }

    /**
     * Liveness starts only when loading succeeded and the user has not backed out; a failed load
     * does nothing here.
     */
    public void handleLoadingResult(boolean result,String key){
        if(!is_back_pressed && result){

            mCamBasedFaceAuthenticator.initSkyLiveness(key);

        }

    }

    @Override
    public void finishLoadingRoutines(){


        animatorLoadingWave.stopLoadingAnimator();
        animatorScanBar.startScanAnimator();

        changeSettings();



    }


    @Override
    public void handleVerificationResult(String StatusCode, String StatusLabel, double sky_face_match_distance, double sky_face_match_accuracy, String sky_face_match_decision_code, String sky_face_match_decision_label){

        response_StatusCode = StatusCode;
        response_StatusLabel = StatusLabel;
        response_sky_face_match_decision_code = sky_face_match_decision_code;
        response_sky_face_match_decision_label = sky_face_match_decision_label;
        response_sky_face_match_distance = sky_face_match_distance;
        response_sky_face_match_accuracy = sky_face_match_accuracy;


        if(SkyIDSettings.canISaveData()){

            Map<String, String> faceImageMap = new HashMap<>();
            if(CamBasedFaceAuthenticatorNoiselesslyLiveness.SelfieFacesFiles.size() > 0 ) {
                for (String key : CamBasedFaceAuthenticatorNoiselesslyLiveness.SelfieFacesFiles.keySet()) {
                    // Each selfie is uploaded under a prefixed name, e.g. key "1" becomes
                    // "SelfieFaceFile_1".
                    faceImageMap.put("SelfieFaceFile_" + key, CamBasedFaceAuthenticatorNoiselesslyLiveness.SelfieFacesFiles.get(key));
                }

            }
            JSONObject extractedData = new JSONObject();
            try {
                extractedData.put("StatusCode", StatusCode);
                extractedData.put("StatusLabel", StatusLabel);
                extractedData.put("sky_face_match_decision_code", sky_face_match_decision_code);
                extractedData.put("sky_face_match_decision_label", sky_face_match_decision_label);
                extractedData.put("sky_face_match_distance", sky_face_match_distance);
                extractedData.put("sky_face_match_accuracy", sky_face_match_accuracy);


                // The decision code is sent twice, the second time under the
                // FaceAuthenticationResult name.
                extractedData.put("FaceAuthenticationResult",sky_face_match_decision_code);

            } catch (Exception e) {
                Trace.addExceptionTrace("Exception", "02-handleVerificationResult", e);
                e.printStackTrace();
            }

            // ResultStatus is still 1 here, so handleAPIDataSendingResult continues this path with
            // billing rather than jumping to traces.
            call.SendExtractedData(SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.UserPrams.get("ProductID"), SkyIDSettings.UserPrams.get("ServiceID"), SkyIDSettings.UserPrams.get("GUID"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), extractedData.toString(), faceImageMap );

        }else{

            call.sendDataForBilling(SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), SkyIDSettings.UserPrams.get("GUID"), response_StatusCode,new HashMap<>());

        }




    }


    /**
     * Chooses the return target: status -1, or status 1 with code "504", uses the error class; any
     * other status except 1 gets a plain intent; status 1 uses the matched class when the decision
     * code is "1" and the not-matched class otherwise. A valid class is started as an activity;
     * otherwise status itself goes to setResult, and since Android's RESULT_OK is -1, callers must
     * read StatusCode rather than the result code. The Activity finishes in every case, even when
     * building the intent throws.
     */
    public void ReturnResults(String StatusCode, String StatusLabel, String sky_face_match_decision_code, String sky_face_match_decision_label,Map<String, String> decisionCodesMap,Map<String, String> distancesMap,Map<String, String> accuraciesMap, int status) {

        SkyMessenger.blockToasty();
        CamBasedFaceAuthenticatorNoiselesslyLiveness.process_steps = -1;

        boolean intentFound = false;
        Intent output = null;
        try {
            if(status == -1 || (status == 1 && StatusCode.equals("504"))){
                if(!Utils.isValidClass(SkyIDSettings.UserPrams.get("errorReturnIntent")) ){
                    output = new Intent();
                }else{
                    intentFound  = true;
                    output = new Intent(motherActivity, Class.forName(SkyIDSettings.UserPrams.get("errorReturnIntent")));
                }
            }else if(status != 1){
                output = new Intent();
            }else{
                // With status 1 the decision code must be non-null, or equals throws, the catch
                // marks the quit as abnormal and the Activity finishes without a result.
                if(sky_face_match_decision_code.equals("1")){

                    if(!Utils.isValidClass(SkyIDSettings.UserPrams.get("successReturnMatchedIntent"))){
                        output = new Intent();
                    }else{
                        intentFound  = true;
                        output = new Intent(motherActivity, Class.forName(SkyIDSettings.UserPrams.get("successReturnMatchedIntent")));
                    }

                }else{
                    if(!Utils.isValidClass(SkyIDSettings.UserPrams.get("successReturnNotMatchedIntent"))){
                        output = new Intent();
                    }else{
                        intentFound  = true;
                        output = new Intent(motherActivity, Class.forName(SkyIDSettings.UserPrams.get("successReturnNotMatchedIntent")));
                    }
                }
            }



            output.putExtra("StatusCode", StatusCode);
            output.putExtra("StatusLabel", StatusLabel);
            output.putExtra("sky_face_match_decision_code", sky_face_match_decision_code);
            output.putExtra("sky_face_match_decision_label",  sky_face_match_decision_label);
            output.putExtra("sky_face_match_decision_codes_per_document",(Serializable) decisionCodesMap);
            output.putExtra("sky_face_match_distances_per_document",(Serializable) distancesMap);
            output.putExtra("sky_face_match_accuracies_per_document",(Serializable) accuraciesMap);

            // All selfie paths are sent as a single JSON string rather than as separate extras.
            if(CamBasedFaceAuthenticatorNoiselesslyLiveness.SelfieFacesFiles != null && !CamBasedFaceAuthenticatorNoiselesslyLiveness.SelfieFacesFiles.isEmpty()){
                JSONObject SelfieFaceFiles  = new JSONObject(CamBasedFaceAuthenticatorNoiselesslyLiveness.SelfieFacesFiles);
                output.putExtra("SelfieFile", SelfieFaceFiles.toString());
            }



            // The GUID extra is an Integer -1 when no GUID is stored and a String otherwise, so
            // readers must handle both types.
            if(SkyIDSettings.UserPrams.get("GUID")==null)
                output.putExtra("GUID", (Serializable) Integer.valueOf(-1));
            else
                output.putExtra("GUID", (Serializable) SkyIDSettings.UserPrams.get("GUID"));

            if (SkyIDSettings.ServicesSettings.get("crop_faces")!= null && Objects.requireNonNull(SkyIDSettings.ServicesSettings.get("crop_faces")).equalsIgnoreCase("true")) {
                output.putExtra("CroppedFaces", (Serializable) CroppedDocumentFiles);
            }
            if (intentFound){
                motherActivity.startActivity(output);
            } else{
                motherActivity.setResult(status, output);
            }
            isNormalQuit = true;

        } catch (Exception e) {

            e.printStackTrace();
            Trace.addExceptionTrace("Exception", "01-ReturnResult-3", e);
            isNormalQuit = false;
        }
        motherActivity.finish();


    }

    @Override
    public void handleFailedOperations(Activity motherActivity, int delay, String StatusCode, String StatusLabel){
        SkyMessenger.blockToasty();
        CamBasedFaceAuthenticatorNoiselesslyLiveness.process_steps = -1;

        response_StatusCode = StatusCode;
        response_StatusLabel = StatusLabel;
        ResultStatus = -1;
        delayedTime = delay;

        animatorLoadingWave.stopLoadingAnimator();
        animatorProcessing.startProcessingAnimator();
        stopScanBarAnimation();


        JSONObject extractedData = new JSONObject();
        try {
            extractedData.put("StatusCode", StatusCode);
            extractedData.put("StatusLabel", StatusLabel);
            extractedData.put("ResultStatus", ResultStatus);
            extractedData.put("StatusExtraData", getExtraData());

        } catch (Exception e) {
            Trace.addExceptionTrace("Exception", "02-handleVerificationResult", e);
            e.printStackTrace();
        }
        call.SendExtractedData(SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.UserPrams.get("ProductID"), SkyIDSettings.UserPrams.get("ServiceID"), SkyIDSettings.UserPrams.get("GUID"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), extractedData.toString(), null );

    }

    /**
     * Elapsed time is in whole seconds through long division, e.g. 12,345 ms gives 12. An
     * exception part-way keeps the keys already added and returns the partial object.
     */
    public  JSONObject getExtraData() {
        JSONObject extraData = new JSONObject();
        try {
            extraData.put("elapsedTime", (System.currentTimeMillis() - mCamBasedFaceAuthenticator.startTime) / 1000);
            if(GoogleVisionConfigs.configs.get("isFaceDetectorOperational") != null) extraData.put("isFaceDetectorOperational", GoogleVisionConfigs.configs.get("isFaceDetectorOperational"));

            // The step counter is read from CamBasedDocsAnalyzer, not from the liveness class
            // reset elsewhere in this file.
            extraData.put("process_steps", CamBasedDocsAnalyzer.process_steps);
            extraData.put("currentCheck", mCamBasedFaceAuthenticator.currentCheck);
            extraData.put("isCoreLoaded", mCamBasedFaceAuthenticator.isCoreLoaded);
            extraData.put("areEnginesInitilized", mCamBasedFaceAuthenticator.areEnginesInitilized);

        } catch (Exception e) {
            Trace.addExceptionTrace("Exception", "02-handleVerificationResult", e);
            e.printStackTrace();
        }
        return extraData;
    }


    @Override
    public void handleAPITokenValidationResult(boolean result, String response){
        if(result){
            try {
                JSONObject jsonObject = new JSONObject(response);
                String status_label = jsonObject.getString("status_label");
                String status_code = jsonObject.getString("status_code");

                if(status_code.equals("000")){


                    SkyIDSettings.synchronizeSettings(motherActivity,jsonObject.getString("response_data"));
                    JSONObject tokenInfo = new JSONObject(jsonObject.getString("response_data"));

                    String key = tokenInfo.getString("key");
                    loadSkyID(key);

                }
                else {
                    SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("001"),"error", 1, SkyIDSettings.getChannelMessage("001"),0);
                    handleFailedOperations(motherActivity,10000,status_code,status_label);
                }


            } catch (JSONException e) {
                Trace.addExceptionTrace("Exception", "02-handleAPITokenValidationResult", e);
                e.printStackTrace();
            }
        }else{
            SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("002"),"warning", 1, SkyIDSettings.getChannelMessage("002"),0);
            handleFailedOperations(motherActivity,10000,"002",SkyIDSettings.getChannelMessage("002", "eng"));
        }
    }


    @Override
    public void handleAPISkyIDUpgradeResult(boolean result, byte[] data, Map<String, String> headers) {
        if(result && data != null && headers != null &&  headers.get("SkyIDCore-custom-header") != null && headers.get("SkyIDCore-custom-header").equals("000"))
        {

            SkyIDManager.updateSkyIDCore(motherActivity, this, this, result, data, headers);

        }else{

            // A stored core version above zero lets the existing core be loaded instead, if a
            // load waits for the upgrade. SkyIDCoreVersion must be numeric, or parseInt throws.
            if(Integer.parseInt(SkyIDSettings.GlobalSettings.get("SkyIDCoreVersion"))>0){
                SkyIDManager.currentlyUpgrading.set(false);
                if(SkyIDManager.shouldILoadAfterUpgrade.compareAndSet(true,false))
                    loaderOfSkyFACore.loadDex(SkyIDManager.tempKey);
            }else{
                SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("002"),"warning", 1, SkyIDSettings.getChannelMessage("002"),0);
                handleFailedOperations(motherActivity,10000,"002",SkyIDSettings.getChannelMessage("002", "eng"));
            }
        }
    }


    @Override
    public void handleAPIDataSendingResult(boolean result, String response) {

        Log.d("handleAPIDataSending","response: "+response);

        if(ResultStatus == 1){
            call.sendDataForBilling(SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), SkyIDSettings.UserPrams.get("GUID"), response_StatusCode, new HashMap<String, String>() );
        }else{
            Trace.sendTraces(motherActivity, this);

        }
    }

    @Override
    public void handleAPISkyIDBilling(boolean result, String response) {
        Trace.sendTraces(motherActivity, this);

    }

    /**
     * Bills with the status code held in response_StatusCode; its reply arrives in
     * handleAPISkyIDBilling.
     */
    public void billingAndReturnResults() {

        call.sendDataForBilling(SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), SkyIDSettings.UserPrams.get("GUID"), response_StatusCode, new HashMap<String, String>() );
    }



    @Override
    public void handleAPIServiceResult(boolean result, String response) {


        if(result){
            try {
                JSONObject jsonObject = new JSONObject(response);
                 response_StatusLabel = jsonObject.getString("status_label");
                 response_StatusCode = jsonObject.getString("status_code");
                 response_sky_face_match_decision_code = jsonObject.getString("sky_face_match_decision_code");
                 response_sky_face_match_decision_label = jsonObject.getString("sky_face_match_decision_label");

                sky_face_match_decision_codes_per_document = new HashMap<>();
                sky_face_match_distances_per_document = new HashMap<>();
                sky_face_match_accuracies_per_document = new HashMap<>();
                JSONObject multiple_result = jsonObject.getJSONObject("multi_response_data");
                Iterator<String> iterator = multiple_result.keys();
                while (iterator.hasNext()) {

                    String key = iterator.next();
                    sky_face_match_decision_codes_per_document.put(DocIDs.get(key),multiple_result.getJSONObject(key).getJSONObject("response_data").getString("sky_face_match_decision_code"));
                    sky_face_match_distances_per_document.put(DocIDs.get(key),multiple_result.getJSONObject(key).getJSONObject("response_data").getString("sky_face_match_distance"));
                    sky_face_match_accuracies_per_document.put(DocIDs.get(key),multiple_result.getJSONObject(key).getJSONObject("response_data").getString("sky_face_match_accuracy"));

                }

                billingAndReturnResults();

            } catch (JSONException e) {
                Trace.addExceptionTrace("Exception", "02-handleAPIServiceResult", e);
                ReturnResults("","","","",new HashMap<String, String>(),new HashMap<String, String>(),new HashMap<String, String>(), -1);

            }

        }else{
            SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("995"),"warning", 1, SkyIDSettings.getChannelMessage("995"),0);
            handleFailedOperations(motherActivity,10000,"995",SkyIDSettings.getChannelMessage("995", "eng"));
        }


    }



    @Override
    public void handleAPITraceSendingResult(boolean result, String response) {
        if( !( response_StatusCode.equals("000") ||   response_StatusCode.equals("504"))   ){
            ReturnResults(response_StatusCode,
                    response_StatusLabel,
                    response_sky_face_match_decision_code,
                    response_sky_face_match_decision_label,
                    sky_face_match_decision_codes_per_document,
                    sky_face_match_distances_per_document,
                    sky_face_match_accuracies_per_document,
                    -1
            );
        }else{
            ReturnResults(response_StatusCode,
                    response_StatusLabel,
                    response_sky_face_match_decision_code,
                    response_sky_face_match_decision_label,
                    sky_face_match_decision_codes_per_document,
                    sky_face_match_distances_per_document,
                    sky_face_match_accuracies_per_document,
                    1);
        }
    }


}
