/*
 * Exposes getFcm to the web layer, which asks Firebase Messaging for the device's push token,
 * retries after each failed request, and resolves the call with a success flag and the token, or
 * null once it gives up.
 */
package com.obveza.excessapp.plugins;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "FCMTokenPlugin")
public class FCMTokenPlugin extends Plugin {
    int attempts;


    public FCMTokenPlugin() {
        this.attempts = 0;
    }


    @PluginMethod
    public void getFcm(PluginCall call) {
        // Resets the counter so each getFcm call starts with its own budget of attempts.
        this.attempts = 0;

        this.getFcmToken(call);
    }

    // retries the token request until the fourth attempt, then reports failure
    public void getFcmToken(PluginCall call) {
        attempts += 1;

        // attempts is 1 on the first request, so three failed requests bring it to 4 here and the
        // call resolves with didRetrieveFcm false.
        if (this.attempts == 4) {
            sendToFrontend(call, false, null);
            return;
        }

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                getFcmToken(call);
            } else {
                String token = task.getResult();
                sendToFrontend(call, true, token);
            }
        });
    }

    private void sendToFrontend(PluginCall call, boolean didRetrieveFcm, String fcmToken) {
        JSObject result = new JSObject();
        result.put("didRetrieveFcm", didRetrieveFcm);
        result.put("fcmToken", fcmToken);
        
        Log.d("DEBUG", "fcmToken retrieved: " + didRetrieveFcm);
        

        call.resolve(result);
    }

}
