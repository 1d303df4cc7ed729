/*
 * Two sample bridge methods: sendData shows the caller's value as a short toast and resolves with
 * a fixed message, while sendEvent pushes a fixed message to listeners.
 */
package com.obveza.excessapp.plugins;

import android.widget.Toast;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TestPlugin")
public class TestPlugin extends Plugin {

    @PluginMethod
    public void sendData(PluginCall call) {
        String value = call.getString("value");

        Toast.makeText(this.getContext(), value, Toast.LENGTH_SHORT).show();

        JSObject result = new JSObject();
        result.put("message", "Hello world!");

        call.resolve(result);
    }

    @PluginMethod
    public void sendEvent(PluginCall call) {
        JSObject result = new JSObject();
        result.put("message", "Hello world 2!");

        // Listeners registered under EVENT_LISTENER_NAME receive this message; the call itself is
        // not resolved here.
        notifyListeners("EVENT_LISTENER_NAME", result);
    }

}
