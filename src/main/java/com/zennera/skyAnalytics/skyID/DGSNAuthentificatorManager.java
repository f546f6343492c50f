package com.zennera.skyAnalytics.skyID;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

import java.io.IOException;
import java.net.URISyntaxException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DGSNAuthentificatorManager extends AppCompatActivity {
  /**
   * Guards onPostExecute so only the first finished UserInfoAsyncTask of this activity broadcasts
   * and finishes. A second success redirect still starts a request, but its result is dropped.
   */
  private boolean hasReceivedResponse = false;
  /**
   * Read on each resume by checkAndFinishActivity; volatile makes a write from any thread visible
   * to the main thread.
   */
  private volatile boolean shouldFinishActivity = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview);

    // Set by ApiCallTask.openWebView when it starts this activity.
    String url = getIntent().getStringExtra("url");

    WebView webView = findViewById(R.id.webview);
    webView.getSettings().setJavaScriptEnabled(true);
    // Without a client, the WebView would hand links to other apps, and none of the URL checks in
    // shouldOverrideUrlLoading would run.
    webView.setWebViewClient(new MyWebViewClient());
    webView.loadUrl(url);
  }

  public void onNextPressed( String state) {

    String userInfosUrl =   SkyIDSettings.serverRootUrl + "/userInfos";
    if(!SkyIDSettings.serverRootUrl.startsWith("https://"))
    {
      String urlNew = SkyIDSettings.serverRootUrl.replace("http://", "https://");
      userInfosUrl = urlNew + "/userInfos";
    }
    Log.d("MyWebViewClient", "userInfosUrl: " + userInfosUrl);
    new UserInfoAsyncTask(userInfosUrl,state, "FR", "ANDROID", "1254522","125452").execute();

  }

  /**
   * Does not call super. The flow is reported as a failure with status 109 and this activity
   * finishes itself, which makes DGSNAuthenticator's receiver finish the waiting screen too.
   */
  @Override
  public void onBackPressed() {
    Intent resultIntent = new Intent("com.zennera.skyAnalytics.skyID.ON_BACK_PRESSED");
    resultIntent.putExtra("StatusCode", "109");
    resultIntent.putExtra("StatusLabel", "ON_BACK_PRESSED");
    resultIntent.putExtra("authFailureMessage", "Authentication Failure Detected due to Back Press");
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);

    finish();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Ends the activity here whenever shouldFinishActivity has been set.
    checkAndFinishActivity();
  }


  /**
   * An inner class, so it can call finish, startActivity and onNextPressed of the enclosing
   * activity; the outer class can still use its private constructor.
   */
  public class MyWebViewClient extends WebViewClient {
    private int urlAppearanceCount = 0;
    final String targetUrlPattern = "https://auth-pp.dgsn.gov.ma/api/authenticator/external/transaction/wait";
    String timeOutSteps = SkyIDSettings.timeOutSteps;

    private MyWebViewClient() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Log.d("LOAD_URL", url);
      Log.d("MyWebViewClient", "shouldOverrideUrlLoading: " + url);
      String newURL = checkUrl(url);
      // A non-empty rewrite is loaded in place of this URL, and every later check is skipped for
      // it.
      if(!newURL.isEmpty()){
        view.loadUrl(newURL);
        return true;
      }

      // The state is everything after the first "state=", so
      // ".../successful_sngin_kyc?state=abc&x=1" gives "abc&x=1".
      if (url.toLowerCase().contains("/successful_sngin_kyc?state=")) {
        String state = url.substring(url.indexOf("state=") + 6);
        Log.d("MyWebViewClient", "shouldOverrideUrlLoading NEW URL state: " + state);
        onNextPressed(state);
        return true;
      }
      else if (url.contains("failed_sngin_kyc?error=")) {
        Log.d("MyWebViewClient", "authFailure: " + url);
        Intent resultIntent = new Intent("com.zennera.skyAnalytics.skyID.AUTH_FAILURE");
        resultIntent.putExtra("authFailureMessage", "Authentication Failure Detected");
        LocalBroadcastManager.getInstance(DGSNAuthentificatorManager.this).sendBroadcast(resultIntent);
        finish();
        return true;
      }
      else if(url.startsWith("intent://"))
      {
        try
        {
          // Parses the link into an Intent; one that names no target package is left for the
          // WebView to load.
          Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME );
          if( intent.getPackage() == null)
            return false;
          // With the BROWSABLE category and with component and selector cleared, the link can only
          // reach activities that accept browsable intents, never a specific component it names.
          intent.addCategory(Intent.CATEGORY_BROWSABLE);
          intent.setComponent(null);
          intent.setSelector(null);

          try {
            startActivity(intent);
            Log.d("MyWebViewClient", "Intent started successfully");
          } catch (Exception startException) {
            Log.d("MyWebViewClient", "Exception caught in startActivity: " + startException.getMessage());
            // Target app missing: open its store page, falling back to the web store
            try {
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ma.gov.dgsn.eid")));
            } catch (ActivityNotFoundException notFoundException) {
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ma.gov.dgsn.eid")));
            }
          }
          return true;
        }
        catch (URISyntaxException e)
        {
          e.printStackTrace();
        }
      }
      else if (url.contains("errorCode=access_denied")) {
        Log.d("MyWebViewClient", "Access denied: " + url);
        Intent resultIntent = new Intent("com.zennera.skyAnalytics.skyID.ACCESS_DENIED");
        resultIntent.putExtra("accessDeniedMessage", "Access Denied");
        LocalBroadcastManager.getInstance(DGSNAuthentificatorManager.this).sendBroadcast(resultIntent);
        finish();
        return true;
      }
      return false;
    }
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      Log.d("MyWebViewClient", "Intercepted URL: " + request.getUrl().toString());
      // super returns null here, so the WebView fetches every resource itself; this override only
      // logs.
      return super.shouldInterceptRequest(view, request);
    }
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
      Log.d("MyWebViewClient", "doUpdateVisitedHistory URL: " + url);
      super.doUpdateVisitedHistory(view, url, isReload);
    }
    public String checkUrl(String url) {
      Log.d("MyWebViewClient", "URL contains zennera or staging: " + url);
      String newUrl = SkyIDSettings.newUrl;
      String patternUrl = SkyIDSettings.patternUrl;
      String serverRootUrl = SkyIDSettings.serverRootUrl;

      if (newUrl.isEmpty() || patternUrl.isEmpty()) {
        return "";
      }

      if (url.toLowerCase().startsWith(patternUrl.toLowerCase())) {
        Log.d("MyWebViewClient", "URL matches base URL: " + url);

        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        String scope = uri.getQueryParameter("scope");
        String state = uri.getQueryParameter("state");

        // Check if required parameters are present
        if (code != null && scope != null && state != null) {
          Log.d("MyWebViewClient", "URL contains code, scope, and state parameters.");
          String validURL = newUrl + "?code=" + code + "&scope=" + scope + "&state=" + state;
          Log.d("MyWebViewClient", "New URL: " + validURL);
          return validURL;
        }
      }

      return "";
    }
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);
      // Load errors are only logged: no broadcast is sent and nothing finishes, so the waiting
      // screen stays open.
      Log.e("WebViewError", "Error loading page " + request.getUrl() + ": " + error.getDescription());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
      super.onReceivedHttpError(view, request, errorResponse);
      // HTTP error statuses such as 404 are handled the same way: logged only.
      Log.e("WebViewHttpError", "HTTP error loading page " + request.getUrl() + ": " + errorResponse.getStatusCode());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      if (url.toLowerCase().contains("/ok?state=")) {
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      if (url.toLowerCase().contains("/ok?state=")) {
      }
    }
  }

  /**
   * An inner class, so onPostExecute can broadcast through the activity and finish it.
   */
  public class UserInfoAsyncTask extends AsyncTask<Void, Void, String> {
    private final String url;
    private final String state;
    private final String language;
    private final String systemInfo;
    private final String systemVersion;
    private final String appVersion;

    public UserInfoAsyncTask(String url, String state, String language, String systemInfo, String systemVersion, String appVersion) {
      this.url = url;
      this.state = state;
      this.language = language;
      this.systemInfo = systemInfo;
      this.systemVersion = systemVersion;
      this.appVersion = appVersion;
    }

    @Override
    public String doInBackground(Void... voids) {
      OkHttpClient client = new OkHttpClient();
      MediaType mediaType = MediaType.parse("application/json");

      // The body sent is
      // {"requestData":{"state":…},"referenceData":{"language":…,"systemInfo":…,"systemVersion":…,"appVersion":…}},
      // and each call creates a new OkHttpClient.
      JSONObject requestData = new JSONObject();
      try {
        requestData.put("state", state);

        JSONObject referenceData = new JSONObject();
        referenceData.put("language", language);
        referenceData.put("systemInfo", systemInfo);
        referenceData.put("systemVersion", systemVersion);
        referenceData.put("appVersion", appVersion);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("requestData", requestData);
        jsonObject.put("referenceData", referenceData);

        RequestBody body = RequestBody.create(mediaType, jsonObject.toString());
        Request request = new Request.Builder()
          .url(url)
          .post(body)
          .addHeader("Content-Type", "application/json")
          .build();
        // This blocking call is allowed because doInBackground runs off the main thread.
        Response response = client.newCall(request).execute();
        // Each outcome becomes a plain string: a status message for a non-2xx reply, the
        // responseData object as JSON text, a fixed message when that key is missing or not an
        // object, or "Error: " plus the message for a non-JSON body or I/O failure.
        if (!response.isSuccessful()) {
          return "Server returned HTTP response code: " + response.code();
        }
        String responseBodyString = response.body().string();
        JSONObject responseBody = new JSONObject(responseBodyString);
        JSONObject responseData = responseBody.optJSONObject("responseData");
        return responseData != null ? responseData.toString() : "No responseData found";
      } catch (JSONException | IOException e) {
        e.printStackTrace();
        return "Error: " + e.getMessage();
      }
    }

    @Override
    public void onPostExecute(String result) {
      // Every outcome, failures included, is sent as API_RESPONSE, so DGSNAuthenticator handles an
      // error string the same way as a result.
      if (!hasReceivedResponse) {
        hasReceivedResponse = true;
        Log.d("MyWebViewClient", "API Response: " + result);

        Intent resultIntent = new Intent("com.zennera.skyAnalytics.skyID.API_RESPONSE");
        resultIntent.putExtra("apiResponse", result);
        LocalBroadcastManager.getInstance(DGSNAuthentificatorManager.this).sendBroadcast(resultIntent);
        finish();
      }
    }
  }

  private void checkAndFinishActivity() {
    if (shouldFinishActivity) {
      finish();
    }
  }
}
