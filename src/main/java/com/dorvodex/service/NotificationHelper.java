/*
 * Posts one ongoing status-bar notification that opens MainActivity2 when tapped, and records in a
 * static flag that the notification was posted.
 */
package com.dorvodex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorvodex.R;
import com.dorvodex.activity.MainActivity2;

/**
 * 状态栏常驻通知，点击打开主界面
 */
public class NotificationHelper {
    /**
     * A fixed id means that posting again replaces the same notification rather than adding a
     * second one.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Set after the first post and not cleared in this class. It is a static field, so it lasts
     * only as long as the process.
     */
    private static boolean ready;

    /** 状态通知是否已显示 */
    public static boolean isReady() {
        return ready;
    }

    public static void showNotification(Context context) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity, as when
        // QhbReceiver calls this.
        Intent intent = new Intent(context, MainActivity2.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("点击打开" + context.getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
        ready = true;
    }
}
