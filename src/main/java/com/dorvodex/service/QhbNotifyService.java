/*
 * Notification listener that keeps a static flag true between the system connecting and
 * disconnecting it; other code reads the flag through isRunning(). It overrides no notification
 * callbacks.
 */
package com.dorvodex.service;

import android.service.notification.NotificationListenerService;

/**
 * 通知使用权服务，连接期间isRunning()为true
 */
public class QhbNotifyService extends NotificationListenerService {
    private static boolean running;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        running = true;
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        running = false;
    }
}
