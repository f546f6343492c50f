/*
 * Builds one multipart/form-data POST that carries selfie images, numbered document images and
 * text fields read from SkyIDSettings, and parses the reply as a UTF-8 string. The entity is
 * assembled once in the constructor. Volley later reads its content type and bytes through
 * getBodyContentType and getBody, adds the headers copied from APICalls.headers, and passes the
 * decoded reply to the success listener through deliverResponse.
 */
package com.zennera.skyAnalytics.skyID.skyNet.faceMatching.multiple;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

class MultipartRequestForMultipleFaceMatching extends Request<String> {
    private Response.Listener mListener;
    private HttpEntity mHttpEntity;
    private String api_key;

    public MultipartRequestForMultipleFaceMatching(String url, String api_key, String Token, String app_id, String deviceid, String GUID, Map<String, List<String>> DocumentFiles , Map<String, String> SelfieFacesFiles, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.api_key = api_key;
        this.mListener = listener;
        // Building here means the settings values and the file maps are read at construction, not
        // at send time.
        mHttpEntity = buildMultipartEntity(Token,app_id,deviceid, GUID , DocumentFiles , SelfieFacesFiles);
    }

    private HttpEntity buildMultipartEntity(String Token, String app_id, String deviceid, String GUID, Map<String, List<String>> DocumentFiles , Map<String, String> SelfieFacesFiles) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.addTextBody("SkyIDCoreVersion", SkyIDSettings.GlobalSettings.get("SkyIDCoreVersion"));
        builder.addTextBody("SkyIDlibVersion", SkyIDSettings.GlobalSettings.get("SkyIDlibVersion"));
        builder.addTextBody("SkyIDSDKVersion", SkyIDSettings.GlobalSettings.get("SkyIDSDKVersion"));
        builder.addTextBody("SkyIDeKYCVersion", SkyIDSettings.GlobalSettings.get("SkyIDeKYCVersion"));
        builder.addTextBody("SkyIDCoreHashValue", SkyIDSettings.GlobalSettings.get("SkyIDCoreHashValue"));
        builder.addTextBody("os", "ANDROID");
        builder.addTextBody("token", SkyIDSettings.UserPrams.get("Token"));
        builder.addTextBody("device_id", SkyIDSettings.GlobalSettings.get("DeviceID"));
        builder.addTextBody("application_id",SkyIDSettings.GlobalSettings.get("applicationID"));
        // Needs the stored Token to be at least three characters long: a shorter token throws
        // StringIndexOutOfBoundsException and a missing one a NullPointerException, which fails
        // the constructor.
        builder.addTextBody("institution_id", SkyIDSettings.UserPrams.get("Token").substring(0,3));
        builder.addTextBody("channel_id","02");
        builder.addTextBody("subchannel_id","01");
        builder.addTextBody("product_id",SkyIDSettings.UserPrams.get("ProductID"));
        builder.addTextBody("service_id",SkyIDSettings.UserPrams.get("ServiceID"));
        builder.addTextBody("sub_service_id","01");
        builder.addTextBody("guid",SkyIDSettings.UserPrams.get("GUID"));
        builder.addTextBody("call_id",SkyIDSettings.UserPrams.get("CallID"));

        builder.addTextBody("ExtraData",SkyIDSettings.UserPrams.get("ExtraData"));

        // Selfie paths are deduplicated across all keys: if two keys name the same path, only the
        // key reached first in the map's iteration order gets a part, named by the key itself with
        // no suffix.
        List<String> selfie_faces_temp_files_path=new ArrayList<>();
        for (Map.Entry<String, String> entry : SelfieFacesFiles.entrySet()) {
            if(!selfie_faces_temp_files_path.contains(entry.getValue())){
                builder.addPart(entry.getKey(), new FileBody(new File(entry.getValue())));
                selfie_faces_temp_files_path.add(entry.getValue());
             }
        }

        for (Map.Entry<String, List<String>> entry : DocumentFiles.entrySet())
        {
            // The seen-path list is reset for each key, so one path listed under two document keys
            // is sent twice, once under each key.
            List<String> doc_temp_files_path=new ArrayList<>();
            int i=1;
            for (String images_path : entry.getValue()) {
                if(!doc_temp_files_path.contains(images_path)){
                    builder.addPart(entry.getKey()+"_"+i, new FileBody(new File(images_path)));
                    doc_temp_files_path.add(images_path);
                    // i advances only when a part is added, so the numbering has no gaps: the list
                    // [a, b, a, c] under key front gives front_1=a, front_2=b, front_3=c.
                    i++;
                }
            }
        }

        return builder.build();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();

        if(APICalls.headers != null) {
            // A null or empty shared map yields an empty header map; otherwise a fresh copy is
            // made on each call.
            if (!APICalls.headers.isEmpty())
                headers.putAll(APICalls.headers);
        }

        return headers;
    }

    @Override
    public String getBodyContentType() {
        // The content type carries the boundary generated for this entity, so it must match the
        // bytes that getBody writes from the same entity.
        return mHttpEntity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // On an IOException the error is logged, and the bytes written up to that point become
            // the body.
            mHttpEntity.writeTo(outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return outputStream.toByteArray();
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        // The reply is decoded as UTF-8 whatever charset the response headers declare.
        String responseString = new String(response.data, StandardCharsets.UTF_8);
        return Response.success(responseString, getCacheEntry());
    }

    @Override
    public void deliverResponse(String s) {
        mListener.onResponse(s);
    }
}
