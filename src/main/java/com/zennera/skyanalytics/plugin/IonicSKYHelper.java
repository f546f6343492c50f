/*
 * Converts data passed between the plugin and Capacitor types. Two methods turn a JSON object
 * string into a JSObject whose values are all text, and one copies a JSArray into a List of
 * strings. A null string gives an empty object. A parse error is logged, and the object built so
 * far is returned.
 */
package com.zennera.skyanalytics.plugin;

import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IonicSKYHelper {

   /**
    * Used for the RequestedInformations extra returned by the document activity; a malformed
    * string is logged, not thrown.
    */
   public JSObject parseRequestedInformation(String requestedInformations) {
       JSObject result = new JSObject();
       if (requestedInformations != null) {
           try {
               JSONObject jsonObject = new JSONObject(requestedInformations);
               Iterator<String> keys = jsonObject.keys();
               while (keys.hasNext()) {
                   String key = keys.next();
                   // Each value is stored as text, so nested data loses its structure:
                   // {"a":1,"b":{"c":2}} becomes a:"1" and b:"{\"c\":2}".
                   String value = jsonObject.optString(key, null);
                   result.put(key, value);
               }
           } catch (JSONException e) {
               Log.e("IonicSKYPlugin", "JSON parsing error: ", e);
           }
       }
       return result;
   }

   /**
    * Same flattening as parseRequestedInformation, applied to the returned file entries.
    */
   public JSObject parseRequestedFiles(String requestedFiles) {
       // Used for the RequestedFiles extra; a malformed string is logged, not thrown.
       JSObject result = new JSObject();
       if (requestedFiles != null) {
           try {
               JSONObject jsonObject = new JSONObject(requestedFiles);
               Iterator<String> keys = jsonObject.keys();
               while (keys.hasNext()) {
                   String key = keys.next();
                   String value = jsonObject.optString(key, null);
                   result.put(key, value);
               }
           } catch (JSONException e) {
               Log.e("IonicSKYPlugin", "JSON parsing error: ", e);
           }
       }
       return result;
   }

    /**
     * Keeps the array's order. A JSONException raised by any element stops the copy and
     * propagates; authenticateFace catches it and rejects the call.
     */
    public List<String> convertJSArrayToList(JSArray jsArray) throws JSONException {
        List<String> documentPathList = new ArrayList<>();
        for (int i = 0; i < jsArray.length(); i++) {
            documentPathList.add(jsArray.getString(i));
        }
        return documentPathList;
    }
}
