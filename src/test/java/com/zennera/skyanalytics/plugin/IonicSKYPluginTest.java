/*
 * Drives the IonicSKY plugin through Host.callPlugin and reads back the object the bridge hands
 * the web layer. analyzeDocument and authenticateFace must start the SDK activities with extras
 * mapped from the plugin's camelCase options. Results coming back must turn into success or error
 * objects. checkPermissions is checked against granted and denied permissions, and echo is called
 * directly.
 */
package com.zennera.skyanalytics.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.obvara.baridbankmobile.Host;
import com.zennera.skyAnalytics.skyID.DocumentAnalyzer;
import com.zennera.skyAnalytics.skyID.FacebasedAuthenticator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IonicSKYPluginTest {

    /** The data the bridge answered to the web layer, e.g. {"success":true,"data":{...}}. */
    static JSONObject answer(Host host) throws Exception {
        // Takes the text between the first '(' and the last ')' of the last script line as JSON.
        // With no parentheses, substring(0, -1) throws StringIndexOutOfBoundsException.
        String js = host.lastAnswer();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    static ShadowActivity.IntentForResult analyzeDocument(Host host) throws Exception {
        // getParametersUrl points at port 1 on loopback, and cropFaces is a JSON boolean, checked
        // below inside ServiceSettings.
        host.callPlugin("IonicSKY", "analyzeDocument", "{\"token\":\"ABC123\",\"serviceId\":\"0102\",\"countryCode\":\"MAR\",\"language\":\"fra\","
                + "\"getParametersUrl\":\"http://127.0.0.1:1/get_parameters\",\"cropFaces\":false}");
        return host.nextStarted();
    }

    @Test
    public void analyzeDocumentStartsTheAnalyzerWithThePluginExtras() throws Exception {
        ShadowActivity.IntentForResult started = analyzeDocument(new Host());
        Intent intent = started.intent;
        assertEquals(DocumentAnalyzer.class.getName(), intent.getComponent().getClassName());
        assertEquals("ABC123", intent.getStringExtra("Token"));
        assertEquals("fra", intent.getStringExtra("Language"));
        assertEquals("MAR", intent.getStringExtra("Country"));
        assertEquals("0102", intent.getStringExtra("ServiceID"));
        // The request code also travels as an int extra. ServiceSettings is a JSON string with
        // snake_case keys: cropFaces becomes crop_faces and getParametersUrl becomes
        // get_parameters_url.
        assertEquals(1111, intent.getIntExtra("requestCode", 0));
        JSONObject settings = new JSONObject(intent.getStringExtra("ServiceSettings"));
        assertFalse(settings.getBoolean("crop_faces"));
        assertEquals("http://127.0.0.1:1/get_parameters", settings.getString("get_parameters_url"));
    }

    @Test
    public void analyzeDocumentResultsResolveOrRejectByCode() throws Exception {
        Host host = new Host();
        ShadowActivity.IntentForResult started = analyzeDocument(host);
        Intent data = new Intent().putExtra("GUID", "g-1").putExtra("StatusCode", "000").putExtra("StatusLabel", "ok")
                .putExtra("RequestedFiles", "{\"FaceFile\":\"/f.jpg\"}").putExtra("RequestedInformations", "{\"name\":\"ALAMI\"}");
        // Result code 1 with full data: the JSON-string extras RequestedFiles and
        // RequestedInformations must come back as nested objects beside GUID.
        shadowOf(host.activity).receiveResult(started.intent, 1, data);
        JSONObject success = answer(host);
        assertTrue(success.getBoolean("success"));
        assertEquals("g-1", success.getJSONObject("data").getString("GUID"));
        assertEquals("/f.jpg", success.getJSONObject("data").getJSONObject("RequestedFiles").getString("FaceFile"));
        assertEquals("ALAMI", success.getJSONObject("data").getJSONObject("RequestedInformations").getString("name"));

        started = analyzeDocument(host);
        // Result code -1 with a failing StatusCode still resolves with success true. The "401"
        // travels inside data, not as an error.
        shadowOf(host.activity).receiveResult(started.intent, -1, new Intent().putExtra("StatusCode", "401").putExtra("StatusLabel", "TOKEN_NOT_VALID"));
        JSONObject failure = answer(host);
        assertTrue(failure.getBoolean("success"));
        assertEquals("401", failure.getJSONObject("data").getString("StatusCode"));

        started = analyzeDocument(host);
        // Null data gives an error "No data returned from SDK activity", while an empty intent
        // with code 0 gives "Activity was cancelled or failed".
        shadowOf(host.activity).receiveResult(started.intent, 0, null);
        JSONObject noData = answer(host);
        assertFalse(noData.getBoolean("success"));
        assertEquals("No data returned from SDK activity", noData.getJSONObject("error").getString("message"));

        started = analyzeDocument(host);
        shadowOf(host.activity).receiveResult(started.intent, 0, new Intent());
        assertEquals("Activity was cancelled or failed", answer(host).getJSONObject("error").getString("message"));
    }

    @Test
    public void authenticateFaceSendsTheDocumentsAndReturnsTheDecisions() throws Exception {
        Host host = new Host();
        // documentsPath becomes one "doc_1" entry holding both paths in order.
        host.callPlugin("IonicSKY", "authenticateFace", "{\"token\":\"ABC123\",\"language\":\"fra\",\"documentsPath\":[\"/a.jpg\",\"/b.jpg\"]}");
        ShadowActivity.IntentForResult started = host.nextStarted();
        assertEquals(FacebasedAuthenticator.class.getName(), started.intent.getComponent().getClassName());
        Map<String, Object> files = new HashMap<>();
        files.put("doc_1", Arrays.asList("/a.jpg", "/b.jpg"));
        assertEquals(files, started.intent.getSerializableExtra("DocumentFiles"));

        HashMap<String, String> decisions = new HashMap<>();
        decisions.put("doc_1", "000");
        // The per-document decisions arrive as a serializable HashMap and must come back as a
        // nested JSON object keyed by document.
        shadowOf(host.activity).receiveResult(started.intent, 1, new Intent().putExtra("StatusCode", "000")
                .putExtra("sky_face_match_decision_code", "000").putExtra("sky_face_match_decision_codes_per_document", decisions));
        JSONObject data = answer(host).getJSONObject("data");
        assertEquals("000", data.getString("sky_face_match_decision_code"));
        assertEquals("000", data.getJSONObject("sky_face_match_decision_codes_per_document").getString("doc_1"));
    }

    @Test
    public void checkPermissionsRejectsUntilAllAreGranted() throws Exception {
        Host host = new Host();
        // With camera denied the call is rejected. Granting camera, INTERNET and
        // ACCESS_NETWORK_STATE makes it succeed.
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        host.callPlugin("IonicSKY", "checkPermissions", "{}");
        assertEquals("Permissions not granted", answer(host).getJSONObject("error").getString("message"));

        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        host.callPlugin("IonicSKY", "checkPermissions", "{}");
        assertTrue(answer(host).getBoolean("success"));
    }

    @Test
    public void echoReturnsItsValue() {
        // echo returns its argument unchanged, with no host or bridge involved.
        assertEquals("ping", new IonicSKY().echo("ping"));
    }
}
