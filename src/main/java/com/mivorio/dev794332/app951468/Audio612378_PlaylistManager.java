/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time. A
 * LOAD intent reads a playlist file through Playlist.PlaylistLoader and rejects it when it is
 * older than a maximum age. An EXPAND intent rebuilds the static current playlist from four
 * string-array resources through Playlist.PlaylistExpander, and a SAVE intent writes the current
 * playlist to a file. Every status change goes through setStatus, which updates the volatile field
 * and commits the enum name to private shared preferences, so the GUI can poll readStatus before
 * its receiver is registered. A CANCEL intent is handled on the main thread in onStartCommand
 * while a job may still be running, using the shared loader, expander and cancelled fields.
 */
package com.mivorio.dev794332.app951468;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.  Broadcasts
 * status through {@link android.support.v4.content.LocalBroadcastManager}.
 */
public class Audio612378_PlaylistManager extends IntentService {
    // Stores the loaded playlist (non-expanded) and expanded playlist
    private static Playlist currentPlaylist;

    /**
     * Called after a successful load or expand and before the matching broadcast, so a receiver
     * that calls getCurrentPlaylist sees the new playlist; EXPAND and SAVE take this field as
     * their input.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Static, so the playlist outlives this service instance and a restarted GUI can fetch it
     * without sending a new LOAD.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // For communicating with GUI
    private LocalBroadcastManager broadcaster;

    // Status of the Playlist Manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The loader and expander do the work but can be interrupted
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both this and loader are volatile because they are assigned on the worker thread but read by
     * onStartCommand and onDestroy on the main thread to cancel a running job.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Set when a CANCEL action is received
    private volatile boolean cancelled;

    /**
     * Public so receivers can build the same strings; every action and broadcast name below is
     * this prefix plus a suffix such as "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev794332.app951468.Audio612378.PlaylistManager.";
    }

    private static String getActionLoad() {
        return getActionPrefix() + "action.LOAD";
    }
    private static String getActionExpand() {
        return getActionPrefix() + "action.EXPAND";
    }
    private static String getActionSave() {
        return getActionPrefix() + "action.SAVE";
    }
    private static String getActionCancel() {
        return getActionPrefix() + "action.CANCEL";
    }

    private static String getBroadcastActionPlaylistLoaded() {
        return getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    }
    private static String getBroadcastActionPlaylistNotLoaded() {
        return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    }
    private static String getBroadcastActionPlaylistExpanded() {
        return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    }
    private static String getBroadcastActionPlaylistSaved() {
        return getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    }
    private static String getBroadcastActionError() {
        return getActionPrefix() + "broadcast.ERROR";
    }

    /**
     * Preference file holding only the last status under SHARED_PREF_STATUS; saveStatus writes it
     * and readStatus reads it from any ContextWrapper.
     */
    private static final String SHARED_PREF_NAME =
            "com.mivorio.dev794332.app951468.Audio612378.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_FILENAME names the file to
     * load, save or save after expanding, and is echoed back in broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev794332.app951468.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev794332.app951468.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev794332.app951468.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev794332.app951468.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev794332.app951468.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev794332.app951468.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev794332.app951468.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev794332.app951468.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * The name given to IntentService labels its worker thread.
     */
    public Audio612378_PlaylistManager() {
        super("Audio612378_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // The broadcaster must exist before any intent reaches onHandleIntent, because every
        // broadcasting path dereferences it.
        super.onCreate();
        // Create a broadcast manager to broadcast progress to the activity
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels unfinished loading (unless saving) and unfinished expanding.
     */
    @Override
    public void onDestroy() {
        // Don't stop while saving
        if (status != PlaylistStatus.SAVING) {
            // Switch loader to cancelled state if loading or downloading
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Skipped while status is SAVING because savePlaylist stores its writing loader in
                // this same field.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel expanding if in process
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Unlike the loader, the expander is stopped through cancel() whatever the status.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Only intercepts CANCEL action, passing all other actions to onHandleIntent.  Will switch
     * loader to cancelled state or ask expander to cancel.  Marks cancelled boolean to prevent
     * the loader or expander from completing the later steps.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread, so it sees a CANCEL while the worker is still inside
        // loadPlaylist or expand().
        if (intent != null) {
            final String action = intent.getAction();
            if (getActionCancel().equals(action)) {
                // Set first so onHandleIntent treats the job as cancelled even when no loader or
                // expander exists yet, for example an EXPAND still waiting in the queue.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() asks the system to end the service, which then runs onDestroy and its
                // own cancellation checks.
                stopSelf();
            }
        }
        // CANCEL is still passed on, so it is also queued for onHandleIntent, where its branch
        // does nothing; other actions are queued unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This is the main method of the IntentService.
     * @param intent The value passed to {@link
     *               Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on one worker thread, one intent at a time, so LOAD, EXPAND and
        // SAVE never overlap; only CANCEL interleaves through onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (getActionLoad().equals(action)) {
                // Committed before any work so readStatus reports LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);
                // The max-age extra defaults to 86400000 ms (24 × 60 × 60 × 1000, one day);
                // createLoadIntent passes 0, which loadPlaylist treats as no limit.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long MAX_AGE = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename skips loading and ends as ERROR_LOADING through
                // broadcastError.
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, MAX_AGE);
                    // Cancellation is checked before the result, so a playlist that finished just
                    // as CANCEL arrived is neither stored as current nor broadcast as loaded.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast result to activity
                            Intent result = new Intent();
                            result.setAction(getBroadcastActionPlaylistLoaded());
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Remember the playlist in case the GUI restarts
                            setCurrentPlaylist(playlist);
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // The playlist was stored as current before this send, so a
                            // PLAYLIST_LOADED receiver can read it at once.
                            broadcaster.sendBroadcast(result);
                        }
                    } else {
                        // Loading failed, the file was not found or the playlist was stale
                        Intent result = new Intent();
                        // Reached when loadPlaylist returned null without cancellation;
                        // EXTRA_STATUS carries the status it last set, for example STALE for a
                        // two-day-old file under the default one-day limit.
                        result.setAction(getBroadcastActionPlaylistNotLoaded());
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(result);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (getActionExpand().equals(action)) {
                // EXPAND works on whatever currentPlaylist holds; with none stored it ends as
                // ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist original = currentPlaylist;
                if (original != null) {
                    // Captured now so error broadcasts can still name the source playlist.
                    final String originalPlaylistId = original.id;
                    // Ids of the string array resources to expand from
                    final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each resource id defaults to 0 when its extra is absent; the four arrays
                    // reach expand() in the order files, titles, descriptions, track types.
                    final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // The path is used only when EXTRA_SAVE_AFTER_EXPANDING is true and the path
                    // is not the empty string.
                    final String saveToPath = intent.getStringExtra(EXTRA_FILENAME);
                    // Save only if the filename isn't empty and saving was requested
                    final boolean saveAfterExpanding = !"" .equals(saveToPath)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The expander is a 2nd "worker": it does the work but can be cancelled
                    Playlist playlist = null;
                    // A CANCEL that arrived while this intent waited in the queue stops it here,
                    // before any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander replaces any earlier one, so a cancel() from
                            // onStartCommand reaches only the current job.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                String[] filesRes = resources.getStringArray(FILES_RES_ID);
                                String[] titlesRes = resources.getStringArray(TITLES_RES_ID);
                                String[] descriptionsRes = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                String[] trackTypesRes = resources.getStringArray(TRACK_TYPES_RES_ID);
                                // Request that the expander expand the stored playlist using the given
                                // resources.
                                expander.title = original.title;
                                expander.description = original.description;
                                expander.artist = original.artist;
                                expander.artwork = original.artwork;
                                // The original's title, description, artist and artwork are copied
                                // onto the expander before expand(), and build() then yields the
                                // expanded Playlist.
                                playlist = expander.expand(filesRes, titlesRes,
                                        descriptionsRes, trackTypesRes).build();

                            }
                        }
                    }

                    // Cancellation wins over a built result, so a cancelled expansion is neither
                    // stored, broadcast nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        // EXPANDED is committed and AudioService notified before the broadcast and
                        // before any save, which then moves status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Broadcast result to activity
                            Intent result = new Intent();
                            result.setAction(getBroadcastActionPlaylistExpanded());
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later SAVE writes the expanded
                            // version, not the loaded one.
                            setCurrentPlaylist(playlist);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(result);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveToPath);
                        }
                    } else {
                        // Reached when expand produced null or getResources() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (getActionSave().equals(action)) {
                // SAVE writes currentPlaylist as it stands; savePlaylist sets SAVING again and
                // reports a null playlist or filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (getActionCancel().equals(action)) {
                // Nothing to do here!
            }
       }
    }


    /**
     * Loads the playlist from the given file; a positive MAX_AGE rejects older playlists.
     */
    private Playlist loadPlaylist(String filename, long MAX_AGE) {
        // Returns null in every failing or cancelled case and leaves the reason in status; a
        // cancelled load leaves status at LOADING for onHandleIntent to replace.
        Playlist playlist = null;
        // Stored in the field before load() starts so a CANCEL on the main thread can reach this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load(), so age counts from the request rather than from
                // when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // With MAX_AGE 86400000, a timestamp 90000000 ms old gives STALE while one
                    // 3600000 ms old passes; a future timestamp (age < 0) is also stale, and
                    // MAX_AGE 0 or less skips the test.
                    if (MAX_AGE > 0 && (age < 0 || age > MAX_AGE)) {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // readPlaylist runs only after the age test passes, so a stale file yields
                        // no playlist.
                        playlist = loader.readPlaylist(this);
                        // If activity is created after load and expand, it needs accurate status
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    // A failed load becomes ERROR_LOADING; a cancelled one leaves status untouched
                    // here.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } // else loading was cancelled
            } catch (FileNotFoundException exception) {
                // File does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                // Other I/O failures land here; the FileNotFoundException clause must come first
                // because it subclasses IOException, giving a missing file its own NOT_FOUND
                // status.
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new PlaylistLoader and writes it; on success it sets SAVED and
     * broadcasts PLAYLIST_SAVED, and every other path ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This loader goes into the shared field, which is why onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // The early return keeps a successful save from reaching the ERROR_SAVING lines
                // below.
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // else playlist or filename is null / empty, or saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before persisting, so broadcastError, which reads the field, sends the
     * status just set.
     */
    private void setStatus(PlaylistStatus val) {
        status = val;
        saveStatus(SHARED_PREF_STATUS, status);
    }

    /**
     * commit() writes synchronously, so the stored status is current by the time setStatus
     * returns.
     */
    private void saveStatus(String key, PlaylistStatus val) {
        SharedPreferences preferences = this.getSharedPreferences(SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                editor.commit();
            }
        }
    }

    /**
     * May be called from GUI when it needs to check status before Broadcast Receiver is prepared.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException for
        // a stored name that is not a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(SHARED_PREF_STATUS)) {
                String val = preferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(val);
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted value, not the instance field, so the GUI can use them
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent that loads the given playlist file without checking its age.
     *
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // MAX_AGE 0 disables the age check in loadPlaylist, so a file of any age loads.
        Intent intent = new Intent(getActionLoad(), null, context, Audio612378_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The saved broadcast carries only the filename, with no status extra.
     */
    private void broadcastSaved(String filename) {
        // Broadcast result to activity
        Intent result = new Intent();
        result.setAction(getBroadcastActionPlaylistSaved());
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(result);
    }

    /**
     * One ERROR action covers all failures and cancellations; receivers tell them apart by
     * EXTRA_STATUS, and filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast result to activity
        Intent result = new Intent();
        result.setAction(getBroadcastActionError());
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(result);
    }

}
