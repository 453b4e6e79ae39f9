/*
 * Fixed answers for caching decisions; only the storage check asks the device.
 */
package com.mivorio.dev794332.app951468;

import android.os.Environment;

/**
 * Cache switches. There is no settings screen for them, so the defaults hold: downloaded files are
 * kept and queued items are not downloaded automatically.
 */
public class CacheSettings {

    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    /**
     * A read-only mount reports a state other than MEDIA_MOUNTED, so this returns false for it.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
