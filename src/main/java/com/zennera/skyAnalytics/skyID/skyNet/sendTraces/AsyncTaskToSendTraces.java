/*
 * Uploads trace data and files using the same two steps as the token task. The background step
 * resolves the trace URL and its request queue. The post-execute step encrypts an API key, builds
 * a MultipartRequestForTracing and enqueues it with a no-retry policy. The caller's
 * handleAPITraceSendingResult gets only a success flag and an empty string; the response body is
 * only logged.
 */
package com.zennera.skyAnalytics.skyID.skyNet.sendTraces;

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

public class AsyncTaskToSendTraces extends AsyncTask<String, Void, Object> {

    private static final String TAG = "skyID.skyNet";

    Context context;
    RequestQueue queue;
    private String data;
    /**
     * Maps multipart part names to file paths. The request adds a part only for paths that exist
     * on disk.
     */
    Map<String, String> Files;
    APICalls.APIResultHandler mResultHandler;
    String api_url;


    public AsyncTaskToSendTraces(Context context, APICalls.APIResultHandler mResultHandler, String data, Map<String, String> Files) {
        this.context = context;
        this.data = data;

        this.Files = Files;
        this.mResultHandler = mResultHandler;

    }

    /**
     * Always receives an empty response string, so handlers can rely only on the boolean.
     */
    private void handleAPIResponse(final boolean successful, final String response) {

        new Handler(Looper.getMainLooper()).post(() -> {
            if (mResultHandler != null) {
                mResultHandler.handleAPITraceSendingResult(successful, response);
            }
        });
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public Object doInBackground(String... params) {
        api_url = SkyIDSettings.getAPI_URLToSendTraces();

        queue = HttpsTrustManager.getRequestQueue(context, api_url);

        return null;
    }

    @Override
    public void onPostExecute(Object o) {

        // A failure while getting or encrypting the key is ignored, and the empty string is sent
        // instead.
        String encrypted = "";
        try {
            encrypted = AESBasicEncryptor.encrypt(context, AESBasicEncryptor.getKey(context), RequestInterceptor.getAPIKey(context, api_url));
        } catch (Exception e) {

        }
        Request<String> multipartRequestForTracing = new MultipartRequestForTracing(api_url, encrypted, data, Files, response -> {
            // The caller is told of success before the body is logged, and the body is never
            // passed on.
            handleAPIResponse(true, "");
            Log.d(TAG, "SuccessfulResponse :: " + api_url + "  Response :: " + response);
        }, error -> {
            error.printStackTrace();
            handleAPIResponse(false, "");
            Log.d(TAG, "FailedResponse :: " + api_url);

        });

        // The timeout is fixed at 50000 ms, and retry rethrows the error. So the first timeout or
        // failure goes straight to the error listener without another attempt.
        multipartRequestForTracing.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError { throw error; }
        });
        multipartRequestForTracing.setShouldCache(false);
        // queue was set in doInBackground, which AsyncTask finishes before calling this method.
        queue.add(multipartRequestForTracing);
        Log.d(TAG, "Request :: " + api_url);

    }
}
