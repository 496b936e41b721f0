package com.daltezo.mobile;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, with Robolectric as the Android host:
 * mvn -q test -Dtest=StartApp -Dcalls=calls.jsonl
 * Starts MainActivity, then posts each line of the calls file to the bridge as the WebView's
 * JavaScript does and prints Capacitor's reply.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        System.out.println("loaded " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("FenribexToken registered: " + (bridge.getPlugin("FenribexToken") != null));
        // Without -Dcalls, the run only prints the two start-up checks.
        String calls = System.getProperty("calls");
        if (calls == null) {
            return;
        }
        BridgeCalls bridgeCalls = new BridgeCalls(activity);
        for (String line : Files.readAllLines(Paths.get(calls))) {
            // Blank lines are skipped. Every other line must be one JSON object, and post adds its
            // callbackId. Replies print raw, so failed calls show too.
            if (!line.trim().isEmpty()) {
                System.out.println(bridgeCalls.post(new JSONObject(line)));
            }
        }
    }
}
