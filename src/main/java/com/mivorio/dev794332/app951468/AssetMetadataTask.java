/*
 * Extracts the tags of one bundled asset. doInBackground binds a MediaMetadataRetriever to the
 * descriptor's offset and length, because an asset is a section of a larger file, and lets
 * FileMetadataTask.readTags build the result. onPostExecute casts that result to TrackInfo and
 * passes it to the callback.
 */
package com.mivorio.dev794332.app951468;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an APK asset.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only params[0] is read, so execute must get one descriptor. The task closes that
        // descriptor in the finally block.
        AssetFileDescriptor fd = params[0];
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return FileMetadataTask.readTags(retriever);
        } catch (Exception e) {
            // Any failure while reading yields null, and the callback then receives a null
            // TrackInfo.
            return null;
        } finally {
            FileMetadataTask.release(retriever);
            try {
                fd.close();
            } catch (Exception e) {
                // Nothing was written.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
