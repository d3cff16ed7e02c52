/*
 * Static factories that first create a low-importance notification channel for playback and then
 * build an ExoPlayer PlayerNotificationManager that posts under that channel and notification ID.
 * The two overloads differ only in whether a NotificationListener is attached.
 */
package com.alletec.doris.ext.audioonly;

import android.content.Context;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.util.NotificationUtil;

public class ExoDorisNotificationManager {

    /**
     * Without a listener, the caller gets no callbacks when the notification is posted or
     * cancelled.
     */
    public static PlayerNotificationManager createWithNotificationChannel(
            Context context,
            String channelId,
            int channelName,
            int channelDescription,
            int notificationId,
            PlayerNotificationManager.MediaDescriptionAdapter mediaDescriptionAdapter) {
        // channelName and channelDescription are string resource IDs, not literal text.
        NotificationUtil.createNotificationChannel(
                context,
                channelId,
                channelName,
                channelDescription,
                NotificationUtil.IMPORTANCE_LOW);
        return new PlayerNotificationManager.Builder(
                context, notificationId, channelId)
                .setMediaDescriptionAdapter(mediaDescriptionAdapter).build();
    }

    /**
     * The listener receives the post and cancel callbacks, which a service can use to enter or
     * leave the foreground.
     */
    public static PlayerNotificationManager createWithNotificationChannel(
            Context context,
            String channelId,
            int channelName,
            int channelDescription,
            int notificationId,
            PlayerNotificationManager.MediaDescriptionAdapter mediaDescriptionAdapter,
            PlayerNotificationManager.NotificationListener notificationListener) {

        // Create notification channel if it is running API level 26+
        NotificationUtil.createNotificationChannel(
                context,
                channelId,
                channelName,
                channelDescription,
                NotificationUtil.IMPORTANCE_LOW);

        // Return Exoplayer's notification manager
        return new PlayerNotificationManager.Builder(
                context, notificationId, channelId)
                .setMediaDescriptionAdapter(mediaDescriptionAdapter)
                .setNotificationListener(notificationListener)
                .build();
    }

}
