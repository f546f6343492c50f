/*
 * Volley request that posts an identity-capture submission as multipart form data and returns the
 * response body as a UTF-8 string. The constructor builds the whole HttpEntity once.
 * getBodyContentType and getBody both read that same entity, so the boundary in the Content-Type
 * header matches the serialized body. Most text fields come from the shared SkyIDSettings maps.
 * Headers are copied from the static APICalls.headers map.
 */
package com.zennera.skyAnalytics.skyID.skyNet.sendingExtractedData;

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
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

class MultipartRequestForSendingExtractedData extends Request<String> {
    private Response.Listener mListener;
    /**
     * Built once in the constructor and reused for both body and content type; building a second
     * entity would give a different boundary.
     */
    private HttpEntity mHttpEntity;
    private String api_key;

    public MultipartRequestForSendingExtractedData(String url, String api_key, String token, String product_id, String service_id, String guid, String app_id, String device_id,
                                                   String OCRResult, Map<String, String> NeededFiles, Response.Listener<String> listener, Response.ErrorListener errorListener) {

        super(Method.POST, url, errorListener);
        this.api_key = api_key;
        mListener = listener;

        mHttpEntity = buildMultipartEntity(token, product_id, service_id, guid, app_id, device_id, OCRResult, NeededFiles);
    }

    private HttpEntity buildMultipartEntity(String token, String product_id, String service_id, String guid, String app_id, String device_id,
                                            String OCRResult, Map<String, String> NeededFiles) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Turns a file role into the numeric suffix of its part name; for example,
        // DocumentBackSideFile is sent as part file_2.
        Map<String, Integer> fileNumber = new HashMap<>();

        fileNumber.put("DocumentFrontSideFile", 1);
        fileNumber.put("DocumentBackSideFile", 2);
        fileNumber.put("FaceFile", 3);
        fileNumber.put("SelfieFaceFile", 4);

        if (NeededFiles != null) {
            //Possible key values for NeededFiles are => DocumentFrontSideFile,DocumentBackSideFile,FaceFile,SelfieFaceFile
            for (Map.Entry<String, String> entry : NeededFiles.entrySet()) {
                // Paths that do not exist on disk are skipped without error, so the upload carries
                // only the files actually present.
                if (new File(entry.getValue()).exists())
                {
                    builder.addPart(String.format(Locale.getDefault(), "file_%d", fileNumber.get(entry.getKey())),
                            new FileBody(new File(entry.getValue())));
                }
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
        builder.addTextBody("application_id", SkyIDSettings.GlobalSettings.get("applicationID"));
        // Institution id is the first three characters of the stored token; a token shorter than
        // three characters makes substring throw, and the request is never constructed.
        builder.addTextBody("institution_id", SkyIDSettings.UserPrams.get("Token").substring(0, 3));
        builder.addTextBody("channel_id", "02");
        builder.addTextBody("subchannel_id", "01");
        builder.addTextBody("product_id", SkyIDSettings.UserPrams.get("ProductID"));
        builder.addTextBody("service_id", SkyIDSettings.UserPrams.get("ServiceID"));
        builder.addTextBody("sub_service_id","01");
        builder.addTextBody("guid",  SkyIDSettings.UserPrams.get("GUID"));
        builder.addTextBody("call_id", SkyIDSettings.UserPrams.get("CallID"));
        builder.addTextBody("ExtraData", SkyIDSettings.UserPrams.get("ExtraData"));
        // Only the OCR payload gets an explicit UTF-8 text/plain content type; the other text
        // parts use the builder's default content type.
        builder.addTextBody("request_data", OCRResult, ContentType.create("text/plain", Charset.forName("UTF-8")));

        return builder.build();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();

        // A fresh map is returned on each call, so the shared header map is not handed to Volley
        // itself; a null or empty shared map yields no headers.
        if (APICalls.headers != null && !APICalls.headers.isEmpty()) {
            headers.putAll(APICalls.headers);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return mHttpEntity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        // Serializes the whole entity, file contents included, into memory; on IOException,
        // whatever was written before the failure is returned.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            mHttpEntity.writeTo(bos);
        } catch (IOException e) {
            e.printStackTrace();
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {

        // Decodes the body as UTF-8 whatever charset the server declares.
        return Response.success(new String(response.data, StandardCharsets.UTF_8), getCacheEntry());

    }

    @Override
    public void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
