/*
 * IntentService that marks one key as downloaded in a named cache file. It edits the map
 * registered under that name if there is one. Otherwise it reads a map from the file, or starts an
 * empty one when the file does not exist. The result is written back with AudioCacheSaver.save,
 * and the broadcast carries every extra of the request so receivers can tell which key and path it
 * concerns.
 */
package com.mivorio.dev794332.app951468;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is no longer the current one, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.PATH");

        boolean saved = false;
        try {
            // A registered map is changed in memory as well, not only on disk.
            AudioCacheMap map = AudioCacheService.getCache(file);
            if (map == null) {
                // A map built here has no listeners and is not registered; it exists only to be
                // saved.
                map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
                try {
                    AudioCacheLoader.read(this, file, map);
                } catch (FileNotFoundException e) {
                    // No file yet: start from an empty index
                }
            }
            // Only the last path element is stored, because getPath rebuilds the full path from
            // getDirectory and the file name.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // Three setters take the lock three times, so another thread can see the entry between
            // them, and each real change fires its own status notification.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            saved = AudioCacheSaver.save(this, file, map);
        } catch (IOException e) {
            // Reported as ERROR
        }

        Intent broadcast = new Intent(saved ? "com.mivorio.dev794332.app951468.AudioCacheUpdater.broadcast.SAVED"
                : "com.mivorio.dev794332.app951468.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
