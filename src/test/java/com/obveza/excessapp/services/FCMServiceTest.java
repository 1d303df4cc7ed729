package com.obveza.excessapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.obveza.excessapp.MainActivity;
import com.obveza.excessapp.R;
import com.obveza.excessapp.full_notifications.FullNotification1Activity;
import com.obveza.excessapp.full_notifications.FullNotification2Activity;
import com.obveza.excessapp.full_notifications.FullNotification3Activity;
import com.obveza.excessapp.full_notifications.FullNotificationActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private HttpServer images;
    private FCMService service;
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        // Serves the app icon as the pushed image; any other path answers 404.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/image.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        service = Robolectric.buildService(FCMService.class).create().get();
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stop() {
        images.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + images.getAddress().getPort() + path;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hands a data message to the service as Firebase does and returns the notification it posts. */
    private Notification receive(String... keysAndValues) throws InterruptedException {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data, null));
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /** A message of the type with every flag set against its default. */
    private Notification receiveFullscreenWinback(String type, String... keysAndValues) throws InterruptedException {
        String[] message = {"type", type, "title", "Title", "is_fullscreen", "1", "is_ongoing", "0",
                "is_winback", "1", "enrollment_id", "42"};
        String[] all = new String[message.length + keysAndValues.length];
        System.arraycopy(message, 0, all, 0, message.length);
        System.arraycopy(keysAndValues, 0, all, message.length, keysAndValues.length);
        Notification notification = receive(all);

        assertEquals("Title", text(notification, Notification.EXTRA_TITLE));
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("isComingFromNotif", false));
        assertTrue(tap.getBooleanExtra("isWinback", false));
        assertEquals("42", tap.getStringExtra("enrollmentId"));
        return notification;
    }

    private static Intent fullScreen(Notification notification, Class<? extends Activity> screen) {
        Intent intent = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals("Title", intent.getStringExtra("title"));
        return intent;
    }

    private static String text(Notification notification, String key) {
        CharSequence text = notification.extras.getCharSequence(key);
        return text == null ? null : text.toString();
    }

    private static String style(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEMPLATE);
    }

    @Test
    public void notificationPayloadPostsTitleAndBody() throws Exception {
        service.onMessageReceived(new RemoteMessage(new HashMap<>(), new RemoteMessage.Notification("Hi", "There")));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);

        assertEquals("Hi", text(notification, Notification.EXTRA_TITLE));
        assertEquals("There", text(notification, Notification.EXTRA_TEXT));
        assertEquals("com.obveza.excessapp.notif", notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel("com.obveza.excessapp.notif"));
    }

    @Test
    public void normalPostsTheBody() throws Exception {
        Notification notification = receiveFullscreenWinback("NORMAL", "body", "Body");

        assertEquals("Body", text(notification, Notification.EXTRA_TEXT));
        assertEquals("Body", fullScreen(notification, FullNotificationActivity.class).getStringExtra("body"));
    }

    @Test
    public void flagsDefaultToOngoingNotFullscreenNotWinback() throws Exception {
        Notification notification = receive("type", "NORMAL", "title", "Title", "body", "Body");

        assertNull(notification.fullScreenIntent);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent().hasExtra("isWinback"));
    }

    @Test
    public void shortBodyBigImgShowsTheImageAsBigPicture() throws Exception {
        Notification notification = receiveFullscreenWinback("SHORT_BODY_BIG_IMG", "short_body", "Short", "image_url", url("/image.png"));

        assertEquals("Short", text(notification, Notification.EXTRA_TEXT));
        assertEquals(Notification.BigPictureStyle.class.getName(), style(notification));
        assertNotNull(notification.getLargeIcon());
        Intent screen = fullScreen(notification, FullNotification1Activity.class);
        assertEquals("Short", screen.getStringExtra("shortBody"));
        assertEquals(url("/image.png"), screen.getStringExtra("bigImageUrl"));
    }

    @Test
    public void longBodyNoImgPostsBigTextAtOnce() throws Exception {
        Notification notification = receiveFullscreenWinback("LONG_BODY_NO_IMG", "long_body", "Long");

        assertEquals(Notification.BigTextStyle.class.getName(), style(notification));
        assertEquals("Long", text(notification, Notification.EXTRA_BIG_TEXT));
        assertEquals("Long", fullScreen(notification, FullNotification2Activity.class).getStringExtra("longBody"));
    }

    @Test
    public void longBodySmallImgShowsTheImageAsLargeIcon() throws Exception {
        Notification notification = receiveFullscreenWinback("LONG_BODY_SMALL_IMG", "long_body", "Long", "image_url", url("/image.png"));

        assertEquals(Notification.BigTextStyle.class.getName(), style(notification));
        assertEquals("Long", text(notification, Notification.EXTRA_BIG_TEXT));
        assertNotNull(notification.getLargeIcon());
        Intent screen = fullScreen(notification, FullNotification3Activity.class);
        assertEquals("Long", screen.getStringExtra("longBody"));
        assertEquals(url("/image.png"), screen.getStringExtra("smallImageUrl"));
    }

    @Test
    public void failedImageFetchStillPostsPlainText() throws Exception {
        for (String type : new String[]{"SHORT_BODY_BIG_IMG", "LONG_BODY_SMALL_IMG"}) {
            notifications.cancelAll();
            Notification notification = receive("type", type, "title", "Title", "short_body", "Text",
                    "long_body", "Text", "image_url", url("/missing.png"));

            assertEquals(type, "Text", text(notification, Notification.EXTRA_TEXT));
            assertNull(type, style(notification));
            assertNull(type, notification.getLargeIcon());
        }
    }

    @Test
    public void fullscreenIntentsOpenScreensShowingWhatTheyAreGiven() throws Exception {
        Object[][] cases = {
                {"NORMAL", "body", false},
                {"SHORT_BODY_BIG_IMG", "short_body", true},
                {"LONG_BODY_NO_IMG", "long_body", false},
                {"LONG_BODY_SMALL_IMG", "long_body", true},
        };
        for (Object[] message : cases) {
            notifications.cancelAll();
            Notification notification = receiveFullscreenWinback((String) message[0], (String) message[1], "Text",
                    "image_url", url("/image.png"));
            Intent intent = shadowOf(notification.fullScreenIntent).getSavedIntent();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            ImageView image = screen.findViewById(R.id.image);
            if ((boolean) message[2]) {
                await(() -> image.getDrawable() != null);
            }

            assertEquals("Title", ((TextView) screen.findViewById(R.id.title)).getText().toString());
            assertEquals("Text", ((TextView) screen.findViewById(R.id.body)).getText().toString());
            assertEquals((String) message[0], message[2], image.getDrawable() != null);
        }
    }
}
