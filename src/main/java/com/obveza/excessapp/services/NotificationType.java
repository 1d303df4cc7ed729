/*
 * Names the four data-message layouts; the payload's type must match one name exactly.
 */
package com.obveza.excessapp.services;

enum NotificationType {
    NORMAL,
    SHORT_BODY_BIG_IMG,
    LONG_BODY_NO_IMG,
    LONG_BODY_SMALL_IMG
}
