package com.zennera.skyAnalytics.skyID;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.obvara.baridbankmobile.Host;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.SkyIDServer;

/** Test helper: the SkyID server stand-in and a silent port, for the managers' tests. */
public abstract class StandIns {
    SkyIDServer server;
    ServerSocket silent;

    @Before
    public void startServer() throws Exception {
        server = SkyIDServer.start(0);
        silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // the core upgrade waits on the silent port: with no core to load it would end the session with "998"
        SkyIDSettings.GlobalSettings.put("TempConfigs", "{\"sky_id_upgrade_url\":\"" + silentUrl("/get_skyid_new_release") + "\"}");
    }

    String silentUrl(String path) {
        return "http://127.0.0.1:" + silent.getLocalPort() + path;
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        silent.close();
    }

    /** Idles the main looper until the condition holds or 10 s have passed. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /**
     * The host, its Cordova call and the analyzer it starts. Its token validation goes to a port
     * that never answers, so these tests run while the licence answer is still awaited.
     */
    ActivityController<DocumentAnalyzer> startAnalyzer(Host host) throws Exception {
        String validation = silentUrl("/get_parameters");
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.callCordova("SkyIDCordovaPlugin", "analyzeDocument", "[{\"Language\":\"fra\",\"Country\":\"MAR\",\"ServiceID\":\"0102\",\"Token\":\"ABC123\",\"GUID\":\"g-7\","
                + "\"ServiceSettings\":\"{\\\"crop_faces\\\":\\\"true\\\",\\\"get_parameters_url\\\":\\\"" + validation + "\\\"}\"}]");
        started = host.nextStarted();
        return Robolectric.buildActivity(DocumentAnalyzer.class, started.intent).setup();
    }

    ShadowActivity.IntentForResult started;

    /** A document analysis screen started directly, whose token check goes to a port where nothing answers. */
    DocumentAnalyzer openAnalyzer() {
        return Robolectric.buildActivity(DocumentAnalyzer.class, new Intent().putExtra("Token", "ABC123").putExtra("Language", "fra")
                .putExtra("Country", "MAR").putExtra("ServiceID", "0102")
                .putExtra("ServiceSettings", "{\"get_parameters_url\":\"" + silentUrl("/get_parameters") + "\"}")).setup().get();
    }

    /** Past the licence check: what its refused answer would otherwise have set, for these tests alone. */
    void settingsBehindTheLicence(String billing, String traces) {
        SkyIDSettings.ServicesSettings.put("product_01_log_text_url", server.url("/verify_extracted_data"));
        SkyIDSettings.GlobalSettings.put("TempConfigs", "{\"shouldISendBilling\":\"" + billing + "\",\"shouldISendTraces\":\"" + traces
                + "\",\"issues_and_trace_url\":\"" + server.url("/skyid_traces") + "\",\"sky_id_upgrade_url\":\"" + silentUrl("/get_skyid_new_release") + "\"}");
        ReflectionHelpers.setStaticField(SkyIDSettings.class, "cachedBillingUrl", null);
        SkyIDSettings.GlobalSettings.put("billing_url", server.url("/skyid_sdk_trans").replace("127.0.0.1", "saas.vendor-cloud.example"));
    }

}
