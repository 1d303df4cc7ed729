package com.obveza.excessapp.full_notifications;

/**
 * Full-screen screen of a LONG_BODY_SMALL_IMG notification: title, longBody and the image at smallImageUrl.
 */
public class FullNotification3Activity extends FullNotificationActivity {

    @Override
    protected String bodyExtra() {
        return "longBody";
    }

    @Override
    protected String imageUrlExtra() {
        return "smallImageUrl";
    }
}
