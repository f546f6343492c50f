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

    public void RequestMultipleFaceMatching(String licenceKey, String customerID, String samID, String referencePicURL,
                                            Map<String, List<String>> requestParametersParts, Map<String, String> headerParameters){
        mRequestMultipleFacesMatching = new AsyncTaskToRequestMultipleFaceMatching(context, mResultHandler, licenceKey, customerID, samID, referencePicURL, requestParametersParts, headerParameters);
        mRequestMultipleFacesMatching.execute();
    }

    /**
     * HTTP Interface for send traces to backend
     *
     * @param traces : set of traces
     * @param headerParameters : header parameters for HTTP header
     */
    public void SendTraces(String traces, Map<String, String> headerParameters) {
        mSendTraces = new AsyncTaskToSendTraces(context, mResultHandler, traces, headerParameters);
        mSendTraces.execute();
    }

    /**
     * HTTP Interface for send extracted datas to backend
     *
     * @param dataAsByteString : Data extracted from document
     * @param gender: Gender of user
     * @param dob: dob of user
     * @param issuingcountry: issuingcountry of user
     * @param nationality: nationality of user
     * @param docExpDate: docExpDate of user
     * @param documentID: documentID of user
     * @param headerParameters : header parameters for HTTP header
     */
    public void SendExtractedData(String dataAsByteString, String gender, String dob, String issuingcountry, String nationality, String docExpDate, String documentID, Map<String, String> headerParameters) {
        mSendExtractedData = new AsyncTaskToSendExtractedData(context, mResultHandler, dataAsByteString, gender, dob, issuingcountry, nationality, docExpDate, documentID, headerParameters);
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

    public void UpgradeSkyID(String sdkAPIKey, String bundleId, String accountId, String ssID, String mobileId) {
        mUpgradeSkyID = new AsyncTaskToUpgradeSkyID(context, mResultHandler, sdkAPIKey, bundleId, accountId, ssID, mobileId);
        mUpgradeSkyID.execute();
    }

    public void sendDataForBilling(String sdkAPIKey, String bundleId, String accountId, String username, String token, Map<String, String> headerParameters) {
        asyncTaskForBilling  = new AsyncTaskForBilling( context, mResultHandler, sdkAPIKey, bundleId, accountId, username, token,  headerParameters);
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
