/*
 * Exposes identity-check activities to a Capacitor web layer. analyzeDocument and authenticateFace
 * copy call options into an Intent, launch DocumentAnalyzer or FacebasedAuthenticator, and pass
 * the PluginCall to Capacitor with the name of a callback method. When the activity finishes,
 * Capacitor calls that @ActivityCallback method, which turns the result code and extras into a
 * resolved JSObject or a rejection. checkPermissions reports whether every entry of the
 * permissions array is granted.
 */
package com.zennera.skyanalytics.plugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.zennera.skyAnalytics.skyID.DocumentAnalyzer;
import com.zennera.skyAnalytics.skyID.FacebasedAuthenticator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(
        name = "IonicSKY",
        permissions = {
                @Permission(alias = "IonicSKY", strings = {
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_PHONE_STATE
                })
        }
)
public class IonicSKYPlugin extends Plugin {
    // Holds no state, so one instance serves every call.
    private final IonicSKYHelper helper = new IonicSKYHelper();
    // All of these must be granted for checkPermissions to resolve.
    private final String[] permissions = {Manifest.permission.CAMERA,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};

    // token, serviceId, countryCode and language have no defaults, so a missing key produces a
    // null extra; getParametersUrl defaults to "" and cropFaces to true.
    @PluginMethod
    public void analyzeDocument(PluginCall call) {
        String token = call.getString("token");
        String serviceID = call.getString("serviceId");
        String country = call.getString("countryCode");
        String language = call.getString("language");
        String get_parameters_url = call.getString("getParametersUrl", "");
        boolean crop_faces = call.getBoolean("cropFaces", true);

        Intent intent = new Intent(getContext(), DocumentAnalyzer.class);
        intent.putExtra("Token", token);
        intent.putExtra("Language", language);
        intent.putExtra("Country", country);
        intent.putExtra("requestCode", DocumentAnalyzer.RequestCode);
        intent.putExtra("ServiceID", serviceID);

        // Both settings travel as one JSON string extra, for example
        // {"crop_faces":true,"get_parameters_url":""} when neither option is given.
        JSONObject serviceSettings = new JSONObject();
        try {
            serviceSettings.put("crop_faces", crop_faces);
            serviceSettings.put("get_parameters_url", get_parameters_url);
        } catch (Exception e) {
            // The keys are fixed literals, so this only turns the checked JSONException into an
            // unchecked one.
            throw new RuntimeException(e);
        }
        intent.putExtra("ServiceSettings", serviceSettings.toString());

        // The string must match the callback method's name exactly. Capacitor holds the call open
        // until that method runs, so renaming the method without changing this string breaks the
        // call.
        startActivityForResult(call, intent, "analyzeDocumentResult");
    }

    // If the documentsPath array fails to convert, the call is rejected and no activity is
    // launched.
    @PluginMethod
    public void authenticateFace(PluginCall call) {
        String token = call.getString("token");
        String language = call.getString("language");
        List<String> documentPaths = new ArrayList<>();
        try {
            JSArray data = call.getArray("documentsPath");
            documentPaths = this.helper.convertJSArrayToList(data);
        } catch (JSONException e) {
            call.reject("Error parsing JSArray", e);
            return;
        }
        String get_parameters_url = call.getString("getParametersUrl", "");
        boolean crop_faces = call.getBoolean("cropFaces", true);

        Map<String, List<String>> documentsFiles = new HashMap<>();
        // Every supplied path is grouped under the single key doc_1, so the authenticator receives
        // exactly one document entry.
        documentsFiles.put("doc_1", documentPaths);

        Intent intent = new Intent(getContext(), FacebasedAuthenticator.class);
        intent.putExtra("Token", token);
        intent.putExtra("requestCode", FacebasedAuthenticator.RequestCode);
        // The cast selects the Serializable overload of putExtra; HashMap and ArrayList are both
        // Serializable.
        intent.putExtra("DocumentFiles", (Serializable) documentsFiles);
        intent.putExtra("Language", language);

        JSONObject serviceSettings = new JSONObject();
        try {
            serviceSettings.put("crop_faces", crop_faces);
            serviceSettings.put("get_parameters_url", get_parameters_url);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("ServiceSettings", serviceSettings.toString());

        startActivityForResult(call, intent, "authenticateFaceResult");
    }


    // Maps the document activity's outcome onto the pending call; Capacitor may pass a null call,
    // leaving nothing to resolve.
    @ActivityCallback
    private void analyzeDocumentResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }

        // This check comes before the result code, so an activity that ends without a data Intent
        // gets this message even if it was cancelled.
        Intent data = result.getData();
        if (data == null) {
            call.reject("No data returned from SDK activity");
            return;
        }

        // The SDK reports success with 1 and a handled failure with -1
        if (result.getResultCode() == DocumentAnalyzer.RESULT_OK) {
            JSObject response = new JSObject();
            response.put("GUID", data.getStringExtra("GUID"));
            response.put("StatusCode", data.getStringExtra("StatusCode"));
            response.put("StatusLabel", data.getStringExtra("StatusLabel"));
            // Both JSON extras are flattened into nested objects of string values by the helper.
            response.put("RequestedFiles", this.helper.parseRequestedFiles(data.getStringExtra("RequestedFiles")));
            response.put("RequestedInformations", this.helper.parseRequestedInformation(data.getStringExtra("RequestedInformations")));
            call.resolve(response);
        } else if (result.getResultCode() == DocumentAnalyzer.RESULT_Not_OK) {
            JSObject response = new JSObject();
            response.put("StatusCode", data.getStringExtra("StatusCode"));
            response.put("StatusLabel", data.getStringExtra("StatusLabel"));
            call.resolve(response);
        } else {
            // Any other result code, such as a cancel that still returns data, rejects the call.
            call.reject("Activity was cancelled or failed");
        }
    }

    // Mirrors analyzeDocumentResult for the face activity, adding the selfie and match-decision
    // fields on success.
    @ActivityCallback
    private void authenticateFaceResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }

        Intent data = result.getData();
        if (data == null) {
            call.reject("No data returned from SDK activity");
            return;
        }

        // The SDK reports success with 1 and a handled failure with -1
        if (result.getResultCode() == FacebasedAuthenticator.RESULT_OK) {
            JSObject response = new JSObject();
            response.put("GUID", data.getStringExtra("GUID"));
            response.put("StatusCode", data.getStringExtra("StatusCode"));
            response.put("StatusLabel", data.getStringExtra("StatusLabel"));
            response.put("SelfieFile", data.getStringExtra("SelfieFile"));
            response.put("sky_face_match_decision_code", data.getStringExtra("sky_face_match_decision_code"));
            response.put("sky_face_match_decision_label", data.getStringExtra("sky_face_match_decision_label"));
            // The extra under this key is cast unchecked to a map of document key to decision
            // code, for example doc_1 mapped to a code string.
            Map<String, String> decisionCodes = (Map<String, String>) data.getSerializableExtra("sky_face_match_decision_codes_per_document");
            response.put("sky_face_match_decision_codes_per_document", mapToJSObject(decisionCodes));

            call.resolve(response);
        } else if (result.getResultCode() == FacebasedAuthenticator.RESULT_Not_OK) {
            JSObject response = new JSObject();
            response.put("StatusCode", data.getStringExtra("StatusCode"));
            response.put("StatusLabel", data.getStringExtra("StatusLabel"));
            call.resolve(response);
        } else {
            call.reject("Activity was cancelled or failed");
        }
    }

    // Makes a flat copy of every entry; an empty map yields an empty object.
    private JSObject mapToJSObject(Map<String, String> map) {
        JSObject jsObject = new JSObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            jsObject.put(entry.getKey(), entry.getValue());
        }
        return jsObject;
    }


    // Stops at the first permission that is not granted; an empty array would return true.
    private boolean hasPermissions() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // Overrides Capacitor's default check; it only reports the current state and never prompts the
    // user. It resolves with no data, or rejects with a fixed message.
    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        if (hasPermissions()) {
            call.resolve();
        } else {
            call.reject("Permissions not granted");
        }
    }


}
