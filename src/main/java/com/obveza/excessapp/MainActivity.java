/*
 * Hosts the Capacitor bridge with five plugins registered and relays runtime permission results to
 * a PermissionsPlugin call. setPermissionsPlugin stores a plugin and its pending call. When the
 * activity later receives a permissions result, it passes the result to that plugin together with
 * the stored call.
 */
package com.obveza.excessapp;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginCall;
import com.obveza.excessapp.plugins.FCMTokenPlugin;
import com.obveza.excessapp.plugins.MDNPlugin;
import com.obveza.excessapp.plugins.PermissionsPlugin;
import com.obveza.excessapp.plugins.TestPlugin;
import com.obveza.excessapp.plugins.VersionPlugin;

public class MainActivity extends BridgeActivity {
    /**
     * The plugin and call of the last requirePermissions, answered when the request's result arrives.
     */
    private PermissionsPlugin permissionsPlugin;
    private PluginCall permissionsCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate; the bridge is built with them when the activity starts.
        registerPlugin(FCMTokenPlugin.class);
        registerPlugin(MDNPlugin.class);
        registerPlugin(PermissionsPlugin.class);
        registerPlugin(TestPlugin.class);
        registerPlugin(VersionPlugin.class);

        super.onCreate(savedInstanceState);
    }

    /**
     * Replaces any earlier pair, so only the most recent caller receives the next permissions
     * result.
     */
    public void setPermissionsPlugin(PermissionsPlugin permissionsPlugin, PluginCall call) {
        this.permissionsPlugin = permissionsPlugin;
        this.permissionsCall = call;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base activity handles the result first; the plugin then gets the same request code,
        // permissions and grant results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Stays null until some plugin has called setPermissionsPlugin; a result that arrives
        // before then is handled only by the base class.
        if (permissionsPlugin != null) {
            permissionsPlugin.onRequestPermissionsResult(permissionsCall, requestCode, permissions, grantResults);
        }
    }
}
