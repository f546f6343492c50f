package com.zennera.skyAnalytics.skyID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.obvara.baridbankmobile.Host;
import com.zennera.skyAnalytics.skyID.skyNet.APICalls;
import com.zennera.skyAnalytics.skyID.skyServices.CamBasedFaceAuthenticatorNoiselesslyLiveness;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebasedAuthenticatorTest extends StandIns {

    static File image(int... values) throws Exception {
        File file = File.createTempFile("doc", ".jpg");
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        Files.write(file.toPath(), bytes);
        return file;
    }

    ActivityController<FacebasedAuthenticator> startAuthenticator(Host host, String validationUrl, String documentPath) throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.callCordova("SkyIDCordovaPlugin", "authenticateFace", "[{\"Language\":\"fra\",\"Token\":\"ABC123\",\"GUID\":\"g-9\","
                + "\"DocumentFiles\":\"{\\\"cin\\\":[\\\"" + documentPath + "\\\"]}\","
                + "\"ServiceSettings\":\"{\\\"crop_faces\\\":\\\"false\\\",\\\"get_parameters_url\\\":\\\"" + validationUrl + "\\\"}\"}]");
        started = host.nextStarted();
        return Robolectric.buildActivity(FacebasedAuthenticator.class, started.intent).setup();
    }

    @Test
    public void theLicenceStandInRefusesTheTokenAndThePluginGetsTheFailure() throws Exception {
        Host host = new Host();
        ActivityController<FacebasedAuthenticator> face = startAuthenticator(host, server.url("/get_parameters"), image(1).getPath());
        waitFor(() -> shadowOf(face.get()).getResultIntent() != null);
        assertEquals(FacebasedAuthenticator.RESULT_Not_OK, shadowOf(face.get()).getResultCode());
        Intent result = shadowOf(face.get()).getResultIntent();
        assertEquals("401", result.getStringExtra("StatusCode"));

        shadowOf(host.activity).receiveResult(started.intent, FacebasedAuthenticator.RESULT_Not_OK, result);
        assertTrue(host.lastAnswer(), host.lastAnswer().contains("401"));
    }

    @Test
    public void anInvalidDocumentPathFailsWith004() throws Exception {
        ActivityController<FacebasedAuthenticator> face = startAuthenticator(new Host(), silentUrl("/get_parameters"), "/no/such/file.jpg");
        waitFor(() -> shadowOf(face.get()).getResultIntent() != null);
        assertEquals("004", shadowOf(face.get()).getResultIntent().getStringExtra("StatusCode"));
        assertTrue(server.received("/get_parameters").isEmpty());
    }

    @Test
    public void aMultipleFaceMatchingTurnsIntoTheDecisionMapsOfThePluginResult() throws Exception {
        settingsBehindTheLicence("1", "1");
        SkyIDSettings.ServicesSettings.put("product_02_service_01_serviceConfigs",
                new JSONObject().put("matching_multiple_api_url", server.url("/compare_multi_doc_vs_selfie")).toString());
        Host host = new Host();
        ActivityController<FacebasedAuthenticator> face = startAuthenticator(host, silentUrl("/get_parameters"), image(7, 7, 7).getPath());
        Map<String, String> selfies = Collections.singletonMap("slf_1_0", image(7, 7, 7).getPath());
        CamBasedFaceAuthenticatorNoiselesslyLiveness.SelfieFacesFiles = selfies;

        // as the liveness view does once the selfie is taken
        APICalls call = ReflectionHelpers.getField(FacebasedAuthenticatorManagerUsingMultipleDocs.mCamBasedFaceAuthenticator, "call");
        call.RequestMultipleFaceMatching("ABC123", "app", "device", "g-9", FacebasedAuthenticatorManagerUsingMultipleDocs.DocumentFiles, selfies);
        waitFor(() -> shadowOf(face.get()).getResultIntent() != null);

        assertEquals(FacebasedAuthenticator.RESULT_OK, shadowOf(face.get()).getResultCode());
        Intent result = shadowOf(face.get()).getResultIntent();
        assertEquals("000", result.getStringExtra("sky_face_match_decision_code"));
        assertEquals(Collections.singletonMap("cin", "000"), result.getSerializableExtra("sky_face_match_decision_codes_per_document"));
        assertEquals("000", server.received("/skyid_sdk_trans").get(0).get("status_code"));
        assertFalse(server.received("/skyid_traces").isEmpty());

        shadowOf(host.activity).receiveResult(started.intent, FacebasedAuthenticator.RESULT_OK, result);
        JSONObject answer = new JSONObject(host.lastAnswer().replaceAll("(?s).*?\\[(\\{.*\\})\\].*", "$1"));
        assertEquals("000", answer.getJSONObject("sky_face_match_decision_codes_per_document").getString("cin"));
        assertEquals("100", answer.getJSONObject("sky_face_match_accuracies_per_document").getString("cin"));
    }

    @Test
    public void aFailedMatchingEndsInTheFailureStatus() throws Exception {
        settingsBehindTheLicence("1", "0");
        SkyIDSettings.ServicesSettings.put("product_02_service_01_serviceConfigs",
                new JSONObject().put("matching_multiple_api_url", silentUrl("/nothing").replace(String.valueOf(silent.getLocalPort()), "1")).toString());
        ActivityController<FacebasedAuthenticator> face = startAuthenticator(new Host(), silentUrl("/get_parameters"), image(1).getPath());
        APICalls call = ReflectionHelpers.getField(FacebasedAuthenticatorManagerUsingMultipleDocs.mCamBasedFaceAuthenticator, "call");
        call.RequestMultipleFaceMatching("ABC123", "app", "device", "g-9", FacebasedAuthenticatorManagerUsingMultipleDocs.DocumentFiles,
                Collections.singletonMap("slf_1_0", image(2).getPath()));
        waitFor(() -> shadowOf(face.get()).getResultIntent() != null);
        assertEquals("995", shadowOf(face.get()).getResultIntent().getStringExtra("StatusCode"));
    }
}
