/*
 * Screen helpers: the column check is always true, and the width is in pixels.
 */
package com.mivorio.dev794332.app951468;

import android.content.Context;

public class ScreenUtils {

    public static boolean shouldAdjustColumns(Context context) {
        return true;
    }

    public static int getScreenWidth(Context context) {
        // The width in pixels for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
