/*
 * Broadcast receiver combined with a static listener registry. The open and close actions store
 * isOpenQhb in the default preferences, then call onRunningChanged on each listener. The notify
 * action posts the status notification. QhbAccessibilityService calls notifyEnabledChanged so that
 * screens registered through addListener learn when the service connects or unbinds.
 */
package com.dorvodex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvodex.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 开启/关闭抢红包、显示状态通知的广播，并把服务状态的变化告诉界面
 */
public class QhbReceiver extends BroadcastReceiver {
    public static final String ACTION_QHB_OPEN = "com.qhb.service.QhbReceiver.ACTION_QHB_OPEN";
    public static final String ACTION_QHB_CLOSE = "com.qhb.service.QhbReceiver.ACTION_QHB_CLOSE";
    public static final String ACTION_QHB_NOTIFY = "com.qhb.service.QhbReceiver.ACTION_QHB_NOTIFY";

    public interface StateListener {
        /** 辅助服务开启或关闭 */
        void onEnabledChanged(boolean enabled);

        /** 抢红包开始或停止 */
        void onRunningChanged(boolean running);
    }

    /**
     * A static list that holds strong references, so a screen that adds itself stays referenced
     * until it calls removeListener.
     */
    private static final List<StateListener> listeners = new ArrayList<>();

    public static void addListener(StateListener listener) {
        // Duplicates are skipped, so adding the same listener twice still gives one callback per
        // change.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    /** 辅助服务连上或解绑时调用 */
    public static void notifyEnabledChanged(boolean enabled) {
        // Iterates over a copy so a listener can add or remove listeners inside its own callback.
        for (StateListener listener : new ArrayList<>(listeners)) {
            listener.onEnabledChanged(enabled);
        }
    }

    private static void notifyRunningChanged(boolean running) {
        for (StateListener listener : new ArrayList<>(listeners)) {
            listener.onRunningChanged(running);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_QHB_OPEN.equals(action) || ACTION_QHB_CLOSE.equals(action)) {
            boolean running = ACTION_QHB_OPEN.equals(action);
            // Stored before notifying, so a listener that reads HongbaoSettings.isOpenQhb sees the
            // new value. Type code 2 matches the boolean reads in HongbaoSettings.
            PrefsUtil.putDefaultPref(context, "isOpenQhb", running, 2);
            notifyRunningChanged(running);
        } else if (ACTION_QHB_NOTIFY.equals(action)) {
            NotificationHelper.showNotification(context);
        }
    }
}
