/*
 * Exercises the face authentication activity from the plugin call on: a refused token, a document
 * path that does not exist, a multiple-document face match turned into per-document decisions, the
 * verdict upload, the core load and upgrade handshake, the scan bar animation and a failed match.
 * startAuthenticator always goes through the plugin and stores the started request in the
 * inherited started field, which later tests use to hand results back to the host. Matching is
 * started by calling the API object held by the shared face authenticator directly, as the
 * liveness view would after a selfie.
 */
package com.zennera.skyAnalytics.skyID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;

import com.obvara.baridbankmobile.Host;
import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.AnimatorVScanBar;
import com.zennera.skyAnalytics.skyID.skyNet.APICalls;
import com.zennera.skyAnalytics.skyID.skyServices.CamBasedFaceAuthenticatorNoiselesslyLiveness;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDManager;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebasedAuthenticatorTest extends StandIns {

    /**
     * Writes the given values as bytes to a new temporary .jpg file; equal values give files with
     * equal content.
     */
    static File image(int... values) throws Exception {
        File file = File.createTempFile("doc", ".jpg");
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        Files.write(file.toPath(), bytes);
        return file;
    }

    ActivityController<FacebasedAuthenticator> startAuthenticator(Host host, String validationUrl, String documentPath) throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // DocumentFiles maps document names to lists of paths, here one path under cin; the
        // escaped ServiceSettings string holds crop_faces and the token check URL.
        host.callCordova("SkyIDCordovaPlugin", "authenticateFace", "[{\"Language\":\"fra\",\"Token\":\"ABC123\",\"GUID\":\"g-9\","
                + "\"DocumentFiles\":\"{\\\"cin\\\":[\\\"" + documentPath + "\\\"]}\","
                + "\"ServiceSettings\":\"{\\\"crop_faces\\\":\\\"false\\\",\\\"get_parameters_url\\\":\\\"" + validationUrl + "\\\"}\"}]");
        // Kept in the inherited field so the tests can return the activity's result to the host
        // for this same start.
        started = host.nextStarted();
        return Robolectric.buildActivity(FacebasedAuthenticator.class, started.intent).setup();
    }

    @Test
    public void theLicenceStandInRefusesTheTokenAndThePluginGetsTheFailure() throws Exception {
        Host host = new Host();
        // The token check goes to the test server, which refuses the token.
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
        // The token check URL never answers, so only the bad document path can end the session.
        ActivityController<FacebasedAuthenticator> face = startAuthenticator(new Host(), silentUrl("/get_parameters"), "/no/such/file.jpg");
        waitFor(() -> shadowOf(face.get()).getResultIntent() != null);
        assertEquals("004", shadowOf(face.get()).getResultIntent().getStringExtra("StatusCode"));
        // The session ends with 004 and no token check reached the test server.
        assertTrue(server.received("/get_parameters").isEmpty());
    }

    @Test
    public void aMultipleFaceMatchingTurnsIntoTheDecisionMapsOfThePluginResult() throws Exception {
        settingsBehindTheLicence("1", "1");
        // Multiple matching is sent to the test server.
        SkyIDSettings.ServicesSettings.put("product_02_service_01_serviceConfigs",
                new JSONObject().put("matching_multiple_api_url", server.url("/compare_multi_doc_vs_selfie")).toString());
        Host host = new Host();
        // The document and the selfie have the same bytes, 7 7 7.
        ActivityController<FacebasedAuthenticator> face = startAuthenticator(host, silentUrl("/get_parameters"), image(7, 7, 7).getPath());
        Map<String, String> selfies = Collections.singletonMap("slf_1_0", image(7, 7, 7).getPath());
        // Static field, as the liveness view would leave it after a selfie.
        CamBasedFaceAuthenticatorNoiselesslyLiveness.SelfieFacesFiles = selfies;

        // as the liveness view does once the selfie is taken
        APICalls call = ReflectionHelpers.getField(FacebasedAuthenticatorManagerUsingMultipleDocs.mCamBasedFaceAuthenticator, "call");
        call.RequestMultipleFaceMatching("ABC123", "app", "device", "g-9", FacebasedAuthenticatorManagerUsingMultipleDocs.DocumentFiles, selfies);
        waitFor(() -> shadowOf(face.get()).getResultIntent() != null);

        assertEquals(FacebasedAuthenticator.RESULT_OK, shadowOf(face.get()).getResultCode());
        Intent result = shadowOf(face.get()).getResultIntent();
        assertEquals("000", result.getStringExtra("sky_face_match_decision_code"));
        // Decisions are returned per document name, here cin with 000.
        assertEquals(Collections.singletonMap("cin", "000"), result.getSerializableExtra("sky_face_match_decision_codes_per_document"));
        assertEquals("000", server.received("/skyid_sdk_trans").get(0).get("status_code"));
        assertFalse(server.received("/skyid_traces").isEmpty());

        shadowOf(host.activity).receiveResult(started.intent, FacebasedAuthenticator.RESULT_OK, result);
        // Takes the first JSON object inside the answer's square brackets: the lazy prefix stops
        // at the first [ and the greedy body runs to the last }].
        JSONObject answer = new JSONObject(host.lastAnswer().replaceAll("(?s).*?\\[(\\{.*\\})\\].*", "$1"));
        assertEquals("000", answer.getJSONObject("sky_face_match_decision_codes_per_document").getString("cin"));
        // The plugin answer carries the per-document accuracy, 100 for cin.
        assertEquals("100", answer.getJSONObject("sky_face_match_accuracies_per_document").getString("cin"));
    }

    @Test
    public void aVerdictIsUploadedWithItsDistanceAndAccuracy() throws Exception {
        settingsBehindTheLicence("0", "0");
        // Settings with saveData on, so the verdict is uploaded to the URL below.
        SkyIDSettings.ServicesSettings.put("product_02_service_01_serviceConfigs", new JSONObject().put("saveData", new JSONObject().put("isActivated", "1")).toString());
        SkyIDSettings.ServicesSettings.put("product_02_log_text_url", server.url("/verify_extracted_data"));
        ActivityController<FacebasedAuthenticator> face = startAuthenticator(new Host(), silentUrl("/get_parameters"), image(1).getPath());
        FacebasedAuthenticatorManagerUsingMultipleDocs manager = ReflectionHelpers.getField(face.get(), "facebasedAuthenticatorManagerUsingMultipleDocs");
        // Status 000 and label OK, distance 0.25, accuracy 0.75, then decision 000 and label
        // MATCH.
        manager.handleVerificationResult("000", "OK", 0.25, 0.75, "000", "MATCH");
        waitFor(() -> !server.received("/verify_extracted_data").isEmpty());
        JSONObject verdict = new JSONObject(server.received("/verify_extracted_data").get(0).get("request_data"));
        assertEquals(0.25, verdict.getDouble("sky_face_match_distance"), 0);
        assertEquals(0.75, verdict.getDouble("sky_face_match_accuracy"), 0);
        // The uploaded verdict carries the distance and the accuracy in separate fields.
        assertEquals("MATCH", verdict.getString("sky_face_match_decision_label"));
    }

    @Test
    public void theCoreLoadWaitsForTheRunningUpgradeAndAFailedUpgradeLoadsOnlyAWaitingKey() throws Exception {
        ActivityController<FacebasedAuthenticator> face = startAuthenticator(new Host(), silentUrl("/get_parameters"), image(1).getPath());
        FacebasedAuthenticatorManagerUsingMultipleDocs manager = ReflectionHelpers.getField(face.get(), "facebasedAuthenticatorManagerUsingMultipleDocs");
        SkyIDSettings.GlobalSettings.put("SkyIDCoreVersion", "1203");
        SkyIDManager.shouldILoadAfterUpgrade.set(false);
        // A failed upgrade with no load waiting leaves ResultStatus at 1.
        manager.handleAPISkyIDUpgradeResult(false, null, null);
        // A second of real time for work done off the main thread, then the main looper is
        // drained.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(1, manager.ResultStatus);

        // updates are checked on every run, and the constructor's upgrade still runs when the token is accepted
        SkyIDSettings.ChannelSettings.put("active_products", "02");
        SkyIDSettings.ServicesSettings.put("product_02_active_services", "01");
        SkyIDSettings.ServicesSettings.put("product_02_active_languages", "fra");
        // Static switch, set so the load below goes through the update check.
        SkyIDSettings.SHOULD_I_ALWAYS_CHECK_UPDATES = true;
        SkyIDManager.currentlyUpgrading.set(true);
        // While an upgrade is running the key is only stored and a load after the upgrade is asked
        // for.
        manager.loadSkyID("key");
        assertTrue(SkyIDManager.shouldILoadAfterUpgrade.get());
        assertEquals("key", SkyIDManager.tempKey);
        // a core archive that can't be written still loads the waiting key; there is no core
        manager.handleUpgradeResult(false);
        waitFor(() -> manager.ResultStatus == -1);
        // The waiting key was loaded; with no core the session ends at -1 with 998.
        assertEquals("998", manager.response_StatusCode);
    }

    @Test
    public void theScanBarStopsSweeping() throws Exception {
        ActivityController<FacebasedAuthenticator> face = startAuthenticator(new Host(), silentUrl("/get_parameters"), image(1).getPath());
        AnimatorVScanBar bar = new AnimatorVScanBar(face.get());
        bar.startScanAnimator();
        // The scan zone's global layout listeners are run by hand before the sweep is checked as
        // started.
        face.get().findViewById(R.id.zonescan2).getViewTreeObserver().dispatchOnGlobalLayout();
        ObjectAnimator sweep = ReflectionHelpers.getField(bar, "animator");
        assertTrue(sweep.isStarted());
        bar.stopScanAnimator();
        // After stopScanAnimator the same animator reports not started.
        assertFalse(sweep.isStarted());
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
        // The failed matching ends the session with 995.
        assertEquals("995", shadowOf(face.get()).getResultIntent().getStringExtra("StatusCode"));
    }
}
