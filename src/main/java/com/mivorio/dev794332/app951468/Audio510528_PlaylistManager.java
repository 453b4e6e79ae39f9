/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result through local broadcasts named with the prefix from getActionPrefix. LOAD
 * reads a saved playlist through a Playlist.PlaylistLoader and keeps it only if it is fresh
 * enough. EXPAND builds a full playlist from four string-array resources with a
 * Playlist.PlaylistExpander and can then save it. The resulting playlist goes into a static field
 * that other code reads with getCurrentPlaylist, and AudioService is told before the broadcast
 * goes out. Each step writes its status to shared preferences so readStatus and its helpers can
 * report progress from any context, while CANCEL is caught in onStartCommand so it can stop the
 * job already running.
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

public class Audio510528_PlaylistManager extends IntentService {
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread; nothing shown
	 * clears it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of the
	 * static accessors; each successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio510528_PlaylistManager() {
		super("Audio510528_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();// if you override onCreate(), make sure to call super().
	    // Every broadcast sent below relies on this having been set here.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While a save is running the loader is left alone, so destroying the service does not
		// mark the save cancelled; only a pending or running load is stopped.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as the intent arrives, while onHandleIntent takes
		// queued intents one by one, so CANCEL must act here to reach the job already running.
		if (intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix()+"action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME");
				// Without the extra, files up to one day (86,400,000 ms) old count as fresh.
				long maxAge = intent.getLongExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);//millisecs in a day default
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns, so a playlist
					// loaded meanwhile is dropped and an error broadcast is sent instead.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						Audio510528_PlaylistManager.currentPlaylist = playlist;
						loaded.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", filename);
						loaded.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(loaded);
					} else {
						Intent error = new Intent();
						error.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
						error.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why nothing came back, such as STALE, NOT_FOUND or
						// ERROR_LOADING, as set in loadPlaylist.
						error.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.STATUS", status.name());
						error.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(error);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever LOAD or setCurrentPlaylist stored last; with none,
				// the outer else reports ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist; 
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each array resource id defaults to 0 when its extra is absent.
					int filesId = intent.getIntExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// A null filename also passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistBuilder != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] types = res.getStringArray(typesId);
								playlistBuilder.link = playlist.link;
								playlistBuilder.title = playlist.title;
								playlistBuilder.key = playlist.id;
								playlistBuilder.artwork = playlist.artwork;
								expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// If the builder was cancelled, any result it built is discarded.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent expanded = new Intent();
						expanded.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						Audio510528_PlaylistManager.currentPlaylist = expandedPlaylist;
						expanded.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(expanded);
						// Saving comes after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix()+"action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * Returns the playlist only when the file loads without cancel or failure and is fresh;
	 * otherwise null, with failure, staleness and a missing file each setting their own status,
	 * while a cancelled load leaves LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					// no playlist to return
					if (playlistStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long playlistAge = now - playlistStore.timestamp;
					// A negative age (timestamp in the future) counts as stale. Example: maxAge
					// 86,400,000 and a file 2 hours old gives age 7,200,000, so it is FRESH.
					if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// A stale file is not read, and the caller then broadcasts
						// PLAYLIST_NOT_LOADED with STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * A missing argument or an IOException ends in ERROR_SAVING plus an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; the SAVING status set just above keeps onDestroy from
			// cancelling it.
			playlistStore = new Playlist.PlaylistLoader(playlist); 
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Status is kept in the field for broadcasts and in shared preferences so other components can
	 * read it through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	private void saveStatus(String setting, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev794332.app951468.Audio510528.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(setting, status.name());	
				// commit writes synchronously, so the stored status is current before the next
				// step or broadcast runs.
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev794332.app951468.Audio510528.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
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
	 * Builds an explicit intent for this service; the zero max age makes a saved file load
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio510528_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);// 0 disables the age check
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(saved);
	}
	/**
	 * Filename and id are added only when non-null, so receivers tell the failed step apart by the
	 * STATUS extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(getActionPrefix()+"broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(error);
	}
	/**
	 * Every action and broadcast name here uses this prefix, so senders and receivers must build
	 * names with it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app951468.Audio510528.PlaylistManager.";
	}
}
