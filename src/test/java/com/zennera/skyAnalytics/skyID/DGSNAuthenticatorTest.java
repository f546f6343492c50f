/*
 * Drives the web sign-in flow: a waiting activity opens a WebView activity on the server's
 * initiate URL, redirects caught by its WebViewClient end the flow, and local broadcasts can
 * finish the waiting activity. waiting() has to run before signIn, since it sets the server root
 * and customer id that signIn expects in the started URL. The TESTDGSNAuthenticator tests go
 * through the token check; after an accepted token they point the check at a URL that never
 * answers and call the manager's next steps by reflection, in a fixed order. Outcomes are read as
 * result extras, finishing activities and data posted to verify_extracted_data.
 */
package com.zennera.skyAnalytics.skyID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

import java.net.URI;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DGSNAuthenticatorTest extends StandIns {

    /** The waiting screen and the web sign-in it opened, against the stand-in's root. */
    ActivityController<DGSNAuthentificatorManager> signIn(ActivityController<DGSNAuthenticator> waiting) {
        // The waiting activity's first started intent must be the web activity; its url extra
        // carries the https root plus the customer id set in waiting().
        Intent web = shadowOf(waiting.get()).getNextStartedActivity();
        assertEquals(DGSNAuthentificatorManager.class.getName(), web.getComponent().getClassName());
        assertEquals(server.httpsUrl("/initiate_sngin_kyc?customer_id=C-1"), web.getStringExtra("url"));
        // Built from the very intent the waiting activity started, so the web activity gets the
        // same url extra.
        return Robolectric.buildActivity(DGSNAuthentificatorManager.class, web).setup();
    }

    /**
     * Hands a URL to the web activity's WebViewClient as if the page had navigated to it.
     */
    static void redirect(ActivityController<DGSNAuthentificatorManager> web, String url) {
        WebView view = web.get().findViewById(R.id.webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // True means the client handles the URL itself instead of letting the WebView load it; the
        // sign-in outcome is decided there.
        assertTrue(client.shouldOverrideUrlLoading(view, url));
    }

    ActivityController<DGSNAuthenticator> waiting() {
        // Set before the activity is built, since the sign-in URL checked in signIn is made from
        // this root and the customer id below.
        SkyIDSettings.serverRootUrl = server.httpsUrl("");
        SkyIDSettings.UserPrams.put("CustomerID", "C-1");
        return Robolectric.buildActivity(DGSNAuthenticator.class).setup();
    }

    @Test
    public void aFailedSignInFinishesTheWebAndTheWaitingActivities() {
        ActivityController<DGSNAuthenticator> waiting = waiting();
        ActivityController<DGSNAuthentificatorManager> web = signIn(waiting);
        redirect(web, server.url("/failed_sngin_kyc?error=denied"));
        // Runs the tasks posted on the main looper, so finishing and broadcast handling take
        // effect before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(web.get().isFinishing());
        // A failure redirect on the web activity also ends the waiting activity behind it.
        assertTrue(waiting.get().isFinishing());
    }

    @Test
    public void anHttpAccessDeniedBroadcastFinishesTheWaitingActivity() {
        ActivityController<DGSNAuthenticator> waiting = waiting();
        // Only the action is sent, with no extras; the waiting activity registered for it must
        // finish on its own.
        LocalBroadcastManager.getInstance(waiting.get()).sendBroadcast(new Intent("com.zennera.skyAnalytics.skyID.HTTP_ERROR_ACCESS_DENIED"));
        ShadowLooper.idleMainLooper();
        assertTrue(waiting.get().isFinishing());
    }

    /**
     * Extras a host would pass; ServiceSettings is a JSON string whose get_parameters_url sends
     * the token check to the test server.
     */
    Intent testIntent(String serviceId) {
        return new Intent().putExtra("ServiceID", serviceId).putExtra("Country", "MAR").putExtra("Token", "ABC123").putExtra("GUID", "g-3")
                .putExtra("CustomerID", "C-1").putExtra("Language", "fra")
                .putExtra("ServiceSettings", "{\"crop_faces\":\"true\",\"get_parameters_url\":\"" + server.url("/get_parameters") + "\"}");
    }

    @Test
    public void theTestAuthenticatorReportsARefusedTokenAndAnInactiveService() throws Exception {
        SkyIDSettings.ServicesSettings.put("product_03_log_text_url", server.url("/verify_extracted_data"));
        // Service 0102 with the token check on the test server: the refusal is posted to
        // verify_extracted_data, and right after setup no result has been set yet.
        ActivityController<TESTDGSNAuthenticator> refused = Robolectric.buildActivity(TESTDGSNAuthenticator.class, new Intent(testIntent("0102"))).setup();
        waitFor(() -> !server.received("/verify_extracted_data").isEmpty());
        assertTrue(server.received("/verify_extracted_data").get(0).get("request_data").contains("TOKEN_NOT_VALID"));
        assertNull(shadowOf(refused.get()).getResultIntent());

        // Service 0999 ends with no token check wait: status 003, SERVICE_NOT_ACTIVATED and the
        // caller's GUID echoed back.
        ActivityController<TESTDGSNAuthenticator> inactive = Robolectric.buildActivity(TESTDGSNAuthenticator.class, testIntent("0999")).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(TESTDGSNAuthenticator.RESULT_NOT_OK, shadowOf(inactive.get()).getResultCode());
        Intent result = shadowOf(inactive.get()).getResultIntent();
        assertEquals("003", result.getStringExtra("StatusCode"));
        assertEquals("SERVICE_NOT_ACTIVATED", result.getStringExtra("StatusLabel"));
        assertEquals("g-3", result.getStringExtra("GUID"));
    }

    /**
     * The activity built by signInAfterAnAcceptedToken, read later for its result and finishing
     * state.
     */
    ActivityController<TESTDGSNAuthenticator> test;
    /**
     * The waiting activity that test started; the sign-in tests check it finishes along with the
     * others.
     */
    ActivityController<DGSNAuthenticator> waitingForTest;

    /**
     * TESTDGSNAuthenticator behind the licence check, with the stand-in's https root as its server
     * root: what follows an accepted token starts the waiting screen and listens for its broadcasts.
     */
    ActivityController<DGSNAuthentificatorManager> signInAfterAnAcceptedToken() throws Exception {
        // The token check goes to a URL that never answers, so the activity stays before its
        // accepted-token path until the steps below are called.
        settingsBehindTheLicence("1", "0");
        SkyIDSettings.ServicesSettings.put("product_03_log_text_url", server.url("/verify_extracted_data"));
        test = Robolectric.buildActivity(TESTDGSNAuthenticator.class,
                testIntent("0102").putExtra("ServiceSettings", "{\"get_parameters_url\":\"" + silentUrl("/get_parameters") + "\"}")).setup();
        // Set after setup and before the steps, which build the sign-in URL from it; signIn
        // expects the https root there.
        SkyIDSettings.serverRootUrl = server.httpsUrl("");
        Object manager = ReflectionHelpers.getField(test.get(), "testDGSNAuthenticatorManager");
        // The order matters: the waiting screen is started first, then the broadcast map is set up
        // before the receiver that uses it is registered.
        for (String step : new String[] {"startDGSNAuthenticator", "initializeBroadcastHandledMap", "registerAPIResponseReceiver"})
            ReflectionHelpers.callInstanceMethod(manager, step);
        // Built from the intent the test activity started, so signIn can find the web activity it
        // launches in turn.
        waitingForTest = Robolectric.buildActivity(DGSNAuthenticator.class, shadowOf(test.get()).getNextStartedActivity()).setup();
        return signIn(waitingForTest);
    }

    /** The link on the stand-in's sign-in page, read over https. */
    static String linkOnThePage(ActivityController<DGSNAuthentificatorManager> web) throws Exception {
        String url = web.get().getIntent().getStringExtra("url");
        // The response is closed by try-with-resources after its body is read.
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // With (?s) the dot also matches newlines, and the greedy prefix makes this the last
            // href on the page; it is then resolved against the page URL, so a relative link
            // becomes absolute.
            return URI.create(url).resolve(page.body().string().replaceAll("(?s).*href=\"([^\"]*)\".*", "$1")).toString();
        }
    }

    @Test
    public void aSignInEndsWithTheUserInfosMappedIntoTheResultExtras() throws Exception {
        // The server answers the sign-in with these fields for customer C-1; the test then checks
        // each one under its new key.
        server.addUser("C-1", new JSONObject().put("familyNameFr", "ALAMI").put("givenNameFr", "SARA").put("citizenId", "AB123")
                .put("birthdate", "1990-01-31").put("picture", "cGljdHVyZQ=="));
        ActivityController<DGSNAuthentificatorManager> web = signInAfterAnAcceptedToken();
        // Following the page's link gives the redirect the server really issued, with the state it
        // handed out.
        redirect(web, linkOnThePage(web));
        waitFor(() -> shadowOf(test.get()).getResultIntent() != null);

        assertEquals(TESTDGSNAuthenticator.RESULT_OK, shadowOf(test.get()).getResultCode());
        Intent result = shadowOf(test.get()).getResultIntent();
        assertEquals("000", result.getStringExtra("StatusCode"));
        JSONObject informations = new JSONObject(result.getStringExtra("RequestedInformations"));
        // Keys are renamed on the way out: familyNameFr to last_name, givenNameFr to first_name,
        // citizenId to cin_id, birthdate to birth_date, picture to Base64pic.
        assertEquals("ALAMI", informations.getString("last_name"));
        assertEquals("SARA", informations.getString("first_name"));
        assertEquals("AB123", informations.getString("cin_id"));
        assertEquals("1990-01-31", informations.getString("birth_date"));
        assertEquals("cGljdHVyZQ==", informations.getString("Base64pic"));
        // A successful sign-in ends all three activities.
        assertTrue(web.get().isFinishing() && waitingForTest.get().isFinishing() && test.get().isFinishing());
        waitFor(() -> !server.received("/verify_extracted_data").isEmpty());
        String sent = server.received("/verify_extracted_data").get(0).get("request_data");
        // The uploaded data carries the citizen id but not the picture.
        assertTrue(sent, sent.contains("AB123") && !sent.contains("cGljdHVyZQ=="));

        // a later broadcast finds the result given once
        LocalBroadcastManager.getInstance(test.get()).sendBroadcast(new Intent("com.zennera.skyAnalytics.skyID.AUTH_FAILURE"));
        ShadowLooper.idleMainLooper();
        // The status stays 000, so the broadcast did not overwrite the result already given.
        assertEquals("000", shadowOf(test.get()).getResultIntent().getStringExtra("StatusCode"));
    }

    @Test
    public void aStateTheServerNeverIssuedEndsInTheMappingFailure() throws Exception {
        ActivityController<DGSNAuthentificatorManager> web = signInAfterAnAcceptedToken();
        // A success redirect whose state was never handed out by the server.
        redirect(web, server.httpsUrl("/successful_sngin_kyc?state=never-issued"));
        waitFor(() -> shadowOf(test.get()).getResultIntent() != null);
        assertEquals(TESTDGSNAuthenticator.RESULT_NOT_OK, shadowOf(test.get()).getResultCode());
        // 555 with RESULT_NOT_OK; the waiting and test activities both finish.
        assertEquals("555", shadowOf(test.get()).getResultIntent().getStringExtra("StatusCode"));
        assertTrue(waitingForTest.get().isFinishing() && test.get().isFinishing());
    }
}
