/*
 * Keeps one lazily created instance bound to the application context and its NotificationManager.
 * showNotification makes sure the channel exists on API 26+, builds an auto-cancelling
 * notification whose tap opens the app's launch activity, and posts it under a fresh id.
 * createNotificationChannel can be called first to choose a channel's name and importance.
 * Otherwise, the first notification on a channel creates it, named after that notification's
 * title.
 */
package com.renvovel.knarfytrebil.player.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;

/**
 * Notification channels and simple notifications, on the application context.
 */
public class NotificationUtils {
    private static NotificationUtils instance;
    private final Context context;
    private final NotificationManager manager;
    /**
     * Incremented per notification, so ids run 1000, 1001 and on, and a new notification never
     * replaces an earlier one.
     */
    private int nextId = 1000;

    private NotificationUtils() {
        context = PlayApplication.getContext();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized NotificationUtils getInstance() {
        if (instance == null) {
            instance = new NotificationUtils();
        }
        return instance;
    }

    /** Creates the channel (API 26+; no-op below). */
    public void createNotificationChannel(String channelId, String channelName, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        }
    }

    /** Shows a notification that opens the app when tapped; creates the channel when missing. */
    public void showNotification(String channelId, String title, String content) {
        // Without the service, nothing is shown.
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            createNotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.app_logo)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // FLAG_IMMUTABLE is required for PendingIntents from API 31.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // Every notification uses request code 0, so all share one PendingIntent whose extras
            // FLAG_UPDATE_CURRENT refreshes.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, flags));
        }
        manager.notify(nextId++, builder.build());
    }
}
