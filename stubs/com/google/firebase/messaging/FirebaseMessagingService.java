/*
 * Stand-in for Firebase's messaging service. On a device Play services start it and call
 * onMessageReceived for each pushed message; here the host's part is whoever builds a RemoteMessage
 * and hands it on.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
