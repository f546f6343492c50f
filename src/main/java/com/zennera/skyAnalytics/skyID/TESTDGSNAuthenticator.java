/*
 * Activity that shows the dgsnmanager layout, hands control to a TESTDGSNAuthenticatorManager and
 * waits for its callback. When the callback delivers an AuthResult, its GUID, status code, status
 * label and requested information are copied into intent extras, and the result code is set from
 * isSuccess. The callback then unregisters the manager's receiver and finishes the activity, which
 * returns the result to whoever started it.
 */
package com.zennera.skyAnalytics.skyID;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class TESTDGSNAuthenticator extends AppCompatActivity {
    public static final int RequestCode = 3333;
    /**
     * Inside this class these names refer to the constants here, 1 and -1, and hide the inherited
     * Activity result constants; whoever reads the result must compare against these values.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_NOT_OK = -1;
    private TESTDGSNAuthenticatorManager testDGSNAuthenticatorManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.gc();

        setContentView(com.zennera.skyAnalytics.R.layout.dgsnmanager);

        testDGSNAuthenticatorManager = new TESTDGSNAuthenticatorManager(this, new TESTDGSNAuthenticatorManager.ResultCallback() {
            @Override
            public void onResultReceived(AuthResult result) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("GUID", result.getGuid());
                resultIntent.putExtra("StatusCode", result.getStatusCode());
                resultIntent.putExtra("StatusLabel", result.getStatusLabel());
                resultIntent.putExtra("RequestedInformations", result.getRequestedInformations());
                // The result is set before finish so that the caller waiting for the result
                // receives these extras.
                setResult(result.isSuccess() ? RESULT_OK : RESULT_NOT_OK, resultIntent);

                // It is null only if the callback runs before the constructor call has returned and
                // been assigned.
                if (testDGSNAuthenticatorManager != null) {
                    testDGSNAuthenticatorManager.unregisterReceiver();
                } else {
                    Log.e("TESTDGSNAuthenticator", "TESTDGSNAuthenticatorManager is null when trying to unregisterReceiver");
                }

                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    /**
     * Read-only carrier for an authentication outcome: its fields are set once in the constructor
     * and have only getters.
     */
    public static class AuthResult {
        private boolean isSuccess;
        private String guid;
        private String statusCode;
        private String statusLabel;
        private String requestedInformations;

        public AuthResult(boolean isSuccess, String guid, String statusCode, String statusLabel, String requestedInformations) {
            this.isSuccess = isSuccess;
            this.guid = guid;
            this.statusCode = statusCode;
            this.statusLabel = statusLabel;
            this.requestedInformations = requestedInformations;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public String getGuid() {
            return guid;
        }

        public String getStatusCode() {
            return statusCode;
        }

        public String getStatusLabel() {
            return statusLabel;
        }

        public String getRequestedInformations() {
            return requestedInformations;
        }
    }


}
