/*
 * Requests the notification permission at run time, which Android 13 and later require. On older
 * versions nothing happens. The request goes through the MainActivity that FrameworkApplication
 * holds, and the answer comes back to that activity.
 */
package com.galvator.pushnotification;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galvator.touchoverlay.MainActivity;
import com.galvator.utils.FrameworkApplication;

public class PushNotifications {
    /**
     * The code that the activity's permission-result callback receives for this request.
     */
    private static final int REQUEST_CODE = 200;

    /**
     * From API 33 posting needs POST_NOTIFICATIONS: when it is not granted, asks for it through
     * the live MainActivity.
     */
    public static void checkNotifications() {
        MainActivity activity = FrameworkApplication.getMainActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
        }
    }
}
