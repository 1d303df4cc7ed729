/*
 * Drives each plugin through the message path the web page uses. WebLayer posts a JSON call to the
 * bridge's androidBridge interface, runs the loopers, and parses the answer the bridge evaluates
 * in the web view. Each test starts a fresh MainActivity and then uses Robolectric shadows to set
 * the device state the plugin reads: the line-1 number, a granted or denied READ_PHONE_STATE, or
 * the rationale flag. Permission tests play the system's part by calling
 * onRequestPermissionsResult with the recorded request. The last test swaps in a FirebaseMessaging
 * mock whose token requests always fail.
 */
package com.obveza.excessapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obveza.excessapp.plugins.FCMTokenPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private static final String PHONE_STATE = Manifest.permission.READ_PHONE_STATE;

    private MainActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fails with the whole answer as its message when success isn't true, so a rejected call shows
     * its error; otherwise returns the object the plugin resolved with.
     */
    private static JSObject data(JSObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSObject("data");
    }

    @Test
    public void getApkVersionAnswersTheAppVersion() throws Exception {
        JSObject data = data(WebLayer.call(activity, "VersionPlugin", "getApkVersion", "{}"));

        assertEquals("1.2.1", data.getString("apkVersion"));
    }

    @Test
    public void sendDataToastsTheValueAndAnswers() throws Exception {
        JSObject data = data(WebLayer.call(activity, "TestPlugin", "sendData", "{\"value\":\"from web\"}"));

        assertEquals("Hello world!", data.getString("message"));
        // The toast shows the value that came from the web, while the resolved data carries the
        // plugin's own reply.
        assertEquals("from web", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendEventReachesTheEventListeners() throws Exception {
        // WebLayer uses the method name as the callbackId, so the listener is registered under the
        // id "addListener".
        WebLayer.call(activity, "TestPlugin", "addListener", "{\"eventName\":\"EVENT_LISTENER_NAME\"}");
        JSObject answer = WebLayer.call(activity, "TestPlugin", "sendEvent", "{}");

        // The last evaluated script is the event delivered to the listener's callback, not
        // sendEvent's own answer.
        assertEquals("addListener", answer.getString("callbackId"));
        assertEquals("Hello world 2!", data(answer).getString("message"));
    }

    @Test
    public void getMdnAnswersTheLineOneNumber() throws Exception {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("+15550100");

        JSObject data = data(WebLayer.call(activity, "MDNPlugin", "getMdn", "{}"));

        assertTrue(data.getBoolean("didRetrieveMdn"));
        assertEquals("+15550100", data.getString("mdn"));
    }

    @Test
    public void getMdnResolvesFalseWithoutANumberOrThePermission() throws Exception {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // No number has been set on the shadow yet, so the call still succeeds but reports
        // didRetrieveMdn false.
        JSObject none = data(WebLayer.call(activity, "MDNPlugin", "getMdn", "{}"));

        shadowOf(telephony).setLine1Number("+15550100");
        // A number is present now, but reading it throws SecurityException without the permission,
        // so this covers the unreadable case apart from the missing one.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        JSObject unreadable = data(WebLayer.call(activity, "MDNPlugin", "getMdn", "{}"));

        for (JSObject data : new JSObject[]{unreadable, none}) {
            assertFalse(data.getBoolean("didRetrieveMdn"));
            assertTrue(data.isNull("mdn"));
        }
    }

    @Test
    public void requirePermissionsAnswersTheRequestsResult() throws Exception {
        // Null means the web view has evaluated nothing yet: without the permission, the call
        // stays pending while the system request is made.
        assertNull(WebLayer.call(activity, "PermissionsPlugin", "requirePermissions", "{}"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PHONE_STATE, request.requestedPermissions[0]);

        // Plays the system's part by sending back the recorded request code and permissions with a
        // grant, which MainActivity forwards to the plugin and its stored call.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Only after that forwarded result does the pending call resolve.
        assertTrue(data(WebLayer.answer(activity)).getBoolean("arePermissionsGranted"));
    }

    @Test
    public void requirePermissionsResolvesAtOnceWhenGrantedAndFalseWhenDenied() throws Exception {
        // Granting through the application shadow makes the call resolve at once, without any
        // system request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
        assertTrue(data(WebLayer.call(activity, "PermissionsPlugin", "requirePermissions", "{}")).getBoolean("arePermissionsGranted"));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // After the permission is denied, the same call goes through the request path again and
        // resolves false on a denial result.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PHONE_STATE);
        WebLayer.call(activity, "PermissionsPlugin", "requirePermissions", "{}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertFalse(data(WebLayer.answer(activity)).getBoolean("arePermissionsGranted"));
    }

    @Test
    public void requirePermissionsRequestsAfterTheRationalesOk() throws Exception {
        // With the rationale flag set, an explanation dialog comes before any request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE_STATE, true);

        WebLayer.call(activity, "PermissionsPlugin", "requirePermissions", "{}");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The request waits for the dialog's Ok; until then nothing has been asked of the system.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("Permissions required", ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ok", ok.getText().toString());
        ok.performClick();
        // Idles the loopers so anything the Ok click queued has run before the request is checked;
        // the answer itself is not examined.
        WebLayer.answer(activity);

        assertEquals(PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void getFcmAnswersTheToken() throws Exception {
        JSObject data = data(WebLayer.call(activity, "FCMTokenPlugin", "getFcm", "{}"));

        assertTrue(data.getBoolean("didRetrieveFcm"));
        // The expected token comes from FirebaseMessaging itself, so the test does not depend on
        // the token's value.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), data.getString("fcmToken"));
    }

    @Test
    public void getFcmResolvesFalseAfterThreeFailedRequests() throws Exception {
        // Every getToken call on this mock returns a task that has already failed.
        FirebaseMessaging failing = mock(FirebaseMessaging.class);
        when(failing.getToken()).thenReturn(Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE")));
        // The handler is fetched so a PluginCall can be built by hand; its answer still reaches
        // the web view, where WebLayer.answer reads it.
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        FCMTokenPlugin plugin = (FCMTokenPlugin) activity.getBridge().getPlugin("FCMTokenPlugin").getInstance();

        // A static mock holds on its own thread only, so the method runs here rather than on the plugin thread.
        try (MockedStatic<FirebaseMessaging> messaging = mockStatic(FirebaseMessaging.class)) {
            messaging.when(FirebaseMessaging::getInstance).thenReturn(failing);
            plugin.getFcm(new PluginCall(handler, "FCMTokenPlugin", "getFcm", "getFcm", new JSObject()));
            JSObject data = data(WebLayer.answer(activity));

            assertFalse(data.getBoolean("didRetrieveFcm"));
            assertTrue(data.isNull("fcmToken"));
            // Exactly three getToken attempts are made before the call resolves false; any other
            // retry count fails here.
            verify(failing, times(3)).getToken();
        }
    }
}
