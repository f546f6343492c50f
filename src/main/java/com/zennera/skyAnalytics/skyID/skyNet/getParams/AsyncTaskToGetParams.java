/*
 * Validates a token through a Volley request that runs in two steps. doInBackground reads the
 * token-validation URL from SkyIDSettings and gets a request queue for it. onPostExecute, which
 * runs after that step, encrypts an API key and builds a MultipartRequestForParamsRequesting
 * carrying the token, timestamp, app id and device id. It then logs the request details and
 * enqueues it. Both outcomes reach the handler's handleAPITokenValidationResult on the main
 * thread, so onPostExecute depends on api_url and queue having been set first.
 */
package com.zennera.skyAnalytics.skyID.skyNet.getParams;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.zennera.skyAnalytics.skyID.skyNet.APICalls;
import com.zennera.skyAnalytics.skyID.skyNet.HttpsTrustManager;
import com.zennera.skyAnalytics.skyID.skyNet.tools.interceptors.RequestInterceptor;
import com.zennera.skyAnalytics.skyID.skySecure.AESBasicEncryptor;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

public class AsyncTaskToGetParams extends AsyncTask<String, Void, Object> {

    private static final String TAG = "skyID.skyNet";

    Context context;
    RequestQueue queue;
    private String url;
    private String Token;
    private String timeStamp;
    private String app_id;
    private String device_id;
    APICalls.APIResultHandler mResultHandler;
    String api_url;


    public AsyncTaskToGetParams(Context context, APICalls.APIResultHandler mResultHandler, String url, String token, String timeStamp, String app_id, String device_id) {
        this.context = context;
        this.url = url;
        this.Token = token;
        this.timeStamp = timeStamp;
        this.app_id = app_id;
        this.device_id = device_id;
        this.mResultHandler = mResultHandler;

    }

    /**
     * Posting to the main looper makes the handler callback run on the UI thread whatever thread
     * the listener fired on. If no handler was given, the result is only logged.
     */
    private void handleAPIResponse(final boolean successful, final String response) {
        Log.d(TAG, "Response :: " + response);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            if (mResultHandler != null) {
                mResultHandler.handleAPITokenValidationResult(successful, response);
            }
        });
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public Object doInBackground(String... params) {
        // api_url and queue are stored in fields because onPostExecute reads them, and AsyncTask
        // calls it only after this method returns.
        api_url = SkyIDSettings.getAPI_URLToValidateToken();

        queue = HttpsTrustManager.getRequestQueue(context, api_url);

        return null;
    }

    @Override
    public void onPostExecute(Object o) {

        // If key lookup or encryption throws, the exception is swallowed and the request still
        // goes out with an empty string as its key.
        String encrypted = "";
        try {
            encrypted = AESBasicEncryptor.encrypt(context, AESBasicEncryptor.getKey(context), RequestInterceptor.getAPIKey(context, api_url));
        } catch (Exception e) {

        }


        // The success path hands the raw response body to handleAPIResponse, while the failure
        // path below passes error.toString() with the flag set to false.
        MultipartRequestForParamsRequesting multipartRequestForGetParams = new MultipartRequestForParamsRequesting(api_url, encrypted, Token, timeStamp, app_id, device_id, response -> {
            Log.d("ResponseDebug", "Full Response: " + response);
            Log.d(TAG, "SuccessfulResponse :: " + response);
            handleAPIResponse(true, response);
            Log.d(TAG, "SuccessfulResponse :: " + api_url);
        }, error -> {
            // Log the error details
            Log.e("ResponseDebug", "Error Type: " + error.getClass().getSimpleName());
            Log.e("ResponseDebug", "Error Message: " + error.getMessage());

            // If it's a NetworkError or ServerError, there might be response data
            if (error.networkResponse != null) {
                // Log the status code
                Log.e("ResponseDebug", "Error Status Code: " + error.networkResponse.statusCode);

                // Log the response content
                Log.e("ResponseDebug", "Error Response: " + new String(error.networkResponse.data));

                // Log the headers
                Log.e("ResponseDebug", "Error Headers: " + error.networkResponse.headers);
            }

            error.printStackTrace();
            Log.d(TAG, "FailedResponse :: " + api_url + "   " + error.getLocalizedMessage());
            handleAPIResponse(false, error.toString());
        });

        // Debug request
        Log.d("RequestDebug", "API URL: " + api_url);
        // getHeaders is declared to throw AuthFailureError, so logging it needs this catch even
        // though it only prints debug output.
        try {
            Log.d("RequestDebug", "Request Headers: " + multipartRequestForGetParams.getHeaders());
            Log.d("RequestDebug", "Request ContentType: " + multipartRequestForGetParams.getBodyContentType());
        } catch (AuthFailureError e) {
            Log.e("RequestDebug", "Error getting request details: " + e.getMessage());
        }



        // Each attempt starts with a 50000 ms timeout and uses Volley's default retry count.
        // DefaultRetryPolicy grows the timeout by the backoff multiplier on each retry.
        multipartRequestForGetParams.setRetryPolicy(new DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // With caching off, Volley neither serves this request from its cache nor stores the
        // reply.
        multipartRequestForGetParams.setShouldCache(false);
        queue.add(multipartRequestForGetParams);
        Log.d(TAG, "Request :: " + api_url);

    }
}
