/*
 * Calls SkyIDCordovaPlugin through the test Host as the web layer would. Each test checks which
 * activity an action starts, with which extras and request code, and what the plugin answers back.
 * Camera permission is granted up front, withheld until asked for, or not needed, depending on the
 * test.
 */
package com.zennera.skyAnalytics.skyID.cordovaPlugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.obvara.baridbankmobile.Host;
import com.zennera.skyAnalytics.skyID.DocumentAnalyzer;
import com.zennera.skyAnalytics.skyID.FacebasedAuthenticator;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SkyIDCordovaPluginTest {

    @Test
    public void analyzeDocumentStartsTheAnalyzerWithTheRequiredKeys() throws Exception {
        Host host = new Host();
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.callCordova("SkyIDCordovaPlugin", "analyzeDocument",
                "[{\"Language\":\"fra\",\"Country\":\"MAR\",\"ServiceID\":\"0102\",\"Token\":\"ABC123\",\"GUID\":\"g-1\"}]");

        ShadowActivity.IntentForResult started = host.nextStarted();
        assertNotNull(started);
        assertEquals(DocumentAnalyzer.class.getName(), started.intent.getComponent().getClassName());
        // Document analysis is started with request code 1111; face authentication below uses
        // 2222.
        assertEquals(1111, started.requestCode);
        assertEquals("fra", started.intent.getStringExtra("Language"));
        assertEquals("MAR", started.intent.getStringExtra("Country"));
        assertEquals("0102", started.intent.getStringExtra("ServiceID"));
        assertEquals("ABC123", started.intent.getStringExtra("Token"));
        assertEquals("g-1", started.intent.getStringExtra("GUID"));
        // The token must not appear in any log line under the plugin's tag.
        assertTrue(ShadowLog.getLogsForTag("SkyIDCordovaPlugin").stream().noneMatch(log -> log.msg.contains("ABC123")));

        // backed out with no result intent
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // Even a cancelled result with null data must answer the caller. The answer is also the
        // assertion message, so a failure shows what came back.
        assertTrue(host.lastAnswer(), host.lastAnswer().contains("SkyIDCordovaPlugin1"));
    }

    @Test
    public void aMissingRequiredKeyAnswersAnErrorAndStartsNothing() throws Exception {
        Host host = new Host();
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Token and GUID are missing here, so nothing may start and the answer must contain "Error
        // ".
        host.callCordova("SkyIDCordovaPlugin", "analyzeDocument", "[{\"Language\":\"fra\",\"Country\":\"MAR\",\"ServiceID\":\"0102\"}]");

        assertNull(host.nextStarted());
        assertTrue(host.lastAnswer(), host.lastAnswer().contains("Error "));
    }

    @Test
    public void anUnknownActionIsRefused() throws Exception {
        Host host = new Host();
        // An unknown action is refused before any activity or permission request.
        host.callCordova("SkyIDCordovaPlugin", "scanBarcode", "[]");
        assertTrue(host.lastAnswer(), host.lastAnswer().contains("Invalid action"));
        assertNull(host.nextStarted());
    }

    @Test
    public void authenticateFaceResumesAfterTheCameraPermissionIsGranted() throws Exception {
        Host host = new Host();
        // Camera is not granted yet, so the first thing started is the platform's permission
        // request rather than the authenticator.
        host.callCordova("SkyIDCordovaPlugin", "authenticateFace",
                "[{\"Language\":\"fra\",\"Token\":\"ABC123\",\"DocumentFiles\":\"{\\\"front\\\":[\\\"a.jpg\\\",\\\"b.jpg\\\"]}\"}]");
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", host.nextStarted().intent.getAction());

        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Granted in the application shadow before the result callback, so any recheck of the
        // permission also sees it granted.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult started = host.nextStarted();
        assertEquals(FacebasedAuthenticator.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2222, started.requestCode);
        // The DocumentFiles JSON string must arrive as a map from each key to its list of paths.
        assertEquals(Collections.singletonMap("front", Arrays.asList("a.jpg", "b.jpg")), started.intent.getSerializableExtra("DocumentFiles"));
    }
}
