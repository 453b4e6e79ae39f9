/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist file, expands
 * the loaded playlist with tracks taken from string-array resources, and saves a playlist to a
 * file. Each outcome is reported through LocalBroadcastManager broadcasts and through a
 * PlaylistStatus. That status is kept in a field and also written to SharedPreferences, so static
 * helpers such as getStatus can read it from any ContextWrapper. The static loadedPlaylist holds
 * the last loaded or expanded playlist and is the input for expand and save requests. Cancel
 * requests arrive in onStartCommand on the main thread and reach the worker through a volatile
 * flag and the loader or expander objects.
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

public class Audioplayer_1589322263_336d90f164_PlaylistManager extends IntentService {
    /**
     * Prefix for the action strings. With its trailing dot removed, it is also the
     * SharedPreferences file name used by saveStatus and getStatus.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev794332.app951468.Audioplayer_1589322263_336d90f164.PlaylistManager.";

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String PARAM_PREFIX = "com.mivorio.dev794332.app951468.PlaylistManager.";
    public static final String EXTRA_FILENAME = PARAM_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = PARAM_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PARAM_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = PARAM_PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = PARAM_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Broadcast actions are built from ACTION_PREFIX directly, while request actions go through
     * getActionPrefix; both give the same prefix.
     */
    public static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand on the main thread cancels these objects while
     * onHandleIntent on the worker thread creates and uses them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives one service instance. It is set by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setLoadedPlaylist, and read by expand and save requests.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the value last written by setStatus; broadcastError reads it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never reset in this class, so once it is set, every later
     * load or expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public Audioplayer_1589322263_336d90f164_PlaylistManager() {
        super("Audioplayer_1589322263_336d90f164_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left untouched; otherwise a pending or running load
        // is marked CANCELLED before the service goes away.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            boolean stillRunning = playlistLoader.isPending() || playlistLoader.isRunning();
            if (stillRunning) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // This runs on the main thread before the intent is queued, so a cancel reaches a load
            // or expand already running on the worker thread instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 86400000 ms (24 hours). createLoadIntent passes 0, which
                // turns off the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after loading, so a playlist read before the cancel
                // arrived is neither broadcast as loaded nor stored in loadedPlaylist;
                // CANCELLED_LOADING is reported instead.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else {
                    // EXTRA_STATUS tells receivers why nothing loaded. It is STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion starts from the static loadedPlaylist. When none is loaded, the
                // request fails at once with ERROR_EXPANDING and no playlist id.
                Playlist originalPlaylist = loadedPlaylist;
                if (originalPlaylist != null) {
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // A null filename passes this test, so the save flag is still read;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander copies the id, title, artist, album, artwork and genre
                            // of the loaded playlist, then adds tracks built from the four
                            // resource arrays named in the extras.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                playlistExpander.artist = originalPlaylist.artist;
                                playlistExpander.album = originalPlaylist.album;
                                playlistExpander.artwork = originalPlaylist.artwork;
                                playlistExpander.genre = originalPlaylist.genre;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand or build takes precedence over the built playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                    else if (playlist != null) {
                        // Order here: AudioService is told about the playlist first, then the
                        // broadcast replaces loadedPlaylist, then the optional save writes it
                        // under the request's filename.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds now, which after an expand is the expanded
                // playlist. savePlaylist treats a null playlist or filename as an error.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }

            if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Returns the playlist only when it loads and is fresh; every other outcome returns null. The
     * reason is left in status (STALE, NOT_FOUND, ERROR_LOADING), except on a cancel, which leaves
     * status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is read before load, so the file's age is measured from when the
                // request began.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled()) {
                    return null;
                }

                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Worked example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
                // age exceeds maxAge, so status becomes STALE and null is returned. A timestamp
                // later than now gives a negative age, which is also STALE.
                long filenameAgeMillisecs = now - playlistLoader.timestamp;

                if ((maxAgeMillisecs > 0) &&
                        ((filenameAgeMillisecs < 0) || (filenameAgeMillisecs > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    Playlist playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Needs both a non-null playlist and a non-empty filename; otherwise nothing is written and
     * ERROR_SAVING is broadcast with the given filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces the loader field with one wrapping this playlist, so after a save
                // playlistLoader no longer refers to the last load.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader == null) {
                    return;
                }
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each status change is written with commit, which finishes before the method returns, so
     * later getStatus calls see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works without a running service instance, and returns
     * UNKNOWN when nothing is stored. valueOf throws on a name that is not a PlaylistStatus
     * constant, but saveStatus only stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit load request. The max age of 0 makes loadPlaylist return any successfully
     * loaded file regardless of its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589322263_336d90f164_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Storing the playlist here is what makes it the input of later expand and save
            // requests.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS is taken from the status field, so callers set the error status before calling.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
