/*
 * Reports the app version to the web layer as a fixed string under apkVersion, not read from the
 * installed package, so a release with a new version needs this string changed too.
 */
package com.obveza.excessapp.plugins;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "VersionPlugin")
public class VersionPlugin extends Plugin {
    @PluginMethod
    public void getApkVersion(PluginCall call) {
        JSObject result = new JSObject();
        result.put("apkVersion", "1.2.1");

        call.resolve(result);
    }
}
