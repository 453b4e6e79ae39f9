/*
 * Stand-in for the analytics service's consent switch: it keeps the switch in memory and sends
 * nothing anywhere.
 */
package com.mivorio.dev794332.app951468;

import android.content.Context;

public class AnalyticsConsent {

    private static volatile boolean enabled = false;

    public static boolean isAnalyticsEnabled() {
        return enabled;
    }

    public static void enableAnalytics() {
        enabled = true;
    }

    public static void disableAnalytics(Context context) {
        enabled = false;
    }
}
