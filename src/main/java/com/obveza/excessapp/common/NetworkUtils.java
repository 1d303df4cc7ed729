package com.obveza.excessapp.common;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    /**
     * The line-1 phone number, or null when the device has none or it can't be read (without
     * READ_PHONE_STATE, reading it throws SecurityException).
     */
    public static String getDevicePhoneNumber(Activity activity) {
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            String number = telephonyManager.getLine1Number();

            return number == null || number.isEmpty() ? null : number;
        } catch (SecurityException e) {
            return null;
        }
    }
}
