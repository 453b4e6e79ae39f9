/*
 * Keeps an in-memory map of audio cache entries, keyed by source URI, for one named cache file. It
 * starts downloads through FileDownloader and stores or restores maps through AudioCacheSaver and
 * AudioCacheLoader, all over local broadcasts. Four inner receivers turn the replies from those
 * helpers into changes to `cache`, the pending-download set, the timestamps and the counter, and
 * then rebroadcast them under AudioCache.broadcast actions. Maps pass between this service and its
 * helpers through the static cacheMaps table, keyed by file name. download() raises
 * activeDownloads and shows the foreground notification. Each final event for a pending key lowers
 * the count, and reaching zero saves any changes and drops the foreground state.
 */
package com.mivorio.dev794332.app951468;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by the actions in onStartCommand, and as a bound one,
 * where onBind wraps it as a PendingTask. All receivers and listeners run on the thread that
 * LocalBroadcastManager delivers on, and they share the fields below without locking.
 */
public class AudioCacheService extends Service implements PendingTask {
    /**
     * Name of the cache file that `cache` belongs to. It is empty until switchCache sets it.
     * Downloads are tagged with it, FileDownloader broadcasts are matched against it, and it is
     * the fallback name for SAVE_CACHE and LOAD_CACHE.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight, or empty when none. startSave skips a second save of the same
     * name, and saver broadcasts for any other name are ignored.
     */
    private String savingFile;
    /**
     * Name of the plain (non-merge) load in flight, or empty. Only loader replies for this name,
     * or for currentFile on LOADED, are acted on.
     */
    private String loadingFile;
    /**
     * A load to run once the current save ends. Each saver outcome starts it, and loadCache or a
     * matching LOADED clears it.
     */
    private String pendingLoad = "";
    /**
     * The receivers are created and registered in onCreate only while null, and onDestroy
     * unregisters them and sets them back to null. A later onCreate then registers fresh ones
     * without doubling up.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * These are millisecond timestamps. There are unsaved changes while lastChange is greater than
     * lastSave. saveStarted is when the running save began.
     */
    private long lastChange;
    private long lastSave;
    private long saveStarted;

    // URIs of downloads in progress
    private Set<String> pendingDownloads;

    /**
     * Listens for AudioCacheUpdater results. These come from downloads that belonged to a cache
     * file other than currentFile.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every inbound and outbound broadcast of this service goes through it, so
     * they stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The number of foreground starts made by download() that are still open. For example, two
     * downloads give 2. The first DOWNLOADED gives 1 and keeps the notification, and the second
     * gives 0, which saves changes and calls stopForeground(true). It is clamped at 0, so extra
     * final events cannot drive it negative.
     */
    private int activeDownloads;

    /**
     * Set in onCreate and used to post progress updates under the same id as the foreground
     * notification, so each update replaces that notification's content.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily once and reused, so text set by one progress update remains until download()
     * resets it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so it is shared by every instance and by any class that calls registerCache or
     * getCache. It stays null until the first registration creates the ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An event counts when its AUDIO_CACHE_FILENAME equals currentFile (fileCheck) or its FROM_URI
     * is already a key in `cache`. Events for other files still reach the hand-off to
     * AudioCacheUpdater in the DOWNLOADED branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String file = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.AUDIO_CACHE_FILENAME");
            // A null or missing filename gives false here, so such events are handled only for
            // URIs already in `cache`.
            boolean fileCheck = file != null && file.equals(currentFile);

            if ("com.mivorio.dev794332.app951468.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FROM_URI");
                // No activeDownloads change here. Only download() raises the count, and the final
                // events lower it.
                if (fromUri != null && fromUri.length() > 0 && (fileCheck || cache.contains(fromUri)))  {
                    // Notify cache
                    final String toPath = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // The set ignores duplicates, so a key that download() already added stays a
                    // single entry.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.mivorio.dev794332.app951468.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileCheck || cache.contains(fromUri)) )  {
                    final String toPath = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.TO_PATH");
                    cache.setDownloaded(fromUri, true);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // A cancelled PendingIntent is swallowed so that pending cleanup and the
                    // DOWNLOADED rebroadcast still run.
                    if (intent.getBooleanExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", false)) {
                        final PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }

                    // Read before the key is removed below, because isPending would return false
                    // afterwards.
                    final boolean wasPending = fileCheck || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        // The set is dropped when it empties, so its null state means nothing is
                        // pending. addPending rebuilds it on the next use.
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Rebroadcast even for keys that were not pending, as long as the event
                    // matched this file or a cached key.
                    broadcastDownloaded(fromUri, toPath);

                    if (wasPending) {
                        activeDownloads--;
                        // At zero the final save starts before the foreground state ends.
                        // stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Runs for any event not tagged with currentFile, including one whose URI is also
                // a key in `cache`. In that case the block above ran as well.
                if (!fileCheck) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.TO_PATH");
                    if (file != null && !file.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        // Other file downloaded, use AudioCacheUpdater to update it in background
                        Intent updaterIntent = new Intent("com.mivorio.dev794332.app951468.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // All original extras, such as AUTOPLAY and AUTOPLAY_INTENT, are carried
                        // over. The three puts below then set the file, key and path under the
                        // names the updater intent uses.
                        Bundle extras = intent.getExtras();
                        updaterIntent.putExtras(extras);

                        updaterIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUDIO_CACHE_FILENAME", file);
                        updaterIntent.putExtra("com.mivorio.dev794332.app951468.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev794332.app951468.extra.PATH", toPath);

                        // From Android O on, a service started this way must call startForeground
                        // soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.mivorio.dev794332.app951468.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileCheck || cache.contains(fromUri))) {
                    // Both sizes default to 0 when absent. They are cast to int below for the
                    // progress bar.
                    final long progress = intent.getLongExtra("com.mivorio.dev794332.app951468.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.mivorio.dev794332.app951468.extra.TOTAL_BYTES", 0);
                    final String target = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.TO_PATH");
                    String filename = "";
                    if (target != null) {
                        // Keeps the last path segment. For example, "/a/b/song.mp3" gives
                        // "song.mp3" and "C:\a\song.mp3" gives "song.mp3". A target with no
                        // separator, such as "song", is shown whole, and a null target shows an
                        // empty text.
                        int slash = target.lastIndexOf('/');
                        if (slash < 0) {
                            // Fall back to backslash separators
                            slash = target.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            filename = target.substring(slash + 1);
                        } else {
                            filename = target;
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the id of the foreground notification, so the progress replaces what
                    // the foreground notification shows.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev794332.app951468.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileCheck || cache.contains(fromUri)))  {
                    // The state is set for every matching key, but pending cleanup and the counter
                    // apply only when this event was counted: it is tagged with currentFile or the
                    // key is pending.
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (fileCheck || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev794332.app951468.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileCheck || cache.contains(fromUri)))  {
                    // Unlike DOWNLOADED, the ERROR and CANCELLED branches do not touch the
                    // downloaded flag of the entry.
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    final String error = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.ERROR_MESSAGE");
                    // With a message, the key travels in the FILE extra and the text in
                    // ERROR_MESSAGE. Without one, broadcastError sends an empty FILE.
                    if (error != null && error.length() > 0) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev794332.app951468.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.ERROR_MESSAGE", error);
                        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FILE", fromUri);

                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    if (fileCheck || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Only events whose FILENAME equals savingFile count. All three outcomes clear savingFile, so
     * a later save of that name is not skipped, and then they start any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app951468.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // lastSave moves only on SAVED, to the time the save began, so changes made
                    // during it still count as unsaved, as do all after CANCELLED or ERROR.
                    lastSave = saveStarted;
                    // Rebroadcast before savingFile is cleared. A listener that starts a save of
                    // the same file during this call is still skipped by startSave.
                    broadcastSaved(file);

                    savingFile = "";

                    // If we have loading pending, load it now

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        // Cleared even when loadCache started nothing because that name was
                        // already loading.
                        pendingLoad = "";
                    }
                }
            }

            if ("com.mivorio.dev794332.app951468.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // lastSave stays where it was, so the changes remain unsaved and the next
                    // saveIfChanged writes them again.
                    broadcastCancelled(file);

                    savingFile = "";

                    // If we have loading pending, load it now

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }

            if ("com.mivorio.dev794332.app951468.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    // If we have loading pending, load it now if any

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes, chosen by the MERGE_AND_DELETE extra. Merge
     * replies fold a loaded file into the current map and retire that file. Plain replies adopt
     * the map that was loaded for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app951468.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app951468.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // The current file is never merged into itself
                        if (!file.equals(currentFile)) {
                            // If no map is registered under the loaded name, nothing happens, not
                            // even a LOADED broadcast.
                            AudioCacheMap currentCache = AudioCacheService.getCache(file);
                            if (currentCache != null) {
                                // The listeners are attached before the map is adopted, so status
                                // changes and deletions in it reach this service.
                                currentCache.deleteListener = deleteListener;
                                currentCache.statusListener = cacheListener;

                                // The current entries are merged into the loaded map, not the
                                // other way round. The loaded map object then becomes `cache`.
                                if (currentCache != cache && cache != null) {
                                    currentCache.merge(cache);
                                }
                                cache = currentCache;
                                // Replaces the table entry for currentFile with the adopted map,
                                // so the next save of currentFile stores the merged result.
                                registerCache(currentFile, cache);

                                // Delete the loaded cache file if it exists
                                final File filePath = getFileStreamPath(file);
                                final String loadedFilename = filePath.getAbsolutePath();

                                if (filePath.exists()) {
                                    // The outcome of the delete is ignored. The file is marked not
                                    // found below whether or not the delete succeeds.
                                    final AsyncFileDeleter d = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    d.execute(loadedFilename);
                                }

                                // Mark as "not found" so we never check again
                                markNotFound(AudioCacheService.this, file);
                                if (cacheMaps != null) {
                                    // The loaded name is dropped from the table. Its entries now
                                    // live only under currentFile.
                                    cacheMaps.remove(file);
                                }

                                // Makes hasUnsavedChanges true, so the merged map is written out
                                // by the next saveIfChanged.
                                lastChange = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    } else {
                        // Since file equals currentFile, switchCache leaves currentFile as it is.
                        // It takes the registered map and merges the in-memory entries into it
                        // when it is a different object.
                        if (file.equals(currentFile)) {
                            switchCache(file, true);

                            if (file.equals(pendingLoad)) {
                                pendingLoad = "";
                            }

                            lastChange = System.currentTimeMillis();

                            broadcastLoaded(file);
                            loadingFile = "";
                        } else if (file.equals(loadingFile)) {
                            // Loaded for another file: the loader registered the map under its
                            // name, for switchCache to take up.
                            loadingFile = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev794332.app951468.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FILENAME");
                // Only a cancel of the tracked load is reported. Cancels of merge loads never
                // match, because loadAndMerge does not set loadingFile.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }

            if ("com.mivorio.dev794332.app951468.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app951468.extra.MERGE_AND_DELETE", false);
                // markNotFound ignores a null or empty file, so such a reply changes nothing.
                if (mergeAndDelete) {
                    // Remember the missing file so it is not merged again
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.mivorio.dev794332.app951468.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app951468.extra.MERGE_AND_DELETE", false);
                // A merge load that fails is ignored and not marked, so a later loadAndMerge of
                // the same name tries again.
                if (! mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater runs started for other files. Unlike the downloader
     * branch, these never change `cache`. They only fire autoplay, rebroadcast and settle the
     * pending state and the counter for keys this instance still tracks.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app951468.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.PATH");

                    if (intent.getBooleanExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", false)) {
                        final PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }

                    // Only keys in the pending set affect the counter. The DOWNLOADED broadcast
                    // below is sent either way.
                    final boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    broadcastDownloaded(key, path);

                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Cancel and error results send no broadcast. They only release the pending key and
            // the counter.
            if ("com.mivorio.dev794332.app951468.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.mivorio.dev794332.app951468.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Reports the result of deleting a cached file
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Also attached to maps adopted in switchCache and in the merge path, and detached in
        // onDestroy. On failure the cache key travels as FILE, with the formatted message naming
        // the path.
        @Override
        public final void onDeleted(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Java runs field initializers in order. deleteListener is declared above and so is already
     * set here, while statusListener is attached later in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultSize(), deleteListener);

    /**
     * cacheListener passes each status change on to this listener when it is set.
     */
    private CacheStatusListener statusListener;

    /**
     * Each status change in any attached map advances lastChange, so hasUnsavedChanges becomes
     * true. The status travels as the enum constant's name.
     */
    private CacheStatusListener cacheListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(final String filename, final CacheItem.CacheState status) {
            lastChange = System.currentTimeMillis();

            final Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev794332.app951468.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev794332.app951468.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FILE", filename);

            localBroadcastManager.sendBroadcast(broadcast);

            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. The id "audio_cache" must match the one in
        // getNotificationBuilder, or notifications posted on those versions have no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the EMPTY sentinel, so every method after creation works on a
        // real, modifiable map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultSize(), deleteListener);
        }
        cache.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951468.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev794332.app951468.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev794332.app951468.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev794332.app951468.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app951468.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951468.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app951468.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app951468.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Set to empty rather than left null, to match the "" convention used by the receivers
            // and by onDestroy.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951468.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev794332.app951468.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev794332.app951468.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app951468.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951468.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app951468.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app951468.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is tested separately, and at most one can match. With START_NOT_STICKY the
        // system does not recreate the service with a null intent after killing it.
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev794332.app951468.AudioCache.action.START")) {
            // Do nothing
        }

        if (action.equals("com.mivorio.dev794332.app951468.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. If both are empty, startSave does
            // nothing.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }

            boolean onlySavedIfChanged = intent.getBooleanExtra("com.mivorio.dev794332.app951468.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts, even when nothing has changed since
            // the last one.
            if (!onlySavedIfChanged) {
                saveCache(file);
            } else {
                if (hasUnsavedChanges()) {
                    saveCache(file);
                }
            }
        }

        if (action.equals("com.mivorio.dev794332.app951468.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FILENAME");

            // If file empty and we have a current file, use it
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }

            loadCache(file);
        }

        if (action.equals("com.mivorio.dev794332.app951468.AudioCache.action.SET_ITEM")) {
            // Do nothing
        }

        if (action.equals("com.mivorio.dev794332.app951468.AudioCache.action.DOWNLOAD")) {
            final String srcUri = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FROM_URI");

            // OVERWRITE becomes forceDownload, which only bypasses the already-cached check in
            // download().
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app951468.extra.OVERWRITE", false);

            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY_INTENT");

            download(srcUri, overwrite, autoplay, autoplayIntent);
        }

        if (action.equals("com.mivorio.dev794332.app951468.AudioCache.action.DELETE")) {
            final String srcUri = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FROM_URI");
            deleteCached(srcUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * The count rises on each call, while startForeground with the same id only updates the
     * notification, so several downloads share one notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Always saves under currentFile, whatever name the last explicit save used.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, cache);
        }
    }

    private void saveCache(String cacheFileName) {
        startSave(cacheFileName, cache);
    }

    // Registers the map under the file name and starts saving it
    private void startSave(String cacheFileName, AudioCacheMap cache) {
        // A null or empty name, or a null map, starts nothing and leaves savingFile untouched.
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cache != null) {
                // Do nothing if we're already saving this file
                if (!cacheFileName.equals(savingFile)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                    // Replaces any map registered for this file
                    registerCache(cacheFileName, cache);
                    saveIntent.putExtra("com.mivorio.dev794332.app951468.extra.FILENAME", cacheFileName);
                    // Both are set before the saver starts. For example, with a change at 1000, a
                    // save started at 1500, another change at 1600, and then SAVED, lastSave
                    // becomes 1500 and 1600 > 1500 still reports unsaved changes.
                    savingFile = cacheFileName;
                    saveStarted = System.currentTimeMillis();
                    ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                }
            }
        }
    }

    /**
     * loadingFile prevents a second load of the same file. It is cleared by LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR.
     */
    final void loadCache(String cacheFileName) {
        // A null or empty name is ignored.
        if (cacheFileName != null && cacheFileName.length() > 0) {
            // Do not attempt to load the file if loading same already running
            if (!cacheFileName.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev794332.app951468.extra.FILENAME", cacheFileName);
                // Set before the loader starts, so a second call for the same name returns early.
                loadingFile = cacheFileName;
                startService(loadIntent);
                if (cacheFileName.equals(pendingLoad)) {
                    pendingLoad = "";
                }
            }
        }
    }

    /**
     * Passing a null map removes the entry, and a null or empty name is ignored. The table itself
     * is created on first use.
     */
    public static void registerCache(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMap != null) {
                cacheMaps.put(cacheFileName, cacheMap);
            } else {
                cacheMaps.remove(cacheFileName);
            }
        }
    }

    /**
     * Returns null when the name is empty, when the table does not exist yet, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(cacheFileName);
            }
        }

        return null;
    }

    /**
     * Loads the file to merge it into the current cache and delete it afterwards
     */
    public final void loadAndMerge(String cacheFileName) {
        // Names already marked not found and the current file are skipped. loadingFile is not set,
        // so merge loads are not deduplicated, and the receiver tells their replies apart by the
        // MERGE_AND_DELETE extra.
        if (cacheFileName.length() > 0) {
            if (!AudioCacheService.markedNotFoundCheck(this, cacheFileName)) {
                // The current file is not loaded for merging
                if (!cacheFileName.equals(currentFile)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.mivorio.dev794332.app951468.extra.FILENAME", cacheFileName);
                    loadIntent.putExtra("com.mivorio.dev794332.app951468.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * The registration here is repeated inside startSave, so the map is in the table before the
     * saver starts either way.
     */
    private void persistCurrent() {
        AudioCacheService.registerCache(currentFile, cache);
        saveCache(currentFile);
    }

    // Uses the map registered for filename, or creates one and loads the file into it
    // Does not mess with the outgoing file, call after persisting previous state
    private void switchCache(String cacheFileName, boolean mergeCurrent) {
        AudioCacheMap currentCache = AudioCacheService.getCache(cacheFileName);
        // With nothing registered, `cache` becomes a new empty map at once, and the load fills in
        // the registered entry later. The LOADED handler then calls switchCache again to pick it
        // up.
        if (currentCache == null) {
            currentCache = new AudioCacheMap(getDefaultSize(), deleteListener);
            currentCache.statusListener = cacheListener;
            registerCache(cacheFileName, currentCache);
            loadCache(cacheFileName);
        } else {
            currentCache.deleteListener = deleteListener;
            currentCache.statusListener = cacheListener;

            // Merge the current in-memory entries into the registered map
            if (mergeCurrent && cache != null) {
                if (currentCache != cache) {
                    currentCache.merge(cache);
                }
            }
        }

        cache = currentCache;
        currentFile = cacheFileName;
    }

    /**
     * Sets current file, loading it as needed, and merges into current if needed
     */
    public final void setCurrentFile(String filename) {
        // The cases are as follows. The same name returns at once. With no current file, the
        // switch merges, so entries collected before any file was set carry over. Otherwise the
        // current map is registered and saved first, and the switch then does not merge. If
        // `cache` is null, the switch happens directly.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return; // Already current
                }

                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                persistCurrent();
            }
            switchCache(filename, false);
        }
    }

    /**
     * The timestamps are in milliseconds. A change in the same millisecond as the last save began
     * counts as saved; for example lastChange 1000 and lastSave 1000 give false.
     */
    private boolean hasUnsavedChanges() {
        return lastChange > lastSave;
    }

    /**
     * Creates the set on demand, because it is set back to null whenever it empties.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Neither forced nor autoplayed. The result is that of download().
     */
    public final boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * The channel id matches onCreate. setOnlyAlertOnce keeps the frequent progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when it is already downloaded and its file
     * exists, or when a download has started. It returns false for a null or empty URI, a null
     * `cache`, or unavailable storage.
     */
    public final boolean download(String uri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            // Already downloading
            return true;
        }

        if (cache != null && uri != null && uri.length() > 0) {
            // A downloaded entry whose file has gone is downloaded again rather than reported as
            // cached.
            if (!forceDownload && cache.isDownloaded(uri)) {
                final String destination = cache.getPath(uri);
                if ((new File(destination)).exists()) {
                    cache.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, destination);
                    return true;
                }
            }

            if (CacheSettings.isStorageAvailable()) {
                cache.setState(uri, CacheItem.CacheState.QUEUED);

                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();

                // The file name is stored before getPath is read below, so TO_PATH points at the
                // new name.
                String filename = cache.createFileName(uri);
                cache.setFileName(uri, filename);

                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.TO_PATH", cache.getPath(uri));
                downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.ACCEPT_HEADER", "audio/*");

                downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", autoplay);
                // The receiver compares this value with currentFile in FileDownloader broadcasts
                // to decide fileCheck.
                downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUDIO_CACHE_FILENAME", currentFile);

                downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always told OVERWRITE false. forceDownload has effect only in
                // the cached check above.
                downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev794332.app951468.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Clears any file name left on the shared builder by earlier progress updates.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count and the foreground state are set up before the downloader starts, and
                // the key is added to the pending set after it.
                showForegroundNotification(notification);
                startService(downloadIntent);
                addPending(uri);
                return true;
            }
        }

        return false;
    }

    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cache.getState(key);
            // Only queued or downloading entries are cancelled. The result comes back as a
            // FileDownloader CANCELLED broadcast.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev794332.app951468.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", key);
                cancelIntent.putExtra("com.mivorio.dev794332.app951468.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteCached(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            if (CacheSettings.isStorageAvailable()) {
                // Returns true for any downloaded entry, even one with an empty path, where
                // nothing is changed. It returns false when the entry is not downloaded, storage
                // is unavailable, or the input is missing.
                if (cache.isDownloaded(uri)) {
                    final String filename = cache.getPath(uri);
                    if (filename != null && filename.length() > 0) {
                        if ((new File(filename)).exists()) {
                            // If we have a file, delete it asynchronously and broadcast once done
                            AsyncFileDeleter d = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    // The callback runs after the delete finishes and reads the
                                    // `cache` field as it is at that moment.
                                    if (success) {
                                        cache.setDownloaded(uri, false);
                                        cache.setState(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, filename);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                                    }
                                }
                            });
                            d.execute(filename);
                        } else {
                            // No file on disk, only reset the entry
                            cache.setDownloaded(uri, false);
                            cache.setState(uri, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Gives "" when there is no map.
     */
    public final String getCacheDirectory() {
        String cacheDir = "";
        if (cache != null) {
            cacheDir = cache.getDirectory();
        }

        return cacheDir;
    }

    public final String getCachePath(String fileName) {
        // For example, directory "/x/audio" and "a.mp3" give "/x/audio/a.mp3". With no map the
        // result is "/a.mp3".
        return getCacheDirectory() + "/" + fileName;
    }

    /**
     * This and the getters below return a default (CacheItem.empty(), false or "") when `cache` is
     * null, and otherwise pass the value on from the map.
     */
    public final CacheItem getItem(String key) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    public final boolean containsItem(String key) {
        boolean contains = false;
        if (cache != null) {
            contains = cache.contains(key);
        }
        return contains;
    }

    public final boolean hasFile(String key) {
        boolean downloaded = false;
        if (cache != null) {
            downloaded = cache.isDownloaded(key);
        }
        return downloaded;
    }

    /**
     * The setters below do nothing when `cache` is null, which is the case after onDestroy.
     */
    public final void setDownloaded(String key, boolean value) {
        if (cache != null) {
            cache.setDownloaded(key, value);
        }
    }

    public final void setProgress(String key, int value) {
        if (cache != null) {
            cache.setProgress(key, value);
        }
    }

    public final void setState(String key, CacheItem.CacheState value) {
        if (cache != null) {
            cache.setState(key, value);
        }
    }

    public final void setProgressState(String key, int value, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressState(key, value, state);
        }
    }

    public final String getPath(String key) {
        String path = "";
        if (cache != null) {
            path = cache.getPath(key);
        }
        return path;
    }

    public final String getFileName(String key) {
        String fileName = "";
        if (cache != null) {
            fileName = cache.getFileName(key);
        }
        return fileName;
    }

    public void onDestroy() {
        // The receivers are unregistered first, so the result of the final save below never
        // reaches this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile means the final saveIfChanged is not skipped by the same-name
            // check in startSave, even if an earlier save of currentFile never reported back.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The listeners are detached before the map is released. A map still in cacheMaps then no
        // longer calls into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * later.
     */
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<PendingTask>(this);
    }

    /**
     * Every outbound broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that
     * category to match.
     */
    final void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev794332.app951468.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev794332.app951468.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev794332.app951468.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev794332.app951468.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev794332.app951468.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev794332.app951468.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev794332.app951468.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastError() {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev794332.app951468.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Empty file: the error is not tied to a file
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FILE", "");

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Here FILE holds a cache key, as on the downloader error path. broadcastError sends it empty.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev794332.app951468.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FILE", file);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the flag "notfound_" plus the file name from the private preferences
     * "AudioCacheService". It is false when the flag is absent or the name is empty.
     */
    private static boolean markedNotFoundCheck(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so
     * an immediate markedNotFoundCheck already sees true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each map this service creates gets this value as its first constructor argument.
     */
    static int getDefaultSize() {
        return 1024;
    }
}
