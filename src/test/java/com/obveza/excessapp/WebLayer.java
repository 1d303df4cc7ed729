package com.obveza.excessapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.shadows.ShadowLooper;

/**
 * Posts a Capacitor message to the bridge as the web layer does, and reads the answer the bridge
 * sends back to the web view.
 */
final class WebLayer {

    static JSObject call(MainActivity activity, String pluginId, String methodName, String options) throws JSONException {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + methodName + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return answer(activity);
    }

    /** The last answer, after the plugin thread and the main thread have run all they were given. */
    static JSObject answer(MainActivity activity) throws JSONException {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        return script == null ? null : new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }
}
