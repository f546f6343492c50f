/*
 * Tests services shared by the SDK's screens, using a DocumentAnalyzer opened before each test and
 * its private manager. The covered services are the Volley queue HttpsTrustManager builds for an
 * https URL, the uncaught-exception handler, the system configuration map, and the core upgrade
 * fed a cut-short archive. Network calls go to the test server started by StandIns.
 */
package com.zennera.skyAnalytics.skyID;

import static org.junit.Assert.*;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.zennera.skyAnalytics.skyID.skyEye.SkyIDExceptionHandler;
import com.zennera.skyAnalytics.skyID.skyEye.configs.SystemConfigs;
import com.zennera.skyAnalytics.skyID.skyNet.HttpsTrustManager;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDManager;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SharedServicesTest extends StandIns {
    DocumentAnalyzer activity;
    DocumentAnalyzerManager manager;

    @Before
    public void open() {
        activity = openAnalyzer();
        // The manager is a private field, read by reflection; the exception handler and core
        // upgrade both take it.
        manager = ReflectionHelpers.getField(activity, "documentAnalyzerManager");
    }

    /** The answer of one GET through the queue that HttpsTrustManager builds for the URL. */
    String get(String url) throws Exception {
        RequestQueue queue = HttpsTrustManager.getRequestQueue(activity, url);
        String[] answer = {null};
        // A StringRequest built from just a URL is a GET; the response body is ignored, only which
        // callback ran counts.
        queue.add(new StringRequest(url, response -> answer[0] = "answered", error -> answer[0] = "refused"));
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void httpsWithoutAPinnedCertificateChecksTheCertificateAndTheHostName() throws Exception {
        // the stand-in's certificate is trusted and names 127.0.0.1 only
        assertEquals("answered", get(server.httpsUrl("/initiate_sngin_kyc?customer_id=C-1")));
        // Same port and certificate, only the host name changes. It must be refused, so the queue
        // checks the name as well as the certificate.
        assertEquals("refused", get(server.httpsUrl("/initiate_sngin_kyc?customer_id=C-1").replace("127.0.0.1", "localhost")));
    }

    @Test
    public void anUncaughtExceptionIsReportedThenHandedToThePreviousHandler() {
        // The default handler is swapped for one that records what it gets, and the finally block
        // restores the saved one so later tests keep it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
            RuntimeException crash = new RuntimeException("boom");
            // The handler is built after the recording handler is installed. It must set
            // StatusCode "999" and pass on exactly the same throwable, once.
            new SkyIDExceptionHandler(activity, manager).uncaughtException(Thread.currentThread(), crash);
            assertEquals("999", manager.StatusCode);
            assertEquals(Arrays.asList(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void theDebuggableEntryTellsWhetherTheBuildIsDebuggable() {
        activity.getApplicationInfo().nativeLibraryDir = activity.getCacheDir().getPath();
        // Only the form of the value is checked, "true" or "false", since either can be right for
        // the test build.
        assertTrue(Arrays.asList("true", "false").contains(SystemConfigs.SystemConfigs(activity).get("Build.IS_DEBUGGABLE")));
    }

    @Test
    public void aTruncatedCoreArchiveKeepsTheVersionAndLeavesNoCoreFile() throws Exception {
        // One entry of 100000 bytes from a fixed seed (1), so every run builds the same archive.
        // The bytes are random, so deflate cannot shrink them and halving the archive cuts the
        // entry's data.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("SkyIDCore@1203"));
            byte[] core = new byte[100000];
            new java.util.Random(1).nextBytes(core);
            out.write(core);
        }
        // Preset version "0000" and a deleted core file. After the failed upgrade the version must
        // still be "0000", no core file may exist, and an upgrade must still be due.
        SkyIDSettings.GlobalSettings.put("SkyIDCoreVersion", "0000");
        File core = new File(SkyIDManager.mainDirectory, SkyIDManager.SkyIDCoreName);
        core.delete();
        // Starts as true, so assertFalse passes only if the callback actually ran and reported
        // false.
        boolean[] upgraded = {true};
        SkyIDManager.updateSkyIDCore(activity, manager, result -> upgraded[0] = result, true,
                Arrays.copyOf(zip.toByteArray(), zip.size() / 2), new HashMap<>());

        assertFalse(upgraded[0]);
        assertEquals("0000", SkyIDSettings.GlobalSettings.get("SkyIDCoreVersion"));
        assertFalse(core.exists());
        assertTrue(SkyIDManager.shouldIUpgradeNow());
    }
}
