/*
 * Builds and posts the ongoing traffic saving notification under one fixed id, so each post
 * replaces the one already shown. It also cancels that notification or the roaming whitelist one
 * by their ids. On Android O and later the low-importance channel is created before every post,
 * and the builder is tied to it. Older versions build without a channel.
 */
package com.miui.networkassistant.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.miui.networkassistant.R;

/** Posts and cancels the app's notifications. */
public class NotificationUtil {

    private static final String CHANNEL_TRAFFIC_SAVING = "traffic_saving";
    private static final int ID_TRAFFIC_SAVING = 1;
    private static final int ID_ROAMING_WHITELIST = 2;

    /** An ongoing notification; unless forced, a repost of it makes no sound or light again. */
    public static void sendTrafficSavingNotify(Context context, String title, String content, boolean forceRefresh) {
        NotificationManager manager = getManager(context);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeating this on every post is allowed: for an id that already exists, the system
            // keeps the user's channel settings and only updates the name.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_TRAFFIC_SAVING,
                    context.getString(R.string.traffic_saving_notify_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_TRAFFIC_SAVING);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(content)
                .setOngoing(true).setOnlyAlertOnce(!forceRefresh);
        // Posting again under id 1 replaces the notification that is shown rather than adding a
        // second one.
        manager.notify(ID_TRAFFIC_SAVING, builder.build());
    }

    public static void cancelTrafficSavingNotify(Context context) {
        getManager(context).cancel(ID_TRAFFIC_SAVING);
    }

    public static void cancelRoamingWhitelistNotify(Context context) {
        getManager(context).cancel(ID_ROAMING_WHITELIST);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
