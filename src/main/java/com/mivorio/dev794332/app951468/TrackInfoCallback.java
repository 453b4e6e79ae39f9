/*
 * Has a single method, so callers can pass a lambda or a method reference.
 */
package com.mivorio.dev794332.app951468;

/**
 * Receives the tags that AssetMetadataTask or FileMetadataTask read, on the UI thread; null when
 * nothing could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
