/*
 * Collects trace records in a shared static map keyed by creation time in milliseconds. It then
 * serializes them, with device configs as an option, and sends them through APICalls together with
 * camera frames saved as images. Records come from addTrace, addExceptionTrace or addBatchTrace.
 * The send methods refresh DeviceConfigs first, and the five-argument form can clear the map
 * afterwards via init, which also resets a "tracesSent" preference flag.
 */
package com.zennera.skyAnalytics.skyID.skyEye.traces;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.zennera.skyAnalytics.skyID.skyEye.DeviceConfigs;
import com.zennera.skyAnalytics.skyID.skyNet.APICalls;
import com.zennera.skyAnalytics.skyID.skyServices.CamBasedDocsAnalyzer;
import com.zennera.skyAnalytics.skyID.skyServices.CamBasedFaceAuthenticatorNoiselesslyLiveness;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;
import com.zennera.skyAnalytics.skyID.utils.ImageJUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Trace implements APICalls.APIResultHandler{

    /**
     * Keys come from System.currentTimeMillis at insertion. getTraces copies the map into a
     * TreeMap so the output runs from oldest to newest.
     */
    public static Map<Long,JSONObject> Traces = new HashMap<>();

    public static boolean isTimeOutTracesSent = false;

    public static String CRITICAL_TRACE="CRITICAL_TRACE";
    public static String WARNING_TRACE="WARNING_TRACE";
    public static String ERROR_TRACE="ERROR_TRACE";
    public static String INFO_TRACE="INFO_TRACE";
    public static String DEBUG_TRACE="DEBUG_TRACE";


    /**
     * Swaps in an empty trace map and writes tracesSent=false synchronously with commit. The
     * preferences file is named after the app's package and opened in multi-process mode.
     */
    public static void init(Context context){

        Traces= new HashMap<>();
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName(),Context.MODE_MULTI_PROCESS);
        sp.edit().putBoolean("tracesSent",false).commit();
    }


    public static void addTrace(String Type,String traceID,String header, String body){

        JSONObject traceObj=new JSONObject();
        try {

            traceObj.put("Type",Type);
            // TimeStamp and the map key come from separate currentTimeMillis calls, so they can
            // differ by a millisecond.
            traceObj.put("TimeStamp",System.currentTimeMillis());
            traceObj.put("TraceID",traceID);
            traceObj.put("header",header);
            traceObj.put("body",body);
            traceObj.put("footer","");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Traces.put(System.currentTimeMillis(),traceObj);
        Log.d("Trace" ,"Trace :: " + new Gson().toJson(traceObj));
    }

    public static void addExceptionTrace(String Type,String traceID, Exception exception){

        JSONObject traceObj=new JSONObject();

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The full stack trace is printed into the StringWriter and becomes the body. Header and
        // footer come from getMessage and getLocalizedMessage, and either may be null.
        exception.printStackTrace(pw);

        try {

            traceObj.put("Type",Type);
            traceObj.put("TimeStamp",System.currentTimeMillis());
            traceObj.put("TraceID",traceID);
            traceObj.put("header",exception.getMessage());
            traceObj.put("body",sw.toString());
            traceObj.put("footer",exception.getLocalizedMessage());

            Log.d("AddExceptionTrace", "traceID : " + traceID + " -- Header :" + exception.getMessage());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Traces.put(System.currentTimeMillis(),traceObj);
    }

    /**
     * Null or empty batches are ignored. An entry whose key is already present overwrites the
     * existing record.
     */
    public static void addBatchTrace(Map<Long,JSONObject> batchTraces){
        if(batchTraces !=null && batchTraces.size()>0)
            Traces.putAll(batchTraces);
    }

    /**
     * An Activity is a Context, so this call with two booleans resolves to the four-argument
     * overload. It sends device configs and files and does not clear traces.
     */
    public static void sendTraces(Activity callActivityPtr, APICalls.APIResultHandler apiResultHandlerPtr){
        DeviceConfigs.UpdateDeviceConfigs(callActivityPtr);
        sendTraces(callActivityPtr,apiResultHandlerPtr,true,true);
    }

    public static void sendTraces(Activity callActivityPtr,APICalls.APIResultHandler apiResultHandlerPtr, boolean sendDeviceConfigs, boolean resetTraces, boolean sendFiles) {
        DeviceConfigs.UpdateDeviceConfigs(callActivityPtr);
        sendTraces(callActivityPtr,apiResultHandlerPtr, sendDeviceConfigs, sendFiles);

        // Clearing runs only after SendTraces has been handed the payload, because getTraces
        // already built it synchronously from the records as they stood.
        if (resetTraces) {
            Trace.init(callActivityPtr);
        }
    }


    public static void sendTraces(Context applicationContext, APICalls.APIResultHandler apiResultHandlerPtr, boolean sendDeviceConfigs, boolean sendFiles) {

        APICalls apiCalls = new APICalls(applicationContext, apiResultHandlerPtr);
        // getTraces and getFiles both run here on the calling thread, before APICalls receives
        // their results.
        apiCalls.SendTraces(getTraces(sendDeviceConfigs), getFiles());

    }

    public static String getTraces(boolean sendDeviceConfigs)
    {
        Map<String,String> tracesMap = new HashMap<>();
        try {
            // Any exception while serializing is printed, and the map keeps only the entries put
            // before the failure.
            tracesMap.put("traces",new Gson().toJson(new TreeMap<>(Traces)));
            if(sendDeviceConfigs) {
                tracesMap.put("deviceConfigs", new Gson().toJson(DeviceConfigs.DeviceConfigs));
            } else {
                tracesMap.put("deviceConfigs", "{}");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Map.toString yields "{traces=..., deviceConfigs=...}" in HashMap order. The regex then
        // strips every forward slash and backslash from the whole string, including those inside
        // values.
        return tracesMap.toString().replaceAll("[/\\\\]", "");
    }

    public static Map<String, String> getFiles()
    {
        Map<String,String> filesMap =new HashMap<>();
        // ProductID "01" selects the document analyzer's frames, and any other value selects the
        // face liveness frames. The ProductID entry must exist, because get would return null and
        // the equals call would throw.
        if (SkyIDSettings.UserPrams.get("ProductID").equals("01")) {
            for(Map.Entry<String,byte[]> FrameMap :  CamBasedDocsAnalyzer.FramesForTraces.entrySet()){
                // Each raw YUV frame is saved with its source's final width and height under its
                // own key. The map holds the save call's result for each key.
                filesMap.put(FrameMap.getKey(), ImageJUtils.SaveYUVInAppDirectory(FrameMap.getValue(), CamBasedDocsAnalyzer.final_Width, CamBasedDocsAnalyzer.final_Height, FrameMap.getKey(),70) );
            }
        } else {
            for(Map.Entry<String,byte[]> FrameMap :  CamBasedFaceAuthenticatorNoiselesslyLiveness.FramesForTraces.entrySet()){
                filesMap.put(FrameMap.getKey(), ImageJUtils.SaveYUVInAppDirectory(FrameMap.getValue(), CamBasedFaceAuthenticatorNoiselesslyLiveness.final_Width, CamBasedFaceAuthenticatorNoiselesslyLiveness.final_Height, FrameMap.getKey(),70) );
            }
        }
        return filesMap;
    }

}
