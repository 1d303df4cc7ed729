package com.obveza.excessapp.full_notifications;

/**
 * Full-screen screen of a SHORT_BODY_BIG_IMG notification: title, shortBody and the image at bigImageUrl.
 */
public class FullNotification1Activity extends FullNotificationActivity {

    @Override
    protected String bodyExtra() {
        return "shortBody";
    }

    @Override
    protected String imageUrlExtra() {
        return "bigImageUrl";
    }
}
