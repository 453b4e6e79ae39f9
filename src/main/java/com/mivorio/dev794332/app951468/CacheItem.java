/*
 * A plain mutable record for one cached URI, whose public fields callers read and write directly.
 */
package com.mivorio.dev794332.app951468;

/**
 * One entry of the audio cache: the file kept for a URI, its state and the stored resume position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    // File name inside the cache directory; empty until a download is started
    public String fileName = "";
    // The kept-file flag
    public boolean downloaded;
    public int progress;

    /**
     * Returns a new item in state NONE with an empty file name, never a shared instance.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
