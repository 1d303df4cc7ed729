/*
 * Checks the notification FCMService posts for each pushed message type and the screen each
 * full-screen intent opens. A local HTTP server on a free port serves the launcher icon as the
 * pushed image, so image fetches really take place. receive hands a data message to the service
 * and polls the main looper until a notification appears, because the image load finishes on
 * another thread. receiveFlagged sets every flag against its default and asserts what all types
 * share: the texts, the cleared ongoing flag and the tap intent's extras. Each test then checks
 * only what its own type adds.
 */
package com.obveza.excessapp.services;

import static android.app.Notification.EXTRA_TEMPLATE;
import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    /**
     * Started before and stopped after each test, so no port or handler carries over between
     * tests.
     */
    private HttpServer images;
    private FCMService service;
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        // Serves the app icon as the pushed image; other paths answer 404.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; any other path, such as /missing.png, gets a 404 from the
        // server.
        images.createContext("/image.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        // Builds the service through its create step so its system services can be reached as on a
        // device.
        service = Robolectric.buildService(FCMService.class).create().get();
        notifications = service.getSystemService(NotificationManager.class);
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        images.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + images.getAddress().getPort() + path;
    }

    /**
     * Polls at most 500 times with a 10 ms sleep each, about 5 seconds in all. On timeout it
     * returns quietly and leaves the failure to the assertion that follows.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling the main looper each round lets results posted back from the image-loading
            // thread run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hands a data message to the service as Firebase does and returns the notification it posts. */
    private Notification receive(Map<String, String> data) throws InterruptedException {
        // Clearing earlier notifications makes get(0) below the one this message produced.
        notifications.cancelAll();
        service.onMessageReceived(new RemoteMessage(data, null));
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /** A message of the type with every flag set against its default, and what the flags give. */
    private Notification receiveFlagged(String type, String textKey, String imagePath) throws InterruptedException {
        // is_fullscreen "1", is_ongoing "0" and is_winback "1" are the opposite of the defaults
        // checked in flagsDefaultToOngoingNotFullscreenNotWinback.
        Notification notification = receive(Map.of("type", type, "title", "Title", textKey, "Text",
                "image_url", url(imagePath), "is_fullscreen", "1", "is_ongoing", "0", "is_winback", "1",
                "enrollment_id", "42"));

        assertEquals("Title", notification.extras.getString(EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(EXTRA_TEXT));
        // The ongoing bit is clear because is_ongoing is "0".
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Both flags must be present on the intent a tap opens, not just the full-screen one.
        assertTrue(tap.getBooleanExtra("isComingFromNotif", false) && tap.getBooleanExtra("isWinback", false));
        assertEquals("42", tap.getStringExtra("enrollmentId"));
        return notification;
    }

    /**
     * Names the activity class the full-screen intent targets, which tells which screen the type
     * opens.
     */
    private static String screen(Notification notification) {
        return shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void notificationPayloadPostsTitleAndBody() {
        // A message with only a notification payload is posted synchronously, so get(0) is read
        // right away without await.
        service.onMessageReceived(new RemoteMessage(Map.of(), new RemoteMessage.Notification("Hi", "There")));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);

        assertEquals("Hi", notification.extras.getString(EXTRA_TITLE));
        assertEquals("There", notification.extras.getString(EXTRA_TEXT));
        assertEquals("com.obveza.excessapp.notif", notification.getChannelId());
        // The channel must exist as well as be named on the notification.
        assertNotNull(notifications.getNotificationChannel("com.obveza.excessapp.notif"));
    }

    @Test
    public void normalPostsTheBody() throws Exception {
        Notification notification = receiveFlagged("NORMAL", "body", "/image.png");

        // NORMAL gets no style template even though an image_url is sent.
        assertNull(notification.extras.getString(EXTRA_TEMPLATE));
        assertEquals(FullNotificationActivity.class.getName(), screen(notification));
    }

    @Test
    public void flagsDefaultToOngoingNotFullscreenNotWinback() throws Exception {
        // No flags are sent, so every flag takes its default.
        Notification notification = receive(Map.of("type", "NORMAL", "title", "Title", "body", "Body"));

        assertNull(notification.fullScreenIntent);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The winback extra is absent when not winback, not merely false.
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent().hasExtra("isWinback"));
    }

    @Test
    public void eachWinbackKeepsItsOwnEnrollmentIdWhenAnotherArrives() throws Exception {
        String[] types = {"NORMAL", "SHORT_BODY_BIG_IMG", "LONG_BODY_NO_IMG", "LONG_BODY_SMALL_IMG"};
        List<Notification> shown = new ArrayList<>();
        for (String type : types) {
            // Using the type name as enrollment_id lets each notification's tap intent be matched
            // back to its own message.
            shown.add(receive(Map.of("type", type, "image_url", url("/image.png"), "is_winback", "1", "enrollment_id", type)));
        }

        for (int i = 0; i < types.length; i++) {
            // This fails if a later notification's tap intent replaced the extras of an earlier
            // one.
            assertEquals(types[i], shadowOf(shown.get(i).contentIntent).getSavedIntent().getStringExtra("enrollmentId"));
        }
    }

    @Test
    public void shortBodyBigImgShowsTheImageAsBigPicture() throws Exception {
        Notification notification = receiveFlagged("SHORT_BODY_BIG_IMG", "short_body", "/image.png");

        // The image fetched from the local server is used both as the big picture and as the large
        // icon.
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(EXTRA_TEMPLATE));
        assertNotNull(notification.getLargeIcon());
        assertEquals(FullNotification1Activity.class.getName(), screen(notification));
    }

    @Test
    public void longBodyNoImgPostsBigTextAtOnce() throws Exception {
        // The big text carries the long body, and no image style is applied even though image_url
        // is given.
        Notification notification = receiveFlagged("LONG_BODY_NO_IMG", "long_body", "/image.png");

        assertEquals("Text", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals(FullNotification2Activity.class.getName(), screen(notification));
    }

    @Test
    public void longBodySmallImgShowsTheImageAsLargeIcon() throws Exception {
        Notification notification = receiveFlagged("LONG_BODY_SMALL_IMG", "long_body", "/image.png");

        // This type keeps the big-text style and adds the image only as a large icon.
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertNotNull(notification.getLargeIcon());
        assertEquals(FullNotification3Activity.class.getName(), screen(notification));
    }

    @Test
    public void failedImageFetchStillPostsPlainText() throws Exception {
        // /missing.png answers 404, so the image fetch fails for both image types.
        for (String[] message : new String[][]{{"SHORT_BODY_BIG_IMG", "short_body"}, {"LONG_BODY_SMALL_IMG", "long_body"}}) {
            Notification notification = receiveFlagged(message[0], message[1], "/missing.png");

            // A failed fetch leaves no template and no large icon, while receiveFlagged has
            // already confirmed the title and text were posted.
            assertNull(message[0], notification.extras.getString(EXTRA_TEMPLATE));
            assertNull(message[0], notification.getLargeIcon());
        }
    }

    @Test
    public void fullscreenIntentsOpenScreensShowingWhatTheyAreGiven() throws Exception {
        String[][] messages = {{"NORMAL", "body"}, {"SHORT_BODY_BIG_IMG", "short_body"},
                {"LONG_BODY_NO_IMG", "long_body"}, {"LONG_BODY_SMALL_IMG", "long_body"}};
        for (String[] message : messages) {
            Intent intent = shadowOf(receiveFlagged(message[0], message[1], "/image.png").fullScreenIntent).getSavedIntent();
            // Starts the activity the intent names, with that intent, so it reads exactly the
            // extras the service put on it.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            ImageView image = screen.findViewById(R.id.image);
            // True only for SHORT_BODY_BIG_IMG and LONG_BODY_SMALL_IMG: NORMAL lacks "_IMG", and
            // LONG_BODY_NO_IMG contains "NO_IMG".
            boolean hasImage = message[0].contains("_IMG") && !message[0].contains("NO_IMG");
            if (hasImage) {
                // The screen loads its image through Volley on another thread, so the test waits
                // for the drawable before asserting.
                await(() -> image.getDrawable() != null);
            }

            assertEquals("Title", ((TextView) screen.findViewById(R.id.title)).getText().toString());
            // The body view shows "Text" whichever extra the screen reads, whether body, shortBody
            // or longBody.
            assertEquals("Text", ((TextView) screen.findViewById(R.id.body)).getText().toString());
            // Image-less screens must have no drawable even though an image_url was pushed.
            assertEquals(message[0], hasImage, image.getDrawable() != null);
        }
    }
}
