package com.zennera.skyAnalytics.skyID.skyNet;

import android.content.Context;

import com.zennera.skyAnalytics.skyID.skyNet.billing.AsyncTaskForBilling;
import com.zennera.skyAnalytics.skyID.skyNet.faceMatching.multiple.AsyncTaskToRequestMultipleFaceMatching;
import com.zennera.skyAnalytics.skyID.skyNet.getParams.AsyncTaskToGetParams;
import com.zennera.skyAnalytics.skyID.skyNet.sendTraces.AsyncTaskToSendTraces;
import com.zennera.skyAnalytics.skyID.skyNet.sendingExtractedData.AsyncTaskToSendExtractedData;
import com.zennera.skyAnalytics.skyID.skyNet.upgradeSkyID.AsyncTaskToUpgradeSkyID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("FieldCanBeLocal")
public class APICalls {

    private Context context = null;
    private APIResultHandler mResultHandler =  null;

    /**
     * AsyncTasks
     */
    AsyncTaskToRequestMultipleFaceMatching mRequestMultipleFacesMatching = null;
    AsyncTaskToSendTraces              mSendTraces                  = null;
    AsyncTaskToSendExtractedData       mSendExtractedData           = null;
    AsyncTaskForBilling                asyncTaskForBilling          = null;
    AsyncTaskToGetParams               asyncTaskToGetParams         = null;
    AsyncTaskToUpgradeSkyID            mUpgradeSkyID                = null;

    /**
     * headers for HTTP
     */
    public static Map<String, String> headers = new HashMap<>();


    /**
     * @param mContext : context of the current application
     * @param result_handler : receives the results of the API calls
     */
    public APICalls(Context mContext, APIResultHandler result_handler) {
        this.context = mContext;
        this.mResultHandler = result_handler;
    }

    public void RequestMultipleFaceMatching(String token, String app_id, String device_id, String guid,
                                            Map<String, List<String>> documentFiles, Map<String, String> selfieFacesFiles){
        mRequestMultipleFacesMatching = new AsyncTaskToRequestMultipleFaceMatching(context, mResultHandler, token, app_id, device_id, guid, documentFiles, selfieFacesFiles);
        mRequestMultipleFacesMatching.execute();
    }

    /**
     * HTTP Interface for send traces to backend
     *
     * @param traces : set of traces
     * @param files : files sent with the traces, by part name
     */
    public void SendTraces(String traces, Map<String, String> files) {
        mSendTraces = new AsyncTaskToSendTraces(context, mResultHandler, traces, files);
        mSendTraces.execute();
    }

    /**
     * HTTP Interface for send extracted datas to backend
     *
     * @param token : token of the current user
     * @param product_id : product of the session
     * @param service_id : service of the session
     * @param guid : GUID of the session
     * @param app_id : id of the application
     * @param device_id : id of the device
     * @param OCRResult : data extracted from the document
     * @param neededFiles : files sent with the data, by part name
     */
    public void SendExtractedData(String token, String product_id, String service_id, String guid, String app_id, String device_id, String OCRResult, Map<String, String> neededFiles) {
        mSendExtractedData = new AsyncTaskToSendExtractedData(context, mResultHandler, token, product_id, service_id, guid, app_id, device_id, OCRResult, neededFiles);
        mSendExtractedData.execute();
    }

    /**
     * HTTP Interface for validating the token with the backend
     *
     * @param sdkApiKey : sdkApiKey of the App
     * @param bundleID : bundleID of the App
     * @param accountID: accountID of the App
     * @param username: username of of current user
     * @param token: token of of current user
     */
    public void ValidateToken(String sdkApiKey, String bundleID, String accountID, String username, String token) {
        asyncTaskToGetParams = new AsyncTaskToGetParams(context, mResultHandler, sdkApiKey, bundleID, accountID, username, token);
        asyncTaskToGetParams.execute();
    }

    public void UpgradeSkyID(String url, String token, String timeStamp, String app_id, String device_id) {
        mUpgradeSkyID = new AsyncTaskToUpgradeSkyID(context, mResultHandler, url, token, timeStamp, app_id, device_id);
        mUpgradeSkyID.execute();
    }

    public void sendDataForBilling(String token, String app_id, String device_id, String guid, String status_code, Map<String, String> files) {
        asyncTaskForBilling  = new AsyncTaskForBilling( context, mResultHandler, token, app_id, device_id, guid, status_code,  files);
        asyncTaskForBilling.execute();
    }

    public interface APIResultHandler extends APITraceSendingResultHandler,
            APIDataSendingResultHandler, APIServiceResultHandler, APITokenValidationResultHandler, APISkyIDUpgradeResultHandler, APISkyIDBilling {}

    public interface APITraceSendingResultHandler {
        void handleAPITraceSendingResult(boolean success, String response);
    }

    public interface APIDataSendingResultHandler {
        void handleAPIDataSendingResult(boolean success, String response);
    }

    public interface APIServiceResultHandler {
        void handleAPIServiceResult(boolean success, String response);
    }

    public interface APITokenValidationResultHandler {
        void handleAPITokenValidationResult(boolean success, String response);
    }

    public interface APISkyIDUpgradeResultHandler {
        void handleAPISkyIDUpgradeResult(boolean success, byte[] skyID, Map<String, String> headerParameters);
    }

    public interface APISkyIDBilling {
        void handleAPISkyIDBilling(boolean success, String response);
    }
}
