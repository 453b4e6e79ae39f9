/*
 * Runs playlist requests on the IntentService worker thread: it loads a playlist from a file,
 * expands the current playlist from four resource string arrays, and saves a playlist to a file,
 * reporting each outcome by local broadcast. onHandleIntent takes one request at a time. Cancel
 * requests are caught earlier in onStartCommand, which sets the volatile flag and cancels
 * whichever loader or expander is held in the volatile fields. The loaded or expanded playlist
 * lives in a static field, so a later expand or save request can use it after the service has
 * stopped and restarted. Each status change is kept in memory and in SharedPreferences, so other
 * components can query it through readStatus and its helpers without binding to the service.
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

public class Audio510537_PlaylistManager extends IntentService {
  // Prefix shared by the service and broadcast actions
  public static String getActionPrefix() { return "com.mivorio.dev794332.app951468.Audio510537.PlaylistManager."; }

  // Service actions
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

  // Broadcast actions
  private static final String ACTION_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

  /**
   * Extra keys use a different prefix from the actions, so senders and receivers must use these
   * exact strings rather than building them from getActionPrefix.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.mivorio.dev794332.app951468.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app951468.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app951468.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app951468.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app951468.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app951468.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app951468.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app951468.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile. It
   * is only ever set to true, so it stays set for the life of this service instance.
   */
  private volatile boolean cancelled;

  /**
   * Also copied into EXTRA_STATUS by every error and not-loaded broadcast, so it must be set
   * before those broadcasts are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcaster;

  /**
   * Static so it outlives the service instance. It is set after a successful load or expand and
   * read by the expand and save requests.
   */
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  /**
   * Used for both loading and saving. It is replaced on each request and kept in the field so that
   * onStartCommand and onDestroy can cancel it.
   */
  private volatile Playlist.PlaylistLoader playlistStore;

  private volatile Playlist.PlaylistExpander playlistBuilder;

  /**
   * A constructor is required, and must call the super IntentService(String)
   * constructor with a name for the worker thread.
   */
  public Audio510537_PlaylistManager() {
      super("Audio510537_PlaylistManager");
  }

  /**
   * The IntentService calls this method from the default worker thread with
   * the intent that started the service. When this method returns, IntentService
   * stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
      // A null intent is ignored.
      if(intent != null) {
          final String action = intent.getAction();
          if (ACTION_LOAD.equals(action)) { // ACTION_LOAD
              setStatus(PlaylistStatus.LOADING);

              final String filename = intent.getStringExtra(EXTRA_FILENAME);
              // When the sender omits the extra, the limit is 24*60*60*1000 = 86,400,000 ms, one
              // day. createLoadIntent passes 0, which turns off the age check in loadPlaylist.
              final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

              Playlist playlist = null;

              // A null or empty filename ends the request with ERROR_LOADING, without touching the
              // file system.
              if(filename != null && !"".equals(filename)) {
                  playlist = loadPlaylist(filename, maxAgeMillisecs);
              }
              else {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
                  return;
              }

              // loadPlaylist leaves the status at LOADING when cancelled, so the cancelled state
              // is set here. The check also throws away a playlist that loaded fine if a cancel
              // arrived meanwhile, or if the expander from an earlier request was cancelled.
              if(cancelled || (playlistStore != null && playlistStore.isCancelled())
                  || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  return;
              }

              if(playlist != null) {
                  if (playlist != null) {
                      Intent loadedIntent = new Intent();
                      loadedIntent.setAction(ACTION_LOADED);
                      loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      // Stored before the broadcast, so receivers can fetch it with
                      // getCurrentPlaylist as soon as they are notified.
                      setCurrentPlaylist(playlist);
                      loadedIntent.putExtra(EXTRA_FILENAME, filename);
                      // Put a Playlist identifier as an extra in the bundle
                      // for the intent.
                      final String id = playlist.id;
                      loadedIntent.putExtra(EXTRA_PLAYLIST_ID, id);
                      broadcaster.sendBroadcast(loadedIntent);
                  }
              }
              else {
                  // A null result covers STALE, NOT_FOUND and ERROR_LOADING. Receivers tell them
                  // apart by the status name in EXTRA_STATUS.
                  Intent errorIntent = new Intent();
                  errorIntent.setAction(ACTION_NOT_LOADED);
                  errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  errorIntent.putExtra(EXTRA_STATUS, status.name());
                  errorIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(errorIntent);
              }
          }
          else if (ACTION_EXPAND.equals(action)) { // ACTION_EXPAND
              setStatus(PlaylistStatus.EXPANDING);
              // Expanding works on the static current playlist, so a load or expand must have
              // succeeded earlier in this process.
              Playlist playlist = getCurrentPlaylist();
              String id = null;

              Playlist expandedPlaylist = null;

              if(playlist != null) {
                  id = playlist.id;

                  // All four ids must be supplied. The default of 0 makes getStringArray throw
                  // Resources.NotFoundException.
                  final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                  final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                  final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                  final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                  final String filename = intent.getStringExtra(EXTRA_FILENAME);
                  // A missing filename is null, which passes the empty-string test. If saving is
                  // also requested, savePlaylist then reports ERROR_SAVING instead of saving.
                  final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                  if(cancelled) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, playlist.id);
                      expandedPlaylist = null;
                      return;
                  }
                  else if (playlist != null) {
                      final Resources resources = getResources();

                      if (resources != null) {
                          // Kept in the field so onStartCommand and onDestroy can cancel it while
                          // expand runs.
                          playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                          if(playlistBuilder != null) {
                              final String[] filenames = resources.getStringArray(filesResId);
                              final String[] titles = resources.getStringArray(titlesResId);
                              final String[] descriptions = resources.getStringArray(descriptionsResId);
                              final String[] trackTypes = resources.getStringArray(trackTypesResId);

                              // Playlist-level metadata is copied across so that the expanded
                              // playlist keeps it.
                              playlistBuilder.description = playlist.description;
                              playlistBuilder.artwork = playlist.artwork;
                              playlistBuilder.artist= playlist.artist;
                              playlistBuilder.link = playlist.link;

                              expandedPlaylist = playlistBuilder.expand(filenames, titles, descriptions, trackTypes).build();
                          }
                      }
                  }

                  // A cancel that arrives during expand may still let build return a playlist.
                  // This check throws that playlist away before it is published.
                  if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, id);
                      return;
                  }

                  // Order of steps: AudioService is told first, then the current playlist is
                  // replaced and EXPANDED is broadcast, and only then is the save done. Receivers
                  // therefore see the expanded broadcast before any saved or error broadcast.
                  if(expandedPlaylist != null) {
                      setStatus(PlaylistStatus.EXPANDED);

                      AudioService.onPlaylistExpanded(expandedPlaylist);

                      if (expandedPlaylist != null) {
                          Intent expandedIntent = new Intent();
                          expandedIntent.setAction(ACTION_EXPANDED);
                          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                          setCurrentPlaylist(expandedPlaylist);

                          // Put a Playlist identifier as an extra in the bundle
                          // for the intent.
                          expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                          broadcaster.sendBroadcast(expandedIntent);
                      }

                      if(savePlaylist) {
                          savePlaylist(expandedPlaylist, filename);
                      }
                  }
                  else {
                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                      broadcastError(null, id);
                  }
              }
              else {
                  // No current playlist exists, so there is no id to put on the error broadcast.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
              }
          }
          else if (ACTION_SAVE.equals(action)) { // ACTION_SAVE
              setStatus(PlaylistStatus.SAVING);

              final String filename = intent.getStringExtra(EXTRA_FILENAME);
              // Saves whatever playlist is current, whether it was loaded or expanded. With none,
              // savePlaylist reports ERROR_SAVING.
              final Playlist playlist = getCurrentPlaylist();

              savePlaylist(playlist, filename);
          }
          else
            if (ACTION_CANCEL.equals(action)) { // ACTION_CANCEL
              // Cancelling is handled in onStartCommand
          }
      }
  }

  /**
   * Loads the playlist from the given file unless it is older than the given age.
   *
   * @param filename name of the playlist file
   * @param maxAgeMillisecs maximum accepted age of the file; zero or less accepts any age
   * @return A playlist object containing the loaded playlist information.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      // This is what is actually returned by this method
      Playlist playlist = null;
      // The new loader replaces any earlier loader or saver in the field, so a cancel always
      // reaches the running one.
      playlistStore = new Playlist.PlaylistLoader();

      if (playlistStore != null) {
          try {
              // The time is taken before load, so the time spent loading does not count toward the
              // file's age.
              final long now = System.currentTimeMillis();

              playlistStore.load(this, filename);

              // Bail if the loading is cancelled
              if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                  // A failure reports ERROR_LOADING; on cancel the status stays LOADING and
                  // onHandleIntent detects the cancel case itself.
                  if (playlistStore.isFailed()) {
                      setStatus(PlaylistStatus.ERROR_LOADING);
                  }
                  return playlist;
              }

              // Check to see if the playlist is too old.
              final long age = now - playlistStore.timestamp;
              // Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before now, the
              // age exceeds the limit and the result is STALE. A timestamp in the future gives a
              // negative age and is also STALE. A limit of zero or less skips the check.
              if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                  // The playlist file needs to be regenerated or updated
                  setStatus(PlaylistStatus.STALE);
                  return playlist;
              } else {
                  // Load the Playlist data
                  playlist = playlistStore.readPlaylist(this);

                  setStatus(PlaylistStatus.FRESH);

                  AudioService.onPlaylistLoaded(playlist);
              }
          } catch (FileNotFoundException fnfe) {
              // This catch must come before the IOException one, because FileNotFoundException is
              // a subclass and would otherwise be reported as ERROR_LOADING.
              setStatus(PlaylistStatus.NOT_FOUND);
          } catch (IOException e) {
              e.printStackTrace();
              setStatus(PlaylistStatus.ERROR_LOADING);
          }
      }

      return playlist;
  }


  @Override
  public void onCreate() {
      super.onCreate();

      // Created before any intent is handled, so the broadcast calls in onHandleIntent can use it
      // directly.
      broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
      // Cancel any running playlist loader instances
      if(status != PlaylistStatus.SAVING && playlistStore != null
              && (playlistStore.isPending() || playlistStore.isRunning())) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      // Cancel any running builder instances
      if(playlistBuilder != null
              && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
          playlistBuilder.cancel();
      }

      super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
          final String action = intent.getAction();
          // onStartCommand runs on the main thread before the intent is queued. Handling cancel
          // here takes effect while the worker thread is still busy with an earlier request. The
          // cancel intent is still passed to super and queued, and onHandleIntent then does
          // nothing with it.
          if(ACTION_CANCEL.equals(action)) {
              // Cancel any running playlist loader instances
              cancelled = true;

              if(playlistStore != null) {
                  playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
              }

              // Cancel any running builder instances
              if(playlistBuilder != null) {
                  playlistBuilder.cancel();
              }

              // Asks the system to stop the service; its onDestroy then repeats the cancellation.
              stopSelf();
          }
      }

      return super.onStartCommand(intent, flags, startId);
  }

  private void savePlaylist(Playlist playlist, String filename) {
      // With a null playlist, the error broadcast carries no playlist id. With an empty filename,
      // it carries the empty string.
      if(playlist == null || filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
          return;
      }

      setStatus(PlaylistStatus.SAVING);

      // The loader is wrapped around the playlist to save, and replaces the field, so a later
      // cancel or onDestroy sees it.
      playlistStore = new Playlist.PlaylistLoader(playlist);

      if(playlistStore != null) {
          try {
              playlistStore.save(this, filename);

              setStatus(PlaylistStatus.SAVED);
              // SAVED is set before the broadcast, so a receiver reading readStatus sees the
              // finished state.
              broadcastSaved(filename);
          } catch (IOException e) {
              e.printStackTrace();
              setStatus(PlaylistStatus.ERROR_SAVING);
              broadcastError(filename, null);
          }
      }
  }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus called from another component right
        // afterwards sees the new value.
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev794332.app951468.Audio510537.PlaylistManager", Context.MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }
    /**
     * Falls back to UNKNOWN when nothing has been stored. The stored string is always written from
     * name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev794332.app951468.Audio510537.PlaylistManager", Context.MODE_PRIVATE);
      String statusStr = defaultValue.name();

      if(prefs != null && prefs.contains("STATUS")) {
          statusStr = prefs.getString("STATUS", statusStr);
          return PlaylistStatus.valueOf(statusStr);
      }
      else {
          return defaultValue;
      }
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * A status persisted as LOADING or EXPANDING stays that way until the next setStatus, because
     * the value lives in SharedPreferences rather than in the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);

        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);

        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Names this service class explicitly, so the request reaches it whatever other app
        // components exist.
        Intent globalLoadIntent = new Intent(ACTION_LOAD, null, context, Audio510537_PlaylistManager.class);

        globalLoadIntent.putExtra(EXTRA_FILENAME, filename);

        // Force loading by setting the max age to zero millisecs
        globalLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,  0l);

        return globalLoadIntent;
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Every error broadcast carries the current status name. The filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null){
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(id != null){
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
}
