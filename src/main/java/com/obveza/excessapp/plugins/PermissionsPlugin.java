/*
 * Lets the web layer make sure READ_PHONE_STATE is granted. requirePermissions hands this plugin
 * and the call to MainActivity, then resolves at once if the permission is already held. Otherwise
 * it asks the system, first showing an explanation dialog when Android says one is due. In that
 * case the call stays pending until onRequestPermissionsResult reports the outcome.
 */
package com.obveza.excessapp.plugins;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.obveza.excessapp.MainActivity;
import com.obveza.excessapp.common.Utils;

@CapacitorPlugin(name = "PermissionsPlugin")
public class PermissionsPlugin extends Plugin {

    /**
     * Only the first entry is checked and its result read, but the whole array is passed to the
     * system request.
     */
    private final String[] permissions;

    private final int REQUEST_CODE;

    public PermissionsPlugin() {
        permissions = new String[]{ Manifest.permission.READ_PHONE_STATE };
        REQUEST_CODE = 100;
    }

    @PluginMethod
    public void requirePermissions(PluginCall call) {
        ((MainActivity) this.getActivity()).setPermissionsPlugin(this, call);
        initPermissions(call);
    }



    private void initPermissions(PluginCall call) {

        int[] permissionsStatuses = new int[]{
                ContextCompat.checkSelfPermission(this.getActivity(), permissions[0]),
        };

        boolean arePermissionsNotGranted = permissionsStatuses[0] != PackageManager.PERMISSION_GRANTED;

        if (arePermissionsNotGranted) {
            // shouldShowRequestPermissionRationale exists only from API 23 and is true after the
            // user has denied once without blocking further prompts; below API 23 no explanation
            // is shown.
            boolean shouldShowPermissionsRationale
                    = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                    this.getActivity().shouldShowRequestPermissionRationale(permissions[0]);

            if (shouldShowPermissionsRationale) {
                // The dialog's Ok button starts the same system request as the else branch.
                showPermissionsRationale();
            } else {
                requestPermissions();
            }
        } else {
            sendToFrontend(call, true);
        }
    }

    private void sendToFrontend(PluginCall call, boolean arePermissionsGranted) {
        JSObject result = new JSObject();
        result.put("arePermissionsGranted", arePermissionsGranted);

        call.resolve(result);
    }


    private void showPermissionsRationale() {
        Utils.showCustomAlert(this.getActivity(), "Permissions required",
                "In order to give you the best experience, you\'ll need to accept the following permissions, which are required.",
                "Ok", this::requestPermissions);
    }


    private void requestPermissions() {
        ActivityCompat.requestPermissions(this.getActivity(), permissions, REQUEST_CODE);
    }


    public void onRequestPermissionsResult(PluginCall call, int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, or a different request code
        // resolves the call with false.
        if (requestCode == REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendToFrontend(call, true);
        } else {
            sendToFrontend(call, false);
        }
    }


}
