/*
 * IntentService that loads a cache index from its private file, makes it the registered
 * AudioCacheMap for that file name, and reports the outcome by local broadcast. The new map is
 * filled from disk first and the already registered map is merged over it. Entries changed in
 * memory since the last save therefore win over the file's. The MERGE_AND_DELETE flag of the
 * request goes back unchanged in the broadcast.
 */
package com.mivorio.dev794332.app951468;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file FILENAME into a new map, merges in the map registered under that
 * name and registers the result, then answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
            read(this, file, map);
            AudioCacheMap registered = AudioCacheService.getCache(file);
            if (registered != null) {
                // merge lets the registered map's item win for a shared key; keys found only in
                // the file are kept.
                map.merge(registered);
            }
            // Registration happens only after a complete read, so a failed read leaves any earlier
            // registration as it was.
            AudioCacheService.registerCache(file, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.mivorio.dev794332.app951468.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FILENAME", file);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev794332.app951468.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Adds the items of the private file to the map; FileNotFoundException when there is none.
     */
    static void read(Context context, String file, AudioCacheMap map) throws IOException {
        // AtomicFile.openRead falls back to the backup left by an interrupted write, so a
        // cut-short save reads as the last complete file.
        InputStream in = new AtomicFile(context.getFileStreamPath(file)).openRead();
        try {
            map.read(in);
        } finally {
            in.close();
        }
    }
}
