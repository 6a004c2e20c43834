/*
 * Receives Firebase Cloud Messaging pushes, logs the sender and any data payload, and turns
 * messages that carry a notification part into a local notification. That notification uses the
 * app name as its title and the push body as its text, and tapping it launches KozActivity. The
 * overrides for deleted messages, sent messages and send errors only call through to the
 * superclass.
 */
package com.synero.soh;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velverel.game.KozActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * firebase推送服务，继承FirebaseMessagingService 实现消息处理方法，重写需要的方法。
 */

public class FCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "收到推送 From: " + remoteMessage.getFrom());

        // Data-only messages are logged here but never produce a notification; only the block
        // below posts one.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "收到推送 Message data payload: " + remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "收到通知 Message Notification Body: " + remoteMessage.getNotification().getBody());
            String msg = remoteMessage.getNotification().getBody();
            // The title comes from the app_name resource, so any title sent in the push is
            // ignored.
            String title = getResources().getString(R.string.app_name);
            notification(this, title, msg);
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }

    private void notification(Context context, String ticker, String msg) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with the same target Intent each time means every notification resolves
        // to the same PendingIntent.
        Intent intent = new Intent(this, KozActivity.class);
        PendingIntent contentIntent;
        // API 31 and later require each PendingIntent to declare its mutability, so FLAG_IMMUTABLE
        // is used there; older releases use FLAG_UPDATE_CURRENT instead.
        if (Build.VERSION.SDK_INT >= 31) {
            contentIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // On API 26 and later the notification is shown only if a channel with this id has been
        // created.
        String channelId = "-1"; // The id of the channel.
        // The later setDefaults(DEFAULT_ALL) includes the default vibration, which takes
        // precedence over the custom pattern set here.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setTicker(ticker)
                        .setSmallIcon(R.mipmap.notify_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(
                                getResources(), R.mipmap.ic_launcher_foreground))
                        .setContentTitle(ticker)
                        .setAutoCancel(true) // Allow the user to dismiss the notification
                        .setContentText(msg) // The body of the notification
                        .setWhen(System.currentTimeMillis()) // Set notification time
                        .setVibrate(new long[]{500, 500, 500, 500, 500}); // Set vibration

        // Use the system default sound, vibration and lights
        builder.setDefaults(Notification.DEFAULT_ALL);
        // Open the game when the notification is tapped
        builder.setContentIntent(contentIntent);
        // Show the notification
        if (nm != null) {
            // The fixed id 0 makes each new push replace the previous notification instead of
            // stacking.
            nm.notify(0, builder.build());
        }
    }
}
