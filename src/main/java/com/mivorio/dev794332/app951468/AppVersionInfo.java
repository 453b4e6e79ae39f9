/*
 * Reads the installed package's versionName through the PackageManager and returns an empty string
 * both when that field is null and when the package lookup throws, so callers never receive null.
 */
package com.mivorio.dev794332.app951468;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersionInfo {

    /**
     * The manifest's versionName, or "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return null == name ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
