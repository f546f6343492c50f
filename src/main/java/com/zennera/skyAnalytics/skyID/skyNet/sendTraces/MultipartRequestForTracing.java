/*
 * A Volley POST request whose body is a multipart entity, built once in the constructor. The
 * entity has a file part for each existing path, text fields read from SkyIDSettings' global and
 * user maps, fixed channel codes, and the trace payload as UTF-8 request_data. getBodyContentType
 * and getBody both come from that one entity, so the boundary in the header matches the bytes
 * sent. The reply is decoded as UTF-8 and handed to the stored listener.
 */
package com.zennera.skyAnalytics.skyID.skyNet.sendTraces;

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
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

class MultipartRequestForTracing extends Request<String> {

    /**
     * Result listener
     */
    private Response.Listener mListener;

    /**
     * Multipart entity object
     */
    private HttpEntity mHttpEntity;

    private String api_key;

    /**
     * AsyncTaskToSendTraces passes its encrypted API key as api_key. The body is built here, so settings and files are read once at construction.
     */
    public MultipartRequestForTracing(String url, String api_key, String data, Map<String, String> tracingImages, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The error listener goes to Volley directly, while the success listener is kept here for
        // deliverResponse.
        super(Request.Method.POST, url, errorListener);

        this.api_key = api_key;
        mListener = listener;

        // Generate Multipart Entity

        mHttpEntity = buildMultipartEntity(data, tracingImages);


    }

    /**
     * Build the multipart entity object
     *
     * @return multipart entity object
     */
    private HttpEntity buildMultipartEntity(String data, Map<String, String> tracingImages) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        // Each key becomes a part name and each value a file path; entries whose file does not
        // exist are skipped without error. For example, {"selfie": path} adds a "selfie" part only
        // if path exists.
        for (Map.Entry<String, String> entry : tracingImages.entrySet()) {
            File photo = new File(entry.getValue());
            if (photo.exists()) {
                builder.addPart(entry.getKey(), new FileBody(new File(entry.getValue())));
            }
        }

        // Settings are read now, at construction, so changes made to the static maps later do not
        // reach this request.
        builder.addTextBody("SkyIDCoreVersion", SkyIDSettings.GlobalSettings.get("SkyIDCoreVersion"));
        builder.addTextBody("SkyIDlibVersion", SkyIDSettings.GlobalSettings.get("SkyIDlibVersion"));
        builder.addTextBody("SkyIDSDKVersion", SkyIDSettings.GlobalSettings.get("SkyIDSDKVersion"));
        builder.addTextBody("SkyIDeKYCVersion", SkyIDSettings.GlobalSettings.get("SkyIDeKYCVersion"));
        builder.addTextBody("SkyIDCoreHashValue", SkyIDSettings.GlobalSettings.get("SkyIDCoreHashValue"));
        builder.addTextBody("os", "ANDROID");


        builder.addTextBody("token", SkyIDSettings.UserPrams.get("Token"));
        builder.addTextBody("device_id", SkyIDSettings.GlobalSettings.get("DeviceID"));
        builder.addTextBody("application_id", SkyIDSettings.GlobalSettings.get("applicationID"));
        // Takes the first three characters of the token, so "ABC123" gives "ABC". A token shorter
        // than three characters throws StringIndexOutOfBoundsException from the constructor.
        builder.addTextBody("institution_id", SkyIDSettings.UserPrams.get("Token").substring(0, 3));
        builder.addTextBody("channel_id", "02");
        builder.addTextBody("subchannel_id", "01");
        builder.addTextBody("product_id", SkyIDSettings.UserPrams.get("ProductID"));
        builder.addTextBody("service_id", SkyIDSettings.UserPrams.get("ServiceID"));
        builder.addTextBody("sub_service_id", "01");
        builder.addTextBody("guid", SkyIDSettings.UserPrams.get("GUID"));
        builder.addTextBody("call_id", SkyIDSettings.UserPrams.get("CallID"));
        builder.addTextBody("ExtraData", SkyIDSettings.UserPrams.get("ExtraData"));


        // Only request_data gets an explicit UTF-8 text/plain type; the other text fields use the
        // builder's default text content type.
        builder.addTextBody("request_data", data, ContentType.create("text/plain", StandardCharsets.UTF_8));

        return builder.build();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built on each call, and it stays empty when APICalls.headers is null or
        // empty.
        Map<String, String> headers = new HashMap<>();

        if (APICalls.headers != null && !APICalls.headers.isEmpty()) {
            headers.putAll(APICalls.headers);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        // The value includes the boundary the builder generated, which must match the one written
        // by getBody.
        return mHttpEntity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // On IOException the error is logged and whatever bytes were written, possibly none,
            // are still returned as the body.
            mHttpEntity.writeTo(bos);
        } catch (IOException e) {
            e.printStackTrace();
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }

        return bos.toByteArray();
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        // The body is always decoded as UTF-8, ignoring any charset in the response headers. The
        // request's own cache entry is reused instead of parsing cache headers.
        return Response.success(
                new String(response.data, StandardCharsets.UTF_8),
                getCacheEntry());
    }

    @Override
    public void deliverResponse(String response) {
        mListener.onResponse(response);
    }


}
