/*
 * Builds an API key for a given API name. It serializes the device id, package name, fixed channel
 * ids, current timestamp and the API name into a JSON object and encrypts that JSON text with
 * Encryptor.
 */
package com.zennera.skyAnalytics.skyID.skyNet.tools.interceptors;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zennera.skyAnalytics.skyID.skySecure.tools.Encryptor;
import com.zennera.skyAnalytics.skyID.skySecure.tools.Utils;

public abstract class RequestInterceptor {
    // Builds the encrypted API key for the given API name; returns an empty string on failure.
    public static String getAPIKey(Context c, String APIName) {

        try {
            final Gson gson = new Gson();
            JsonObject jsonObject = new JsonObject();
            long timeStamp = Utils.getTimeStamp();
            jsonObject.addProperty("device_id", Utils.getDeviceID(c));
            jsonObject.addProperty("application_id", c.getPackageName());
            // These channel values match the channel_id and subchannel_id sent as form fields with
            // the extracted-data upload.
            jsonObject.addProperty("channel_id", "02");
            jsonObject.addProperty("sub_channel_id", "01");
            jsonObject.addProperty("timestamp", timeStamp);
            jsonObject.addProperty("api_name", APIName);
            return new Encryptor(c).encryptData(gson.toJson(jsonObject));

        } catch (Exception e) {
            return "";
        }

    }
}
