/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread, one
 * queued intent at a time, and reports each outcome as a local broadcast. onHandleIntent
 * dispatches on the action. LOAD reads a file through a PlaylistLoader and checks its age, EXPAND
 * builds a new playlist from four string-array resources through a PlaylistExpander, and SAVE
 * writes the current playlist. The static currentPlaylist links these steps: a successful load or
 * expand replaces it, and EXPAND and SAVE read it. Each status change is kept in a field and
 * written to private SharedPreferences so that static helpers can query it. A CANCEL intent is
 * handled in onStartCommand on the main thread, where it flags the running tasks and stops the
 * service.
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

public class Audio510720_PlaylistManager
  extends IntentService
{
  /**
   * Extra key for the file name, used both in incoming intents and in every outgoing broadcast
   * that names a file.
   */
  private static final String FILENAME = "com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME";
  /**
   * Static, so it outlives a single service instance and is shared with callers; it stays null
   * until a load, an expand or setCurrentPlaylist sets it.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcaster;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
   * Nothing resets it, so after a CANCEL any LOAD or EXPAND still handled by this instance ends as
   * cancelled.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expandTask;
  /**
   * Replaced for each load, and also reused by savePlaylist to hold the saving loader.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio510720_PlaylistManager()
  {
    super("Audio510720_PlaylistManager");
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Max age 0 turns off the staleness check, because loadPlaylist only applies it when the max age
   * is above zero.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.action.LOAD", null, context, Audio510720_PlaylistManager.class);
    intent.putExtra(FILENAME, fileName);
    intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While saving, loadTask holds the saver created in savePlaylist, so it is not marked
    // cancelled here.
    if ((this.status != PlaylistStatus.SAVING) && (this.loadTask != null) && ((this.loadTask.isRunning()) || (this.loadTask.isPending()))) {
      this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expandTask != null) && ((this.expandTask.isRunning()) || (this.expandTask.isPending()))) {
      this.expandTask.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // at once instead of waiting behind the current work. The intent is still passed to super and
    // queued, and onHandleIntent then ignores it.
    if ((intent != null) && ("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loadTask != null) {
        this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expandTask != null) {
        this.expandTask.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.action.LOAD".equals(action))
    {
      updateStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra(FILENAME);
      // The default of 86400000 ms (24 hours) applies only when the extra is missing;
      // createLoadIntent always sets it to 0.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Checked after the load returns, so a cancel discards any playlist that was read.
      if ((this.cancelled) || ((this.loadTask != null) && (this.loadTask.isCancelled())) || ((this.expandTask != null) && (this.expandTask.isCancelled())))
      {
        updateStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast is sent, so receivers calling getCurrentPlaylist see the
          // new playlist.
          setCurrentPlaylist(playlist);
          broadcast.putExtra(FILENAME, fileName);
          broadcast.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcaster.sendBroadcast(broadcast);
        }
        return;
      }
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and a
      // cancelled-but-unflagged load apart.
      broadcast.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.STATUS", this.status.name());
      broadcast.putExtra(FILENAME, fileName);
      this.broadcaster.sendBroadcast(broadcast);
      return;
    }
    if ("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.action.EXPAND".equals(action))
    {
      updateStatus(PlaylistStatus.EXPANDING);
      // A snapshot of the static field, so the source does not change mid-expansion if
      // setCurrentPlaylist is called.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      // Any resource id that is missing from the intent defaults to 0.
      int filesResId = intent.getIntExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra(FILENAME);
      // Saving needs both the flag and a file name that is not empty. A null name passes this test
      // and is then rejected by savePlaylist with ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist expandedPlaylist = null;
      if (this.cancelled)
      {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
          if (this.expandTask != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The expanded playlist inherits the source's metadata, while its tracks come from the
            // four resource arrays.
            this.expandTask.artist = sourcePlaylist.artist;
            this.expandTask.artwork = sourcePlaylist.artwork;
            this.expandTask.album = sourcePlaylist.album;
            this.expandTask.genre = sourcePlaylist.genre;
            expandedPlaylist = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel during expand wins over any result it produced.
      if ((this.expandTask != null) && (this.expandTask.isCancelled()))
      {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null)
      {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      else
      {
        updateStatus(PlaylistStatus.EXPANDED);
        // AudioService is told before receivers hear the broadcast, and the save happens after
        // both.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(expandedPlaylist);
          broadcast.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcaster.sendBroadcast(broadcast);
        }
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, fileName);
        }
      }
      return;
    }
    if ("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.action.SAVE".equals(action))
    {
      updateStatus(PlaylistStatus.SAVING);
      // With no current playlist or no file name, savePlaylist reports ERROR_SAVING and an error
      // broadcast.
      savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
      return;
    }
    if ("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.action.CANCEL".equals(action)) {
      return;
    }
  }
  
  /**
   * Returns null on cancel, failure, staleness, a missing file or an I/O error, each with its own
   * status. A cancel leaves the status at LOADING, so onHandleIntent sets CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loadTask = new Playlist.PlaylistLoader();
    if (this.loadTask != null) {
      try
      {
        // Taken before load so the time spent reading does not count toward the age.
        long now = System.currentTimeMillis();
        this.loadTask.load(this, fileName);
        if ((this.loadTask.isCancelled()) || (this.loadTask.isFailed())) {
          if (this.loadTask.isFailed()) {
            updateStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // A saved playlist older than the allowed age, or dated in the future, is stale
        long age = now - this.loadTask.timestamp;
        // For example, with a max age of 86400000 and a timestamp 90000000 ms before now, age is
        // 90000000, which is above the limit, so the result is STALE and the playlist body is
        // never read.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          updateStatus(PlaylistStatus.STALE);
          return playlist;
        }
        // The body is read only after the age check passes, so stale files cost only the header
        // load.
        playlist = this.loadTask.readPlaylist(this);
        updateStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e)
      {
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * A null playlist or a null or empty name skips straight to ERROR_SAVING. An IOException also
   * falls through to the same error status and broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      updateStatus(PlaylistStatus.SAVING);
      // Kept in loadTask so onDestroy, seeing status SAVING, leaves this saver alone.
      this.loadTask = new Playlist.PlaylistLoader(playlist);
      if (this.loadTask == null) {
        return;
      }
      try
      {
        this.loadTask.save(this, fileName);
        updateStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * The field serves this instance; the stored copy serves the static queries from other
   * components.
   */
  private void updateStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    storeStatus("STATUS", newStatus);
  }
  
  private void storeStatus(String key, PlaylistStatus newStatus)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }
    editor.putString(key, newStatus.name());
    // commit writes synchronously, so getStatus sees the new value as soon as this returns.
    editor.commit();
  }
  
  /**
   * Returns UNKNOWN when no status has ever been stored. The stored value is never cleared, so it
   * may still reflect a previous run of the service.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  /**
   * All three helpers read the persisted status, not the field, so they work without a service
   * instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(FILENAME, fileName);
    this.broadcaster.sendBroadcast(broadcast);
  }
  
  /**
   * Always carries the current status name; the file name and playlist id are added only when they
   * are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      broadcast.putExtra(FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(broadcast);
  }
  
  /**
   * Matches the action and broadcast strings only; the extra keys use a different prefix.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.";
  }
}
