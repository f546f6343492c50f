/*
 * Hosts the waiting screen of a sign-in flow. On creation it shows a progress bar, starts
 * ApiCallTask, and listens for six local broadcast actions, most of which
 * DGSNAuthentificatorManager sends. ApiCallTask builds the start URL from SkyIDSettings and opens
 * that WebView activity; when the text does not start with "http", it broadcasts the text itself
 * as an API_RESPONSE. The first broadcast received is handled, and hasProcessedBroadcast then
 * blocks every later one. Each handler logs its extra and finishes the activity; the timeout
 * handler finishes it only while activityActive is true.
 */
package com.zennera.skyAnalytics.skyID;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

public class DGSNAuthenticator extends AppCompatActivity {

  private static final String TAG = "DGSNAuthenticator";
  private ProgressBar progressBar;
  private BroadcastReceiver receiver;
  /**
   * True from onStart or onResume until onPause or onStop. Only finishActivitySafely reads it, so
   * a timeout broadcast that arrives while the activity is paused or stopped does not finish it.
   */
  private boolean activityActive = false;
  /**
   * Set after the first broadcast whichever handler ran, and never reset, so each handler's guard
   * lets only one broadcast per activity instance take effect.
   */
  private boolean hasProcessedBroadcast = false;

  /**
   * Hides the inherited Activity.RESULT_OK, which is -1; code that names RESULT_OK through this
   * class gets 1.
   */
  public static final int RESULT_OK = 1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dgsn_authentificator);
    progressBar = findViewById(R.id.progressBar_dgsn_verify);
    progressBar.setVisibility(View.VISIBLE);
    // Start the API call task
    new ApiCallTask(this).execute();

    // Initialize the broadcast receiver
    initReceiver();
  }

  /**
   * Registering after the task has started is still in time: onPostExecute runs on the main thread
   * only after onCreate returns, so the task cannot broadcast before the receiver is in place. The
   * null check keeps a second call from registering a second receiver.
   */
  private void initReceiver() {
    if (receiver == null) {
      receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          // Only the six actions added to the filter below reach here, and each has a case. The
          // flag after the switch is set even when the handler's guard skipped its work.
          switch (action) {
            case "com.zennera.skyAnalytics.skyID.API_RESPONSE":
              handleApiResponse(intent);
              break;
            case "com.zennera.skyAnalytics.skyID.AUTH_FAILURE":
              handleAuthFailure(intent);
              break;
            case "com.zennera.skyAnalytics.skyID.TIME_OUT_EXIT":
              handleTimeOutExit(intent);
              break;
            case "com.zennera.skyAnalytics.skyID.ON_BACK_PRESSED":
              handleBackPressed(intent);
              break;
            case "com.zennera.skyAnalytics.skyID.ACCESS_DENIED":
              handleAccessDenied(intent);
              break;
            case "com.zennera.skyAnalytics.skyID.HTTP_ERROR_ACCESS_DENIED":
              handleHttpErrorAccessDenied(intent);
              break;
          }
          hasProcessedBroadcast = true;
        }
      };

      IntentFilter filter = new IntentFilter();
      filter.addAction("com.zennera.skyAnalytics.skyID.API_RESPONSE");
      filter.addAction("com.zennera.skyAnalytics.skyID.AUTH_FAILURE");
      filter.addAction("com.zennera.skyAnalytics.skyID.TIME_OUT_EXIT");
      filter.addAction("com.zennera.skyAnalytics.skyID.ON_BACK_PRESSED");
      filter.addAction("com.zennera.skyAnalytics.skyID.ACCESS_DENIED");
      filter.addAction("com.zennera.skyAnalytics.skyID.HTTP_ERROR_ACCESS_DENIED");

      // Local broadcasts stay inside this app's process and are delivered on the main thread, so
      // the handlers can touch the progress bar directly.
      LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }
  }

  private void handleHttpErrorAccessDenied(Intent intent) {
    if (!hasProcessedBroadcast) {
      String accessDeniedIntent = intent.getStringExtra("httpaccessDeniedIntent");
      Log.d(TAG, "Received http access denied action: " + accessDeniedIntent);
      progressBar.setVisibility(View.GONE);
      finish();
    }
  }

  private void handleAccessDenied(Intent intent) {
    if (!hasProcessedBroadcast) {
      String accessDeniedMessage = intent.getStringExtra("accessDeniedMessage");
      Log.d(TAG, "Received access denied action: " + accessDeniedMessage);
      progressBar.setVisibility(View.GONE);
      finish();
    }
  }

  /**
   * Reads the three extras that DGSNAuthentificatorManager.onBackPressed puts on its broadcast:
   * StatusCode "109", StatusLabel and authFailureMessage.
   */
  private void handleBackPressed(Intent intent) {
    if (!hasProcessedBroadcast) {
      String StatusCode = intent.getStringExtra("StatusCode");
      String StatusLabel = intent.getStringExtra("StatusLabel");
      String authFailureMessage = intent.getStringExtra("authFailureMessage");
      Log.d(TAG, "Received back pressed data: StatusCode=" + StatusCode + ", StatusLabel=" + StatusLabel + ", authFailureMessage=" + authFailureMessage);
      progressBar.setVisibility(View.GONE);
      finish();
    }
  }

  private void handleAuthFailure(Intent intent) {
    if (!hasProcessedBroadcast) {
      String authFailureMessage = intent.getStringExtra("authFailureMessage");
      Log.d(TAG, "Received authentication failure: " + authFailureMessage);
      progressBar.setVisibility(View.GONE);
      finish();
    }
  }

  /**
   * Runs both for the userInfos result and for ApiCallTask's own fallback broadcast. The
   * apiResponse extra is only logged here before the activity ends.
   */
  private void handleApiResponse(Intent intent) {
    if (!hasProcessedBroadcast) {
      String apiResponse = intent.getStringExtra("apiResponse");
      Log.d(TAG, "Received API response: " + apiResponse);
      progressBar.setVisibility(View.GONE);
      finish();
    }
  }

  /**
   * Unlike the other handlers, leaves the progress bar visible and finishes only through
   * finishActivitySafely, so the activityActive check applies.
   */
  private void handleTimeOutExit(Intent intent) {
    if (!hasProcessedBroadcast) {
      String timeOutMessage = intent.getStringExtra("timeOutMessage");
      Log.d(TAG, "Received timeout exit: " + timeOutMessage);
      // Safely finish the activity from the main thread
      finishActivitySafely();
    }
  }

  /**
   * Local broadcasts already arrive on the main thread, so runOnUiThread runs finish at once. If
   * activityActive is false, nothing is scheduled and the activity stays open.
   */
  private void finishActivitySafely() {
    if (activityActive) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          finish();
        }
      });
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    activityActive = true;
  }

  @Override
  public void onStop() {
    super.onStop();
    activityActive = false;
  }

  @Override
  public void onDestroy() {
    // Unregistering before super.onDestroy keeps later broadcasts from reaching this instance's
    // handlers. Clearing the field makes a repeated call do nothing.
    if (receiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
      receiver = null;
    }
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    activityActive = true;
  }

  @Override
  public void onPause() {
    super.onPause();
    activityActive = false;
  }

  /**
   * Static, so it holds only the Context passed in and no implicit reference to an outer instance.
   */
  public static class ApiCallTask extends AsyncTask<Void, Void, String> {
    private final Context context;

    public ApiCallTask(Context context) {
      this.context = context;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    public String doInBackground(Void... voids) {
      String apiUrl = SkyIDSettings.serverRootUrl + "/initiate_sngin_kyc?customer_id=" + SkyIDSettings.UserPrams.get("CustomerID");
      return apiUrl;
    }

    @Override
    public void onPostExecute(String result) {
      if (result.startsWith("http")) {
        openWebView(result);
      } else {
        Intent resultIntent = new Intent("com.zennera.skyAnalytics.skyID.API_RESPONSE");
        resultIntent.putExtra("apiResponse", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
        cancel(true);
      }
    }

    private void openWebView(String url) {
      Intent intent = new Intent(context, DGSNAuthentificatorManager.class);
      intent.putExtra("url", url);
      // Starts the activity only when the context is an Activity. With any other context the URL
      // is dropped and nothing is broadcast, so the progress screen keeps waiting.
      if (context instanceof Activity) {
        ((Activity) context).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            context.startActivity(intent);
          }
        });
      }
    }
  }
}
