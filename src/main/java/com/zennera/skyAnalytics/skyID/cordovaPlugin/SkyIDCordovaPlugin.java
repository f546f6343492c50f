/*
 * Connects two Cordova actions to Android activities: analyzeDocument starts DocumentAnalyzer and
 * authenticateFace starts FacebasedAuthenticator, each only once the camera permission is held.
 * execute stores the action, its arguments and the callback in fields, so that if a permission
 * request has to run first, onRequestPermissionResult can replay the same action. Each action
 * checks the required keys in the first JSON object of the arguments, copies them and any optional
 * keys into intent extras, and starts the activity for a result. onActivityResult matches both the
 * request code and the stored action, then turns the returned extras into a JSON object passed to
 * success or error. The fields hold a single pending call, and each new execute overwrites them.
 */
package com.zennera.skyAnalytics.skyID.cordovaPlugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.zennera.skyAnalytics.skyID.DocumentAnalyzer;
import com.zennera.skyAnalytics.skyID.FacebasedAuthenticator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyIDCordovaPlugin extends CordovaPlugin {

  private static final String LOG_TAG = "SkyIDCordovaPlugin";

  /**
   * Callback of the latest call. Activity results and permission outcomes are sent here, and
   * onRestoreStateForActivityResult replaces it when the activity is recreated.
   */
  private CallbackContext callbackContext;
  /**
   * Kept with requestArgs so a granted permission can rerun the same action. onActivityResult also
   * checks it, so a result only answers the action that started that activity.
   */
  private String requestAction;
  private JSONArray requestArgs;
  private CordovaPlugin plugin;

  /**
   * Read by both hasPermisssion and the permission request, so adding an entry here makes both
   * actions wait for it too.
   */
  private String[] permissions = {Manifest.permission.CAMERA};

  /**
   * Required keys for analyzeDocument. A missing one fails the call before any activity starts.
   * Each value is read with getString and travels as a string extra.
   */
  private final String[] analyzeDocumentArgsKeys = {"Language", "Country", "ServiceID", "Token"};
  private final String[] analyzeDocumentOptionalArgsKeys = {"UISettings", "ServiceSettings", "GUID"};
  /**
   * DocumentFiles is required here but is turned into a map of string lists instead of being
   * copied as a string.
   */
  private final String[] authenticateFaceArgsKeys = {"Language", "DocumentFiles", "Token"};
  private final String[] authenticateFaceOptionalArgsKeys = {"UISettings", "ServiceSettings", "GUID"};


  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    Log.d(LOG_TAG, "############# ::: " + action);
    this.callbackContext = callbackContext;
    requestAction = action;
    requestArgs = args;
    plugin = this;

    // An unknown action returns false, which Cordova reports as an invalid action. Known actions
    // return true even while the permission request is still pending, and their answer arrives
    // later through the callback.
    if (action.equals("analyzeDocument")) {
      if (!hasPermisssion()) {
        // Request code 0 is not checked when the permission result comes back; requestAction alone
        // decides what is replayed.
        PermissionHelper.requestPermissions(this, 0, permissions);
      } else {
        analyzeDocument(args, callbackContext);
      }
    } else if (action.equals("authenticateFace")) {
      if (!hasPermisssion()) {
        PermissionHelper.requestPermissions(this, 0, permissions);
      } else {
        authenticateFace(args, callbackContext);
      }
    } else {
      return false;
    }
    return true;
  }

  private void analyzeDocument(JSONArray args, CallbackContext callbackContext) {
    // The fields are set again because this method is also entered from onRequestPermissionResult
    // after a grant.
    this.callbackContext = callbackContext;
    requestAction = "analyzeDocument";
    requestArgs = args;
    plugin = this;
    Log.d("analyzeDocument", "Hi Alex, analyzeDocument");
    if (args != null) {

      final Intent intent = new Intent(plugin.cordova.getActivity().getBaseContext(), DocumentAnalyzer.class);
      // RequestCode is the code that onActivityResult matches to analyzeDocument.
      intent.putExtra("requestCode", DocumentAnalyzer.RequestCode);

      try {
        //Validate input arguments
        JSONObject arguments = args.getJSONObject(0);
        // Keys are checked in order, and the first missing key ends the call with "Error ". For
        // example, args [{"Language":"en","Country":"FR"}] fail at ServiceID, and the partly
        // filled intent is dropped.
        for (String key : analyzeDocumentArgsKeys) {
          if (!arguments.has(key)) {
            callbackContext.error("Error ");
            return;
          } else {
            intent.putExtra(key, arguments.getString(key));
          }
        }
        for (String key : analyzeDocumentOptionalArgsKeys) {
          if (arguments.has(key)) {
            intent.putExtra(key, arguments.getString(key));
          }
        }
      } catch (Exception ex) {
        // A JSON error fails the call like a missing key, and no activity starts.
        ex.printStackTrace();
        callbackContext.error("Error ");
        return;
      }
      // The plugin is passed as the receiver, so the activity's result comes back through this
      // plugin's onActivityResult.
      cordova.getThreadPool().execute(() -> plugin.cordova.startActivityForResult(plugin, intent, DocumentAnalyzer.RequestCode));
    } else {
      callbackContext.error("Error ");
    }
  }

  private void authenticateFace(JSONArray args, CallbackContext callbackContext) {
    this.callbackContext = callbackContext;
    requestAction = "authenticateFace";
    requestArgs = args;
    plugin = this;

    if (args != null) {

      final Intent intent = new Intent(plugin.cordova.getActivity().getBaseContext(), FacebasedAuthenticator.class);
      // RequestCode is the code that onActivityResult matches to authenticateFace.
      intent.putExtra("requestCode", FacebasedAuthenticator.RequestCode);

      try {
        //Validate input arguments
        JSONObject arguments = args.getJSONObject(0);
        for (String key : authenticateFaceArgsKeys) {
          if (!arguments.has(key)) {
            callbackContext.error("Error ");
            return;
          } else {
            // The DocumentFiles value, read as text, is parsed as a JSON object whose values are
            // arrays of strings. For example, {"front":["a.jpg","b.jpg"]} becomes a map from front
            // to [a.jpg, b.jpg].
            if (!key.equalsIgnoreCase("DocumentFiles")) {
              intent.putExtra(key, arguments.getString(key));
            } else {
              Map<String, List<String>> files = new HashMap<>();
              JSONObject jsonObject = new JSONObject(arguments.getString(key));
              Iterator<String> stringIterator = jsonObject.keys();
              while (stringIterator.hasNext()) {
                List<String> array = new ArrayList<>();
                String k = stringIterator.next();
                // A value that is not an array makes getJSONArray throw, and the catch below turns
                // this into the error callback.
                JSONArray jsonArray = jsonObject.getJSONArray(k);
                for (int i = 0; i < jsonArray.length(); i++) {
                  array.add(jsonArray.getString(i));
                }
                files.put(k, array);
              }
              // HashMap is Serializable, so the cast selects the Serializable overload of putExtra
              // and the map is stored as one extra.
              intent.putExtra("DocumentFiles", (Serializable) files);
            }
          }
        }
        for (String key : authenticateFaceOptionalArgsKeys) {
          if (arguments.has(key)) {
            intent.putExtra(key, arguments.getString(key));
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        callbackContext.error("Error ");
        return;
      }
      cordova.getThreadPool().execute(() -> plugin.cordova.startActivityForResult(plugin, intent, FacebasedAuthenticator.RequestCode));
    } else {
      callbackContext.error("Error ");
    }
  }

  /**
   * Called when the activity receives a result.
   *
   * @param requestCode The request code originally supplied to startActivityForResult(),
   *                    allowing you to identify who this result came from.
   * @param resultCode  The integer result code returned by the child activity
   *                    through its setResult().
   * @param intent      An Intent, which can return result data to the caller
   *                    (various data can be attached to Intent "extras").
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    Log.d("onActivityResult", "Result1");
    // A cancelled activity may return no intent; its result then carries no extras.
    if (intent == null) intent = new Intent();

    // Both the request code and the stored action must match. A null callbackContext means nothing
    // is sent.
    if (requestCode == DocumentAnalyzer.RequestCode && callbackContext != null && requestAction.equals("analyzeDocument")) {

      // Any result code other than RESULT_OK, such as a cancel, produces an error carrying only
      // GUID, StatusCode and StatusLabel. Extras that are absent come back as null, and
      // JSONObject.put with a null value leaves that key out.
      if (resultCode == DocumentAnalyzer.RESULT_OK) {
        try {
          JSONObject result = new JSONObject();
          result.put("GUID", intent.getStringExtra("GUID"));
          result.put("StatusCode", intent.getStringExtra("StatusCode"));
          result.put("StatusLabel", intent.getStringExtra("StatusLabel"));
          // RequestedFiles and RequestedInformations are passed through as strings, and only on
          // success.
          result.put("RequestedFiles", intent.getStringExtra("RequestedFiles"));
          result.put("RequestedInformations", intent.getStringExtra("RequestedInformations"));
          callbackContext.success(result);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        try {
          JSONObject result = new JSONObject();
          result.put("GUID", intent.getStringExtra("GUID"));
          result.put("StatusCode", intent.getStringExtra("StatusCode"));
          result.put("StatusLabel", intent.getStringExtra("StatusLabel"));
          callbackContext.error(result);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else if (requestCode == FacebasedAuthenticator.RequestCode && callbackContext != null && requestAction.equals("authenticateFace")) {

      if (resultCode == FacebasedAuthenticator.RESULT_OK) {
        try {
          JSONObject result = new JSONObject();
          result.put("GUID", intent.getStringExtra("GUID"));
          result.put("StatusCode", intent.getStringExtra("StatusCode"));
          result.put("StatusLabel", intent.getStringExtra("StatusLabel"));
          result.put("SelfieFile", intent.getStringExtra("SelfieFile"));
          result.put("sky_face_match_decision_code", intent.getStringExtra("sky_face_match_decision_code"));
          result.put("sky_face_match_decision_label", intent.getStringExtra("sky_face_match_decision_label"));
          // The three per-document maps arrive as serializable extras and are wrapped in
          // JSONObjects that keep the map's keys.
          result.put("sky_face_match_decision_codes_per_document", new JSONObject((Map) intent.getSerializableExtra("sky_face_match_decision_codes_per_document")));
          result.put("sky_face_match_distances_per_document", new JSONObject((Map) intent.getSerializableExtra("sky_face_match_distances_per_document")));
          result.put("sky_face_match_accuracies_per_document", new JSONObject((Map) intent.getSerializableExtra("sky_face_match_accuracies_per_document")));
          callbackContext.success(result);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        try {
          JSONObject result = new JSONObject();
          result.put("GUID", intent.getStringExtra("GUID"));
          result.put("StatusCode", intent.getStringExtra("StatusCode"));
          result.put("StatusLabel", intent.getStringExtra("StatusLabel"));
          callbackContext.error(result);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else {
      JSONObject result = new JSONObject();
      try {
        result.put("GUID", "#");
        result.put("StatusCode", "-1");
        result.put("StatusLabel", "-1");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns true only when every entry in permissions is held. With the single camera entry, this
   * is a camera check.
   */
  @Override
  public boolean hasPermisssion() {
    for (String p : permissions) {
      if (!PermissionHelper.hasPermission(this, p)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Called with the outcome of the permission request; resumes the pending action
   * when every permission was granted.
   *
   * @param requestCode The request code passed to the permission request.
   * @param permissions The permissions list that have been requested.
   * @param grantResults The permission grant results
   */
  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions,
                                        int[] grantResults) throws JSONException
  {
    // One denied permission ends the call with ILLEGAL_ACCESS_EXCEPTION and drops the pending
    // action. An empty grantResults array passes this loop and leads to the replay below.
    for(int r:grantResults)
    {
      if(r == PackageManager.PERMISSION_DENIED)
      {
        Log.d(LOG_TAG, "Permission Denied!");
        PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
        callbackContext.sendPluginResult(result);
        return;
      }
    }

    // Replays the stored action with its stored arguments. Any other value of requestAction does
    // nothing.
    switch(requestAction)
    {
      case "analyzeDocument":
        analyzeDocument(requestArgs, callbackContext);
        break;
      case "authenticateFace":
        authenticateFace(requestArgs, callbackContext);
        break;
    }
  }

  /**
   * Restore the callback context after the activity was recreated.
   *
   * @param state           The saved state.
   * @param callbackContext The callback context to report results to.
   */
  @Override
  public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
    // Only the callback is restored here. requestAction and requestArgs keep whatever values this
    // instance already holds.
    this.callbackContext = callbackContext;
  }
}
