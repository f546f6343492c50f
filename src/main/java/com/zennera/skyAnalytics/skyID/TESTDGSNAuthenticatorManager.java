/*
 * Drives one identity-check session. The constructor copies the launching activity's intent extras
 * into the shared SkyIDSettings maps, prepares first-run files and settings, and, for two accepted
 * service IDs, asks APICalls to validate the token. The validation reply arrives in
 * handleAPITokenValidationResult. When its status is 000 and NFC is supported, that method starts
 * DGSNAuthenticator and registers a local broadcast receiver. Each broadcast action is then
 * handled at most once, becoming an AuthResult for the ResultCallback and a status report to the
 * server through SendExtractedData. GUID, the status fields and the SkyIDSettings maps are the
 * state shared along this path.
 */
package com.zennera.skyAnalytics.skyID;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skyEye.DeviceConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.configs.CameraConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.configs.NFCConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skyHMI.messages.SkyMessenger;
import com.zennera.skyAnalytics.skyID.skyNet.APICalls;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDManager;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;
import com.zennera.skyAnalytics.skyID.utils.DiversUtils;
import com.zennera.skyAnalytics.skyID.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the result handler for both SkyIDManager and APICalls; the APICalls instance built in
 * the constructor reports token-validation and upload replies back into the handle methods below.
 */
public class TESTDGSNAuthenticatorManager implements SkyIDManager.ResultHandler, APICalls.APIResultHandler {
    private static final String TAG = "TESTDGSNAuthenticator";
    private BroadcastReceiver apiResponseReceiver;
    private ResultCallback resultCallback;
    private boolean hasBroadcastBeenHandled;

    Activity motherActivity;
    int delayedTime ;
    private boolean isReceiverRegistered = false;
    Set<String> processingModes;
    /**
     * Read by updateStatusCodeAndLabel: while the set is empty, the status sent with extracted
     * data is reset to 000.
     */
    Set<String> InvalidChecks = new HashSet<>();
    Map<String,String> RequestedFiles = new HashMap<>();
    /**
     * Used as the file map in every SendExtractedData call in this class.
     */
    Map<String,String> OCRBasedRequestedFiles = new HashMap<>();
    Map<String,String> NFCBasedRequestedFiles = new HashMap<>();
    /**
     * Filled with the mapped user JSON, picture blanked, in handleApiResponse and read by
     * prepareExtractedInformationsToSend, so it must be set before that call.
     */
    String RequestedInformations = "";
    String OCRBasedRequestedInformations = "";
    String NFCBasedRequestedInformations = "";
    /**
     * Overwritten by handleSendExtractedData and possibly reset by updateStatusCodeAndLabel; this
     * pair goes out as SDKStatusCode and SDKStatusLabel.
     */
    String StatusCode = "000";
    String StatusLabel = "EVERYTHINGS_IS_OK";
    String sendRequestedInformations = "";
    APICalls call;
    String timeOutExitReason =null;
    /**
     * Static, so the value set by the most recent constructor is the one every instance's
     * AuthResult carries.
     */
    static String GUID;
    int ResultStatus = 1;
    boolean is_back_pressed = false;
    private ProgressBar progressBar;
    private boolean backPressedHandled = false;
    private boolean TimeOutExitHandled = false;
    private boolean AccessDeniedHandled = false;
    private boolean HttpAccessDeniedHandled = false;
    private boolean AuthFailureHandled = false;
    private boolean AuthSuccessHandled = false;
    /**
     * Maps each broadcast action to whether it has already been handled; its keys also form the
     * receiver's IntentFilter, so it must be filled before registration.
     */
    private Map<String, Boolean> broadcastHandledMap = new HashMap<>();

    /**
     * Requires the launching intent to carry extras with a non-null Country; otherwise getExtras()
     * or toLowerCase() throws NullPointerException before anything is set up.
     */
    public TESTDGSNAuthenticatorManager(Activity originActivity, ResultCallback callback) {
        this.motherActivity = originActivity;
        this.progressBar = originActivity.findViewById(R.id.progressBar_dgsn_manager);

        // Only the successful token-validation branch hides the bar again.
        showProgressBar();

        // Set motherActivity
        Log.d(TAG, "Mother activity set");

        // Initialize tracing
        Trace.init(motherActivity);
        Log.d(TAG, "Trace initialized");

        // Set user parameters
        SkyIDSettings.UserPrams.put("ProductID", "03");
        // ServiceID is the ServiceID extra followed by the lower-cased Country extra, for example
        // AB and Xy give ABxy; the result is what the check at the end of the constructor
        // compares.
        SkyIDSettings.UserPrams.put("ServiceID", motherActivity.getIntent().getExtras().getString("ServiceID")+motherActivity.getIntent().getExtras().getString("Country").toLowerCase());
        String serviceID = SkyIDSettings.UserPrams.get("ServiceID");

        SkyIDSettings.UserPrams.put("GUID", motherActivity.getIntent().getExtras().getString("GUID"));
        SkyIDSettings.UserPrams.put("successReturnIntent", motherActivity.getIntent().getExtras().getString("successReturnIntent"));
        SkyIDSettings.UserPrams.put("errorReturnIntent", motherActivity.getIntent().getExtras().getString("errorReturnIntent"));
        // A new CallID is generated on every construction, unlike GUID, which is kept when the
        // caller supplies one.
        SkyIDSettings.UserPrams.put("CallID", DiversUtils.GuidGenerator());

        // Generate GUID if not present
        if (SkyIDSettings.UserPrams.get("GUID") == null) {
            SkyIDSettings.UserPrams.put("GUID", DiversUtils.GuidGenerator());
        }
        GUID = SkyIDSettings.UserPrams.get("GUID");

        SkyIDSettings.UserPrams.put("Token", motherActivity.getIntent().getExtras().getString("Token"));
        SkyIDSettings.UserPrams.put("CustomerID", motherActivity.getIntent().getExtras().getString("CustomerID"));

        // Set ExtraData
        if (motherActivity.getIntent().getExtras().getString("ExtraData") == null) {
            SkyIDSettings.UserPrams.put("ExtraData", "");
        } else {
            SkyIDSettings.UserPrams.put("ExtraData", motherActivity.getIntent().getExtras().getString("ExtraData"));
        }
        Log.d(TAG, "ExtraData set: " + SkyIDSettings.UserPrams.get("ExtraData"));

        SkyIDSettings.UserPrams.put("Language", motherActivity.getIntent().getExtras().getString("Language"));

        // Initialize messenger
        SkyMessenger.init(motherActivity);
        SkyIDManager.Init(motherActivity);

        // Load and configure settings
        SkyIDSettings.loadSettingsFromPrefs(motherActivity);
        Log.d(TAG, "Settings loaded from preferences");

        // Applied only when the extra is present; when it is absent, nothing here changes the UI
        // settings.
        if (motherActivity.getIntent().getExtras().getString("UISettings") != null) {
            SkyIDSettings.initUISettings(motherActivity.getIntent().getExtras().getString("UISettings"));
            Log.d(TAG, "UI settings initialized " +motherActivity.getIntent().getExtras().getString("UISettings"));
        }

        if (motherActivity.getIntent().getExtras().getString("ServiceSettings") != null) {
            SkyIDSettings.setSettings(motherActivity.getIntent().getExtras().getString("ServiceSettings"));
            Log.d(TAG, " Service settings set " + motherActivity.getIntent().getExtras().getString("ServiceSettings"));
        }

        // Retrieve request headers
        try {
            // A missing extra casts as null and clears APICalls.headers; an extra of another type
            // throws ClassCastException, which is swallowed and leaves the previous headers in
            // place.
            APICalls.headers = (Map) motherActivity.getIntent().getSerializableExtra("Headers");
        } catch (Exception e) {
        }

        // Initialize API calls
        call = new APICalls(motherActivity, this);

        // Check if this is the first run of SDK version
        boolean isFirstRun = SkyIDSettings.GlobalSettings.get("FirstRun").equals("true");

        // GlobalSettings must already hold FirstRun, since the equals call above dereferences it.
        // Each flag is keyed by a version value from UserPrams, so a new version value gives an
        // absent key that defaults to true and re-runs the first-run block once for that version.
        boolean isFirstSDKRun = originActivity.getSharedPreferences(originActivity.getPackageName(), Context.MODE_PRIVATE).getBoolean("isFirstSDKRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDSDKVersion"), true);
        boolean isFirstEKYCRun = originActivity.getSharedPreferences(originActivity.getPackageName(), Context.MODE_PRIVATE).getBoolean("isFirstEKYCRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDeKYCVersion"), true);
        boolean isFirstCORERun = originActivity.getSharedPreferences(originActivity.getPackageName(), Context.MODE_PRIVATE).getBoolean("isFirstCoreRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDCoreVersion"), true);
        // Any one of the four flags triggers the block, and the block clears all of them, so it
        // runs again only when a version value or FirstRun changes.
        if (isFirstSDKRun || isFirstEKYCRun || isFirstRun || isFirstCORERun) {
            originActivity.getSharedPreferences(originActivity.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("isFirstSDKRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDSDKVersion"), false).apply();
            originActivity.getSharedPreferences(originActivity.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("isFirstEKYCRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDeKYCVersion"), false).apply();
            originActivity.getSharedPreferences(originActivity.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("isFirstCoreRunOfV_" + SkyIDSettings.UserPrams.get("SkyIDCoreVersion"), false).apply();
            SkyIDSettings.GlobalSettings.put("FirstRun", "false");

            // Request camera configurations and device ID
            CameraConfigs.requestCAMERAConfigs();
            SkyIDSettings.GlobalSettings.put("DeviceID", DeviceConfigs.GetDeviceID(motherActivity));

            // Copy SkyIDCore file from assets to the specified directory
            String assetFileName = "core/SkyIDCore.zennera";
            // The bundled core file is written from the assets into SkyIDManager.mainDirectory
            // under SkyIDCoreName.
            String outputPath = new File(SkyIDManager.mainDirectory, SkyIDManager.SkyIDCoreName).getAbsolutePath();
            Utils.copyAsset(originActivity.getAssets(), assetFileName, outputPath);
            // The thirteen-zero timestamp is what ValidateToken receives as the last-update time
            // on this run.
            SkyIDSettings.GlobalSettings.put("TimeStampOfLastUpdate", "0000000000000");

        }
        // The MD5 of the core file is recomputed on every construction, so on a first run it
        // reflects the file just copied.
        SkyIDSettings.GlobalSettings.put("SkyIDCoreHashValue", Utils.MD5File(new File(SkyIDManager.mainDirectory, SkyIDManager.SkyIDCoreName)));

        SkyIDSettings.getAPI_URLToValidateToken();
        DeviceConfigs.UpdateDeviceConfigs(motherActivity);
        this.resultCallback = callback;


        // Only these two exact ServiceID values start token validation; any other combination is
        // reported as 003 SERVICE_NOT_ACTIVATED without validation.
        if ("0102mar".equals(serviceID) || "0405mar".equals(serviceID)) {
            // isNFCSupported is set only here, as "1" or "0", on the one path that calls
            // ValidateToken, which is why handleAPITokenValidationResult can read it.
            SkyIDSettings.UserPrams.put("isNFCSupported",NFCConfigs.isNFCProcessingModeSupported(motherActivity)?"1":"0");
            call.ValidateToken(SkyIDSettings.getAPI_URLToValidateToken(), SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.GlobalSettings.get("TimeStampOfLastUpdate"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"));

        } else {

           // Handle ServiceID restriction
            handleSendExtractedData(motherActivity,"003","SERVICE_NOT_ACTIVATED",-1);
            // The result is posted to the UI thread and given to the callback parameter, the same
            // object already stored in resultCallback above.
            TESTDGSNAuthenticator.AuthResult authResult = new TESTDGSNAuthenticator.AuthResult(false,GUID, "003", "SERVICE_NOT_ACTIVATED", "");
            motherActivity.runOnUiThread(() -> {
                Log.d("TESTDGSNManager", "Preparing to send authResult with status SERVICE_NOT_ACTIVATED");
                if (callback != null) {
                    Log.d("TESTDGSNManager", "resultCallback is not null, proceeding to send authResult.");
                    callback.onResultReceived(authResult);
                } else {
                    Log.d("TESTDGSNManager", "resultCallback is null, unable to send authResult.");
                }

            });

        }
    }

    private void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Called only from handleAPITokenValidationResult after status 000 and NFC support.
     */
    private void startDGSNAuthenticator() {
        Intent intent = new Intent(motherActivity, DGSNAuthenticator.class);
        motherActivity.startActivity(intent);
    }


    /**
     * Public so the owner can detach the receiver; the flag makes a second call a no-op.
     */
    public void unregisterReceiver() {
        if (isReceiverRegistered && apiResponseReceiver != null) {
            LocalBroadcastManager.getInstance(motherActivity).unregisterReceiver(apiResponseReceiver);
            isReceiverRegistered = false;
        }
    }
    /**
     * Resets every action to unhandled; because it runs before each registration on the
     * token-validation path, a new validation reply re-arms all six actions.
     */
    private void initializeBroadcastHandledMap() {
        broadcastHandledMap.put("com.zennera.skyAnalytics.skyID.API_RESPONSE", false);
        broadcastHandledMap.put("com.zennera.skyAnalytics.skyID.AUTH_FAILURE", false);
        broadcastHandledMap.put("com.zennera.skyAnalytics.skyID.TIME_OUT_EXIT", false);
        broadcastHandledMap.put("com.zennera.skyAnalytics.skyID.ON_BACK_PRESSED", false);
        broadcastHandledMap.put("com.zennera.skyAnalytics.skyID.ACCESS_DENIED", false);
        broadcastHandledMap.put("com.zennera.skyAnalytics.skyID.HTTP_ERROR_ACCESS_DENIED", false);
    }

    /**
     * Does nothing when already registered, so repeated validation replies do not add a second
     * receiver.
     */
    private void registerAPIResponseReceiver() {
        if (!isReceiverRegistered ) {
            IntentFilter filter = new IntentFilter();
            for (String action : broadcastHandledMap.keySet()) {
                filter.addAction(action);
            }

            apiResponseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action != null) {
                        Boolean isHandled = broadcastHandledMap.get(action);
                        // Each action is handled only once
                        if (isHandled == null || !isHandled) {
                            switch (action) {
                                case "com.zennera.skyAnalytics.skyID.API_RESPONSE":
                                    handleApiResponse(intent);
                                    break;
                                case "com.zennera.skyAnalytics.skyID.AUTH_FAILURE":
                                    handleAuthFailure(intent);
                                    break;
                                case "com.zennera.skyAnalytics.skyID.ACCESS_DENIED":
                                    handleAccessDenied(intent);
                                    break;
                                case "com.zennera.skyAnalytics.skyID.HTTP_ERROR_ACCESS_DENIED":
                                    handleHttpAccessDenied(intent);
                                    break;
                                case "com.zennera.skyAnalytics.skyID.TIME_OUT_EXIT":
                                    handleTimeOutExit(intent);
                                    break;
                                case "com.zennera.skyAnalytics.skyID.ON_BACK_PRESSED":
                                    handleBackPressed(intent);
                                    break;
                            }
                            // Marking after dispatch means a repeat of the same action is ignored
                            // while each different action is still handled once; for example, an
                            // AUTH_FAILURE after API_RESPONSE still reaches handleAuthFailure.
                            broadcastHandledMap.put(action, true);
                        }
                    }
                }
            };


            // Registered with LocalBroadcastManager, so only broadcasts sent through it inside
            // this app reach the receiver.
            LocalBroadcastManager.getInstance(motherActivity).registerReceiver(apiResponseReceiver, filter);
            isReceiverRegistered = true;
        }
    }


    /**
     * A response counts as usable only when it is non-null, non-empty and different from
     * SkyIDSettings.serverRootUrl. The three outcomes are success 000, mapping error 555 and
     * INCORRECT CONFIGURATION 988, and the activity is finished after each.
     */
    private void handleApiResponse(Intent intent) {
        String apiResponse = intent.getStringExtra("apiResponse");
        // Check if the API response is valid
        String defaultUrl = SkyIDSettings.serverRootUrl;
        boolean isValidResponse = apiResponse != null && !apiResponse.isEmpty() && !apiResponse.equals(defaultUrl);

        if (isValidResponse) {
            // If mapApiResponse fails, it returns plain error text, which the JSONObject
            // constructor below rejects, so that case ends in the 555 result carrying the text.
            String mappedResponse = mapApiResponse(apiResponse);
            try {
                JSONObject usersInfo = new JSONObject(mappedResponse);
                // Only the stored RequestedInformations copy loses the picture; authResult below
                // still carries mappedResponse with Base64pic filled in.
                usersInfo.put("Base64pic", "");
                RequestedInformations = usersInfo.toString();

                TESTDGSNAuthenticator.AuthResult authResult = new TESTDGSNAuthenticator.AuthResult(isValidResponse,GUID, "000", "Everything is OK", mappedResponse);
                motherActivity.runOnUiThread(() -> {
                    if (resultCallback != null) {
                        // Must run after RequestedInformations is set above, since it serialises
                        // that field into the upload payload.
                        String sendRequestedInformations = prepareExtractedInformationsToSend();
                        Map<String, String> sendRequestedFiles = OCRBasedRequestedFiles;
                        call.SendExtractedData(SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.UserPrams.get("ProductID"), SkyIDSettings.UserPrams.get("ServiceID"), SkyIDSettings.UserPrams.get("GUID"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), sendRequestedInformations, sendRequestedFiles);
                        HashMap<String, String> extraDataResults = new HashMap<>();
                        // Billing is reported with status 000 and an empty extra-data map before
                        // the callback fires.
                        call.sendDataForBilling(SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), SkyIDSettings.UserPrams.get("GUID"), "000", extraDataResults);
                        resultCallback.onResultReceived(authResult);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                String message = e.getMessage();
                TESTDGSNAuthenticator.AuthResult authResult = new TESTDGSNAuthenticator.AuthResult(false,GUID, "555", "ERROR MAPPING USER INFOS : "+message + " JSON: "+mappedResponse, "");
                motherActivity.runOnUiThread(() -> {
                    if (resultCallback != null) {
                        resultCallback.onResultReceived(authResult);
                    }
                });
            }
        } else {
            TESTDGSNAuthenticator.AuthResult authResult = new TESTDGSNAuthenticator.AuthResult(false,GUID, "988", "INCORRECT CONFIGURATION", "");
            motherActivity.runOnUiThread(() -> {
                if (resultCallback != null) {
                    resultCallback.onResultReceived(authResult);
                }
            });
        }

        motherActivity.finish();
    }

    /**
     * Reports 888 HTTP_ACCESS_DENIED with the broadcast's authFailureMessage extra as result data;
     * the server report and the callback both happen only when resultCallback is set.
     */
    private void handleHttpAccessDenied(Intent intent) {
        String message = intent.getStringExtra("authFailureMessage");
        TESTDGSNAuthenticator.AuthResult authResult = new TESTDGSNAuthenticator.AuthResult(false, GUID,"888", "HTTP_ACCESS_DENIED", message);
        motherActivity.runOnUiThread(() -> {
            if (resultCallback != null) {
                handleSendExtractedData(motherActivity, "888", "HTTP_ACCESS_DENIED", -1);
                resultCallback.onResultReceived(authResult);
            }
        });

    }

    /**
     * Follows the pattern of handleHttpAccessDenied with status 110, and adds a billing report
     * with that status, which the 888, 993, 107 and 108 handlers do not send.
     */
    private void handleAccessDenied(Intent intent) {
        String message = intent.getStringExtra("authFailureMessage");
        TESTDGSNAuthenticator.AuthResult authResult = new TESTDGSNAuthenticator.AuthResult(false, GUID,"110", "ACCESS_DENIED", message);
        motherActivity.runOnUiThread(() -> {
            if (resultCallback != null) {
                handleSendExtractedData(motherActivity, "110", "ACCESS_DENIED", -1);
                HashMap<String, String> extraDataResults = new HashMap<>();
                call.sendDataForBilling(SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), SkyIDSettings.UserPrams.get("GUID"), "110", extraDataResults);
                resultCallback.onResultReceived(authResult);
            }
        });

    }


    /**
     * Reports the ON_BACK_PRESSED broadcast as status 993.
     */
    private void handleBackPressed(Intent intent) {
        String message = intent.getStringExtra("authFailureMessage");
        TESTDGSNAuthenticator.AuthResult authResult = new TESTDGSNAuthenticator.AuthResult(false, GUID,"993", "ON_BACK_PRESSED", message);
        motherActivity.runOnUiThread(() -> {
            if (resultCallback != null) {
                handleSendExtractedData(motherActivity, "993", "ON_BACK_PRESSED", -1);
                resultCallback.onResultReceived(authResult);
            }
        });
    }
    /**
     * Returns an empty string for a missing key and for a value whose text is null. optString
     * turns JSON null into that text, so a null field and the literal string "null" both become
     * empty; for {"id":null}, key id yields an empty string.
     */
    public String getValueOrEmptyString(JSONObject jsonObject, String key) {
       if (jsonObject.has(key)) {
            String value = jsonObject.optString(key, "");
            return "null".equals(value) ? "" : value;
        } else {
            return "";
        }
    }

    /**
     * Renames source fields to the keys the rest of the session uses, for example familyNameFr to
     * last_name and citizenId to cin_id. Absent fields become empty strings, so every output key
     * is present. On a parse error it returns an error sentence instead of JSON.
     */
    private String mapApiResponse(String response) {
        try {
            JSONObject originalJson = new JSONObject(response);
            JSONObject mappedJson = new JSONObject();

            String addressFr = getValueOrEmptyString(originalJson, "addressFr");
            String familyNameFr = getValueOrEmptyString(originalJson, "familyNameFr");
            String birthdate = getValueOrEmptyString(originalJson, "birthdate");
            String dateExpiration = getValueOrEmptyString(originalJson, "dateExpiration");
            String birthplaceFr = getValueOrEmptyString(originalJson, "birthplaceFr");
            String pereFr = getValueOrEmptyString(originalJson, "pereFr");
            String mereFr = getValueOrEmptyString(originalJson, "mereFr");
            String citizenId = getValueOrEmptyString(originalJson, "citizenId");
            String nationalite = getValueOrEmptyString(originalJson, "nationalite");
            String nationaliteCode = getValueOrEmptyString(originalJson, "nationalite");
            String genre = getValueOrEmptyString(originalJson, "genre");
            String givenNameFr = getValueOrEmptyString(originalJson, "givenNameFr");
            String id = getValueOrEmptyString(originalJson, "id");
            String authTime = getValueOrEmptyString(originalJson, "authTime");
            String picture = getValueOrEmptyString(originalJson, "picture");

            mappedJson.put("address", addressFr);
            mappedJson.put("last_name", familyNameFr);
            mappedJson.put("birth_date", birthdate);
            mappedJson.put("validity_date", dateExpiration);
            mappedJson.put("birth_place", birthplaceFr);
            mappedJson.put("father_name", pereFr);
            mappedJson.put("mother_name", mereFr);
            mappedJson.put("cin_id", citizenId);
            mappedJson.put("nationality", nationalite);
            mappedJson.put("nationality_code", nationaliteCode);
            mappedJson.put("sex", genre);
            mappedJson.put("first_name", givenNameFr);
            mappedJson.put("op_id", id);
            mappedJson.put("authTime", authTime);
            mappedJson.put("Base64pic", picture);
            return mappedJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "Error mapping API response: " + e.getMessage();
        }
    }

    /**
     * Parses with fromPattern and reformats with toPattern, both in the US locale; for example,
     * 1990-01-31 with yyyy-MM-dd to dd/MM/yyyy gives 31/01/1990. Unparseable input yields the text
     * Invalid date.
     */
    private String formatDateString(String dateString, String fromPattern, String toPattern) {
        DateFormat fromFormat = new SimpleDateFormat(fromPattern, Locale.US);
        DateFormat toFormat = new SimpleDateFormat(toPattern, Locale.US);
        try {
            return toFormat.format(fromFormat.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
            return "Invalid date";
        }
    }


    /**
     * Reports status 107; the label sent to the server, Authentication Failure, differs from the
     * label text in the AuthResult.
     */
    private void handleAuthFailure(Intent intent) {
        String message = intent.getStringExtra("authFailureMessage");
        TESTDGSNAuthenticator.AuthResult authResult = new TESTDGSNAuthenticator.AuthResult(false, GUID,"107", "AUTHENTIFICATION FAILURE", message );
        motherActivity.runOnUiThread(() -> {
            if (resultCallback != null) {
                handleSendExtractedData(motherActivity,"107","Authentication Failure",-1);
                resultCallback.onResultReceived(authResult);
            }
        });
    }

    /**
     * Reads the timeOutMessage extra rather than authFailureMessage and reports status 108 with
     * label Time Out.
     */
    private void handleTimeOutExit(Intent intent) {
        String message = intent.getStringExtra("timeOutMessage");
        TESTDGSNAuthenticator.AuthResult authResult = new TESTDGSNAuthenticator.AuthResult(false,GUID, "108", "Time Out", message);
        motherActivity.runOnUiThread(() -> {
            if (resultCallback != null) {
                handleSendExtractedData(motherActivity,"108","Time Out",-1);
                resultCallback.onResultReceived(authResult);
            }
        });
    }

    /**
     * Trace, data-upload and service replies are only logged; neither success nor failure of these
     * calls changes any state here.
     */
    @Override
    public void handleAPITraceSendingResult(boolean isSuccess, String result) {
        Log.d(TAG, "response: " + result);
    }

    @Override
    public void handleAPIDataSendingResult(boolean isSuccess, String result) {
        Log.d("handleAPIDataSending", "response: " + result);
    }

    @Override
    public void handleAPIServiceResult(boolean isSuccess, String result) {
        Log.d(TAG, "API Service Response: " + result);
    }

    /**
     * Entry point once ValidateToken completes. On success with status 000 it syncs settings from
     * response_data, then either reports NFC not supported as 108 or starts the authenticator and
     * arms the receiver. A non-000 status shows channel message 001 and reports 998, and a failed
     * call also reports 998. Here the callback is called directly, on the thread that invoked this
     * method, not through runOnUiThread.
     */
    @Override
    public void handleAPITokenValidationResult(boolean isSuccess, String result) {
        Log.d("APITokenValidation", "Success: " + isSuccess);
        Log.d("APITokenValidation", "Response: " + result);
        if (isSuccess) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // getString throws JSONException when status_label or status_code is missing; the
                // catch below then only logs and traces, so neither the server report nor the
                // callback happens.
                String statusLabel = jsonObject.getString("status_label");
                String statusCode = jsonObject.getString("status_code");

                Log.d("APITokenValidation", "StatusLabel: " + statusLabel);
                Log.d("APITokenValidation", "StatusCode: " + statusCode);

                if (statusCode.equals("000")) {
                    Log.d("APITokenValidation", "ResponseData: " + jsonObject.getString("response_data"));
                    SkyIDSettings.synchronizeSettings(motherActivity, jsonObject.getString("response_data"));
                    Log.d("APITokenValidation", "serverUrl: " + SkyIDSettings.serverRootUrl);

                    // Compares the "1"/"0" string stored by the constructor; the receiver is
                    // registered only in the else branch, so no broadcast handling follows an
                    // unsupported result.
                    if(SkyIDSettings.UserPrams.get("isNFCSupported").equals("0") ){
                                handleSendExtractedData(motherActivity,"108","NFC Not Supported On Your Device",-1);
                                if (resultCallback != null) {
                                    resultCallback.onResultReceived(new TESTDGSNAuthenticator.AuthResult(false,GUID, "108", "NFC Not Supported On Your Device", ""));
                                }

                    }else {
                        // initializeBroadcastHandledMap must precede registerAPIResponseReceiver
                        // because the IntentFilter is built from the map's keys; in the other
                        // order the filter would have no actions.
                        hideProgressBar();
                        startDGSNAuthenticator();
                        initializeBroadcastHandledMap();
                        registerAPIResponseReceiver();
                    }


                } else {
                    SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("001"), "error", 1, SkyIDSettings.getChannelMessage("001"), 0);
                    handleSendExtractedData(motherActivity,"998","TOKEN_NOT_VALID",-1);
                    SkyIDManager.shouldILoadAfterUpgrade.set(false);
                }

            } catch (JSONException e) {
                Log.d("APITokenValidation", "JSONException: " + e.getMessage());
                Trace.addExceptionTrace("Exception", "01-handleAPITokenValidationResult-1", e);
                e.printStackTrace();
            }
        } else {
            handleSendExtractedData(motherActivity, "998", "TOKEN_NOT_VALID", -1);
            if (resultCallback != null) {
                resultCallback.onResultReceived(new TESTDGSNAuthenticator.AuthResult(false, GUID, "998", "TOKEN_NOT_VALID", ""));
            }
        }
    }

    /**
     * On status 000, stores the files value under two certificate keys in GlobalSettings and
     * persists them through synchronizePrefsSettings; any other status leaves settings unchanged.
     */
    public void handleAPICertificates(boolean isSuccess, String result) {
        Log.d("handleAPICertificates", "" + result);
        if (isSuccess) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String statusCode = jsonObject.getString("status_code");
                if (statusCode.equals("000")) {
                    SkyIDSettings.GlobalSettings.put("certificate@35.246.23.170", jsonObject.getString("files"));
                    SkyIDSettings.GlobalSettings.put("certificate@mobile.skyidentification.com", jsonObject.getString("files"));
                    SkyIDSettings.synchronizePrefsSettings(motherActivity);

                }

            } catch (JSONException e) {
                Trace.addExceptionTrace("Exception", "01-handleAPITokenValidationResult-1", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the status in the instance fields, where a later prepareExtractedInformationsToSend
     * can read it. It then uploads a payload of StatusCode, StatusLabel, ResultStatus and
     * StatusExtraData. Every caller in this class passes -1 as resultStatus. A failure while
     * building the payload is traced, and whatever was put so far is still sent.
     */
    public void handleSendExtractedData(Activity originActivity, String statusCode, String statusLabel, int resultStatus) {
        this.StatusCode = statusCode;
        this.StatusLabel = statusLabel;
        this.ResultStatus = resultStatus;
        JSONObject payload = new JSONObject();
        try {
            payload.put("StatusCode", statusCode);
            payload.put("StatusLabel", statusLabel);
            payload.put("ResultStatus", resultStatus);
            JSONObject extraData = getExtraData();
            payload.put("StatusExtraData",extraData);

        } catch (Exception e) {
            Trace.addExceptionTrace("Exception", "02-handleVerificationResult", e);
            e.printStackTrace();
        }
        Map<String,String> sendRequestedFiles = OCRBasedRequestedFiles;

        call.SendExtractedData(SkyIDSettings.UserPrams.get("Token"), SkyIDSettings.UserPrams.get("ProductID"), SkyIDSettings.UserPrams.get("ServiceID"), SkyIDSettings.UserPrams.get("GUID"),
                SkyIDSettings.GlobalSettings.get("applicationID"), SkyIDSettings.GlobalSettings.get("DeviceID"), payload.toString(), sendRequestedFiles);

    }

    /**
     * elapsedTime is always 0 here, and isNFCSupported is a live boolean check, unlike the "1"/"0"
     * string kept in UserPrams.
     */
    public JSONObject getExtraData() {
        JSONObject extraData = new JSONObject();
        try {
            extraData.put("elapsedTime", 0);
            extraData.put("isNFCSupported", NFCConfigs.isNFCProcessingModeSupported(motherActivity));

        } catch (Exception e) {
            Trace.addExceptionTrace("Exception", "02-handleVerificationResult", e);
            e.printStackTrace();
        }
        return extraData;
    }

    /**
     * Resets to 000 only while InvalidChecks is empty; otherwise the last status from
     * handleSendExtractedData is kept. For example, after a 110 report with one invalid check,
     * SDKStatusCode stays 110.
     */
    public void updateStatusCodeAndLabel() {
        Log.d("handleAPISkyIDBilling", "ReturnResult");
        if (InvalidChecks.isEmpty()) {
            this.StatusCode = "000";
            this.StatusLabel = "EVERYTHINGS_IS_OK";
        }
    }

    /**
     * Builds the upload payload from RequestedInformations, an empty
     * OCRBasedRequestedInformations, the SDK status pair, and MetaInfos with empty InvalidChecks
     * and processingModes arrays; each put is guarded separately so one failure does not drop the
     * others.
     */
    public String prepareExtractedInformationsToSend() {
        JSONObject sendRequestedInformations = new JSONObject();
        JSONObject metaInfos = new JSONObject();

        try {
            metaInfos.put("InvalidChecks", new JSONArray());
            metaInfos.put("processingModes", new JSONArray());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            try {
                // Undoes the backslash that JSONObject.toString puts before slashes, so a\/b
                // becomes a/b.
                sendRequestedInformations.put("RequestedInformations", RequestedInformations.replaceAll("\\\\/", "/"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                sendRequestedInformations.put("OCRBasedRequestedInformations", "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                updateStatusCodeAndLabel();
                sendRequestedInformations.put("SDKStatusCode", StatusCode);
                sendRequestedInformations.put("SDKStatusLabel", StatusLabel);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // MetaInfos is stored as a string, so its quotes stay escaped inside the outer object
            // until the final replace below.
            sendRequestedInformations.put("MetaInfos", metaInfos.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Removing the backslash before every quote makes nested string values appear as raw JSON
        // text: {"MetaInfos":"{\"InvalidChecks\":[]}"} becomes
        // {"MetaInfos":"{"InvalidChecks":[]}"}.
        return sendRequestedInformations.toString().replace("\\\"", "\"");
    }

    /**
     * Returns true when NFC is on. When it is off, it shows channel message 005 as a warning,
     * opens the system NFC settings screen and returns false, so a caller has to check again after
     * the user comes back.
     */
    public boolean activateNFC() {
        Log.d("", "00");

        if (!NFCConfigs.isNFCEnabled(motherActivity)) {
            SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("005"), "warning", 1, SkyIDSettings.getChannelMessage("005"), 0);
            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
            motherActivity.startActivity(intent);

            return false;
        }

        return true;

    }

    /**
     * Billing and upgrade callbacks from the two handler interfaces are accepted with no action.
     */
    @Override
    public void handleAPISkyIDBilling(boolean b, String s) {

    }

    @Override
    public void handleAPISkyIDUpgradeResult(boolean isSuccess, byte[] fileData, Map<String, String> map) {
    }

    @Override
    public void handleUpgradeResult(boolean b) {
    }

    /**
     * Empty; the back-press result comes from the ON_BACK_PRESSED broadcast handled by
     * handleBackPressed.
     */
    public void onBackPressed(){
    }

    /**
     * Receives one AuthResult per handled outcome; the broadcast handlers deliver it on the UI
     * thread through runOnUiThread, while handleAPITokenValidationResult calls it directly.
     */
    public interface ResultCallback {
        void onResultReceived(TESTDGSNAuthenticator.AuthResult authResult);
    }
}
