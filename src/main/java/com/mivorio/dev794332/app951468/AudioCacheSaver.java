/*
 * IntentService that saves a registered AudioCacheMap to its private file through AtomicFile and
 * announces SAVED or ERROR by a local broadcast carrying the file name. onStartCommand puts the
 * service in the foreground before the request is queued. save and buildNotification are also used
 * directly by AudioCacheUpdater, so both services write the same way and show the same
 * notification.
 */
package com.mivorio.dev794332.app951468;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that private file and answers SAVED or ERROR.
 * AudioCacheService starts it as a foreground service; it shows its own notification, so the
 * download notification stays.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for each start request, before the base class queues the intent for the worker
        // thread, so the service is in the foreground while onHandleIntent runs. The id
        // R.id.audio_cache_notification is shared with AudioCacheUpdater.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FILENAME");
        // The map is looked up when the request is handled, so the latest registered contents are
        // written; a name with no registered map ends in ERROR.
        boolean saved = save(this, file, AudioCacheService.getCache(file));

        Intent broadcast = new Intent(saved ? "com.mivorio.dev794332.app951468.AudioCacheSaver.broadcast.SAVED"
                : "com.mivorio.dev794332.app951468.AudioCacheSaver.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The "updating cache" notification; its channel is created by AudioCacheService.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /**
     * Writes the map to the private file in one piece; false for a null map or a failed write.
     */
    static boolean save(Context context, String file, AudioCacheMap map) {
        if (map == null) {
            return false;
        }
        AtomicFile atomicFile = new AtomicFile(context.getFileStreamPath(file));
        FileOutputStream out = null;
        try {
            // startWrite keeps the old file as a backup and opens a new one; finishWrite syncs it
            // and drops the backup, so an interrupted write leaves the previous index readable.
            out = atomicFile.startWrite();
            map.write(out);
            atomicFile.finishWrite(out);
            return true;
        } catch (IOException e) {
            if (out != null) {
                // failWrite discards the partial file and restores the backup. out is still null
                // when startWrite itself threw, leaving nothing to undo.
                atomicFile.failWrite(out);
            }
            return false;
        }
    }
}
