/*
 * Sends one billing record as a multipart POST through Volley and reports the outcome on the main
 * thread. doInBackground resolves the billing endpoint from SkyIDSettings and gets a request queue
 * from HttpsTrustManager. Android then runs onPostExecute on the main thread, which encrypts the
 * API key, builds a MultipartRequestForBilling from the constructor's values and enqueues it. The
 * success or error listener then posts a boolean and a string to the APIResultHandler.
 */
package com.zennera.skyAnalytics.skyID.skyNet.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.zennera.skyAnalytics.skyID.skyNet.APICalls;
import com.zennera.skyAnalytics.skyID.skyNet.HttpsTrustManager;
import com.zennera.skyAnalytics.skyID.skyNet.tools.interceptors.RequestInterceptor;
import com.zennera.skyAnalytics.skyID.skySecure.AESBasicEncryptor;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

import java.util.Map;

public class AsyncTaskForBilling extends AsyncTask<String,Void, Object> {
    Context context;
    APICalls.APIResultHandler mResultHandler;

    private String GUID;
    private String Token;
    private String app_id;
    private String device_id;
    private String status_code;
    String api_url;

    Map<String, String> Files;

    /**
     * api_url and queue are set only by doInBackground and stay null until it has run;
     * onPostExecute reads both, so it depends on that step coming first.
     */
    RequestQueue queue;

    public AsyncTaskForBilling(Context context , APICalls.APIResultHandler resultHandler, String Token,String app_id, String device_id , String GUID ,String status_code ,Map<String,String> files) {
        this.context=context;
        this.GUID=GUID;
        this.Token=Token;
        this.app_id=app_id;
        this.device_id=device_id;
        this.status_code=status_code;
        this.Files=files;
        this.mResultHandler=resultHandler;
    }

    // Method to handle the response or error by dispatching it to the main thread
    private void handleAPIResponse(final boolean isSuccessful, final String response) {
        // Posting to the main looper keeps the handler call on the UI thread whatever thread
        // invokes this method; with a null handler the result is dropped.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mResultHandler != null) {
                Log.d("handleAPISkyIDBilling", "request_response: " + response);
                mResultHandler.handleAPISkyIDBilling(isSuccessful, response);
            }
        });
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public Object doInBackground(String... strings) {
        api_url = SkyIDSettings.getAPI_URLForBilling();
        queue = HttpsTrustManager.getRequestQueue(context , api_url);
        return null;
    }

    @Override
    public void onPostExecute(Object o) {
        String encrypted_key = "";
        try {
            // If key lookup or encryption throws, the exception is swallowed and the request still
            // goes out with encrypted_key at its initial value.
            encrypted_key = AESBasicEncryptor.encrypt(context,AESBasicEncryptor.getKey(context), RequestInterceptor.getAPIKey(context,api_url));
        } catch (Exception e) {}

        Request<String> multipartRequest = new MultipartRequestForBilling(api_url, encrypted_key, Token,app_id,device_id, GUID,status_code,Files, response -> {
            // Call API listener when the request succeeds
            handleAPIResponse(true, response);
            Log.d("skyID.skyNet", "SuccessfulResponse :: " + api_url +"  Response :: "+ response);
        }, error -> {
            // Handle error during the request
            error.printStackTrace();
            // A failure reports false with an empty string, so the handler gets no error detail;
            // only the stack trace and this log line record it.
            handleAPIResponse(false, "");
            Log.d("skyID.skyNet", "FailedResponse :: " + api_url);
        });

        // Set retry policy
        multipartRequest.setRetryPolicy(new RetryPolicy() {
            // These three overrides allow a single attempt with a 50,000 ms timeout: a retry count
            // of 0 and a retry method that rethrows make Volley stop at the first timeout or error
            // and call the error listener.
            @Override
            public int getCurrentTimeout() { return 50000; }
            @Override
            public int getCurrentRetryCount() { return 0; }
            @Override
            public void retry(VolleyError error) throws VolleyError { throw error; }
        });

        // Disable caching
        multipartRequest.setShouldCache(false);

        // Add the request to the queue
        queue.add(multipartRequest);
        // Enqueueing returns at once; the network call runs on Volley's threads, so the outcome
        // arrives later through the listeners.
        Log.d("skyID.skyNet", "Request :: " + api_url);
    }
}
