/*
 * Builds and posts one notification per push, creating the smart_push channel first. Each call
 * takes a new id, which serves as both the notification id and the PendingIntent request code. So
 * each notification's tap opens SmartPushActivity with its own push's url and taskId.
 */
package com.altetix.sdk.push.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import unnamed.PushInfo;

/**
 * Shows a push as a notification; a tap opens SmartPushActivity on the push's url and taskId.
 */
public class SmartPushNotification {
    private static final String CHANNEL_ID = "smart_push";
    /**
     * Static, so the ids are shared by all instances and keep rising for the life of the process,
     * starting at 1.
     */
    private static int nextId = 1;

    private Context context;

    public SmartPushNotification(Context context) {
        this.context = context;
    }

    public void showNotification(PushInfo pushInfo) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists creates no second channel, so calling this on
        // every push is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push",
                NotificationManager.IMPORTANCE_DEFAULT));

        int id = nextId++;
        Intent intent = new Intent(context, SmartPushActivity.class);
        intent.putExtra("url", pushInfo.getUrl());
        intent.putExtra("taskId", pushInfo.getTaskId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The distinct request code keeps each notification's PendingIntent separate, so one
        // push's extras never replace another's. FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(pushInfo.getTitle())
                .setContentText(pushInfo.getContent())
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        // A new id each time means pushes stack up and never replace each other; auto-cancel
        // removes one when it is tapped.
        manager.notify(id, notification);
    }
}
