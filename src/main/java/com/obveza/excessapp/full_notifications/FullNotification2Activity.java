package com.obveza.excessapp.full_notifications;

/**
 * Full-screen screen of a LONG_BODY_NO_IMG notification: title, longBody.
 */
public class FullNotification2Activity extends FullNotificationActivity {

    @Override
    protected String bodyExtra() {
        return "longBody";
    }
}
