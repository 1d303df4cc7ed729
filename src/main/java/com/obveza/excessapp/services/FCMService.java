/*
 * Turns incoming Firebase messages into Android notifications. onMessageReceived makes sure the
 * channel exists, then shows a plain title-and-body notification for notification messages, or
 * reads a data payload and picks one of four layouts by its type. Each layout opens MainActivity
 * on tap, adds winback extras when flagged, and can add a full-screen intent to a layout-specific
 * activity. The notification is posted under a random id below 1000. The two image layouts first
 * download the image through the shared Volley queue and post from its callback, so they appear
 * only after the download ends.
 */
package com.obveza.excessapp.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obveza.excessapp.MainActivity;
import com.obveza.excessapp.R;
import com.obveza.excessapp.common.VolleySingleton;
import com.obveza.excessapp.full_notifications.FullNotification1Activity;
import com.obveza.excessapp.full_notifications.FullNotification2Activity;
import com.obveza.excessapp.full_notifications.FullNotification3Activity;
import com.obveza.excessapp.full_notifications.FullNotificationActivity;

import java.util.Map;
import java.util.Random;

public class FCMService extends FirebaseMessagingService {
    /**
     * Every builder posts to this channel; from Android 8 a notification on a channel that was
     * never created is not shown, which is why onMessageReceived creates it before building
     * anything.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.obveza.excessapp.notif";
    private static final String NOTIFICATION_NAME = "Excess";


    @Override
    public void onNewToken(String token) {
        // Only delegates to the base class; the new token is neither stored nor sent anywhere from
        // here.
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists leaves its existing importance in place,
            // so repeating this on every message is harmless.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_NAME, NotificationManager.IMPORTANCE_HIGH);

            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        boolean isNotification = message.getNotification() != null; // if the message carries a notification payload


        if (isNotification) { // show a normal notification with title and body
            // Notification messages never get full screen, ongoing or winback handling, since all
            // three flags are false and no enrollment id is passed.
            showNotification(this, message.getNotification().getTitle(), message.getNotification().getBody(),
                    false, false, false, null);
        } else { // data-only message: build the notification from the payload fields

            Map<String, String> dataPayload = message.getData();

            // valueOf needs the exact constant name: a missing type throws NullPointerException
            // and unknown or lowercase text throws IllegalArgumentException, so such a message is
            // never displayed.
            NotificationType notificationType = NotificationType.valueOf(dataPayload.get("type"));
            String title = dataPayload.get("title");
            String body = dataPayload.get("body");
            String shortBody = dataPayload.get("short_body");
            String longBody = dataPayload.get("long_body");
            String imageUrl = dataPayload.get("image_url");
            String isFullscreenRaw = dataPayload.get("is_fullscreen");
            String isOngoingRaw = dataPayload.get("is_ongoing");
            String isWinbackRaw = dataPayload.get("is_winback");
            String enrollmentId = dataPayload.get("enrollment_id");


            // missing flags fall back to their defaults
            boolean isFullscreen = isFullscreenRaw != null ? isFullscreenRaw.equalsIgnoreCase("1") : false;
            // Only the text 1 counts as true, so 0, true or yes all give false; a missing
            // is_ongoing gives true, making data notifications ongoing unless the sender sends
            // another value.
            boolean isOngoing = isOngoingRaw != null ? isOngoingRaw.equalsIgnoreCase("1") : true;
            boolean isWinback = isWinbackRaw != null ? isWinbackRaw.equalsIgnoreCase("1") : false;


            // Each layout reads its own text field: NORMAL uses body, SHORT_BODY_BIG_IMG uses
            // short_body and the two LONG layouts use long_body. A field the sender leaves out
            // reaches the builder as null.
            if (notificationType == NotificationType.NORMAL) {
                showNotification(getApplicationContext(), title, body, isFullscreen, isOngoing, isWinback, enrollmentId);
            } else if (notificationType == NotificationType.SHORT_BODY_BIG_IMG) {
                showNotificationStyle1(getApplicationContext(), title, shortBody, imageUrl, isFullscreen, isOngoing, isWinback, enrollmentId);
            } else if (notificationType == NotificationType.LONG_BODY_NO_IMG) {
                showNotificationStyle2(getApplicationContext(), title, longBody, isFullscreen, isOngoing, isWinback, enrollmentId);
            } else if (notificationType == NotificationType.LONG_BODY_SMALL_IMG) {
                showNotificationStyle3(getApplicationContext(), title, longBody, imageUrl, isFullscreen, isOngoing, isWinback, enrollmentId);
            }
        }
    }

    /**
     * Builds the plain layout. Unlike the three style methods it is an instance method, and it
     * uses the application context for the tap intent and builder but the passed context for the
     * full-screen intent.
     */
    private void showNotification(Context context, String title, String body, boolean isFullscreen, boolean isOngoing,
                                  boolean isWinback, String enrollmentId) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // FLAG_IMMUTABLE exists only from API 23, so older versions fall back to
        // FLAG_UPDATE_CURRENT alone.
        final int FLAGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        // if it's a winback notification, set things up to be able
        // to handle it when MainActivity is launched.
        if (isWinback) {
            intent.putExtra("isComingFromNotif", true);
            intent.putExtra("isWinback", true);
            intent.putExtra("enrollmentId", enrollmentId);
        }


        // Intent matching ignores extras, so each notification takes its own request code; a shared
        // one would let FLAG_UPDATE_CURRENT replace the extras of notifications still showing.
        PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(), new Random().nextInt(), intent, FLAGS);
        // Only this layout sets high priority and the call category; on Android 8 and later the
        // channel's high importance governs instead of the priority.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(body)
                .setContentIntent(pintent)
                .setOngoing(isOngoing)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL);


        if (isFullscreen) {
            // The full-screen activity receives its own copy of the title and body as extras.
            Intent fullScreenIntent = new Intent(context, FullNotificationActivity.class);
            fullScreenIntent.putExtra("title", title);
            fullScreenIntent.putExtra("body", body);

            // Full-screen intents of one layout all use request code 0, so FLAG_UPDATE_CURRENT
            // gives any still-pending one the extras of the latest.
            builder.setFullScreenIntent(PendingIntent.getActivity(context, 0, fullScreenIntent, FLAGS), true);
        }

        // Ids range from 0 to 999; a notification posted with an id already showing replaces that
        // notification instead of adding a new one.
        int notificationId = new Random(System.currentTimeMillis()).nextInt(1000);

        NotificationManagerCompat.from(getApplicationContext()).notify(notificationId, builder.build());
    }


    /**
     * Short-body layout with a big picture. It returns right after queueing the image download,
     * and the notification is posted later from whichever Volley callback runs.
     */
    public static void showNotificationStyle1(Context context, String title, String shortBody,
                                              String bigImageURL, boolean isFullscreen, boolean isOngoing,
                                              boolean isWinback, String enrollmentId) {

        Intent intent = new Intent(context, MainActivity.class);
        final int FLAGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        // if it's a winback notification, set things up to be able
        // to handle it when MainActivity is launched.
        if (isWinback) {
            intent.putExtra("isComingFromNotif", true);
            intent.putExtra("isWinback", true);
            intent.putExtra("enrollmentId", enrollmentId);
        }

        
        PendingIntent pintent = PendingIntent.getActivity(context, new Random().nextInt(), intent, FLAGS);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(shortBody)
                .setContentIntent(pintent)
                .setOngoing(isOngoing)
                .setAutoCancel(true);


        if (isFullscreen) {
            // The URL, not the downloaded bitmap, goes to the full-screen activity, because this
            // intent is built before the download starts.
            Intent fullScreenIntent = new Intent(context, FullNotification1Activity.class);
            fullScreenIntent.putExtra("title", title);
            fullScreenIntent.putExtra("shortBody", shortBody);
            fullScreenIntent.putExtra("bigImageUrl", bigImageURL);

            builder.setFullScreenIntent(PendingIntent.getActivity(context, 0, fullScreenIntent, FLAGS), true);
        }


        // Widths and heights of 0 tell Volley not to scale, so the image is decoded at its full
        // size.
        ImageRequest imageRequest = new ImageRequest(bigImageURL, response -> {
            NotificationCompat.BigPictureStyle notifStyle = new NotificationCompat.BigPictureStyle().bigPicture(response);

            // The same bitmap serves as both the expanded picture and the large icon.
            builder.setStyle(notifStyle).setLargeIcon(response);

            notify(context, builder);
        }, 0, 0, ImageView.ScaleType.CENTER, null,error -> {
            // A failed download still posts the notification, only without picture or large icon.
            notify(context, builder);
        });

        VolleySingleton.getInstance(context).addToRequestQueue(imageRequest);
    }


    /**
     * Text-only long layout; having no download to wait for, it posts at once.
     */
    public static void showNotificationStyle2(Context context, String title, String longBody, boolean isFullscreen,
                                              boolean isOngoing, boolean isWinback, String enrollmentId) {
        Intent intent = new Intent(context, MainActivity.class);
        final int FLAGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        // if it's a winback notification, set things up to be able
        // to handle it when MainActivity is launched.
        if (isWinback) {
            intent.putExtra("isComingFromNotif", true);
            intent.putExtra("isWinback", true);
            intent.putExtra("enrollmentId", enrollmentId);
        }


        PendingIntent pintent = PendingIntent.getActivity(context, new Random().nextInt(), intent, FLAGS);

        // BigTextStyle lets the expanded notification show the whole longBody, while the collapsed
        // view shows it as a single line.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(longBody)
                .setContentIntent(pintent)
                .setOngoing(isOngoing)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(longBody));

        if (isFullscreen) {
            Intent fullScreenIntent = new Intent(context, FullNotification2Activity.class);
            fullScreenIntent.putExtra("title", title);
            fullScreenIntent.putExtra("longBody", longBody);

            builder.setFullScreenIntent(PendingIntent.getActivity(context, 0, fullScreenIntent, FLAGS), true);
        }

        notify(context, builder);
    }


    /**
     * Long-text layout with a small image used as the large icon; like style 1, it posts only from
     * the Volley callback.
     */
    public static void showNotificationStyle3(Context context, String title, String longBody,
                                              String smallImageURL, boolean isFullscreen, boolean isOngoing,
                                              boolean isWinback, String enrollmentId) {

        Intent intent = new Intent(context, MainActivity.class);
        final int FLAGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        // if it's a winback notification, set things up to be able
        // to handle it when MainActivity is launched.
        if (isWinback) {
            intent.putExtra("isComingFromNotif", true);
            intent.putExtra("isWinback", true);
            intent.putExtra("enrollmentId", enrollmentId);
        }

        PendingIntent pintent = PendingIntent.getActivity(context, new Random().nextInt(), intent, FLAGS);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(longBody)
                .setContentIntent(pintent)
                .setOngoing(isOngoing)
                .setAutoCancel(true);


        if (isFullscreen) {
            Intent fullScreenIntent = new Intent(context, FullNotification3Activity.class);
            fullScreenIntent.putExtra("title", title);
            fullScreenIntent.putExtra("longBody", longBody);
            fullScreenIntent.putExtra("smallImageUrl", smallImageURL);

            builder.setFullScreenIntent(PendingIntent.getActivity(context, 0, fullScreenIntent, FLAGS), true);
        }


        ImageRequest imageRequest = new ImageRequest(smallImageURL, response -> {
            NotificationCompat.BigTextStyle notifStyle = new NotificationCompat.BigTextStyle().bigText(longBody);

            builder.setStyle(notifStyle).setLargeIcon(response);

            notify(context, builder);
        }, 0, 0, ImageView.ScaleType.CENTER, null, error -> {
            // Without the BigTextStyle that only the success path sets, a failed download shows
            // the long body cut to a single line.
            notify(context, builder);
        });

        VolleySingleton.getInstance(context).addToRequestQueue(imageRequest);
    }




    /**
     * Shared poster for the three style methods. Seeding Random with the current time makes the id
     * depend only on the millisecond: two notifications posted in the same millisecond get the
     * same id, and the second replaces the first.
     */
    public static void notify(Context context, NotificationCompat.Builder builder) {
        int notificationId = new Random(System.currentTimeMillis()).nextInt(1000);

        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

}
