/*
 * Accessibility service that only reports its own connection. When the system connects it, it
 * tells QhbReceiver's listeners that the service is enabled; when it is unbound, it tells them it
 * is disabled. Accessibility events and interrupts are ignored.
 */
package com.dorvodex.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * 抢红包辅助服务。抢红包的逻辑不在本项目里，这里只通知界面服务的开启与关闭
 */
public class QhbAccessibilityService extends AccessibilityService {

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        QhbReceiver.notifyEnabledChanged(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        QhbReceiver.notifyEnabledChanged(false);
        // Listeners are notified before the superclass handles the unbind.
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
