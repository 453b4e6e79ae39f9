/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome through local broadcasts. Callers send LOAD, EXPAND or SAVE intents whose actions
 * start with getActionPrefix, and onHandleIntent handles them one at a time. CANCEL is handled in
 * onStartCommand on the main thread, so it can set the cancelled flag and stop the running loader
 * or expander before the queue reaches it. A successful load or expand replaces the static
 * currentPlaylist, which later EXPAND and SAVE intents read. Each step writes a PlaylistStatus to
 * a volatile field and to private SharedPreferences, so other components can poll progress through
 * getStatus and the is... helpers.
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

public class Audio612655_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives the service instance and a playlist loaded by one start can be
	 * expanded or saved by a later one in the same process.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread assigns these and the main thread reads them in
	 * onStartCommand and onDestroy to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Per instance, so a service instance created after stopSelf starts uncancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * broadcastError copies this into the STATUS extra, so setStatus must run before every
	 * broadcastError call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public
	Audio612655_PlaylistManager() {
		super("Audio612655_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio612655_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio612655_PlaylistManager.currentPlaylist;
	}

	@Override
	public
	void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public
	void onDestroy() {

		// Interrupt playlist loader/saver or expander
		if ((status != PlaylistStatus.SAVING) && (null != playlistLoader) &&
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			// The loader is skipped while SAVING, so destroying the service does not cut off a
			// save that reuses the loader field.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((null != playlistExpander) &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public
	int onStartCommand(
			Intent intent,
			int flags,
			int startId) {

		// This runs on the main thread before the intent is queued, so the cancel reaches a load
		// or expand that is still running on the worker thread.
		if ((intent != null) &&
				(getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;

			// Interrupt playlist loader or expander
			if (null != playlistLoader) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (null != playlistExpander) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still passed on and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected
	void onHandleIntent(
			Intent intent) {
		Intent broadcastIntent;

		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(
						"com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME");
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
				// is absent, and createLoadIntent sends 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(
						"com.mivorio.dev794332.app951468.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				// A null name produces an ERROR broadcast with no FILENAME extra, because
				// broadcastError omits null values.
				if ((null == playlistFilename) || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					final Playlist freshPlaylist = loadPlaylist(playlistFilename, maxAge);

					// Cancellation is checked after the load, so a cancelled load reports
					// CANCELLED_LOADING even if loadPlaylist returned a playlist.
					if (cancelled ||
							((null != playlistLoader) && playlistLoader.isCancelled()) ||
							((null != playlistExpander) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (null != freshPlaylist) {
						if (null != freshPlaylist) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() +
									"broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on success, and any failed load leaves
							// the previous playlist in place.
							currentPlaylist = freshPlaylist;
							broadcastIntent.putExtra(
									"com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", playlistFilename);
							broadcastIntent.putExtra(
									"com.mivorio.dev794332.app951468.PlaylistManager.extra.PLAYLIST_ID", freshPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The STATUS extra carries what loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() +
								"broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME",
								playlistFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a local copy of the static reference, so the whole expansion uses one
				// playlist even if setCurrentPlaylist is called meanwhile.
				final Playlist loadedPlaylist = currentPlaylist;
				final boolean saveAfterExpanding;
				String playlistId = null;
				Playlist expandedPlaylist;

				if (null == loadedPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = loadedPlaylist.id;
					expandedPlaylist = null;

					// An id that is missing stays 0, which is never a valid resource id, so
					// callers must supply all four arrays.
					final int filesResId = intent.getIntExtra(
							"com.mivorio.dev794332.app951468.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.mivorio.dev794332.app951468.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev794332.app951468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev794332.app951468.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savedPlaylistFilename = intent.getStringExtra(
							"com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it, which
					// ends with ERROR_SAVING and an ERROR broadcast.
					saveAfterExpanding = !"".equals(savedPlaylistFilename) && intent.getBooleanExtra(
							"com.mivorio.dev794332.app951468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Checked before reading resources; returning here leaves currentPlaylist
					// unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (null != loadedPlaylist) {
						final Resources presetResources = getResources();

						if (null != presetResources) {
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
									loadedPlaylist.title);

							if (null != playlistExpander) {
								final String[] files = presetResources.getStringArray(filesResId);
								final String[] titles = presetResources.getStringArray(titlesResId);
								final String[] descriptions = presetResources.getStringArray(
										descriptionsResId);
								final String[] trackCodes = presetResources.getStringArray(
										trackTypesResId);

								// Copy data from loaded playlist
								playlistExpander.description = loadedPlaylist.description;
								// The expander is built from only the id and title, so the rest of
								// the metadata is copied across before expand runs.
								playlistExpander.artwork = loadedPlaylist.artwork;
								playlistExpander.artist = loadedPlaylist.artist;
								playlistExpander.link = loadedPlaylist.link;

								expandedPlaylist = playlistExpander.
										expand(files, titles, descriptions, trackCodes).build();
							}
						}
					}

					// A cancelled expander wins over a non-null result, so a cancel that lands
					// after the build still reports CANCELLED_EXPANDING.
					if (null != playlistExpander &&
							playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (null != expandedPlaylist) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() +
									"broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
									"com.mivorio.dev794332.app951468.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// Runs after currentPlaylist is updated, and moves the stored status
							// on through SAVING to SAVED or ERROR_SAVING, so EXPANDED does not
							// remain the final status.
							savePlaylist(expandedPlaylist, savedPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static holds; if no playlist was ever loaded, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	private
	Playlist loadPlaylist(
			String playlistFilename,
			long maxAge) {
		// Returns null for every outcome except a fresh load; the status set along the way tells
		// the caller which case happened.
		Playlist out = null;

		// Kept in a field so that CANCEL and onDestroy can reach it while load runs.
		playlistLoader = new Playlist.PlaylistLoader();

		if (null != playlistLoader) {
			try {
				// Taken before loading, so age counts from the start of the load. Example: maxAge
				// 3,600,000 with a timestamp two hours earlier gives age 7,200,000 > maxAge, so
				// the result is STALE.
				final long now = System.currentTimeMillis();

				// The loaded playlist is used only if it is not older than maxAge (if maxAge > 0)
				playlistLoader.load(this, playlistFilename);

				if (!playlistLoader.isCancelled() &&
						!playlistLoader.isFailed()) {
					final long age = now - playlistLoader.timestamp;

					// A negative age, meaning a timestamp later than now, also counts as stale,
					// but only when maxAge > 0.
					if ((0 < maxAge) && ((0 > age) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						out = playlistLoader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(out);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return out;
	}

	private
	void savePlaylist(
			Playlist playlistToSave,
			String savePlaylistFilename) {

		//
		// Save playlist to file
		//
		if ((null != playlistToSave) &&
				(null != savePlaylistFilename) &&
				!"".equals(savePlaylistFilename)) {
			setStatus(PlaylistStatus.SAVING);

			// Reuses the loader field; because status is SAVING at this point, onDestroy will not
			// cancel this loader.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);

			if (null != playlistLoader) {
				try {
					playlistLoader.save(this, savePlaylistFilename);

					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(savePlaylistFilename);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(savePlaylistFilename, null);
				}
			} else {
				return;
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(savePlaylistFilename, null);
		}
	}

	private
	void setStatus(
			PlaylistStatus newStatus) {

		// The field is set before the preferences write so that a broadcast sent right after reads
		// the same value.
		status = newStatus;

		storeStatus("STATUS", newStatus);
	}

	private
	void storeStatus(
			String key,
			PlaylistStatus value) {
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev794332.app951468.Audio612655.PlaylistManager", Context.MODE_PRIVATE);

		if (null != sharedPreferences) {
			final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

			if (null != sharedPreferencesEditor) {
				sharedPreferencesEditor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so getStatus callers see the
				// new value as soon as this returns.
				sharedPreferencesEditor.commit();
			}
		} // End if (null != sharedPreferences) - else forget about it
	}

	static
	PlaylistStatus getStatus(
			ContextWrapper contextWrapper) {
		// UNKNOWN is returned until any status has been stored; after that, the last stored value
		// persists across service instances.
		PlaylistStatus out = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.
				getSharedPreferences("com.mivorio.dev794332.app951468.Audio612655.PlaylistManager", Context.MODE_PRIVATE);

		if ((null != sharedPreferences) && sharedPreferences.contains("STATUS")) {

			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			out = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		} // End if (null != sharedPreferences)

		return out;
	}

	static
	boolean isExpanding(
			ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static
	boolean isLoadingOrExpanding(
			ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static
	boolean isSavingOrExpanding(
			ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static
	Intent createLoadIntent(Context context, String playlistFile) {
		// An explicit intent aimed at this class, with no data URI.
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio612655_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", playlistFile);
		// 0 -> no check for file age
		intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	private
	void broadcastSaved(String savedPlaylistFilename) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME",
				savedPlaylistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private
	void broadcastError(
			String playlistFilename,
			String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.STATUS", status.name());
		if (null != playlistFilename) {
			intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME",
					playlistFilename);
		}
		if (null != playlistId) {
			intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static
	String getActionPrefix() {
		// Both the action names and the broadcast names are built from this prefix, so receivers
		// must register for the full prefixed strings.
		return "com.mivorio.dev794332.app951468.Audio612655.PlaylistManager.";
	}

}
