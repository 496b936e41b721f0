/*
 * Runs MainActivity under Robolectric and drives the FenribexToken plugin through the Capacitor
 * bridge as the page's JavaScript would. Each test builds a fresh activity and a BridgeCalls
 * helper. BridgeCalls posts a JSON message, runs the plugin and main loopers, and parses the reply
 * script. Enrolment sends a QR that TokenData seals under PIN 1234, together with a PIN and an app
 * name. The tests then check the status, step, TOTP and time-remaining replies, and the key the
 * plugin keeps in SharedPreferences.
 */
package com.daltezo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import com.fenribex.plugins.token.api.TokenData;
import com.getcapacitor.Bridge;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private BridgeCalls calls;

    @Before
    public void start() {
        // setup() takes the activity through its start-up lifecycle, so the bridge and WebView
        // exist before BridgeCalls looks up the androidBridge interface.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        calls = new BridgeCalls(activity);
    }

    /** Enrols the token's QR made for PIN 1234 with the given PIN and app name. */
    private boolean enroll(String json, String pin, String appName) throws Exception {
        // The QR is always sealed under 1234, while the pin argument is sent on its own, so
        // passing another PIN tests a mismatch between the two.
        JSONObject options = new JSONObject().put("qrData", TokenData.qr(json, "1234")).put("pin", pin).put("appName", appName);
        // call throws AssertionError on a failed reply, so a rejected enrolment has to come back
        // as a success whose value is false.
        return calls.call("enrollOTP", options).getBoolean("value");
    }

    @Test
    public void startsTheBridgeWithItsWebAssetsAndEchoes() throws Exception {
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("FenribexToken"));
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // A hand-built request for the root URL lets the test ask the local server for the index
        // page directly.
        WebResourceRequest index = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The "\\A" delimiter makes Scanner return the whole stream as one token.
        String page = new Scanner(bridge.getLocalServer().shouldInterceptRequest(index).getData()).useDelimiter("\\A").next();
        assertTrue(page.contains("<title>Security</title>"));

        assertEquals("hello", calls.call("echo", new JSONObject().put("value", "hello")).getString("value"));
    }

    @Test
    public void enrollsOnlyTheRightPinDataAndApp() throws Exception {
        String json = TokenData.json("Security");
        // The cases are a wrong app name, a shaHash that no longer matches the fields, a wrong
        // PIN, and last the correct triple.
        assertFalse(enroll(json, "1234", "Other"));
        assertFalse(enroll(new JSONObject(json).put("shaHash", "AAAA").toString(), "1234", "Security"));
        assertFalse(enroll(json, "9999", "Security"));
        assertTrue(enroll(json, "1234", "Security"));
        // After the successful enrolment, the plugin's preferences file holds the RFC seed hex
        // under "key".
        assertEquals(TokenData.RFC_KEY, activity.getSharedPreferences("com.fenribex.plugins.token.data", Context.MODE_PRIVATE)
                .getString("key", null));
    }

    @Test
    public void isSynchronizedAndStepValueFollowEnrolment() throws Exception {
        // Before any enrolment the plugin reports not synchronized and a step of 0.
        assertFalse(calls.call("isSynchronized", new JSONObject()).getBoolean("value"));
        assertEquals(0, calls.call("getStepValue", new JSONObject()).getInt("value"));
        for (String method : new String[] {"generateOTP", "timeRemaining"}) {
            // post is used instead of call because call would throw on these failure replies, and
            // the raw reply text is checked instead.
            String reply = calls.post(new JSONObject().put("pluginId", "FenribexToken").put("methodName", method)
                    .put("options", new JSONObject()));
            assertTrue(reply, reply.contains("\"success\":false") && reply.contains("No token is enrolled."));
        }
        assertTrue(enroll(TokenData.json("Security"), "1234", "Security"));
        assertTrue(calls.call("isSynchronized", new JSONObject()).getBoolean("value"));
        // 30 is the stepLength that TokenData writes.
        assertEquals(30, calls.call("getStepValue", new JSONObject()).getInt("value"));
    }

    @Test
    public void generatesTheTotpOfTheStoredToken() throws Exception {
        assertTrue(enroll(TokenData.json("Security"), "1234", "Security"));
        // TokenData puts T0 45 s back with a 30 s step, so the counter is floor(45/30) = 1, whose
        // RFC 6238 HmacSHA1 8-digit value is 94287082. Elapsed times from 45 to 59 s keep the
        // counter at 1.
        assertEquals("94287082", calls.call("generateOTP", new JSONObject()).getString("value"));
    }

    @Test
    public void timeRemainingIsWithinTheStep() throws Exception {
        assertTrue(enroll(TokenData.json("Security"), "1234", "Security"));
        JSONObject remaining = calls.call("timeRemaining", new JSONObject());
        // The value is "m:ss", for example "0:17", which gives 0*60 + 17 = 17 seconds. That must
        // lie in 1..30, with the seconds part written as two digits.
        String[] mmss = remaining.getString("value").split(":");
        int seconds = Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
        assertTrue(seconds > 0 && seconds <= 30 && mmss[1].length() == 2);
        // epoch is in seconds and must be within 5 s of the test's clock.
        assertTrue(Math.abs(remaining.getLong("epoch") - System.currentTimeMillis() / 1000) <= 5);
    }
}
