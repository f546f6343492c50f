/*
 * Builds the multipart/form-data body for the billing POST and parses the reply as a UTF-8 string.
 * The entity is assembled once in the constructor from the files in the given map that exist on
 * disk, plus text fields read from SkyIDSettings.GlobalSettings and UserPrams. Volley later calls
 * getBodyContentType and getBody, which both read that one entity, and getHeaders copies the
 * shared APICalls.headers. deliverResponse hands the decoded text to the success listener.
 */
package com.zennera.skyAnalytics.skyID.skyNet.billing;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.zennera.skyAnalytics.skyID.skyNet.APICalls;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

class MultipartRequestForBilling extends Request<String> {
    private Response.Listener mListener;
    private HttpEntity mHttpEntity;
    private String api_key;

    public MultipartRequestForBilling(String url, String api_key, String Token, String app_id, String deviceid, String GUID, String status_code, Map<String,String> files, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.api_key = api_key;
        this.mListener = listener;

        // Building the entity here means the settings values and file existence are checked at
        // construction, not when Volley sends the request.
        mHttpEntity = buildMultipartEntity(Token,app_id,deviceid, GUID,status_code,files);
    }

    private HttpEntity buildMultipartEntity(String Token, String app_id, String deviceid, String GUID, String status_code, Map<String,String> files) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        // Each map entry becomes a file part named by its key; a path that doesn't exist on disk
        // is skipped without error, so the body can hold fewer parts than the map has entries.
        for (Map.Entry<String, String> entry : files.entrySet()) {
            File temp_file=new File(entry.getValue());
            if(temp_file.exists()){
                builder.addPart(entry.getKey(), new FileBody(new File(entry.getValue())));
            }
        }

        builder.addTextBody("SkyIDCoreVersion", SkyIDSettings.GlobalSettings.get("SkyIDCoreVersion"));
        builder.addTextBody("SkyIDlibVersion", SkyIDSettings.GlobalSettings.get("SkyIDlibVersion"));
        builder.addTextBody("SkyIDSDKVersion", SkyIDSettings.GlobalSettings.get("SkyIDSDKVersion"));
        builder.addTextBody("SkyIDeKYCVersion", SkyIDSettings.GlobalSettings.get("SkyIDeKYCVersion"));
        builder.addTextBody("SkyIDCoreHashValue", SkyIDSettings.GlobalSettings.get("SkyIDCoreHashValue"));
        builder.addTextBody("os", "ANDROID");
        builder.addTextBody("token", SkyIDSettings.UserPrams.get("Token"));
        builder.addTextBody("device_id", SkyIDSettings.GlobalSettings.get("DeviceID"));
        builder.addTextBody("application_id",SkyIDSettings.GlobalSettings.get("applicationID"));
        // Requires the stored Token to have at least three characters: a shorter one throws
        // StringIndexOutOfBoundsException and a missing one a NullPointerException, either of
        // which fails the constructor.
        builder.addTextBody("institution_id", SkyIDSettings.UserPrams.get("Token").substring(0,3));
        builder.addTextBody("channel_id","02");
        builder.addTextBody("subchannel_id","01");
        builder.addTextBody("product_id",SkyIDSettings.UserPrams.get("ProductID"));
        builder.addTextBody("service_id",SkyIDSettings.UserPrams.get("ServiceID"));
        builder.addTextBody("sub_service_id","01");
        builder.addTextBody("guid",SkyIDSettings.UserPrams.get("GUID"));
        builder.addTextBody("call_id",SkyIDSettings.UserPrams.get("CallID"));

        // status_code is the only text field taken from the constructor arguments; every other
        // text field comes from the settings maps or is a fixed literal.
        builder.addTextBody("status_code",status_code);
        // The stored GUID is sent twice, under both "guid" and "guide".
        builder.addTextBody("guide",SkyIDSettings.UserPrams.get("GUID"));

        builder.addTextBody("ExtraData", SkyIDSettings.UserPrams.get("ExtraData"));

        return builder.build();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();

        if(APICalls.headers != null) {
            // A null or empty shared header map yields an empty map; otherwise its entries are
            // copied into a fresh map on each call.
            if (!APICalls.headers.isEmpty())
                headers.putAll(APICalls.headers);
        }

        return headers;
    }

    @Override
    public String getBodyContentType() {
        // This value includes the boundary generated for this entity, so it must come from the
        // same entity that getBody writes, or the parts could not be split apart.
        return mHttpEntity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // On an IOException the error is logged, and whatever bytes were written up to that
            // point are returned as the body.
            mHttpEntity.writeTo(outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return outputStream.toByteArray();
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        // The body is decoded as UTF-8 regardless of any charset the response headers declare.
        String responseString = new String(response.data, StandardCharsets.UTF_8);
        return Response.success(responseString, getCacheEntry());
    }

    @Override
    public void deliverResponse(String s) {
        mListener.onResponse(s);
    }
}
