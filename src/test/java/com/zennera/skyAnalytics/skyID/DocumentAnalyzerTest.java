/*
 * Exercises the document analysis activity from the plugin call on: the token refusal, an OCR
 * result handed to DocumentAnalyzerManager and its uploads, billing and traces switched by the
 * licence settings, the core load and upgrade handshake through SkyIDManager's shared flags, back
 * press, and the mapping from timeouts and invalid checks to status codes. Most tests reach the
 * manager by reflection and call its handlers directly instead of running the camera. Results are
 * read from the activity's shadow and, where the plugin is involved, fed back to the host to check
 * the answer it gives.
 */
package com.zennera.skyAnalytics.skyID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.zennera.skyAnalytics.R;

import com.obvara.baridbankmobile.Host;

import com.zennera.skyAnalytics.skyID.skySettings.SkyIDManager;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import stubs.SkyIDServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentAnalyzerTest extends StandIns {
    @Test
    public void theLicenceStandInRefusesTheTokenAndThePluginGetsTheFailure() throws Exception {
        Host host = new Host();
        // Camera permission is granted first so the plugin starts the analyzer for a result.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The argument is a JSON array holding one object; ServiceSettings inside it is itself a
        // JSON string, hence the doubled escapes, and its get_parameters_url points the token
        // check at the test server.
        host.callCordova("SkyIDCordovaPlugin", "analyzeDocument", "[{\"Language\":\"fra\",\"Country\":\"MAR\",\"ServiceID\":\"0102\",\"Token\":\"ABC123\","
                + "\"ServiceSettings\":\"{\\\"crop_faces\\\":\\\"true\\\",\\\"get_parameters_url\\\":\\\"" + server.url("/get_parameters") + "\\\"}\"}]");
        ShadowActivity.IntentForResult started = host.nextStarted();

        // The activity is built from the intent the plugin started, carrying the plugin's extras.
        ActivityController<DocumentAnalyzer> analyzer = Robolectric.buildActivity(DocumentAnalyzer.class, started.intent).setup();
        waitFor(() -> !server.received("/get_parameters").isEmpty() && shadowOf(analyzer.get()).getResultIntent() != null);
        // The token from the plugin call is what reaches the token check.
        assertEquals("ABC123", server.received("/get_parameters").get(0).get("token"));
        TextView shown = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        // The refusal is shown as a toast with the channel message for 001.
        assertEquals(SkyIDSettings.getChannelMessage("001"), shown.getText().toString());
        // Advances the main looper's clock 9 seconds, so tasks posted with delays up to that long
        // run, finishing included.
        ShadowLooper.idleMainLooper(9, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(analyzer.get().isFinishing());
        Intent result = shadowOf(analyzer.get()).getResultIntent();
        assertEquals("401", result.getStringExtra("StatusCode"));
        assertEquals("TOKEN_NOT_VALID", result.getStringExtra("StatusLabel"));

        // Hands the analyzer's code and intent back to the host as the result of the start it
        // made, and the plugin answers with status 401.
        shadowOf(host.activity).receiveResult(started.intent, shadowOf(analyzer.get()).getResultCode(), result);
        assertTrue(host.lastAnswer(), host.lastAnswer().contains("401"));
    }


    @Test
    public void anOCRResultIsSentBilledTracedAndReturnedToThePlugin() throws Exception {
        Host host = new Host();
        // Settings after the licence check; with these values the result is billed and traced.
        settingsBehindTheLicence("1", "1");
        ActivityController<DocumentAnalyzer> analyzer = startAnalyzer(host);
        File face = File.createTempFile("face", ".jpg");
        Files.write(face.toPath(), new byte[]{1, 2, 3});
        Map<String, String> files = new HashMap<>();
        files.put("FaceFile_1", face.getPath());

        DocumentAnalyzerManager manager = ReflectionHelpers.getField(analyzer.get(), "documentAnalyzerManager");
        // Arguments: the extracted fields as JSON, the files by name, the invalid checks, a set
        // holding OCR, and null.
        manager.handleOCRResult("{\"name\":\"ALAMI\",\"cin_id_2\":\"AB1\",\"validity_date_2\":\"2030\"}", files,
                new HashSet<>(Arrays.asList("12")), new HashSet<>(Arrays.asList("OCR")), null);

        assertTrue(analyzer.get().isFinishing());
        assertEquals(DocumentAnalyzer.RESULT_OK, shadowOf(analyzer.get()).getResultCode());
        Intent result = shadowOf(analyzer.get()).getResultIntent();
        assertEquals("000", result.getStringExtra("StatusCode"));
        assertEquals("g-7", result.getStringExtra("GUID"));
        // Of the three extracted keys only name is returned; cin_id_2 and validity_date_2 are not
        // in RequestedInformations.
        assertEquals("{\"name\":\"ALAMI\"}", result.getStringExtra("RequestedInformations"));
        JSONObject requestedFiles = new JSONObject(result.getStringExtra("RequestedFiles"));
        // FaceFile_1 is returned under FaceFile with the same path.
        assertEquals(face.getPath(), requestedFiles.getString("FaceFile"));

        // The test waits for the traces upload before reading the other uploads.
        waitFor(() -> !server.received("/skyid_traces").isEmpty());
        Map<String, String> sent = server.received("/verify_extracted_data").get(0);
        assertTrue(sent.get("request_data"), sent.get("request_data").contains("ALAMI"));
        assertEquals("g-7", sent.get("guid"));
        // The billing record carries the same 000 status as the result.
        assertEquals("000", server.received("/skyid_sdk_trans").get(0).get("status_code"));

        shadowOf(host.activity).receiveResult(started.intent, DocumentAnalyzer.RESULT_OK, result);
        // The plugin's answer carries both the extracted name and status 000.
        assertTrue(host.lastAnswer(), host.lastAnswer().contains("ALAMI") && host.lastAnswer().contains("\"StatusCode\":\"000\""));
    }

    @Test
    public void theResultIsReturnedOnceWhileTheUploadsAnswer() throws Exception {
        settingsBehindTheLicence("1", "1");
        ActivityController<DocumentAnalyzer> analyzer = startAnalyzer(new Host());
        // The host's MainActivity is set as the activity to start on success.
        SkyIDSettings.UserPrams.put("successReturnIntent", Host.class.getPackage().getName() + ".MainActivity");
        DocumentAnalyzerManager manager = ReflectionHelpers.getField(analyzer.get(), "documentAnalyzerManager");
        manager.handleOCRResult("{}", new HashMap<>(), new HashSet<>(), new HashSet<>(Arrays.asList("OCR")), null);

        waitFor(() -> !server.received("/skyid_traces").isEmpty());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        int returned = 0;
        // Drains every activity the analyzer started and counts the starts of that MainActivity.
        for (Intent started; (started = shadowOf(analyzer.get()).getNextStartedActivity()) != null; )
            if (started.getComponent().getClassName().endsWith(".MainActivity")) returned++;
        // One start, even though several uploads answer after the result.
        assertEquals(1, returned);
    }

    @Test
    public void theCoreLoadWaitsForTheRunningUpgradeAndAFailedUpgradeLoadsOnlyAWaitingKey() throws Exception {
        DocumentAnalyzerManager manager = ReflectionHelpers.getField(startAnalyzer(new Host()).get(), "documentAnalyzerManager");
        // SkyIDManager's flags are static and shared; they are set here so the test starts from a
        // known state.
        SkyIDSettings.GlobalSettings.put("SkyIDCoreVersion", "1203");
        SkyIDManager.shouldILoadAfterUpgrade.set(false);
        // A failed upgrade with no load waiting leaves ResultStatus at 1.
        manager.handleAPISkyIDUpgradeResult(false, null, null);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, manager.ResultStatus);

        // updates are checked on every run, and the constructor's upgrade still runs when the token is accepted
        SkyIDSettings.GlobalSettings.put("TempConfigs", "{\"shouldISendUpgrade\":\"1\",\"sky_id_upgrade_url\":\"" + silentUrl("/get_skyid_new_release") + "\"}");
        SkyIDSettings.ChannelSettings.put("active_products", "01");
        SkyIDSettings.ServicesSettings.put("product_01_active_services", SkyIDSettings.UserPrams.get("ServiceID"));
        SkyIDSettings.ServicesSettings.put("product_01_active_languages", "fra");
        SkyIDManager.currentlyUpgrading.set(true);
        // loadSkyID is called by reflection; while an upgrade is running it only records the key
        // and asks for a load after the upgrade.
        ReflectionHelpers.callInstanceMethod(manager, "loadSkyID", ReflectionHelpers.ClassParameter.from(String.class, "key"));
        assertTrue(SkyIDManager.shouldILoadAfterUpgrade.get());
        assertEquals("key", SkyIDManager.tempKey);
        // The failed upgrade now loads the waiting key; with no core the session ends at -1 with
        // 998.
        manager.handleAPISkyIDUpgradeResult(false, null, null);
        waitFor(() -> manager.ResultStatus == -1);
        assertEquals("998", manager.StatusCode);
    }

    @Test
    public void withBillingAndTracesOffNothingIsBilled() throws Exception {
        // Settings with billing and traces off.
        settingsBehindTheLicence("2", "0");
        ActivityController<DocumentAnalyzer> analyzer = startAnalyzer(new Host());
        DocumentAnalyzerManager manager = ReflectionHelpers.getField(analyzer.get(), "documentAnalyzerManager");
        manager.handleOCRResult("{}", new HashMap<>(), new HashSet<>(), new HashSet<>(Arrays.asList("OCR")), null);

        waitFor(() -> !server.received("/verify_extracted_data").isEmpty());
        // One more second for any other upload before checking that none came.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(server.received("/skyid_sdk_trans").isEmpty());
        assertTrue(server.received("/skyid_traces").isEmpty());
        assertEquals("000", shadowOf(analyzer.get()).getResultIntent().getStringExtra("StatusCode"));
    }

    @Test
    public void withNoCoreToLoadTheSessionFailsWith998() throws Exception {
        ActivityController<DocumentAnalyzer> analyzer = startAnalyzer(new Host());
        DocumentAnalyzerManager manager = ReflectionHelpers.getField(analyzer.get(), "documentAnalyzerManager");
        // behind the licence check the manager loads the core with the key it returned; there is no core
        manager.loaderOfSkyDACore.loadDex("key");
        // A failed load sets ResultStatus to -1 before the result is returned.
        waitFor(() -> manager.ResultStatus == -1);
        // Seven seconds of looper time lets the delayed finish set the result.
        ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(DocumentAnalyzer.RESULT_Not_OK, shadowOf(analyzer.get()).getResultCode());
        assertEquals("998", shadowOf(analyzer.get()).getResultIntent().getStringExtra("StatusCode"));
    }

    @Test
    public void backPressFailsTheSessionWith993() throws Exception {
        ActivityController<DocumentAnalyzer> analyzer = startAnalyzer(new Host());
        // Pressed twice; only the state after the second press is checked.
        analyzer.get().onBackPressed();
        analyzer.get().onBackPressed();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(DocumentAnalyzer.RESULT_Not_OK, shadowOf(analyzer.get()).getResultCode());
        assertEquals("993", shadowOf(analyzer.get()).getResultIntent().getStringExtra("StatusCode"));
    }

    /**
     * Sets the timeout reason and the invalid checks, recomputes, and returns the status code the
     * manager now holds.
     */
    String status(DocumentAnalyzerManager manager, String timeOutExitReason, String... invalidChecks) {
        manager.timeOutExitReason = timeOutExitReason;
        manager.InvalidChecks = new HashSet<>(Arrays.asList(invalidChecks));
        manager.updateStatusCodeAndLabel();
        return manager.StatusCode;
    }

    @Test
    public void statusCodesFollowTimeoutsAndInvalidChecks() throws Exception {
        // Each row is a pair of inputs and the code they give: a timeout reason wins over the
        // checks for the MaxFrames reasons, and otherwise the checks decide.
        DocumentAnalyzerManager manager = ReflectionHelpers.getField(startAnalyzer(new Host()).get(), "documentAnalyzerManager");
        // Fields not validated: check 01 gives 102, check 12 gives 103.
        assertEquals("102", status(manager, "MaxFramesIfSomeFieldsNotValidated", "01"));
        assertEquals("103", status(manager, "MaxFramesIfSomeFieldsNotValidated", "12"));
        // Fields not extracted gives 104 and a document not found gives 105, whatever the checks.
        assertEquals("104", status(manager, "MaxFramesIfSomeFieldsNotExtracted", "01"));
        assertEquals("105", status(manager, "MaxFramesIfDocumentNotDetected"));
        // With no timeout: no check gives 000; 01 with 06 gives 102; 06 alone or 40 with 12 gives
        // 103.
        assertEquals("000", status(manager, null));
        assertEquals("102", status(manager, null, "01", "06"));
        assertEquals("103", status(manager, null, "06"));
        // An unknown reason falls back to the checks: 05 gives 103, 13 gives 000.
        assertEquals("103", status(manager, "SomethingElse", "05"));
        assertEquals("103", status(manager, null, "40", "12"));
        // 12 with 20 gives 000, yet 20 alone gives 103.
        assertEquals("000", status(manager, null, "12", "20"));
        assertEquals("000", status(manager, "SomethingElse", "13"));
        assertEquals("103", status(manager, null, "20"));
    }
}
