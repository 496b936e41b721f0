package com.daltezo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import org.json.JSONException;
import org.json.JSONObject;

/** Posts calls to the bridge as the WebView's JavaScript does, and reads Capacitor's reply. */
final class BridgeCalls {

    private final Bridge bridge;
    private final MessageHandler handler;
    /**
     * Incremented before each post, so every call carries a new id that its reply must echo.
     */
    private int callbackId;

    BridgeCalls(MainActivity activity) {
        bridge = activity.getBridge();
        handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Posts {"pluginId", "methodName", "options"} with a callbackId; returns the fromNative script. */
    String post(JSONObject message) throws JSONException {
        message.put("callbackId", String.valueOf(++callbackId));
        handler.postMessage(message.toString());
        // Plugin calls are queued on Capacitor's "CapacitorPlugins" HandlerThread. Idling its
        // looper first runs the call, and idling the main looper then delivers the reply script.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "CapacitorPlugins".equals(thread.getName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    /** Calls a FenribexToken method and returns the reply's data; fails on an error or no reply. */
    JSONObject call(String methodName, JSONObject options) throws JSONException {
        String reply = post(new JSONObject().put("pluginId", "FenribexToken")
                .put("methodName", methodName).put("options", options));
        // The reply script wraps the result JSON in a call. The text between the first '(' and the
        // last ')' is that JSON.
        JSONObject result = new JSONObject(reply.substring(reply.indexOf('(') + 1, reply.lastIndexOf(')')));
        // A callbackId mismatch means the last script belongs to an earlier call, not this one.
        if (!String.valueOf(callbackId).equals(result.getString("callbackId")) || !result.getBoolean("success")) {
            throw new AssertionError(methodName + ": " + reply);
        }
        return result.getJSONObject("data");
    }
}
