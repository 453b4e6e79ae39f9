/*
 * Shows a list of audio tracks with playback controls, and leaves the actual playing to a bound
 * AudioService. It drives that service with started-service intents and hears back from it through
 * local broadcasts. The playlist is either built at once from parallel resource arrays or, when
 * the track types make it expandable, loaded, expanded and saved as a JSON file by
 * Audio510724_PlaylistManager, which hands the result over through its static current playlist and
 * a broadcast caught by PlaylistManagerReceiver. onStart binds the service and registers the three
 * receivers, and onStop saves the expandable list, unbinds and unregisters them, so every field
 * tied to the service or a receiver is only live between those two calls. Shuffle and repeat modes
 * live in a private preferences file and are copied onto each new playlist. The track-info dialogs
 * and the ringtone, notification and alarm actions run as small state machines over the trackInfo
 * fields and pendingAction/pendingIndex.
 */
package com.mivorio.dev794332.app951468;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as item click and item context menu
 * listener for PlaylistAdapter, which refreshList builds with this activity passed in three times.
 */
public class Audio510724 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean firstStart = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about this activity with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Set from the dark swatch colour in onToolbarSwatchReady and used as the music controls
	 * background.
	 */
	private int toolbarColor;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The parent class names come from the activity_000_classes string array resource, read again
	 * on each call.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev794332.app951468.R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev794332.app951468.R.string.Audio510724_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev794332.app951468.R.layout.audio_main);
	}

	// region *** Activity Events ***

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters below: the controls stub is inflated before the buttons are looked up, the
		// RecyclerView and its layout manager exist before refreshList can attach an adapter, and
		// the saved flags are restored before the playlist branch reads showingTrackInfo.
		ImageButton button;
		Intent intent;
		boolean showingInfo = false;
		WindowManager wm;
		Display display;
		super.onCreate(savedInstanceState);
		// Fetched here because onStart and onStop register and unregister all three receivers
		// through it, and onCreate runs before the first onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Setup the window
		setToolbarTitle(com.mivorio.dev794332.app951468.R.string.Audio510724_activity_title);

		// When the layout holds the stub, the music_controls layout is inflated in its place and
		// the stub leaves the view tree; when it does not, the buttons are still looked up below
		// the same way.
		ViewStub controlsStub = (ViewStub) findViewById(com.mivorio.dev794332.app951468.R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(com.mivorio.dev794332.app951468.R.layout.music_controls);
			// The inflated controls keep the id from their own layout rather than taking a new one.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because setPlayButtonVisible swaps their visibility on
		// every playback state change; the other buttons are only wired to onClick, which tells
		// them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev794332.app951468.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev794332.app951468.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.mivorio.dev794332.app951468.R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.mivorio.dev794332.app951468.R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.mivorio.dev794332.app951468.R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.mivorio.dev794332.app951468.R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Setup the list view
		recyclerView = (RecyclerView) findViewById(com.mivorio.dev794332.app951468.R.id.recycler);
		// Tells the RecyclerView that adapter changes do not alter its own size, so the frequent
		// notifyDataSetChanged calls from the receivers and seek bar code do not force a relayout
		// of the parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the brand id as not yet looked up; the share actions use it to fall back to the
		// app name when a track yields no share text.
		if (brandId == -1) {
			brandId = AppUtils.getAppNameId(this);
		}

		// The keys read here are the ones onSaveInstanceState writes. showingInfo becomes true
		// when the info dialog was open or a fetch was running, and it only decides the playlist
		// age limit further down.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// trackInfoItem is only saved while a fetch is pending or running, so a restored item
			// counts as info being shown.
			if (trackInfoItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored text goes straight to the title view; setStatusText also stores it back
			// in statusText.
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}


		// Get the intent
		intent = getIntent();
		if (intent != null) {
			// After recreation the request comes from the saved state, where it is -1 once used,
			// so the launching intent does not start its track again.
			autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1) : intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startFromFirst = false;

		// When the manager service is idle, this instance decides how to get the playlist; when it
		// is already loading or expanding for an earlier instance, the result is left to arrive as
		// a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
		if (Audio510724_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					com.mivorio.dev794332.app951468.R.array.Audio510724_track_types,
					com.mivorio.dev794332.app951468.R.array.Audio510724_track_files);
			if (playlistExpandable) {
				// refreshPending keeps the refresh item in the options menu; onCreateOptionsMenu
				// removes that item whenever this is false.
				refreshPending = true;
				// The normal age limit passed is 86400000 ms (24 hours); while the info dialog is
				// showing or being fetched, 0 is passed instead. A PLAYLIST_NOT_LOADED reply makes
				// the receiver call expandPlaylist.
				loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
			}
			else {
				// A fixed list is built from four parallel arrays (files, titles, descriptions,
				// types) under the same key that expandPlaylist uses. It takes the saved shuffle
				// and repeat modes and is shown at once, without the manager.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.key = "Audio510724/playlist_4";
				playlistBuilder = playlistBuilder.fromResources(this,
						com.mivorio.dev794332.app951468.R.array.Audio510724_track_files,
						com.mivorio.dev794332.app951468.R.array.Audio510724_track_titles,
						com.mivorio.dev794332.app951468.R.array.Audio510724_track_descriptions,
						com.mivorio.dev794332.app951468.R.array.Audio510724_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();

				playlist = playlistBuilder.build();
				refreshList();
			}
		}
		else {
			// On a fresh start the refresh and expandable flags are derived from the track arrays;
			// after recreation they keep the values restored from the bundle.
			if (savedInstanceState == null) {
				refreshPending = Playlist.isExpandable(this,
						com.mivorio.dev794332.app951468.R.array.Audio510724_track_types,
						com.mivorio.dev794332.app951468.R.array.Audio510724_track_files);
				playlistExpandable = refreshPending;
			}
			// refreshItem is still null in a new instance, so startRefreshAnim only records the
			// request here and onCreateOptionsMenu starts the spinner once the refresh item
			// exists.
			if (Audio510724_PlaylistManager.isExpanding(this)) {
				startRefreshAnim();
			}
		}

		// The hardware volume keys change the music stream while this activity is in front, even
		// when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev794332.app951468.R.id.contentAdLayout));


		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the colour from the toolbar theme; onToolbarSwatchReady
		// calls it again later with a swatch colour.
		applyThemeColors(-1);
	}

	/**
	 * Two colours are derived. themeColor is for the play, pause, previous and next icons and for
	 * the title and time texts; tintColor, the theme's inactive version of it, is for the shuffle
	 * and repeat indicators. customColor -1 means read the primary text colour of the toolbar
	 * theme; if that theme does not resolve (0), themeColor keeps its previous value.
	 */
	private void applyThemeColors(int customColor) {
		int theme = 0;

		if (customColor == -1) {
			// Get the theme color
			theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, theme));
			}
		}
		else {
			themeColor = customColor;
		}

		// tintColor falls back to themeColor itself when the toolbar theme cannot be resolved.
		tintColor = themeColor;
		theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, theme), themeColor);
		}

		ImageView imageView;
		TextView textView;

		imageView = (ImageView) findViewById(com.mivorio.dev794332.app951468.R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(com.mivorio.dev794332.app951468.R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(com.mivorio.dev794332.app951468.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(com.mivorio.dev794332.app951468.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		imageView = (ImageView) findViewById(com.mivorio.dev794332.app951468.R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(com.mivorio.dev794332.app951468.R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start in their inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to themeColor when a mode is on.
		imageView = (ImageView) findViewById(com.mivorio.dev794332.app951468.R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(com.mivorio.dev794332.app951468.R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(com.mivorio.dev794332.app951468.R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}


	/**
	 * -1 for the dark colour means no swatch, so the controls background is left as it is.
	 * primaryColor is passed on unchanged, so -1 there also makes applyThemeColors fall back to
	 * the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor) {
		if (primaryDarkColor != -1) {
			// Tint the music controls background
			toolbarColor = primaryDarkColor;
			LinearLayout musicControls = (LinearLayout) findViewById(com.mivorio.dev794332.app951468.R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryColor);
	}

	/**
	 * Yields "audio_event": "Audio" lowercased to "audio", then "_" and "event".
	 */
	private static String eventName() {
		return ("Audio".toLowerCase() + "_" + "event");
	}

	@Override
	public void onStart() {
		// streamMode is read again on each start, so a change made while the activity was stopped
		// applies when it returns.
		super.onStart();
		streamMode = PodcastPreferences.getStreamType(this);
		// bindRequested stops a second bindService while the first is still pending. onStop resets
		// both flags after unbinding, also when the service has not connected.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// BIND_AUTO_CREATE creates AudioService if it is not running. audioService is filled
			// in serviceConnection.onServiceConnected, not here, so code right after this call
			// still sees the previous reference or null.
			Intent intent = new Intent("com.mivorio.dev794332.app951468.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null, so a start after a stop registers each receiver
		// exactly once.
		if (audioReceiver == null) {
			// These five actions are the ones AudioServiceReceiver tests for; an action added here
			// without a branch there has no effect.
			IntentFilter f = new IntentFilter("com.mivorio.dev794332.app951468.broadcast.STATE_CHANGED");
			f.addAction("com.mivorio.dev794332.app951468.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.mivorio.dev794332.app951468.broadcast.POSITION_CHANGED");
			f.addAction("com.mivorio.dev794332.app951468.broadcast.TRACK_CHANGED");
			f.addAction("com.mivorio.dev794332.app951468.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, f);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.mivorio.dev794332.app951468.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, f);
			}
		}
		if (playlistReceiver == null) {
			// PlaylistManagerReceiver reacts to the loaded, not loaded, expanded and error
			// replies; the saved reply is accepted but needs no work.
			IntentFilter f = new IntentFilter("com.mivorio.dev794332.app951468.Audio510724.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.mivorio.dev794332.app951468.Audio510724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.mivorio.dev794332.app951468.Audio510724.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.mivorio.dev794332.app951468.Audio510724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.mivorio.dev794332.app951468.Audio510724.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, f);
			}
		}
		// audioService survives onStop, so after a restart the controls refresh from the old
		// reference right away. On the first start it is null, and the controls fall back to the
		// no-track state until the service connects.
		updateSeekBar();
	}

	/**
	 * On return from stopped, an expandable list is brought up to date from the manager's last
	 * status. EXPANDED runs the expansion again, SAVED reloads the file with the 24-hour age
	 * limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio510724_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list's scroll position is written while the activity is still visible, so
		// restoreListPosition can return to it after recreation or a playlist reload.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev794332.app951468.R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding; expandPlaylist asks
		// the manager to save after expanding anyway.
		if (playlistExpandable && !Audio510724_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		// cancel(true) also interrupts the sync task if it is running, and a cancelled AsyncTask
		// gets onCancelled instead of onPostExecute, so it does not redraw the list of a stopped
		// activity.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindRequested also covers a bind that has not connected yet, so the binding made in
		// onStart is released in either case.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these two makes later lookups fetch them again; a null titleView also makes the
		// next updateSeekBar take the status text from the service.
		titleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a spinner requested before the menu existed is
		// not started after a restart.
		stopRefreshAnim();
	}

	@Override
	public void onDestroy() {
		// The metadata task is cancelled and the pending item dropped, so a running fetch stops
		// and nothing still points at the item; audioService is cleared because the binding
		// already ended in onStop.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		View view;
		// The item is only present while a fetch is pending or running; onCreate reads its
		// presence as the info dialog being in use.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the dialog only while it is showing; otherwise nothing
		// is written and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sends the manager the resource ids of the four track arrays and the file name, and asks it
	 * to save after expanding. The expander set as the manager's current playlist first carries no
	 * track arrays itself, only the key, modes and owner class. The outcome is handled by
	 * PlaylistManagerReceiver as PLAYLIST_EXPANDED, which replaces the list and stops the spinner,
	 * or as an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent;
		Playlist.PlaylistExpander builder;

		intent = new Intent("com.mivorio.dev794332.app951468.Audio510724.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio510724_PlaylistManager.class);

		builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio510724/playlist_4";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio510724_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILES_RES_ID",
				com.mivorio.dev794332.app951468.R.array.Audio510724_track_files);
		intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TITLES_RES_ID",
				com.mivorio.dev794332.app951468.R.array.Audio510724_track_titles);
		intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.mivorio.dev794332.app951468.R.array.Audio510724_track_descriptions);
		intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.mivorio.dev794332.app951468.R.array.Audio510724_track_types);
		intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME",
				"Audio510724_playlist.json");
		intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnim();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
	 * to the saved row. With a playlist and a bound service it also starts a requested track:
	 * autoPlayTrack wins over startFromFirst, and playback starts only when the service is
	 * stopped, or paused on another list. For example, with autoPlayTrack 2 and the service paused
	 * on this same list, nothing starts, yet the request is still set to -1 so it does not fire
	 * later.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					com.mivorio.dev794332.app951468.R.layout.audio_list_row_audio510724));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		if (playlist == null) {
			return;
		}
		// An asset fetch that waited for the playlist starts now, as onPrepareDialog runs again
		// for a new progress dialog.
		if (metadataTask != null && metadataTask.getStatus() == AsyncTask.Status.PENDING) {
			removeDialog(3);
			showDialog(3);
		}
		if (audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean requestedPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && requestedPlaylist == false)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (startFromFirst) {
			boolean requestedPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && requestedPlaylist == false)) {
				playTrackAt(0);
			}
		}
		else {
			return;
		}
		// Only reached after one of the two play branches, so startFromFirst is cleared once the
		// request has been acted on or skipped.
		startFromFirst = false;
	}

	// endregion *** Activity Events ***

	// region *** List Events ***

	@Override
	public final void onItemClick(int index) {
		// A negative index is ignored, so no play intent is sent for it.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The index is set on the local list first, then the item is looked up through the adapter;
	 * with no item there, nothing is sent. Otherwise the service gets this list, starts from
	 * position 0 without autoplay, and receives a play intent by startService, so playback can go
	 * on after the activity unbinds.
	 */
	private void playTrackAt(int index) {
		AudioItem item;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view makes the next updateSeekBar fetch the now-playing text from
			// the service instead of keeping the old title.
			titleView = null;

			// If the binding was lost, the play intent is reused to bind again and the controls
			// refresh in onServiceConnected; while bound they refresh now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Shuffle and repeat modes go to this named file. The list position and player state go to a
	 * separate per-activity file from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev794332.app951468.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local list and the icon, then stores its name under
	 * REPEAT_MODE; commit writes to disk before returning. Menu calls pass null text, so only the
	 * repeat button shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Shuffles the local list when turning shuffle on. The service's list gets the same mode but
	 * is shuffled only when there is no local list or its order differs from the local one, so a
	 * list already in the local order is not reshuffled. Turning shuffle off only changes the
	 * mode; neither list is reordered here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		Playlist list = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Sync the player copy of the list to the same shuffle state
		if (audioService != null) {
			list = audioService.getPlaylist();
		}

		if (list != null) {
			list.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !list.hasSameOrder(playlist)) {
					list.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The saved preference comes first. Only when none could be read does it fall back to the
	 * local list, then the service, then OFF; getShuffleMode follows the same order with
	 * SEQUENTIAL last.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readSavedRepeat();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readSavedShuffle();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The stored text must be a RepeatMode constant name, as setRepeatMode writes it; any other
	 * text makes valueOf throw IllegalArgumentException. With nothing stored, the default is OFF.
	 */
	private Playlist.RepeatMode readSavedRepeat() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	 * Same rule for PLAYLIST_MODE and ShuffleMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode readSavedShuffle() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Only the scroll row is restored; with nothing saved it is 0, the top of the list.
	 */
	private void restoreListPosition() {
		SharedPreferences saves = getPreferences(Context.MODE_PRIVATE);
		if (saves != null) {
			int playingId = saves.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(playingId);
			}
		}
	}

	/**
	 * Stores the first fully visible row, and NO_POSITION, as when no row is fully on screen, is
	 * stored as 0. The player state and current index are written only when a playlist exists.
	 */
	private void savePlaybackState() {
		int position;
		SharedPreferences saves;
		SharedPreferences.Editor editor;
		if (layoutManager == null) {
			return;
		}
		position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION) {
			position = 0;
		}

		saves = getPreferences(MODE_PRIVATE);
		if (saves != null) {
			editor = saves.edit();
			if (editor != null) {

				editor.putInt("listIndex", position);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The share item is pinned to the action bar when enabled and removed otherwise. The refresh
	 * item stays only while refreshPending is true, and its reference lets startRefreshAnim
	 * replace it with a spinner; a spinner requested earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev794332.app951468.R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(com.mivorio.dev794332.app951468.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.mivorio.dev794332.app951468.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.mivorio.dev794332.app951468.R.id.share);
		}

		if (refreshPending) {
			refreshItem = menu.findItem(com.mivorio.dev794332.app951468.R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnim();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(com.mivorio.dev794332.app951468.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked radio items follow the stored modes. Any
	 * shuffle mode other than SEQUENTIAL checks "on", and OFF or an unlisted repeat mode checks
	 * "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(com.mivorio.dev794332.app951468.R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
						com.mivorio.dev794332.app951468.R.id.shuffle_mode_off :
						com.mivorio.dev794332.app951468.R.id.shuffle_mode_on;
				MenuItem shuffleRadioItem = shuffleSubMenu.findItem(id);
				if (shuffleRadioItem != null) {
					shuffleRadioItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(com.mivorio.dev794332.app951468.R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
					case ONE_TRACK:
						id = com.mivorio.dev794332.app951468.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = com.mivorio.dev794332.app951468.R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = com.mivorio.dev794332.app951468.R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatRadioItem = repeatSubMenu.findItem(id);
				if (repeatRadioItem != null) {
					repeatRadioItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items handled here return true. Shuffle choices, repeat choices made without a playlist, and
	 * unknown ids set consumed to false, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
			case com.mivorio.dev794332.app951468.R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			case com.mivorio.dev794332.app951468.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			case com.mivorio.dev794332.app951468.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			case com.mivorio.dev794332.app951468.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					consumed = false;
				}
				break;
			case com.mivorio.dev794332.app951468.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					consumed = false;
				}
				break;
			case com.mivorio.dev794332.app951468.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					consumed = false;
				}
				break;
			// The scroll position is saved before expanding, so refreshList can scroll back to it
			// when the expanded list arrives.
			case com.mivorio.dev794332.app951468.R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				break;
			case com.mivorio.dev794332.app951468.R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Prefers the service's now-playing text while it is prepared, skipping the no_track
			// placeholder, and appends the URI of a remote current item after a space. Without a
			// prepared service, the local current item goes through buildShareText. If both give
			// nothing, the text names the app through listening_to.
			case com.mivorio.dev794332.app951468.R.id.share: {
				String shareMessage = "";
				String audioTitle;
				if (audioService != null && audioService.isPrepared()) {
					audioTitle = audioService.getNowPlayingText();
					if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, audioTitle);
					}
					AudioItem cachedItem = audioService.getCurrentItem();
					if (cachedItem != null && cachedItem.isRemote()) {
						if (shareMessage.length() > 0) {
							shareMessage = shareMessage + " ";
						}
						shareMessage = shareMessage + cachedItem.uri;
					}

				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem listItem = playlist.getCurrentItem();
						shareMessage = buildShareText(listItem);
					}
				}

				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, brandId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);

				break;
			}
			default:
				consumed = false;
				break;
		}
		if (consumed) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both exist and the service holds this same list; the receiver, the seek bar
	 * and the previous/next buttons all depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each entry carries the action in its group id and the row position in its item id, which
	 * onContextItemSelected reads back. The ringtone entry needs both its flag and a phone radio;
	 * the others need only their flag. An invalid position adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem selectedItem;
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		selectedItem = playlist.getItem(position);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6, position, 0, com.mivorio.dev794332.app951468.R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(com.mivorio.dev794332.app951468.R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isPhone()) {
			menu.add(1, position, 0, com.mivorio.dev794332.app951468.R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, com.mivorio.dev794332.app951468.R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, com.mivorio.dev794332.app951468.R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, com.mivorio.dev794332.app951468.R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on group id, with the item id as the track index; an index of -1 goes to the base
	 * class. Every handled group returns true, even when its checks stop it from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		String message;
		int menuIndex = item.getItemId();
		if (menuIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// trackInfoItem is what onPrepareDialog(3) fetches for, so showing the progress dialog
			// starts the fetch.
			case 6:
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(menuIndex);
					if (infoItem != null) {
						trackInfoItem = infoItem;
						showDialog(3);
					}
				}
				break;

			// If the row is the service's current track of this list, playback jumps back to 0 and
			// the track's saved progress in the cache is reset. Otherwise only the cache progress
			// is reset, when the cache service is bound. Rows are redrawn only if one of these
			// ran.
			case 18:
				boolean changed = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
						changed = true;
					}
					if (changed) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(menuIndex), 0);
						}
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(menuIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Live streams and items that are not downloadable are skipped. The play intent is
			// wrapped in a PendingIntent handed to the download, and it carries a second
			// PendingIntent that reloads the playlist file. Each gets a fresh request code from
			// IdGenerator because PendingIntent matching ignores extras, so a reused code could
			// hand back an earlier track's intent.
			case 11:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(menuIndex);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist requestPlaylist = playlist;
						String trackTitle = playlistItem.title;
						PendingIntent playIntent;
						Intent managerIntent;

						intent = new Intent("com.mivorio.dev794332.app951468.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", menuIndex);
						intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
						if (requestPlaylist != null) {
							intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_ID", requestPlaylist.id);
						}
						intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_MANAGER_PREFIX",
								Audio510724_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("com.mivorio.dev794332.app951468.extra.TITLE", trackTitle);
						}
						managerIntent = Audio510724_PlaylistManager.createLoadIntent(this,
								"Audio510724_playlist.json");
						intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(), managerIntent, 0));
						playIntent = PendingIntent.getService(this, requestCode,
								intent, 0);
						if (playIntent != null) {
							if (cacheService != null) {
								cacheService.download(playlistItem.uri, false, true, playIntent);
							}
							else {
								// Without a bound cache service, the download is started by intent
								// instead, with AUTOPLAY set and the same play PendingIntent.
								intent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							eventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, com.mivorio.dev794332.app951468.R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Group 19 deletes the cached file, through the bound service or by intent. Group 13
			// cancels a download only through the bound service. Group 12 queues a download under
			// the same downloadable, not-live rule as group 11.
			case 19:
			case 12:
			case 13:
				if (playlist != null) {
					AudioItem cachedItem = playlist.getItem(menuIndex);
					if (cachedItem != null) {
						if (item.getGroupId() == 19) {
							if (cacheService != null) {
								cacheService.deleteCached(cachedItem.uri);
							}
							else {
								intent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", cachedItem.uri);
								startService(intent);
							}
						}
						else if (item.getGroupId() == 13) {
							if (cacheService != null) {
								cacheService.cancelDownload(cachedItem.uri);
							}
						}
						else if (item.getGroupId() == 12) {
							if (cachedItem.isDownloadable() && !cachedItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.enqueueDownload(cachedItem.uri);
								}
								else {
									intent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", cachedItem.uri);
									intent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;

			case 14:
			case 15:
				playTrackAt(menuIndex);
				eventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop (16 and 17) act only when the row is the service's current track of
			// this list, so they do not touch a track from another list.
			case 16:
				if (audioService != null && playlist != null) {
					boolean doPause = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
						doPause = true;
					}
					if (doPause) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean doStop = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
						doStop = true;
					}
					if (doStop) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
				}
				break;

			// On API 23 and up, write-settings access is needed first: with it, the flow moves to
			// the storage permission; otherwise it goes through the settings screen. 1, 2 and 3
			// are also the permission request codes, so the result finds its action again.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, menuIndex);
					} else {
						requestSettingsPermission(1, menuIndex);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, menuIndex);
					} else {
						requestSettingsPermission(2, menuIndex);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, menuIndex);
					}
					else {
						requestSettingsPermission(3, menuIndex);
					}
				}
				break;

			// An empty share text falls back to the app name; a missing track or playlist shows a
			// toast and nothing is sent.
			case 4:
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem shareTrack = playlist.getItem(menuIndex);
						if (shareTrack != null) {
							message = buildShareText(shareTrack);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppUtils.getAppName(this, brandId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, com.mivorio.dev794332.app951468.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, com.mivorio.dev794332.app951468.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores the action and index first because the permission result arrives later in another
	 * callback. If permission is missing, either the rationale dialog asks first or the request
	 * goes out at once with the action as its request code. If it is already granted, the sound is
	 * set now and the pending pair is cleared.
	 */
	private void requestStoragePermission(int action, int index) {
		pendingAction = action;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int clickConstant) {
								// Only OK requests the permission and leaves the pending pair for
								// onRequestPermissionsResult; cancel, any other button and
								// dismissal all reset it to -1.
								switch (clickConstant) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingAction = -1;
										pendingIndex = -1;
										return;
									}

									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio510724.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingAction
										);
										break;
									}

									default: {
										pendingAction = -1;
										pendingIndex = -1;
										return;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingAction = -1;
								pendingIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						action);
			}
		} else {
			switch (action) {
				case 1: {
					setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingAction = -1;
			pendingIndex = -1;
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the button value it receives.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm. An empty grantResults, as
	 * with an interrupted request, counts as denied. The pending pair is cleared on every path,
	 * including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingAction = -1;
		pendingIndex = -1;
	}

	/**
	 * OK opens the write-settings screen for this package with request code 50, and
	 * onActivityResult picks the flow up again; any other outcome clears the pending pair.
	 */
	private void requestSettingsPermission(int action, int index) {
		pendingAction = action;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int clickConstant) {
						switch (clickConstant) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingAction = -1;
								pendingIndex = -1;
								return;
							}

							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev794332.app951468"));
								startActivityForResult(intent, 50);
								break;
							}

							default: {
								pendingAction = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingAction = -1;
						pendingIndex = -1;
					}
				}
		);
	}

	/**
	 * Before API 23 there is no separate write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Clears the running task and pending item at once, then does the UI work in a Runnable posted
	 * to handler, which was created with the activity on the main thread. The Runnable closes the
	 * progress dialog, fills the trackInfo fields and opens dialog 2, which onPrepareDialog fills
	 * from them.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String separator = System.getProperty("line.separator");
					// ShoutcastInfo.empty() is compared by identity, as a marker object for
					// "no server info".
					if (info != null && info != ShoutcastInfo.empty()) {
						String listenersText;
						// The song title goes under the item title after two line separators, so
						// title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Any non-zero serverStatus counts as online; the other four lines come
						// from the listener and bitrate fields of the server info.
						String onlineText = getString(info.serverStatus != 0 ?
								com.mivorio.dev794332.app951468.R.string.metadata_status_online :
								com.mivorio.dev794332.app951468.R.string.metadata_status_offline);

						listenersText = getString(com.mivorio.dev794332.app951468.R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						String peakText = getString(com.mivorio.dev794332.app951468.R.string.metadata_peak_listeners,
								info.peakListeners);
						String maxListenersText = getString(com.mivorio.dev794332.app951468.R.string.metadata_max_listeners,
								info.maxListeners);
						String bitrateText = getString(com.mivorio.dev794332.app951468.R.string.metadata_bitrate,
								info.bitrate);
						trackInfoShoutcast = onlineText + separator + listenersText + separator + peakText + separator + maxListenersText + separator + bitrateText;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared so their sections hide; only title,
					// server info and description remain.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// The scroll resets to 0 for the new content, and showingTrackInfo true makes
					// onSaveInstanceState keep the dialog's position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * True when url is set and differs from lastBadHtml; onPrepareDialog starts an HTML fetch only
	 * when this holds. lastBadHtml is volatile, so a value written on another thread is seen here.
	 */
	private boolean hasNewTrackInfo(String url) {
		return (url != null && url.equals(lastBadHtml) == false);
	}

	/**
	 * Id 2 inflates the info view and keeps it in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; OK or cancel clears showingTrackInfo. Id 3 is an indeterminate progress
	 * dialog whose cancel stops the fetch and removes the dialog, so it is built anew next time.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		View v;
		ProgressDialog progress;
		switch (dialogId) {
			case 2:
				v = LayoutInflater.from(this).inflate(com.mivorio.dev794332.app951468.R.layout.audio_track_info, null);
				trackInfoView = v;
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true).setView(v).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(com.mivorio.dev794332.app951468.R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Called on each showDialog. For id 2, every section (artist, album, year, server info,
	 * description) shows its heading, divider and text when the value is non-empty, and hides all
	 * three otherwise. For id 3, it starts the fetch that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		final ScrollView scrollView;
		// Nothing is filled while showingTrackInfo is false.
		if (dialogId == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev794332.app951468.R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(com.mivorio.dev794332.app951468.R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView.findViewById(com.mivorio.dev794332.app951468.R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(com.mivorio.dev794332.app951468.R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev794332.app951468.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(com.mivorio.dev794332.app951468.R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(com.mivorio.dev794332.app951468.R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev794332.app951468.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(com.mivorio.dev794332.app951468.R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(com.mivorio.dev794332.app951468.R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev794332.app951468.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev794332.app951468.R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev794332.app951468.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev794332.app951468.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev794332.app951468.R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(com.mivorio.dev794332.app951468.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position once the layout is done
						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (dialogId == 3) {
			final AudioItem currentTrackInfoItem = trackInfoItem;
			if (currentTrackInfoItem != null) {
				// Live streams fetch server info over HTML unless their URI equals lastBadHtml; in
				// that case the dialog shows title and description only.
				if (currentTrackInfoItem.type.isLiveStream()) {
					if (hasNewTrackInfo(currentTrackInfoItem.uri)) {
						trackInfoItem = currentTrackInfoItem;
						HtmlFetchTask.MediaCallback streamListener = new Audio510724ShoutcastCallback(this, currentTrackInfoItem);
						HtmlFetchTask task = new HtmlFetchTask(streamListener);
						metadataTask = task;
						task.execute(currentTrackInfoItem.uri);
						return;
					}
					showTrackInfo(currentTrackInfoItem, ShoutcastInfo.empty());
					return;
				}
				trackInfoItem = currentTrackInfoItem;
				TrackInfoCallback metadataListener = new Audio510724TrackInfoLoadedCallback(this, currentTrackInfoItem);
				// Assets are opened by file descriptor under the playlist folder: folder "audio"
				// and URI "a.mp3" give "audio/a.mp3", while a null or empty folder uses "a.mp3"
				// alone. If opening fails, the task and item are cleared and an empty-info result
				// is posted.
				if (currentTrackInfoItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
					metadataTask = assetTask;
					// A dialog restored before the playlist has loaded leaves the task waiting.
					// refreshList shows the dialog again once the playlist is there.
					if (playlist == null) {
						return;
					}
					try {
						String audioFile = currentTrackInfoItem.uri;
						String audioFolder = playlist.folder;
						String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + audioFile : audioFile;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						metadataTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio510724EmptyTrackInfoRunnable(this, currentTrackInfoItem));
						}
						return;
					}
				}
				// Any other item is read by FileMetadataTask from its URI.
				FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
				metadataTask = fileTask;
				fileTask.execute(currentTrackInfoItem.uri);
				return;
			}
			// With no item to fetch, the progress dialog is dismissed and a toast says so.
			if (handler != null) {
				handler.post(new Audio510724TrackInfoFailedRunnable(this));
			}
		}
	}

	/**
	 * Request code 50 comes back from the write-settings screen. Its result code is not used; the
	 * permission is checked again, and if it is now granted and an action is pending, the flow
	 * moves on to the storage step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingAction != -1 && pendingIndex != -1) {
					requestStoragePermission(pendingAction, pendingIndex);
				}
			} else {
				pendingAction = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Counts a device as a phone when it has no TelephonyManager or reports any phone type but
	 * PHONE_TYPE_NONE.
	 */
	private boolean isPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager == null ||
				manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * The checks run in this order, each failure ending in a toast: external storage mounted, a
	 * playlist present, a valid index, not a live stream, and for ringtones a phone. Only then is
	 * SetRingtoneService started with the item, the folder and the type.
	 */
	private void setRingtoneFromTrack(int trackIndex, int type) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(com.mivorio.dev794332.app951468.R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
		else if (playlist == null) {
			Toast.makeText(this, com.mivorio.dev794332.app951468.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			AudioItem selectedItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				selectedItem = playlist.getItem(trackIndex);
			}
			if (selectedItem == null) {
				Toast.makeText(this, com.mivorio.dev794332.app951468.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else if (selectedItem.type.isLiveStream()) {
				Toast.makeText(this, getString(com.mivorio.dev794332.app951468.R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			}
			else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, com.mivorio.dev794332.app951468.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
			else {
				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_ITEM", selectedItem);
				setRingtoneIntent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtoneIntent);
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used by the ringtone flow are valid; any other throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		String title;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				title = getString(com.mivorio.dev794332.app951468.R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				title = getString(com.mivorio.dev794332.app951468.R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				title = getString(com.mivorio.dev794332.app951468.R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return title;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and is treated
	 * as not mounted.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The title is followed by the details that exist, comma-separated in parentheses. Title
	 * "Song", artist "A" and album "B" give "Song (A, B)". With no title the URI alone is used.
	 * A non-empty result is wrapped in the listening_to string. An empty one stays empty, so the
	 * callers fall back to the app name.
	 */
	private String buildShareText(AudioItem item) {
		String message = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				message = itemTitle;
				String artist;
				String album;
				String year;
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				artist = item.artist;
				album = item.album;
				year = item.year;
				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);
				// Details are joined in artist, album, year order with ", ", using only those
				// present, so album "B" and year "Y" alone give "Song (B, Y)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = message + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							details = details + album;
							if (hasYear) {
								details = details + ", " + year;
							}
						}
						else {
							if (hasYear) {
								details = details + year;
							}
						}
					}
					details = details + ")";
					message = details;
				}
				// Remote items also get their URI after a space, so "Song (A, B)" becomes that
				// text, a space and the URI before listening_to wraps it.
				if (item.isRemote()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					message = item.uri;
				}
			}
		}
		return message.length() > 0 ? getString(com.mivorio.dev794332.app951468.R.string.listening_to, message) : message;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int buttonId = v.getId();
		// Play sends this list to the service and plays the list's current index, or 0 without a
		// list, from the start.
		if (buttonId == com.mivorio.dev794332.app951468.R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (buttonId == com.mivorio.dev794332.app951468.R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (buttonId == com.mivorio.dev794332.app951468.R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (buttonId == com.mivorio.dev794332.app951468.R.id.prev) {
			// When the service plays this list, it moves to the previous track. Otherwise only the
			// local current index moves and the rows are redrawn, without starting playback; next
			// works the same way.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, com.mivorio.dev794332.app951468.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (buttonId == com.mivorio.dev794332.app951468.R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, com.mivorio.dev794332.app951468.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (buttonId == com.mivorio.dev794332.app951468.R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			Playlist.ShuffleMode prevMode = getShuffleMode();
			if (prevMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev794332.app951468.R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev794332.app951468.R.string.audio_shuffle_is_off));
			}
		}
		else if (buttonId == com.mivorio.dev794332.app951468.R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev794332.app951468.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev794332.app951468.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev794332.app951468.R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * With no refresh item yet, the request is only recorded, and onCreateOptionsMenu starts the
	 * spinner when it builds the item. The flag is saved with the instance state, so the request
	 * survives recreation.
	 */
	private void startRefreshAnim() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh item and drops any recorded request.
	 */
	private void stopRefreshAnim() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call, since onStop clears it. The bar is live only while
	 * the service plays this list: once prepared, its maximum is the track duration, the time
	 * texts are filled (-1 shows "0:00") and positionUpdater runs every second while playing.
	 * Otherwise the controls reset to the no-track state.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(com.mivorio.dev794332.app951468.R.id.seekbar);
		if (seekBar != null) {
			boolean enabled = false;
			if (audioService != null && isPlayingThisPlaylist()) {
				enabled = true;
			}
			if (enabled) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The status text is replaced from the service only when the title view was
					// dropped, nothing is stored, or the no_track placeholder is showing, so an
					// error message stays in place.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}
					int current = audioService.getCurrentPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormat.format(current));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormat.format(total));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only changes made by the user seek, and only while this list is the one playing;
				// the time text follows the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (!fromUser) {
							return;
						}
						if (audioService == null) {
							return;
						}
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Pause shows while playing, play otherwise.
				setPlayButtonVisible(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonVisible(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setStatusText(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The file name and age limit go to the manager. The receiver handles PLAYLIST_LOADED by
	 * installing the list and PLAYLIST_NOT_LOADED by starting expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev794332.app951468.Audio510724.PlaylistManager.action.LOAD", null, this,
				Audio510724_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audio510724_playlist.json");
		intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the list to save is handed to the manager through
	 * its static current playlist before the service starts.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev794332.app951468.Audio510724.PlaylistManager.action.SAVE", null, this,
				Audio510724_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audio510724_playlist.json");
		Audio510724_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows pause and hides play only when isPlaying is true and the service plays this list; in
	 * every other case play shows and pause hides, so exactly one of them is visible once both are
	 * found.
	 */
	private void setPlayButtonVisible(boolean isPlaying) {
		boolean visible = false;
		if (isPlaying && isPlayingThisPlaylist()) {
			visible = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev794332.app951468.R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev794332.app951468.R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Turning shuffle on only recolours the icon with themeColor; turning it off also resets the
	 * drawable and uses the inactive tintColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev794332.app951468.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev794332.app951468.R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain one, both in themeColor; OFF
	 * uses the plain icon in tintColor. In the ALL_TRACKS case the second setColorFilter replaces
	 * the first.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(com.mivorio.dev794332.app951468.R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev794332.app951468.R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev794332.app951468.R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev794332.app951468.R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is kept and its text replaced, so quick repeated taps update the message on screen
	 * instead of queueing several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.mivorio.dev794332.app951468.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.mivorio.dev794332.app951468.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText keeps the shown text so it can be saved and compared with the no_track
	 * placeholder elsewhere.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(com.mivorio.dev794332.app951468.R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Stops the blinker and makes the time visible again, since a blink may have left it
	 * INVISIBLE; with no time view found, nothing happens.
	 */
	private void stopTimeBlink() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * False without a bound cache service or a file name; otherwise checks that the file at the
	 * cache path exists.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Resets the bar to 0, looking it up first if onStop cleared it, and sets the current time to
	 * "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.mivorio.dev794332.app951468.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void blinkPausedTime() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Hands list to the service and copies the service's player state onto the list. If the
	 * service already holds a list that does not match the activity's playlist, the hand-over goes
	 * ahead only when that list is the same as list, and the current track is carried over. The
	 * service's index is used when it still points at the service's current item; otherwise that
	 * item's position in list is found by item and then by URI. If there is no current item or no
	 * valid index, list keeps its own index.
	 */
	private void setCurrentPlaylist(Playlist list) {
		if (audioService != null && list != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(list)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = list.indexOf(current);
							if (index == -1) {
								index = list.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				list.playerState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.resumePosition = 0;
		}
	}

	// region *** BroadcastReceiver Classes ***

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Nothing is updated unless the service is playing this list, so broadcasts about another
		 * list do not change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String trackTitle;
			String message;

			if (isPlayingThisPlaylist() == false) {
				return;
			}

			if ("com.mivorio.dev794332.app951468.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState; an unknown name makes valueOf throw
				// IllegalArgumentException and a missing one a NullPointerException.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows pause (when this list plays) and zeroes the time. Stopped
					// resets the bar and blanks the status unless it shows no_track. Playing
					// refreshes everything from the service. Paused shows play and starts the time
					// blinking.
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						setPlayButtonVisible(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						setPlayButtonVisible(false);
						stopTimeBlink();
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setStatusText("");
						}
						break;
					case Playing:
						updateSeekBar();
						setPlayButtonVisible(true);
						stopTimeBlink();
						break;
					case Paused:
						setPlayButtonVisible(false);
						blinkPausedTime();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so each rebinds with the service's new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev794332.app951468.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev794332.app951468.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev794332.app951468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows the no_track placeholder. A real text that arrives while the
				// service is stopped is blanked if the status shows anything but no_track, and is
				// shown if the status is no_track; for example, status "Old" becomes empty.
				trackTitle = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.NOW_PLAYING_TEXT");
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							trackTitle = "";
						}
					}
				}
				setStatusText(trackTitle);
			}
			else if ("com.mivorio.dev794332.app951468.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev794332.app951468.broadcast.ERROR".equals(action)) {
				// A missing message leaves the status line as it was.
				message = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if (!"com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev794332.app951468.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's static current playlist, first overwriting
	 * its modes with the stored ones, then hand it to the service and redraw the list and icons.
	 * isSameList is worked out before the list is replaced, and it is false whenever there is no
	 * service, so the calls guarded by it never meet a null audioService.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			boolean isSameList = true;
			if ("com.mivorio.dev794332.app951468.Audio510724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist))) {
					isSameList = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio510724_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					setCurrentPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is sent back to be saved right away, now with the stored modes
					// set on it.
					savePlaylistFile();

					if (isSameList) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					// The controls refresh after the hand-over, and a paused track of this list
					// blinks again.
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						blinkPausedTime();
					}
				}
			}
			else if ("com.mivorio.dev794332.app951468.Audio510724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A file that could not be loaded is rebuilt by expanding from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev794332.app951468.Audio510724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist))) {
					isSameList = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio510724_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					setCurrentPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isSameList) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner stops even when no list came back.
				stopRefreshAnim();
			}
			else if ("com.mivorio.dev794332.app951468.Audio510724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			}
			else if ("com.mivorio.dev794332.app951468.Audio510724.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus, or valueOf throws; only an
				// expanding error needs action, stopping the spinner the refresh started.
				String status = data.getStringExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus code = PlaylistStatus.valueOf(status);
					switch (code) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnim();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// endregion *** BroadcastReceiver Classes ***

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Applies the current flag and then flips it, so ticks alternate: starting from false,
			// the first tick hides the time and the next shows it.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every second only while the service is playing and the seek bar is known,
	 * so it stops by itself on pause or once onStop clears seekBar.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int current = audioService.getCurrentPosition();
				if (current != -1) {
					seekBar.setProgress(current);
					setCurrentTimeText(TimeFormat.format(current));
				}
				else {
					seekBar.setProgress(current);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	// region *** Service Helper Classes ***

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// On connect, the controls refresh, a paused track of this list starts blinking, and the
		// lists are reconciled. An empty service gets this list, while a service already holding
		// the same list lends its instance to the activity and adapter, so both then share one
		// Playlist object. A pending autoplay or start-from-first request runs after that.
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					blinkPausedTime();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSameAs(servicePlaylist)) {
						// Same list as what we have here.
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startFromFirst = false;
				}
				else if (startFromFirst) {
					playTrackAt(0);
					startFromFirst = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On connect, the cache service merges "audio_cache.dat" and is then pointed at
		// "Audio510724_cache.dat"; a disconnect drops the pending loader.
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCurrentFile("Audio510724_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	// endregion *** Service Helper Classes ***

	// region *** Local Types ***

	final class CacheSyncTask extends AsyncTask {
		/**
		 * activity must be set before execute, as every step goes through it. The background pass
		 * brings each track's cache entry in line with the files on disk, the cache settings and
		 * the service's playback. onPostExecute redraws the list only when something changed and
		 * the task was not cancelled.
		 */
		Audio510724 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean res = (Boolean) result;
			if (isCancelled() == false && res && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean didChange = false;
			// Nothing is checked without both a playlist and a bound cache service, and the loops
			// stop early once the task is cancelled.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean allowCache = CacheSettings.isCachingEnabled();
				boolean allowAutoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean trackMatchesService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, a placeholder item stands in, and
					// isPlaybackTrack is only acted on together with trackMatchesService.
					AudioItem playbackItem = trackMatchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem == null) {
							continue;
						}
						String trackUri = trackItem.uri;
						boolean isPlaybackTrack = trackItem.isSameAs(playbackItem);
						if (activity.cacheService.containsItem(trackUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(trackUri);
							// A downloaded flag is cleared when caching is off or its file is
							// gone. An entry in state DOWNLOADED without the flag gets the flag
							// back if its file exists, or falls back to NONE otherwise.
							if (cacheItem.downloaded) {
								if (!(allowCache && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setDownloaded(trackUri, false);
									didChange = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(trackUri, true);
								}
								else {
									activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
								}
								didChange = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// A QUEUED entry is queued for real when auto-download is on and the
							// track may be downloaded. A PLAYING or STREAMING entry that is not
							// the service's current track becomes STOPPED.
							if (allowAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
									activity.cacheService.enqueueDownload(trackItem.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!trackMatchesService || !isPlaybackTrack)) {
								activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
								didChange = true;
							}
						}
						// The service's current track is marked STREAMING or PLAYING while
						// playing, and PAUSED while paused.
						if (trackMatchesService && isPlaybackTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
								}
								didChange = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
								didChange = true;
							}
						}
					}
				}
				else {
					// Without a service, only the downloaded flags are reconciled, by the same
					// rules as above.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem == null) {
							continue;
						}
						String trackUri = trackItem.uri;
						if (activity.cacheService.containsItem(trackUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(trackUri);
							if (cacheItem.downloaded) {
								if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setDownloaded(trackUri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(trackUri, true);
								}
								else {
									activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
								}
							}
							didChange = true;
						}
					}
				}
			}

			return didChange;
		}

		@Override
		protected final void onCancelled() {
		}
	}

	// endregion *** Local Types ***

	int brandId = -1;
	/**
	 * True when the track types call for expansion through the manager; restored from the bundle
	 * and read by onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private boolean startFromFirst;
	/**
	 * 1, 2 or 3 for ringtone, notification or alarm, plus the track index, kept across the
	 * permission dialogs and the settings screen; -1 when nothing is pending.
	 */
	private int pendingAction = -1;
	private int pendingIndex = -1;
	private StreamType streamMode = StreamType.STREAM;
	/**
	 * These flags gate the context menu entries and their handlers; the share menu flag gates the
	 * share item in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Used until applyThemeColors resolves the theme or a swatch.
	 */
	private int themeColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private int displayRotation = -1;
	private boolean configChanging;
	/**
	 * Track index to start once both the list and the service are ready; -1 when there is none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * serviceBound follows onServiceConnected and onServiceDisconnected, while bindRequested marks
	 * a bindService call not yet undone by onStop.
	 */
	private boolean serviceBound = false;

	private boolean cacheBound;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Shared with the service once onServiceConnected finds both hold the same list; replaced by
	 * the manager's current playlist on LOADED and EXPANDED.
	 */
	private Playlist playlist;
	private PendingTask cacheLoader;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean bindRequested = false;
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text given to setStatusText, saved with the instance state.
	 */
	private String statusText;
	private TextView titleView;

	/**
	 * Null whenever the menu has no refresh item or has not been built yet.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean refreshPending;
	private CacheSyncTask cacheTask;

	/**
	 * The trackInfo state for dialog 2 is filled by showTrackInfo and saved and restored with the
	 * instance state.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Non-null from a track-info request until its result is shown or the fetch is cancelled.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * The running track-info task, cancelled in onDestroy and when the progress dialog is
	 * cancelled.
	 */
	MetadataTask metadataTask;
	/**
	 * URI for which onPrepareDialog skips the HTML server-info fetch; saved with the instance
	 * state.
	 */
	volatile String lastBadHtml;

	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so the Runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();

	// region *** Analytics ***

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// endregion *** Analytics ***

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
