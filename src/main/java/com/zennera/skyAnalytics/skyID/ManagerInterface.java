package com.zennera.skyAnalytics.skyID;

import android.app.Activity;

public interface ManagerInterface {
    /**
     * Reports a failed operation with its status code and label, ending the session after the
     * given delay in milliseconds.
     */
    void  handleFailedOperations(Activity activity,int delayedTime, String StatusCode, String StatusLabel);

}
