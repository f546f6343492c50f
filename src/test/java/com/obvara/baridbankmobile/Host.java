package com.obvara.baridbankmobile;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the host app under Robolectric, called the way its web layer calls it. */
public class Host {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.getBridge().getWebView();
    private final MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");

    private String answerBefore;

    /** Calls a Capacitor plugin method, as window.Capacitor does. */
    public void callPlugin(String plugin, String method, String options) {
        answerBefore = shadowOf(webView).getLastEvaluatedJavascript();
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        ShadowLooper.idleMainLooper();
    }

    /** Calls a Cordova plugin action, as cordova.exec does. */
    public void callCordova(String service, String action, String args) {
        answerBefore = shadowOf(webView).getLastEvaluatedJavascript();
        bridge.postMessage("{\"type\":\"cordova\",\"callbackId\":\"" + service + "1\",\"service\":\"" + service
                + "\",\"action\":\"" + action + "\",\"actionArgs\":" + org.json.JSONObject.quote(args) + "}");
        ShadowLooper.idleMainLooper();
    }

    /**
     * The last script the bridge ran in the web view, how an answer reaches the web layer; it waits
     * up to 5 s for one newer than the last call (plugins run on Capacitor's own thread).
     */
    public String lastAnswer() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            String answer = shadowOf(webView).getLastEvaluatedJavascript();
            if (answer != null && !answer.equals(answerBefore)) return answer;
            Thread.sleep(50);
        }
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Waits up to 5 s for an activity started with startActivityForResult (plugins start it on a pool thread). */
    public org.robolectric.shadows.ShadowActivity.IntentForResult nextStarted() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) return started;
            Thread.sleep(50);
        }
        return null;
    }
}
