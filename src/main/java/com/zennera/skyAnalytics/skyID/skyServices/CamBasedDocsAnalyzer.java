/*
 * Camera view that scans an identity document frame by frame, handing the analysis to an analyzer
 * object reached by reflection through LoaderOfSkyDACore. setSettings loads that object and arms
 * the step machine. Each onPreviewFrame call then fixes frame size and orientation, runs the step
 * held in process_steps, and re-registers itself for the next frame. The analyzer's StatusIndice
 * picks what is drawn and which ResultHandler callback fires, from tracking through the
 * front-to-back flip to the final result, after which step 404 halts analysis. The step, frame
 * size and stored trace frames are static, so all instances share them.
 */
package com.zennera.skyAnalytics.skyID.skyServices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Log;

import com.zennera.skyAnalytics.camera.Cam.CameraView;
import com.zennera.skyAnalytics.skyID.ExtraTools.derivativeData.CAM;
import com.zennera.skyAnalytics.skyID.skyEye.configs.GoogleVisionConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skyHMI.messages.SkyMessenger;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.BeepManager;
import com.zennera.skyAnalytics.skyID.skySecure.LoaderOfSkyDACore;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;
import com.zennera.skyAnalytics.skyID.utils.DisplayUtils;
import com.zennera.skyAnalytics.skyID.utils.ImageJUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CamBasedDocsAnalyzer extends CameraView{

    public String OCREngine , faceDetectionEngine ;
    private final boolean isLocalDev ;
    private Context context ;
    public boolean isTextRecognizerOperational , isFaceDetectorOperational;
    private Activity motherActivity;

    /**
     * Values in use: -1 until setSettings succeeds, 0 while waiting for engines, 1 while
     * analyzing, 2 to only clear drawings, and 404 after the final result. onPreviewFrame has no
     * case for -1 or 404, so frames in those steps are not analyzed.
     */
    public static int process_steps = -1 ;
    ResultHandler resultHandler ;
    /**
     * Last status from the analyzer: 0 and 1 redraw tracking overlays, 2 marks the front side
     * done, and 3 carries the final result.
     */
    public int StatusIndice = -1 ;

    Map<String, Object> UIElements ;
    Map<String, Rect> UIRects ;
    List<PointF> UIPoints ;
    /**
     * Frame size after portrait rotation, passed to the analyzer and used as the divisor of the
     * overlay scale factors.
     */
    public static int final_Width ,final_Height ;
    Camera.Size previewSize ;
    Camera.Parameters parameters ;
    CAM derivativeDataCAM ;

    public Long startTime = 0L;
    public boolean isCoreLoaded = false;
    ProgressDialog progressDialog ;

    public boolean areEnginesInitilized = false ;
    public boolean  frontSide = true ;

    int REQUEST_CODE = 12546 ;
    /**
     * Counts status-0 frames since the last status 1; reaching max_to_be_red calls
     * ChangeScanState(false).
     */
    int count_to_be_red = 0 ;
    int max_to_be_red  = 3 ;

    /**
     * Each flag lets its step-0 timeout action fire only once per instance.
     */
    boolean linkCanApears = true ;
    boolean MsgCanBeShown = true ;

    Map<String, Object> FinalResult ;
    Map<String, Bitmap> BitmapsOfNeededFiles ;
    String NeededInformations ;
    Map<String,String> NeededFiles ;
    Set<String> InvalidChecks ;
    Set<String> processingModes ;

    BeepManager beepManager ;
    long FrameProcessingTime = 0 ;

    /**
     * Latest raw frames kept for traces, keyed by the ProductID user parameter written twice plus
     * a _Front or _Back suffix.
     */
    public static Map<String, byte[]> FramesForTraces ;

    /**
     * Resets the static step to -1 and recreates the static frame map, so a new analyzer discards
     * state left by a previous one; no frame is analyzed until setSettings succeeds.
     */
    public CamBasedDocsAnalyzer(Context context , Activity motherActivity,ResultHandler resultHandler){
        super(context, true, true, true);
        isLocalDev = false ;
        this.context = context ;
        this.motherActivity = motherActivity ;
        this.resultHandler = resultHandler;
        progressDialog = new ProgressDialog(getContext());
        setFramingRectDims(0.9f, 1.55f, 0.8f, 1.65f);
        process_steps = -1 ;
        NeededFiles = new HashMap<>() ;
        InvalidChecks = new HashSet<>() ;
        processingModes = new HashSet<>() ;
        beepManager = new BeepManager(context,500,100,750) ;
        FramesForTraces = new HashMap<>() ;
    }


    /**
     * Must run before any frame can be analyzed: it loads the analyzer, records startTime for the
     * step-0 timers, and reads engine status and names by reflection. Only a fully successful run
     * sets process_steps to 0. Any exception is traced and leaves the step at -1, although
     * isCoreLoaded is already true by then.
     */
    public void setSettings(String serviceID){
        try {
            isCoreLoaded = true;
            startTime = System.currentTimeMillis();
            LoaderOfSkyDACore.createInstance(motherActivity, serviceID);
             isTextRecognizerOperational = (boolean) LoaderOfSkyDACore.isTextRecognizerOperationalMethod.invoke(LoaderOfSkyDACore.skyDocUnivAnalyzerObject);
             isFaceDetectorOperational = (boolean) LoaderOfSkyDACore.isFaceDetectorOperationalMethod.invoke(LoaderOfSkyDACore.skyDocUnivAnalyzerObject);
             OCREngine = (String) LoaderOfSkyDACore.getOCREngineMethod.invoke(LoaderOfSkyDACore.skyDocUnivAnalyzerObject);
             faceDetectionEngine = (String) LoaderOfSkyDACore.getFaceDetectionEngineMethod.invoke(LoaderOfSkyDACore.skyDocUnivAnalyzerObject);
             // Flags are stored as the strings true or false in the shared GoogleVisionConfigs
             // map.
             GoogleVisionConfigs.configs.put("isTextRecognizerOperational",""+isTextRecognizerOperational);
             GoogleVisionConfigs.configs.put("isFaceDetectorOperational", ""+isFaceDetectorOperational);
            areEnginesInitilized = true;


            process_steps = 0 ;


        }catch (Exception e){
            e.printStackTrace();
            Trace.addExceptionTrace("Exception" ,"LoaderOfSkyDACore", e);
            areEnginesInitilized = false;
        }
    }

    public void changeSettings(){
        // Colors arrive as strings for Color.parseColor, which throws IllegalArgumentException on
        // an unknown format; a missing key leaves the current color untouched.
        if (SkyIDSettings.ChannelSettings.get("main_colors_bounder_corners")!= null){
            setBorderColor(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_bounder_corners")));
        }

        // The text and face colors are applied together, and only when both are set.
        if (SkyIDSettings.ChannelSettings.get("main_colors_face_landmarks")!=null && SkyIDSettings.ChannelSettings.get("main_colors_extracted_infos")!=null){
            setColorsOfExtractedInfosandFace(Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_extracted_infos")), Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_face_landmarks")));
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Once the final result is out (step 404), the size is no longer recomputed.
        if (process_steps != 404) {
            parameters = camera.getParameters();
            previewSize = parameters.getPreviewSize();
            int pw = previewSize.width;
            int ph = previewSize.height;
            if (DisplayUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
                // A rotation count of 1 or 3 swaps the axes, so a 1280x720 preview becomes
                // 720x1280. The data is rotated in every portrait case, even when the count is 0
                // or 2.
                int count = getRotationCount();
                if (count == 1 || count == 3) {
                    ph = pw;
                    pw = previewSize.height;
                }
                data = getRotatedData(data, camera);
            }
            final_Width = pw;
            final_Height = ph;
        }

        // Overwrites the front entry on every frame until status 2, so it ends up holding the last
        // front-side frame.
        if (this.StatusIndice !=2 && frontSide && process_steps != 404 ){
                FramesForTraces.put(SkyIDSettings.UserPrams.get("ProductID") +"_"+ SkyIDSettings.UserPrams.get("ProductID") +"_Front",data);
        }


        switch (process_steps) {
            case 0 :
                // Analysis starts only when both engines report operational. Until then, each
                // frame re-runs initEngines and re-reads both flags, while the timers below
                // measure from startTime.
                if (isTextRecognizerOperational && isFaceDetectorOperational) {
                    resultHandler.startOCRProcessingUI();

                    process_steps = 1;
                } else {
                    /**
                     * Implementing Links
                     */
                    if ((System.currentTimeMillis()-this.startTime)/1000>90 && linkCanApears){
                        // Elapsed seconds use integer division, so this check first passes at 91
                        // s; it then opens a troubleshooting page and shows channel message 996,
                        // once.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sdk-docs.example/README.md#troubleshooting"));
                        this.motherActivity.startActivity(browserIntent);
                        SkyMessenger.communicateMessage(this.motherActivity,SkyIDSettings.getChannelMessage("996"),"warning",1,SkyIDSettings.getChannelMessage("996"),0);
                        linkCanApears = false ;
                    }

                    if ((System.currentTimeMillis()-this.startTime)/1000>30 && MsgCanBeShown){
                        // After 30 s of waiting, channel message 997 is shown once.
                        SkyMessenger.communicateMessage(this.motherActivity,SkyIDSettings.getChannelMessage("997"),"info",1,SkyIDSettings.getChannelMessage("997"),0);
                        MsgCanBeShown = false ;
                    }

                    try {
                        LoaderOfSkyDACore.initEnginesMethod.invoke(LoaderOfSkyDACore.skyDocUnivAnalyzerObject, "");
                         isTextRecognizerOperational = (boolean) LoaderOfSkyDACore.isTextRecognizerOperationalMethod.invoke(LoaderOfSkyDACore.skyDocUnivAnalyzerObject);
                         isFaceDetectorOperational = (boolean) LoaderOfSkyDACore.isFaceDetectorOperationalMethod.invoke(LoaderOfSkyDACore.skyDocUnivAnalyzerObject);
                    } catch (Exception e) {
                        // A failed re-init is only printed; the step stays 0 and the next frame
                        // tries again.
                        e.printStackTrace();
                    }
                }
                break;

            case 1:
                try {
                    long startFT = System.currentTimeMillis();
                    // The analyzer gets the possibly rotated frame, its final size and the preview
                    // format, and returns a map whose keys drive the rest of this step.
                    FinalResult = (Map<String, Object>) LoaderOfSkyDACore.AnalyzeMethod.invoke(LoaderOfSkyDACore.skyDocUnivAnalyzerObject, data, final_Width, final_Height, parameters.getPreviewFormat());
                    FrameProcessingTime = System.currentTimeMillis() - startFT ;
                    Log.d("FrameProcessingTime",""+FrameProcessingTime);
                } catch (Exception e) {
                    e.printStackTrace();
                    Trace.addExceptionTrace("Exception" ,"01S-onPreviewFrame-Analyze", e);
                    // A failed analysis skips this frame; control still reaches the callback
                    // re-registration at the end.
                    break;
                }

                try {
                    // Core traces are optional, and any error while adding them is ignored.
                    if(FinalResult.get("CoreTraces") != null)
                        Trace.addBatchTrace((Map<Long, JSONObject>) FinalResult.get("CoreTraces"));
                }catch (Exception e){

                }

                if (FinalResult.get("message") != null ){
                    communicateMessage((Map<String, String>) FinalResult.get("message"));
                }

                // The cast unboxes, so the result must hold StatusIndice as an Integer; a missing
                // value throws NullPointerException.
                StatusIndice = (int) FinalResult.get("StatusIndice");
                // User parameters are refreshed from the launching intent on every analyzed frame.
                // ServiceID is the extra plus the lowercased Country, so X with FR gives Xfr.
                SkyIDSettings.UserPrams.put("Token",motherActivity.getIntent().getExtras().getString("Token"));
                SkyIDSettings.UserPrams.put("Language",motherActivity.getIntent().getExtras().getString("Language"));
                SkyIDSettings.UserPrams.put("Country",motherActivity.getIntent().getExtras().getString("Country"));
                SkyIDSettings.UserPrams.put("ServiceID",motherActivity.getIntent().getExtras().getString("ServiceID")+SkyIDSettings.UserPrams.get("Country").toLowerCase());


                switch (StatusIndice) {
                    case 0:
                        count_to_be_red++;

                        // Status 0 clears the overlay before redrawing whatever elements the
                        // analyzer sent.
                        motherActivity.runOnUiThread(()-> deleteDraws());

                        if (count_to_be_red >= max_to_be_red) {
                            resultHandler.ChangeScanState(false);
                        }

                        try {
                            // Empty defaults mean a result without UIElements, Rects or Points
                            // draws nothing, rather than reusing the previous frame's shapes.
                            UIRects = new HashMap<>();
                            UIPoints = new ArrayList<>();
                            if (FinalResult.get("UIElements") != null) {
                                UIElements = (Map<String, Object>) FinalResult.get("UIElements");
                                if (UIElements.get("Rects") != null) {
                                    UIRects = (Map<String, Rect>) UIElements.get("Rects");

                                }
                                if (UIElements.get("Points") != null) {
                                    UIPoints = (List<PointF>) UIElements.get("Points");
                                }
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The scale factors map frame coordinates to view pixels; a
                        // 1080-pixel-wide view over a 720-wide frame gives 1.5. The lambda reads
                        // the UIRects and UIPoints fields when it runs on the UI thread, so a
                        // later frame may have replaced them by then.
                        motherActivity.runOnUiThread(()-> drawTrackingRectsANDPoints(UIRects, UIPoints, (float)getWidth()/final_Width, (float)getHeight()/final_Height));

                        break;
                    case 1:
                        // Status 1 expects UIElements with Rects and Points; it turns scanning on
                        // and resets the status-0 count.
                        UIElements = (Map<String, Object>) FinalResult.get("UIElements");

                        UIRects = (Map<String, Rect>) UIElements.get("Rects");

                        UIPoints = (List<PointF>) UIElements.get("Points");

                        motherActivity.runOnUiThread(()-> drawTrackingRectsANDPoints(UIRects, UIPoints, (float)getWidth()/final_Width, (float)getHeight()/final_Height));
                        resultHandler.ChangeScanState(true);
                        count_to_be_red = 0;

                        break;
                    case 2:
                        // The frame on which the front side completes is saved under the _Back
                        // key.
                        FramesForTraces.put(SkyIDSettings.UserPrams.get("ProductID") +"_"+ SkyIDSettings.UserPrams.get("ProductID") +"_Back",data);
                        UIElements = (Map<String, Object>) FinalResult.get("UIElements");

                        UIRects = (Map<String, Rect>) UIElements.get("Rects");

                        UIPoints = (List<PointF>) UIElements.get("Points");

                        motherActivity.runOnUiThread(()-> drawTrackingRectsANDPoints(UIRects, UIPoints, (float)getWidth()/final_Width, (float)getHeight()/final_Height));
                        beepManager.vibrate();

                        // The flip runs the animation, shows the verso prompt, clears the overlay
                        // and turns scanning off. Setting frontSide to false stops front-frame
                        // storage.
                        resultHandler.DoFlipAnimation();
                        SkyMessenger.communicateMessage(context,SkyIDSettings.getServiceMessage("01_verso"),"info",1,SkyIDSettings.getServiceMessage("01_verso"),0);
                        motherActivity.runOnUiThread(()-> drawTrackingRectsANDPoints(new HashMap<String, Rect>(), new ArrayList<>(), (float)getWidth()/final_Width, (float)getHeight()/final_Height));
                        resultHandler.ChangeScanState(false);
                        frontSide = false;

                        break;
                    case 3:
                        UIElements = (Map<String, Object>) FinalResult.get("UIElements");

                        UIRects = (Map<String, Rect>) UIElements.get("Rects");

                        UIPoints = (List<PointF>) UIElements.get("Points");

                        motherActivity.runOnUiThread(()-> drawTrackingRectsANDPoints(UIRects, UIPoints, (float)getWidth()/final_Width, (float)getHeight()/final_Height));
                        resultHandler.ChangeScanState(true);

                        // Status 3 collects the extracted text and files. A null InvalidChecks
                        // becomes an empty set, and a null or empty processingModes becomes just
                        // OCR, so the handler receives no null sets.
                        NeededInformations = (String) FinalResult.get("NeededInformations");
                        BitmapsOfNeededFiles = (Map<String, Bitmap>) FinalResult.get("BitmapsOfNeededFiles");
                        NeededFiles = ImageJUtils.Bitmap2Files(BitmapsOfNeededFiles);


                        InvalidChecks = (Set<String>) FinalResult.get("InvalidChecks");
                        processingModes = (Set<String>) FinalResult.get("processingModes");

                        if (InvalidChecks == null){
                            InvalidChecks = new HashSet<>() ;
                        }

                        if (processingModes == null || processingModes.isEmpty()){
                            processingModes = new HashSet<>(Arrays.asList("OCR")) ;
                        }

                        beepManager.vibrate();
                        beepManager.beep();

                        motherActivity.runOnUiThread(()-> drawTrackingRectsANDPoints(new HashMap<String, Rect>(), new ArrayList<>(), (float)getWidth()/final_Width, (float)getHeight()/final_Height));
                        SkyMessenger.communicateMessage(context,"#","info",1,"",0);
                        Log.d("NeededInformations",this.NeededInformations);
                        Log.d("BitmapsOfNeededFiles",this.BitmapsOfNeededFiles.keySet().toString());
                        if (InvalidChecks!= null)
                            Log.d("InvalidChecks",InvalidChecks.toString());
                        if (processingModes!= null)
                            Log.d("processingModes" , processingModes.toString());

                        derivativeDataCAM = new CAM(motherActivity);
                        // CAM.addCityCode rewrites the text before it is handed over.
                        NeededInformations = derivativeDataCAM.addCityCode(NeededInformations);
                        String action_type = SkyIDSettings.UserPrams.get("ServiceID");

                        resultHandler.handleOCRResult(NeededInformations,NeededFiles,InvalidChecks,processingModes,(String) FinalResult.get("TimeOutExitReason"));
                        // Setting step 404 after the handler call stops further analysis, size
                        // updates and front-frame storage.
                        process_steps = 404 ;
                        break ;
                }
                break;
            case 2 :
                // Step 2 analyzes nothing and only clears the overlay.
                motherActivity.runOnUiThread(()-> deleteDraws());
                break ;
        }

        try {
            // Registers for exactly one more frame. This runs after every path, including step
            // 404, so callbacks keep arriving. Any error here is ignored.
            camera.setOneShotPreviewCallback(this);
        }catch (Exception e){

        }


    }

    private void communicateMessage(Map<String, String> message){
        // Forwards the analyzer's message map field by field; missing keys become null arguments.
        SkyMessenger.communicateMessage(context,message.get("txt_message"),message.get("txt_type"),message.get("txt_length"),message.get("voice_message"),message.get("voice_queue_mode"));
    }


    /**
     * Callbacks from onPreviewFrame: startOCRProcessingUI when the engines become ready,
     * ChangeScanState as tracking changes, DoFlipAnimation at status 2, and handleOCRResult with
     * the final data at status 3.
     */
    public interface ResultHandler {
        void handleOCRResult(String txt_extracted , Map<String,String> files , Set<String> InvalidChecks, Set<String> processingModes ,String exit_reason);
        void startOCRProcessingUI() ;
        void DoFlipAnimation() ;
        void ChangeScanState(boolean scanning);
    }


    /**
     * Releases the analyzer's engines if the loader holds an object; failures are only printed.
     */
    public void onDestroy() {
        try{
            if (LoaderOfSkyDACore.skyDocUnivAnalyzerObject!=null){
                LoaderOfSkyDACore.releaseEnginesMethod.invoke(LoaderOfSkyDACore.skyDocUnivAnalyzerObject);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
