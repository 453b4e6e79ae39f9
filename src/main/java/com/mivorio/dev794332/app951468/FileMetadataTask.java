/*
 * Reads the title, artist, album and year tags with MediaMetadataRetriever on a background thread.
 * It hands the result, or null on any failure, to a TrackInfoCallback on the UI thread.
 */
package com.mivorio.dev794332.app951468;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file, or of a track at a URL.
 */
public class FileMetadataTask extends MetadataTask<String> {

    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the http: and https: prefixes count as network sources; anything else goes to
            // the path overload.
            if (params[0].startsWith("http:") || params[0].startsWith("https:")) {
                retriever.setDataSource(params[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(params[0]);
            }
            // readTags runs before the finally block releases the retriever.
            return readTags(retriever);
        } catch (Exception e) {
            // Any failure gives null, which FileCallback turns into blank artist, album and year.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the source lacks, so any field may be null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Exceptions are swallowed, so releasing can never replace the task's result.
            retriever.release();
        } catch (Exception e) {
            // Already released.
        }
    }
}
