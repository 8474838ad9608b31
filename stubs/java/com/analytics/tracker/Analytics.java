// Stand-in for the analytics SDK (com.analytics.tracker.Analytics, under several names in the first commit).
// Analytics is a service that is not rebuilt: every call is accepted and nothing is sent.
package com.analytics.tracker;

import android.content.Context;

public final class Analytics {

    /** Starts the tracker for the app name, app key and channel, reporting to the host. */
    public static void init(Context context, String app, String appKey, String channel, String host) {
    }

    public static void init() {
    }

    public static void trackEvent(String category, String label) {
    }

    public static void onEvent(String category, String label) {
    }

    public static void logEvent(String category, String label) {
    }

    public static void logEvent(int eventId) {
    }

    public static void event(String category, String label) {
    }

    public static void reportEvent(int eventId) {
    }

    public static void trackProduct(int productCode) {
    }

    public static void trackPayment(String payType, String orderNo, boolean paid, String vipType, float price,
                                    String platform) {
    }

    public static void onPayment(String payType, String orderNo, boolean paid, String vipType, float price,
                                 String platform) {
    }

    public static void recordPayment(String payType, String orderNo, boolean paid, String vipType, float price,
                                     String platform) {
    }

    public static void reportPay(String payType, String orderNo, boolean paid, String vipType, float price,
                                 String platform) {
    }

    public static void report(String payType, String orderNo, boolean paid, String vipType, float price,
                              String platform) {
    }

    private Analytics() {
    }
}
