package com.obvara.baridbankmobile;

import static org.junit.Assert.*;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    @Test
    public void starts() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        WebView w = a.getBridge().getWebView();
        Object handler = Shadows.shadowOf(w).getJavascriptInterface("androidBridge");
        assertNotNull(handler);
        ((com.getcapacitor.MessageHandler) handler).postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"IonicSKY\",\"methodName\":\"checkPermissions\",\"options\":{}}");
        ShadowLooper.idleMainLooper();
        System.out.println("JS: " + Shadows.shadowOf(w).getLastEvaluatedJavascript());
        ((com.getcapacitor.MessageHandler) handler).postMessage("{\"type\":\"cordova\",\"callbackId\":\"SkyID1\",\"service\":\"SkyIDCordovaPlugin\",\"action\":\"nothing\",\"actionArgs\":\"[]\"}");
        ShadowLooper.idleMainLooper();
        System.out.println("JS2: " + Shadows.shadowOf(w).getLastEvaluatedJavascript());
    }
}
