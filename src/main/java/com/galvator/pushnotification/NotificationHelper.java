/*
 * Posts a status-bar notification through the application context. On Android 8 and later the
 * channel is registered first; the tap opens MainActivity through an immutable PendingIntent, and
 * the body is parsed from HTML. Each call takes the next id from a static counter, so
 * notifications add up rather than replace one another.
 */
package com.galvator.pushnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.text.HtmlCompat;

import com.galvator.touchoverlay.MainActivity;
import com.galvator.touchoverlay.R;
import com.galvator.utils.FrameworkApplication;

public class NotificationHelper {
    private static final String CHANNEL_ID = "touchoverlay";
    /**
     * Only ever incremented. It starts at 1 again in a new process, so a new notification can
     * reuse an id and replace one still on screen.
     */
    private static int nextId = 1;

    /**
     * Posts a notification that opens MainActivity when tapped. The text may hold simple HTML.
     */
    public static void showNotification(String text, String title, boolean autoCancel) {
        Context context = FrameworkApplication.getAppContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Re-creating an existing channel with the same values does nothing, so registering it on
        // every call needs no first-run flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.about_app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, MainActivity.class);
        // Starting an activity from outside an activity context needs NEW_TASK. CLEAR_TOP reuses a
        // MainActivity already in the task instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setContentIntent(pendingIntent)
                .setAutoCancel(autoCancel);
        manager.notify(nextId++, builder.build());
    }
}
