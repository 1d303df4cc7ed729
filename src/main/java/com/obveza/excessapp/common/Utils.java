package com.obveza.excessapp.common;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public class Utils {

    /**
     * Shown on the UI thread, so plugins may call it from their own thread; the single button
     * runs onOk.
     */
    public static void showCustomAlert(Activity activity, String title, String message, String buttonText,
                                       Runnable onOk) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, (dialog, which) -> onOk.run())
                .show());
    }
}
