/*
 * Callback told when the cache state for a key changes.
 */
package com.mivorio.dev794332.app951468;

public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
