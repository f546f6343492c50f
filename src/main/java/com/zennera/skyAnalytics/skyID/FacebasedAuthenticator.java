/*
 * Wraps FacebasedAuthenticatorManagerUsingMultipleDocs in an activity: onCreate builds the manager
 * with this activity, and the resume, pause, destroy and back-press callbacks are forwarded to it.
 */
package com.zennera.skyAnalytics.skyID;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class FacebasedAuthenticator extends AppCompatActivity {

  public static final int RequestCode =2222;
  public static boolean use_multiple_docs =true;
  public static final int RESULT_OK = 1;
  public static final int RESULT_Not_OK = -1;
  private FacebasedAuthenticatorManagerUsingMultipleDocs facebasedAuthenticatorManagerUsingMultipleDocs;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    System.gc();
    facebasedAuthenticatorManagerUsingMultipleDocs = new FacebasedAuthenticatorManagerUsingMultipleDocs(this);
  }
  @Override
  public void onResume()
  {
    super.onResume();
    facebasedAuthenticatorManagerUsingMultipleDocs.onResume();
  }


  @Override
  public void onPause()
  {
    super.onPause();
    facebasedAuthenticatorManagerUsingMultipleDocs.onPause();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    facebasedAuthenticatorManagerUsingMultipleDocs.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    // super.onBackPressed is not called, so the platform's default of finishing the activity does
    // not run from this method.
    if(null!=facebasedAuthenticatorManagerUsingMultipleDocs)
      facebasedAuthenticatorManagerUsingMultipleDocs.onBackPressed();
  }
}
