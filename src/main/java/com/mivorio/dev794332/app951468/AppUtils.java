/*
 * Supplies the app name for display: getAppNameId always returns the app_name string id and never
 * reads the context, and getAppName resolves any string id through the given context.
 */
package com.mivorio.dev794332.app951468;

import android.content.Context;

/**
 * The app's display name, used where a share text has nothing better to name.
 */
public class AppUtils {

    /**
     * The string id of the app (brand) name.
     */
    public static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
