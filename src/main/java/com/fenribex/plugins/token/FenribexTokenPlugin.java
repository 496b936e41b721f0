/*
 * Exposes a stored one-time-password token to the JavaScript side as a Capacitor plugin. Each
 * method reads its arguments from the call, delegates to a FenribexToken built in load, and
 * resolves with the result under "value". The password and countdown methods first check
 * enrollment and reject with a fixed message when nothing is stored.
 */
package com.fenribex.plugins.token;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.fenribex.plugins.token.api.FenribexToken;

import java.util.Map;

@CapacitorPlugin(name = "FenribexToken")
public class FenribexTokenPlugin extends Plugin {

    private static final String NOT_ENROLLED = "No token is enrolled.";

    /**
     * Created in load, and every plugin method uses it, so calls rely on load having run first.
     */
    private FenribexToken implementation;

    @Override
    public void load() {
        super.load();
        implementation = new FenribexToken(getContext());
    }

    @PluginMethod()
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }

    @PluginMethod()
    public void enrollOTP(PluginCall call) {
        String qrData = call.getString("qrData");
        String pin = call.getString("pin");
        String appName = call.getString("appName");

        JSObject ret = new JSObject();
        // Resolves with false rather than rejecting when enrollment fails, because the helper
        // catches its own errors and returns false.
        ret.put("value", implementation.enrollOTP(qrData, pin, appName, null));
        call.resolve(ret);
    }

    @PluginMethod()
    public void generateOTP(PluginCall call) {
        // Without stored settings, parsing the empty stored step length in the helper would throw,
        // so the call is rejected first.
        if (!implementation.isSynchronized()) {
            call.reject(NOT_ENROLLED);
            return;
        }

        JSObject ret = new JSObject();
        ret.put("value", implementation.generateOTP(null));
        call.resolve(ret);
    }

    @PluginMethod()
    public void getStepValue(PluginCall call) {

        JSObject ret = new JSObject();
        ret.put("value", implementation.getStepValue());
        call.resolve(ret);
    }

    @PluginMethod()
    public void isSynchronized(PluginCall call) {

        JSObject ret = new JSObject();
        ret.put("value", implementation.isSynchronized());
        call.resolve(ret);
    }

    @PluginMethod()
    public void timeRemaining(PluginCall call) {
        if (!implementation.isSynchronized()) {
            call.reject(NOT_ENROLLED);
            return;
        }

        JSObject ret = new JSObject();
        Map<String, Object> value = implementation.timeRemaining();
        // Copies each entry (the formatted countdown and the epoch seconds) to the top level of
        // the result instead of nesting them under "value".
        for(String k: value.keySet()){
            ret.put(k, value.get(k));
        }
        call.resolve(ret);
    }
}
