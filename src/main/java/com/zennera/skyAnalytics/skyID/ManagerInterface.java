package com.zennera.skyAnalytics.skyID;

import android.app.Activity;

public interface ManagerInterface {
    /**
     * Reports a failed operation with its status code, label and message.
     */
    void  handleFailedOperations(Activity activity,int failureStatusCode, String failureStatuslabel, String message);

}
