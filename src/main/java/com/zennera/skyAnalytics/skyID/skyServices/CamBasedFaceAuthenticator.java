/*
 * A face authenticator that adds nothing to CamBasedFaceAuthenticatorNoiselesslyLiveness: its one
 * constructor passes the context, activity, both handlers, photo ID and reference unchanged to
 * that superclass.
 */
package com.zennera.skyAnalytics.skyID.skyServices;

import android.app.Activity;
import android.content.Context;

import com.zennera.skyAnalytics.skyID.skyNet.APICalls;

public class CamBasedFaceAuthenticator extends CamBasedFaceAuthenticatorNoiselesslyLiveness {
    public CamBasedFaceAuthenticator(Context context, Activity motherActivity,APICalls.APIResultHandler apiResultHandler, CamBasedFaceAuthenticatorNoiselesslyLiveness.ResultHandler resultHandler, String Photo_ID , String reference_0 ) {
        super(context, motherActivity,apiResultHandler, resultHandler, Photo_ID, reference_0);
    }

}
