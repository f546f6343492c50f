/*
 * Wraps DocumentAnalyzerManager in a bare Activity. onCreate builds the manager with this
 * activity, and the resume, pause, destroy, back-press and new-intent callbacks are each forwarded
 * to it.
 */
package com.zennera.skyAnalytics.skyID;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class DocumentAnalyzer extends Activity {

    public static final int RequestCode =1111;
    public static final int RESULT_OK = 1;
    /**
     * Activity.RESULT_OK is -1, the same value as this constant, while RESULT_OK here is 1 and
     * hides the inherited one.
     */
    public static final int RESULT_Not_OK = -1;
    private  static String TAG;
    private DocumentAnalyzerManager documentAnalyzerManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        System.gc();
        TAG = getClass().getSimpleName();
        documentAnalyzerManager= new DocumentAnalyzerManager(this);

    }


    @Override
    public void onResume()
    {
        super.onResume();
        if(null!=documentAnalyzerManager)
            documentAnalyzerManager.onResume();
    }


    @Override
    public void onPause()
    {
        super.onPause();
        if(null!=documentAnalyzerManager)
            documentAnalyzerManager.onPause();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(null!=documentAnalyzerManager)
            documentAnalyzerManager.onDestroy();
    }

    /**
     * super.onBackPressed is not called, so the platform's default of finishing the activity does
     * not run from this method.
     */
    @Override
    public void onBackPressed()
    {
        if(null!=documentAnalyzerManager)
            documentAnalyzerManager.onBackPressed();

    }

    /**
     * Reaches an existing instance when it is relaunched with a new intent, and forwards that
     * intent to the manager.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("NFCBasedDocsAnalyzer", "****************************");
        Log.d("NFCBasedDocsAnalyzer", "DocumentAnalyzer.onNewIntent");
        documentAnalyzerManager.onNewIntent(intent);
    }
}
