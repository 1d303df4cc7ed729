/*
 * Exposes getMdn, which reads the device phone number through NetworkUtils and resolves the call
 * with that number and a flag set from whether it is non-null.
 */
package com.obveza.excessapp.plugins;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.obveza.excessapp.common.NetworkUtils;

@CapacitorPlugin(name = "MDNPlugin")
public class MDNPlugin extends Plugin {

    @PluginMethod
    public void getMdn(PluginCall call) {
        JSObject result = new JSObject();
        
        String mdn = NetworkUtils.getDevicePhoneNumber(getActivity());

        // A null number gives false here and a null mdn entry below.
        result.put("didRetrieveMdn", mdn != null);
        result.put("mdn", mdn);

        if (mdn == null)
            Log.d("DEBUG", "MDN not found");
        else Log.d("DEBUG", "MDN found: " + mdn);
        
        call.resolve(result);
    }
    
}
