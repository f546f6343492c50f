/*
 * Calls the SkyID upgrade endpoint with a multipart POST and hands the outcome, response bytes and
 * response headers to the caller's result handler. doInBackground resolves the endpoint URL and
 * request queue; onPostExecute runs afterwards. It builds the encrypted API key, creates the
 * request with a 50-second no-retry policy and enqueues it. Both listeners go through
 * handleAPIResponse, which delivers on the main thread.
 */
package com.zennera.skyAnalytics.skyID.skyNet.upgradeSkyID;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.zennera.skyAnalytics.skyID.skyNet.APICalls;
import com.zennera.skyAnalytics.skyID.skyNet.HttpsTrustManager;
import com.zennera.skyAnalytics.skyID.skyNet.tools.interceptors.RequestInterceptor;
import com.zennera.skyAnalytics.skyID.skySecure.AESBasicEncryptor;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

import java.util.HashMap;
import java.util.Map;

public class AsyncTaskToUpgradeSkyID extends AsyncTask<String, Void, Object> {

    Context context;
    String api_url;
    APICalls.APIResultHandler mResultHandler;
    private String Token;
    private String timeStamp;
    private String url;
    private String app_id;
    private String device_id;
    RequestQueue queue;
    /**
     * Kept in a field so the success listener can read the response headers of this same request
     * once it completes.
     */
    MultipartRequestForSkyIDUpgrading multipartRequest;


    public AsyncTaskToUpgradeSkyID(Context context, APICalls.APIResultHandler mResultHandler, String url, String token,
                                   String timeStamp, String app_id, String device_id) {
        this.context = context;
        this.url = url;
        this.Token = token;
        this.timeStamp = timeStamp;
        this.app_id = app_id;
        this.device_id = device_id;
        this.mResultHandler = mResultHandler;
    }

    @Override
    public Object doInBackground(String... params) {


        api_url = SkyIDSettings.getAPI_URLToUpgradeSkyID();
        queue = HttpsTrustManager.getRequestQueue(context, api_url);

        return null;
    }


    @Override
    public void onPostExecute(Object result) {

        // Left empty if encryption throws; the request is still sent.
        String APIKey = "";
        try {
            APIKey = AESBasicEncryptor.encrypt(context, AESBasicEncryptor.getKey(context),
                    RequestInterceptor.getAPIKey(context, api_url));
        } catch (Exception e) {
        }

        multipartRequest = new MultipartRequestForSkyIDUpgrading(
                api_url, APIKey, Token, timeStamp, app_id, device_id,
                response -> {

                    // The response arrives as raw bytes and is passed on undecoded, together with
                    // the headers the request captured.
                    handleAPIResponse(true, response, multipartRequest.getResponseHeaders());
                    Log.d("skyID.skyNet", "SuccessfulResponse :: " + api_url + "  ResponseHeaders  :: " + multipartRequest.getResponseHeaders());
                },
                error -> {
                    error.printStackTrace();
                    // On failure the handler gets the error's text as bytes and an empty header
                    // map in place of server headers.
                    handleAPIResponse(false, error.toString().getBytes(), new HashMap<>());
                    Log.d("skyID.skyNet", "FailedResponse :: " + api_url);
                });

        // 50-second timeout with no retries: retry rethrows the error at once, so the first
        // failure goes straight to the error listener.
        multipartRequest.setRetryPolicy(new RetryPolicy() {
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
        multipartRequest.setShouldCache(false);

        queue.add(multipartRequest);

        Log.d("skyID.skyNet", "Request :: " + api_url);
    }

    @Override
    public void onPreExecute() {
    }

    private void handleAPIResponse(boolean isSuccessfulRequest, byte[] message, Map<String, String> ResponseHeaders) {

        // Posted to the main looper so the handler runs on the UI thread; nothing happens when no
        // handler was given.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mResultHandler != null) {
                mResultHandler.handleAPISkyIDUpgradeResult(isSuccessfulRequest, message, ResponseHeaders);
            }
        });
    }
}
