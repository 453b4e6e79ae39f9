/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Each step records its status both in a field and in SharedPreferences, so
 * the static query helpers can read it from other components. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and stores the result in the static loadedPlaylist.
 * Expand and save both start from that static playlist, so a load (or setLoadedPlaylist) must come
 * first. Cancel requests are handled on the main thread in onStartCommand, which sets flags that
 * the worker checks after each long step.
 */
package com.mivorio.dev794332.app951468;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio510705_PlaylistManager extends IntentService {
	private final static String APP_PREFIX = "com.mivorio.dev794332.app951468.";

	private final static String PREFS_NAME = APP_PREFIX + "Audio510705.PlaylistManager";

	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix returns it.
	 */
	private final static String ACTION_PREFIX = APP_PREFIX + "Audio510705.PlaylistManager.";
	private final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private final static String BC_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BC_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BC_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BC_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BC_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use their own prefix, which lacks the "Audio510705" segment found in the action
	 * names.
	 */
	private static final String EXTRA_PREFIX = APP_PREFIX + "PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * This field is static, so the playlist outlives any one service instance and is shared by
	 * load, expand, save and the static accessors.
	 */
	private static Playlist loadedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio510705_PlaylistManager() {
		super("Audio510705_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Saving also puts a loader in the loader field, so a load loader is marked cancelled only
		// when no save is running.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect while an
		// earlier intent is still being processed. The cancel intent is still passed to super and
		// later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours. createLoadIntent
				// passes 0, which turns off the age check.
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxPlaylistAge);
					// Cancellation is checked after the load returns, whatever its result. The
					// error broadcast then carries CANCELLED_LOADING and the file name.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Don't need to specify PlaylistId here
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// The status extra tells receivers the reason: NOT_FOUND, STALE or
						// ERROR_LOADING.
						if (playlist == null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							// send a local broadcast to update the UI
							if (playlist != null) {
								final Intent broadcast = new Intent();

								broadcast.setAction(BC_ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast goes out, so
								// receivers can fetch it with getLoadedPlaylist.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				} else {
					// This branch runs when the file name extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied into a local so the rest of the expand works on one
				// playlist even if the field changes.
				final Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id;
					// Missing extras default to 0, so callers must supply all four resource ids
					// for getStringArray to find the arrays.
					final int files_resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_resId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_resId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes_resId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off saving. A null name leaves the extra in charge,
					// and savePlaylist then rejects the null and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(fileName)
							? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					final Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						playlist = null;
						return;
					} else if (basePlaylist == null) {
						playlist = null;
					} else {
						final Resources res = getResources();
						if (res == null) {
							playlist = null;
						} else {
							// The expander copies the base playlist's id, title and metadata, so
							// the expanded playlist keeps the base identity.
							expander = new Playlist.PlaylistExpander(basePlaylist.id,
									basePlaylist.title);
							if (expander == null) {
								playlist = null;
							} else {
								final String[] files = res.getStringArray(files_resId);
								final String[] titles = res.getStringArray(titles_resId);
								final String[] descriptions = res.getStringArray(descriptions_resId);
								final String[] mediaTypes = res.getStringArray(trackTypes_resId);
								expander.description = basePlaylist.description;
								expander.artist = basePlaylist.artist;
								expander.artwork = basePlaylist.artwork;
								expander.link = basePlaylist.link;
								playlist = expander.expand(files, titles, descriptions, mediaTypes).build();
							}
						}
					}
					// A cancel from onStartCommand during expand() marks the expander cancelled,
					// and that outranks a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the new playlist before the UI broadcast
							// is sent.
							AudioService.onPlaylistExpanded(playlist);
							// send a local broadcast to update the UI
							if (playlist != null) {
								final Intent broadcast = new Intent();

								broadcast.setAction(BC_ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast, so receivers see
							// EXPANDED first and then SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// This saves whatever playlist is currently in the static field. If that is null,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the load is fresh, and otherwise records why in status for
	 * the caller's broadcast. A cancelled load that did not fail leaves status at LOADING. The
	 * time is taken before load() runs.
	 */
	private Playlist loadPlaylist(String fileName, long maxPlaylistAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long playlistAge = now - loader.timestamp;
					// An age limit of 0 or less skips the check, and a timestamp in the future
					// counts as stale. For example, with a limit of 86400000 and a file saved 25
					// hours ago, the age is 90000000, which is over the limit, so the result is
					// STALE and the method returns null.
					if (maxPlaylistAge > 0 && (playlistAge < 0 ||
							playlistAge > maxPlaylistAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
	 * Wraps the playlist in a new loader that replaces the loader field, so onDestroy's SAVING
	 * check covers it. Only success returns early. A null playlist, a null or empty name, or an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The status is kept in memory for the broadcasts and in preferences for other components.
	 * commit() writes synchronously on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored. Because it reads preferences, it reflects
	 * the last status set by any instance.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Callers can use this to tell whether a load or expand is currently in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check, so any readable file comes back as FRESH.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio510705_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private void broadcastSaved(String fileName) {
		final Intent broadcast = new Intent();

		broadcast.setAction(BC_ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Includes the current status name so receivers can tell cancellations from failures. The file
	 * name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcast = new Intent();

		broadcast.setAction(BC_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Exposes the shared prefix that every action and broadcast name in this class begins with.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
