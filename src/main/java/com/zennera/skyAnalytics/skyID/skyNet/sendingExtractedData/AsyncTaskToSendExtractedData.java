/*
 * Sends OCR results and captured image files to the extracted-data endpoint as one multipart POST.
 * doInBackground resolves the endpoint URL and obtains a request queue. onPostExecute runs after
 * it, so both fields are set by then; it builds the encrypted API key, wraps everything in a
 * MultipartRequestForSendingExtractedData and enqueues it. Success and failure both go through
 * handleAPIResponse, which logs the elapsed time and forwards the outcome to the caller's result
 * handler on the main thread.
 */
package com.zennera.skyAnalytics.skyID.skyNet.sendingExtractedData;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.zennera.skyAnalytics.skyID.skyNet.APICalls;
import com.zennera.skyAnalytics.skyID.skyNet.HttpsTrustManager;
import com.zennera.skyAnalytics.skyID.skyNet.tools.interceptors.RequestInterceptor;
import com.zennera.skyAnalytics.skyID.skySecure.AESBasicEncryptor;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

import java.util.Map;

public class AsyncTaskToSendExtractedData extends AsyncTask<String, Void, Object> {

    Context context;
    APICalls.APIResultHandler mResultHandler;
    String api_url;
    private String Token;
    private String OCRResult;
    private String GUID;
    private String service_id;
    private String product_id;
    private String app_id;
    private String device_id;
    RequestQueue queue;
    /**
     * Wall-clock milliseconds taken just after the request is enqueued; handleAPIResponse
     * subtracts it to log the round-trip time.
     */
    Long time;
    /**
     * Maps file roles such as DocumentFrontSideFile to local file paths and is passed unchanged to
     * the request builder.
     */
    Map<String, String> NeededFiles;


    public AsyncTaskToSendExtractedData(Context context, APICalls.APIResultHandler mResultHandler, String token,
                                        String product_id, String service_id, String guid, String app_id, String device_id, String OCRResult
            , Map<String, String> NeededFiles) {
        this.context = context;
        this.GUID = guid;
        this.Token = token;
        this.OCRResult = OCRResult;
        this.service_id = service_id;
        this.product_id = product_id;
        this.app_id = app_id;
        this.device_id = device_id;
        this.NeededFiles = NeededFiles;
        this.mResultHandler = mResultHandler;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public Object doInBackground(String... params) {

        // URL and queue are resolved here, off the main thread; onPostExecute reads both fields
        // and needs them set.
        api_url = SkyIDSettings.getAPI_URLToSendExtractedData();
        Log.d("NetWorkings", "API URL for sending extracted data: " + api_url);
        queue = HttpsTrustManager.getRequestQueue(context, api_url);

        return null;
    }

    @Override
    public void onPostExecute(Object result) {

        // Stays empty if key encryption throws, so the request is still sent, with an empty key.
        String APIKey = "";
        try {
            APIKey = AESBasicEncryptor.encrypt(context, AESBasicEncryptor.getKey(context),
                    RequestInterceptor.getAPIKey(context, api_url));
        } catch (Exception e) {
        }

        MultipartRequestForSendingExtractedData multipartRequest = new MultipartRequestForSendingExtractedData(
                api_url, APIKey, Token, product_id, service_id, GUID, app_id, device_id, OCRResult,
                NeededFiles,
                response -> {

                    handleAPIResponse(true, response);
                    Log.d("skyID.skyNet", "SuccessfulResponse :: " + api_url + "  Response :: " + response);
                },
                error -> {
                    error.printStackTrace();
                    // A failure reports an empty message; the error details only reach the stack
                    // trace.
                    handleAPIResponse(false,"");
                    Log.d("skyID.skyNet", "FailedResponse :: " + api_url);
                });

        // Single attempt: 120-second timeout, zero retries and a backoff multiplier of zero.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 0.0F));
        multipartRequest.setShouldCache(false);

        queue.add(multipartRequest);

        time = System.currentTimeMillis();
        Log.d("skyID.skyNet", "AsyncTaskToSendExtractedData - Request :: " + api_url);
    }

    private void handleAPIResponse(boolean isSuccessfulRequest, String message) {

        Log.d("skyID.skyNet", "AsyncTaskToSendExtractedData - Response :: " + message + "   Time :" + (System.currentTimeMillis() - time));

        // Posting to the main looper runs the callback on the UI thread whichever thread delivered
        // the response; with a null handler the result is dropped.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mResultHandler != null) {
                mResultHandler.handleAPIDataSendingResult(isSuccessfulRequest, message);
            }
        });
    }

}
