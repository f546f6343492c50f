/*
 * Sends selfie and document images for multiple face matching as one multipart POST and reports
 * the outcome on the main thread. doInBackground resolves the endpoint through
 * SkyIDSettings.getMultipleMatchingAPI and gets a request queue from HttpsTrustManager.
 * onPostExecute then encrypts the API key, builds a MultipartRequestForMultipleFaceMatching from
 * the two file maps and enqueues it. The APIServiceResultHandler receives a success flag together
 * with either the response body or the error's text.
 */
package com.zennera.skyAnalytics.skyID.skyNet.faceMatching.multiple;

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

import java.util.List;
import java.util.Map;

public class AsyncTaskToRequestMultipleFaceMatching extends AsyncTask<String,Void, Object> {
    Context context;
    APICalls.APIServiceResultHandler mResultHandler;

    private String GUID;
    private String Token;
    private String app_id;
    private String device_id;
    String api_url;

    /**
     * Each DocumentFiles key maps to a list of image paths and each SelfieFacesFiles key to a
     * single path; both maps are passed to the request builder, which sets the part names and
     * removes duplicates.
     */
    Map<String, List<String>> DocumentFiles;
    Map<String, String> SelfieFacesFiles;

    RequestQueue queue;

    public AsyncTaskToRequestMultipleFaceMatching(Context context , APICalls.APIServiceResultHandler resultHandler, String Token, String app_id, String device_id, String GUID , Map<String, List<String>> DocumentFiles , Map<String, String> SelfieFacesFiles) {
        this.context=context;
        this.GUID=GUID;
        this.Token=Token;
        this.DocumentFiles = DocumentFiles;
        this.SelfieFacesFiles = SelfieFacesFiles;
        this.mResultHandler=resultHandler;
        this.app_id=app_id;
        this.device_id=device_id;
    }

    // Method to handle the response or error by dispatching it to the main thread
    private void handleAPIResponse(final boolean isSuccessful, final String response) {
        // Posting to the main looper keeps the handler call on the UI thread; if no handler is
        // set, the result is dropped.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Check if the listener is not null before notifying it
            if (mResultHandler != null) {
                mResultHandler.handleAPIServiceResult(isSuccessful, response);
            }
        });
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public Object doInBackground(String... strings) {
        api_url = SkyIDSettings.getMultipleMatchingAPI();
        // Runs on a background thread; api_url and queue stay null until this finishes, and
        // onPostExecute reads both.
        queue = HttpsTrustManager.getRequestQueue(context , api_url);

        return null;
    }

    @Override
    public void onPostExecute(Object o) {
        String encrypted_key = "";
        try {
            // If this throws, the exception is swallowed and the request is sent with
            // encrypted_key at its initial value.
            encrypted_key = AESBasicEncryptor.encrypt(context,AESBasicEncryptor.getKey(context), RequestInterceptor.getAPIKey(context,api_url));
        } catch (Exception e) {}

        Request<String> multipartRequest = new MultipartRequestForMultipleFaceMatching(api_url, encrypted_key, Token,app_id, device_id, GUID , DocumentFiles , SelfieFacesFiles, response -> {
            // Call API listener when the request succeeds
            handleAPIResponse(true, response);
            Log.d("skyID.skyNet", "SuccessfulResponse :: " + api_url);
        }, error -> {
            // Handle error during the request
            error.printStackTrace();
            // A success passes the response body, while a failure passes the VolleyError's
            // toString text, so the handler gets a short description of the error.
            handleAPIResponse(false, error.toString());
            Log.d("skyID.skyNet", "FailedResponse :: " + api_url);
        });

        // Set retry policy
        multipartRequest.setRetryPolicy(new RetryPolicy() {
            // This gives one attempt only: a 50,000 ms timeout, a retry count of 0 and a retry
            // method that rethrows make Volley stop at the first timeout or error and call the
            // error listener.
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
        Log.d("skyID.skyNet", "Request :: " + api_url);
    }
}
