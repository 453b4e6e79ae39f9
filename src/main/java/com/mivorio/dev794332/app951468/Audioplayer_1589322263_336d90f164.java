/*
 * Runs a music player screen that lists a playlist in a RecyclerView and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents. The playlist is either
 * built at once from resource arrays or, when those arrays describe an expandable list, loaded
 * from or expanded into a JSON file by the playlist manager service, whose local broadcasts swap
 * in the new list and hand it to the audio service. Playback reaches the screen through local
 * broadcasts and a one-second progress runnable, which keep the seek bar, time labels, title line
 * and play/pause buttons current. Row context menus set a track as ringtone, notification or alarm
 * sound once the write-settings and storage permissions are granted, share it, manage its cache
 * entry, or fetch track details for an info dialog. Receivers and the service binding are set up
 * in onStart and released in onStop, while shuffle and repeat modes persist in a private
 * preferences file.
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
import android.content.res.AssetFileDescriptor;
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

public class Audioplayer_1589322263_336d90f164 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them. DialogInfo
     * shows the gathered track details, and DialogFetchingTrackInfo is the progress dialog shown
     * while those details are read.
     */
    private static final int DialogInfo = 2;
    private static final int DialogFetchingTrackInfo = 3;
    /**
     * Intent extra naming a row to start playing once both the playlist and the service are ready;
     * onCreate reads it with -1 meaning no row.
     */
    private static final String AutoPlayTrackIndex = "AutoPlayTrack";
    /**
     * Preferences file holding the shuffle and repeat modes; list position and player state go to
     * the activity's own getPreferences file instead.
     */
    private static final String PlayerPrefFileName = "com.mivorio.dev794332.app951468.AudioActivity";
    private static final String PlaylistPrefName = "PLAYLIST_MODE";
    private static final String RepeatPrefName = "REPEAT_MODE";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the info dialog, a
     * pending fetch, the title line and the refresh flags survive recreation.
     */
    private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
    private static final String LastBadHtmlKey = "LastBad7Html";
    private static final String FetchingTrackInfoKey = "GettingTrackInfo";
    private static final String StartRefreshPending = "StartProgressWhenActionReady";
    private static final String NeedRefreshAction = "NeedRefreshAction";
    private static final String PlaylistIsExpandableKey = "PlaylistIsExpandable";
    private static final String TrackInfoTitleKey = "TrackInfoTitle";
    private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
    private static final String TrackInfoArtistKey = "TrackInfoArtist";
    private static final String TrackInfoYearKey = "TrackInfoYear";
    private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
    private static final String TrackInfoScrollYKey = "TrackInfoScrollY";
    private static final String StatusTextKey = "StatusText";
    private static boolean flagEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589322263_336d90f164_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int toolbarColor;
    /**
     * A swatch color of -1 leaves the control bar background as it was, but the icon color is
     * applied either way. When swatchBodyTextColor is itself -1, applyColors falls back to the
     * toolbar theme's primary text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchBodyTextColor);
    }

    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getAnalyticsEvent() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Registered in onStart and set back to null in onStop, so the null check in onStart registers
     * it once per visible period.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Resource id of the app name, looked up once in onCreate and used to build share text when no
     * track is known; -1 means it has not been looked up yet.
     */
    int brandId = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before onStart, which registers all three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1589322263_336d90f164_activity_title);
        // The control bar is a ViewStub; setting NO_ID as inflated id keeps the inflated layout's
        // own id, so the findViewById calls below find play, pause and the other controls inside
        // it. If inflation yields nothing, the stub is hidden.
        ViewStub musicControl = (ViewStub) findViewById(R.id.music_controls);
        if (musicControl != null) {
            musicControl.setLayoutResource(R.layout.music_controls);
            musicControl.setInflatedId(View.NO_ID);
            View inflatedChild = musicControl.inflate();
            if (inflatedChild == null) musicControl.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change; they are looked up only while still null.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // Prev, next, shuffle and repeat all route to onClick, which tells them apart by view id;
        // a missing button is simply skipped.
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);

        // The layout must contain the recycler, since playlistView is used without a null check
        // here and in several later methods.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        // The same layoutManager is read by savePlayerState and restoreListPosition to store and
        // restore the first fully visible row.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (brandId == -1) brandId = AppUtils.getAppNameId(this);
        boolean trackInfoPending = false;
        // Restores the dialog and refresh flags written by onSaveInstanceState. trackInfoPending
        // becomes true only when a track info fetch was still pending when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);
            lastHtml = savedInstanceState.getString(LastBadHtmlKey);
            pendingItem = savedInstanceState.getParcelable(FetchingTrackInfoKey);
            trackInfoPending = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);
            statusText = savedInstanceState.getString(StatusTextKey);
            // setTrackTitleText also writes statusText back, so the restored title shows at once
            // and later checks against no_track see the same value.
            if (statusText != null) setTrackTitleText(statusText);
            startRefreshPending = savedInstanceState.getBoolean(StartRefreshPending);
            needRefresh = savedInstanceState.getBoolean(NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack stays -1 when the launching intent has no such extra;
            // refreshPlaylistView or onServiceConnected consumes it and resets it to -1.
            autoPlayTrack = intent.getIntExtra(AutoPlayTrackIndex, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation; refreshPlaylistView and onServiceConnected play row 0 only
        // while this flag is true.
        autoPlayPending = false;

        // When the playlist manager is idle the list is set up here; otherwise a load or expansion
        // already running delivers the playlist later through PlaylistManagerReceiver.
        if (!Audioplayer_1589322263_336d90f164_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589322263_336d90f164_track_types, R.array.Audioplayer_1589322263_336d90f164_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh item in the options menu, which only expandable
                // playlists offer.
                needRefresh = true;
                // Load the saved playlist, refreshing it when it is older than a day
                loadPlaylistFromFile(showingTrackInfo || trackInfoPending ? 0L : 86400000L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays,
                // given the saved shuffle and repeat modes, and shown at once with no manager
                // round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key is used by expandPlaylist, so both paths describe one playlist.
                expander.key = "Audioplayer_1589322263_336d90f164/playlist_7";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audioplayer_1589322263_336d90f164_track_files,
                        R.array.Audioplayer_1589322263_336d90f164_track_titles,
                        R.array.Audioplayer_1589322263_336d90f164_track_descriptions,
                        R.array.Audioplayer_1589322263_336d90f164_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                // The owner class name is later sent as the PLAYLIST_ID extra when a row is
                // downloaded for playback.
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the restored playlistExpandable flag is kept; only a fresh start
            // recomputes it while the manager is busy.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589322263_336d90f164_track_types, R.array.Audioplayer_1589322263_336d90f164_track_files);
            // If the menu does not exist yet, startRefreshSpinner only records
            // startRefreshPending, and onCreateOptionsMenu starts the spinner later.
            if (Audioplayer_1589322263_336d90f164_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wmgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wmgr.getDefaultDisplay();
        // rotation starts at -1 and keeps that value if no default display is available.
        if (display != null) rotation = display.getRotation();

        // -1 makes applyColors take its colors from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start so a changed stream-type preference takes effect on return to the
        // screen.
        streamType = PodcastPreferences.getStreamType(this);
        // serviceBinding blocks a second bindService while the first connection is still pending;
        // onServiceConnected sets serviceBound, and onStop clears both.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev794332.app951468.audio.action.START", null, this,
                    AudioService.class);
            // The same PLAYER_TYPE value of 0 is sent with every start and play intent from this
            // screen.
            startIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null, and onStop unregisters and nulls
        // it, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            // All three filters use local broadcasts through LocalBroadcastManager, so only
            // broadcasts from inside this app reach these receivers.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951468.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951468.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951468.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951468.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951468.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app951468.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager results arrive here; the action names carry this screen's own prefix,
        // so results for other screens' playlists are not matched.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951468.Audioplayer_1589322263_336d90f164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app951468.Audioplayer_1589322263_336d90f164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app951468.Audioplayer_1589322263_336d90f164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app951468.Audioplayer_1589322263_336d90f164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app951468.Audioplayer_1589322263_336d90f164.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the binding completes and draws from whatever audioService holds, which is
        // null on the first start; onServiceConnected redraws once the service is there.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audioplayer_1589322263_336d90f164_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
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
        savePlayerState();
        // retainingConfig goes back to false on each pause; only
        // onRetainCustomNonConfigurationInstance sets it to true.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding; an expansion started
        // by expandPlaylist asks the manager to save afterwards.
        if (playlistExpandable && !Audioplayer_1589322263_336d90f164_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // cancel(true) may interrupt the background thread of CacheSyncTask, and its loops
            // also stop at the next isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding still connecting, or left after the service disconnected, is released too,
        // so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // A binding still connecting, or one left after onServiceDisconnected, is also unbound
            // here.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views makes setTrackTitleText and the receivers look them up again after
        // the next start; progressRunnable stops rescheduling once progressBar is null.
        trackTitleView = null;
        progressBar = null;
        // Also clears startRefreshPending, so a spinner requested before the menu existed is not
        // started after the screen returns.
        stopRefreshSpinner();
    }

    /**
     * The binding itself was released in onStop. Here only the fetch task, the blink timer and
     * the remaining references are dropped.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        if (blinkTimer != null) blinkTimer.stop();
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Both colors start as 0xdfffffff, white with an alpha of 0xdf (223 of 255), until applyColors
     * replaces them.
     */
    private int inactiveIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;
    /**
     * With -1, the active color comes from the toolbar theme's primary text color, or stays
     * unchanged when no toolbar theme attribute is set. The inactive color starts equal to it and
     * is dimmed through ThemeUtils.getInactiveColor when a toolbar theme exists. Play, pause,
     * prev, next and the three text labels take the active color; shuffle and repeat take the
     * inactive one until updateShuffleIcon and updateRepeatIcon recolor them.
     */
    private void applyColors(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            activeIconColor = iconColor;
        }
        inactiveIconColor = activeIconColor;
        int inactiveTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (inactiveTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, inactiveTheme), activeIconColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(activeIconColor);
        title = (TextView) findViewById(R.id.time_current);
        if (title != null) title.setTextColor(activeIconColor);
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.next);
        if (img != null) img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        title = (TextView) findViewById(R.id.time_total);
        if (title != null) title.setTextColor(activeIconColor);
    }

    private SharedPreferences getPlayerPreferences() {
        // MODE_PRIVATE keeps the file readable only by this app; every read and write of the two
        // mode keys goes through this method.
        return  this.getSharedPreferences(PlayerPrefFileName, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and commits the
     * name to preferences, so getRepeatMode returns it on the next call. commit writes
     * synchronously on the calling thread. A null or empty msg shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(RepeatPrefName, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToastMessage(msg);
    }

    /**
     * The local playlist is reshuffled each time SHUFFLE is chosen. The service's list is
     * reshuffled only when there is no local playlist or hasSameOrder reports a different order,
     * so when both fields hold the same list, as after onServiceConnected adopts the service's
     * list, it is shuffled once. SEQUENTIAL only changes the mode field on both lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode plMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = plMode;
            if (plMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = plMode;
            if (plMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcList.hasSameOrder(playlist)) {
                    svcList.shuffle();
                }
            }
        }
        updateShuffleIcon(plMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PlaylistPrefName, plMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToastMessage(msg);
    }

    /**
     * getSavedRepeatMode returns null only when the preferences object is null, so the fallbacks
     * (playlist, then service, then OFF) apply only then. Otherwise the stored value, or its OFF
     * default, wins over the playlist's own mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    /**
     * Same order as getRepeatMode: the stored value or its SEQUENTIAL default, and the playlist
     * and service only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * A missing key yields OFF. valueOf throws IllegalArgumentException if the stored string names
     * no RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode plMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String saved = prefs.getString(RepeatPrefName, Playlist.RepeatMode.OFF.name());
            plMode = Playlist.RepeatMode.valueOf(saved);
        }
        return plMode;
    }
    /**
     * A missing key yields SEQUENTIAL; a stored string naming no ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode plMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String saved = prefs.getString(PlaylistPrefName, Playlist.ShuffleMode.SEQUENTIAL.name());
            plMode = Playlist.ShuffleMode.valueOf(saved);
        }
        return plMode;
    }
    /**
     * Scrolls to the row stored by savePlayerState under listIndex in the activity's own
     * preferences, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex",0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisible);
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is wholly visible, as
     * with an empty list, and 0 is stored then. Example: rows 3 to 9 fully visible stores 3.
     * Nothing is written while layoutManager is null, and playerState and currentTrack are written
     * only when a playlist exists.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Text and scroll offset of the info dialog, kept in fields so onPrepareDialog can redraw them
     * and onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched: set before DialogFetchingTrackInfo is shown, cleared
     * when the result is shown or the fetch is cancelled. A non-null pendingItem with a null
     * pendingTask means the fetch has not started yet.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * Uri of the last live stream whose page fetch failed with code -1 or -3. It is written from
     * the fetch callback, and onPrepareDialog skips fetching again for that same uri.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays describe a list the playlist manager must load or expand; it
     * decides whether onRestart, onStop and onCreate talk to the manager at all.
     */
    private boolean playlistExpandable;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshPending) startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make sure the shuffle menu reflects the playlist state
        MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
        if (groupItem != null) {
            SubMenu subMenu = groupItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item; the submenu items are
                // checked from saved preferences, not from the service.
                MenuItem shuffleItem =  subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        // Make sure the repeat menu reflects the playlist state
        groupItem = menu.findItem(R.id.repeat_mode);
        if (groupItem != null) {
            SubMenu subMenu = groupItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // An unknown mode falls through to the same item as OFF.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.share:
                // The share text comes from the service when it has a track. A now-playing text
                // equal to the no-track string is skipped, and the uri is appended only for items
                // with a URL worth sharing. Without a service track, the local current item is used.
                // If nothing was found, the text names the app instead.
                StringBuilder sb = new StringBuilder();
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        sb.append(getString(R.string.listening_to, trackTitle));
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (sb.length() > 0) sb.append(" ");
                        sb.append(currentItem.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sb.append(getListeningText(playlist.getCurrentItem()));
                }
                // Example: with no service track and no current local row, the text is
                // listening_to filled with the app name looked up through brandId.
                String listening = sb.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, brandId)) : sb.toString();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Storing the list position first lets restoreListPosition return to the same row
                // when the expanded playlist arrives.
                savePlayerState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // The stop action and service class come from the bound service, so nothing is
                // sent before it connects; the item still counts as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping state; onPause resets the flag on the next
        // pause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable(FetchingTrackInfoKey, pendingItem);
        outState.putString(LastBadHtmlKey, lastHtml);
        outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitleKey, trackInfoTitle);
        outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        outState.putString(TrackInfoArtistKey, trackInfoArtist);
        outState.putString(TrackInfoYearKey, trackInfoYear);
        outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionKey, trackInfoDescription);
        outState.putBoolean(StartRefreshPending, startRefreshPending);
        outState.putBoolean(NeedRefreshAction, needRefresh);
        outState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);
        outState.putString(StatusTextKey, statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gives the manager service a playlist built from a bare expander with the same key, modes and
     * owner as onCreate's, then sends the four resource array ids and the file name so the service
     * can expand the tracks and save the result. The outcome arrives as PLAYLIST_EXPANDED or ERROR
     * in PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent(
                "com.mivorio.dev794332.app951468.Audioplayer_1589322263_336d90f164.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1589322263_336d90f164_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1589322263_336d90f164/playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1589322263_336d90f164_PlaylistManager.setLoadedPlaylist(expander.build());
        refreshIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1589322263_336d90f164_track_files);
        refreshIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1589322263_336d90f164_track_titles);
        refreshIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589322263_336d90f164_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1589322263_336d90f164_track_types);
        refreshIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audioplayer_1589322263_336d90f164_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        startRefreshSpinner();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, so the RecyclerView
     * keeps one adapter across reloads.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1589322263_336d90f164));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a paused session of this same list is left alone. Example: autoPlayTrack 2 with a
        // stopped service calls playTrack(2). The request is consumed either way; while the
        // service is unbound, onServiceConnected handles it instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // We have an intent to auto-play a track
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((playlist != null && audioService.isStopped()) ||
                        ((playlist != null && audioService.isPaused() && !isSamePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((playlist != null && audioService.isStopped()) ||
                        ((playlist != null && audioService.isPaused() && !isSamePlaylist))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(final int pos) {
        if (pos < 0) return;
        playTrack(pos);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor first. If the adapter has an item at pos and the service is bound,
     * the service gets the playlist with resume position 0 and auto-play off, and the play action
     * is sent with TRACK_INDEX. trackTitleView is nulled so the next title update looks it up
     * again. Without a binding the play intent is also bound and the method returns;
     * onServiceConnected redraws the controls then.
     */
    private void playTrack(int pos) {
        if (playlist != null) playlist.setCurrentIndex(pos);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(pos) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", pos);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1://Menu:Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, pos);
                    } else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;
            case 2://Menu:Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, pos);
                    } else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;
            case 3://Menu:Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, pos);
                    } else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;
            case 4://Menu:Share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(pos);
                        if (theItem != null) {
                            String listening = getListeningText(theItem);
                            if (listening.length() == 0) listening = getString(R.string.listening_to, AppUtils.getAppName(this, brandId));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) startActivity(sendIntent);
                }
                break;
            case 6://Menu:TrackInfo
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(pos);
                    if (theItem != null) {
                        // onPrepareDialog for the progress dialog starts the fetch for
                        // pendingItem.
                        pendingItem = theItem;
                        showDialog(DialogFetchingTrackInfo);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(pos);
                    // Only downloadable, non-live items are downloaded; for others this case does
                    // nothing and still reports the item handled.
                    if (theItem != null && theItem.isDownloadable() && !theItem.type.isLiveStream()) {
                        // Download the track first; the pending intent starts playback once it is cached
                        int requestId = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String title = theItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev794332.app951468.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_ID", playlistCopy.ownerClassName);
                        }
                        playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1589322263_336d90f164_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev794332.app951468.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audioplayer_1589322263_336d90f164_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1589322263_336d90f164_playlist.json");
                        playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY true and the pending play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(theItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", theItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(pos);
                    // Queues a download without auto-play, through the bound cache service or a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (theItem != null && theItem.isDownloadable() && !theItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(theItem.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", theItem.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing is cancelled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem theItem = playlist.getItem(pos);
                    if (theItem != null) {
                        audioCacheService.cancelDownload(theItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(pos);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(pos);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; for any other row nothing is sent.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(pos)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(pos)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            case 18:
                // Resets a row's stored progress to 0. For the current track of the service's list
                // the player also seeks to 0; for other rows only the cache entry changes, and
                // only when the cache service is bound. The rows are redrawn only if something
                // changed.
                boolean updated = false;
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(pos)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                            updated = true;
                        }
                    }
                }
                if (updated) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(pos);
                    if (playlistItem != null) {
                        // Deletes the cached file through the bound cache service, or sends a
                        // DELETE intent for the row's uri when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(playlistItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", playlistItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * -1 means no pending request. These fields live only in memory and are not written to the
     * saved instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Stores the request code and row because the answer arrives later, in
     * onRequestPermissionsResult or a dialog callback. The codes match the context menu groups:
     * 1 is ringtone, 2 is notification and 3 is alarm.
     */
    private void setSoundWithPermission(int requestCode, int pos) {
        pendingRequestCode = requestCode;
        pendingItemIndex = pos;
        // WRITE_EXTERNAL_STORAGE must be granted before setAsSound runs. When a rationale is due a
        // confirm dialog comes first, and OK then asks the system; pendingRequestCode doubles as
        // the request code, so onRequestPermissionsResult knows which sound type was meant.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Check Should Show Request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show permission request
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1589322263_336d90f164.this, new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            }
        } else {
            // Already have permission, let's set the ringtone
            int type;
            // pendingItemIndex was just set to pos, so the chosen row is used. An unknown code
            // sets nothing, and in every case the pending fields are cleared afterwards.
            switch (requestCode) {
                case 1://Menu:Ringtone
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingItemIndex, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingItemIndex, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingItemIndex, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); dismissing with back or an outside touch goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1://Menu:Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult checks the grant again when the user returns and continues through
     * setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int pos) {
        pendingRequestCode = requestCode;
        pendingItemIndex = pos;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev794332.app951468"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }
    private boolean canWriteSettings() {
        boolean result = true;
        // Writing system settings needs an explicit grant on Android M and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called from fetch callbacks, so the dialog work is posted to the UI handler. A null result,
     * or the shared empty instance compared by reference, shows only the item's title; otherwise
     * the song title follows after a blank line, e.g. "Radio" and "Tune" give "Radio", two line
     * separators, then "Tune". Artist, album and year are cleared because stream metadata has
     * none.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo metadata) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogFetchingTrackInfo);
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder msgBuilder = new StringBuilder()
                                .append(getString(
                                        metadata.serverStatus != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline))
                                .append(eol)
                                .append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = msgBuilder.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogInfo);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastHtml; null never counts as new. Example:
     * lastHtml "a" and uri "b" give true, uri "a" gives false.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; it is null
     * until the info dialog has been created once.
     */
    private View trackInfoView;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DialogInfo: {
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info,
                                null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DialogFetchingTrackInfo: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch only while a task is
                        // running. With no task, the dialog is simply cancelled, and a fetch still
                        // waiting for the playlist is dropped.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DialogFetchingTrackInfo);
                        } else {
                            pendingItem = null;
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DialogInfo: {
                // If no info is meant to be showing, or the view is missing, the dialog keeps its
                // previous content.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are visible only when its string is
                // non-empty and GONE otherwise. Example: a local track without tags shows just the
                // title and description sections.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // This section holds the stream-status text built in showTrackInfoDialog; it is
                // empty for local tracks.
                View casterHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View casterLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView casterText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (casterHeader != null) casterHeader.setVisibility(View.VISIBLE);
                    if (casterLine != null) casterLine.setVisibility(View.VISIBLE);
                    if (casterText != null) {
                        casterText.setText(trackInfoShoutcast);
                        casterText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (casterHeader != null) casterHeader.setVisibility(View.GONE);
                    if (casterLine != null) casterLine.setVisibility(View.GONE);
                    if (casterText != null) {
                        casterText.setVisibility(View.GONE);
                    }
                }
                View descHeader = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeader != null) descHeader.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; it
                            // restores the offset saved across recreation, or 0 for a newly
                            // fetched track.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeader != null) descHeader.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
                return;
            }
            // The fetch starts whenever this dialog is prepared. That includes re-showing it after
            // recreation with pendingItem restored from the bundle; a local item then waits for
            // the expandable playlist, whose receiver shows this dialog again.
            case DialogFetchingTrackInfo: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For a live stream whose uri equals lastHtml, no page is fetched and the
                    // dialog opens with empty info right away. A fetch that fails with -1 or -3
                    // records its uri in lastHtml.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            HtmlFetchTask.MediaCallback listener =
                                    new HtmlFetchTask.MediaCallback() {
                                        @Override
                                        public void onResult(
                                                ShoutcastInfo info) {
                                            showTrackInfoDialog(item, info);
                                        }

                                        @Override
                                        public void onError(String url, int code) {
                                            // Other error codes leave lastHtml unchanged, so the
                                            // next request for that stream fetches its page again.
                                            if (code == -1 || code == -3) lastHtml = url;
                                        }
                                    };
                            HtmlFetchTask httpTask =
                                    new HtmlFetchTask(listener);
                            pendingTask = httpTask;
                            httpTask.execute(item.uri);
                            return;
                        }
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                        return;
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener =
                                new TrackInfoCallback() {
                                    @Override
                                    public void onTrackInfo(final TrackInfo info) {
                                        // Every field is overwritten, so nothing of a previous
                                        // track remains; no tags leave artist, album and year empty.
                                        removeDialog(DialogFetchingTrackInfo);
                                        pendingItem = null;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        pendingTask = null;
                                        showDialog(DialogInfo);
                                    }
                                };
                        // An asset item is read through an AssetFileDescriptor, prefixed with the
                        // playlist folder when one is set; e.g. folder "music" and uri "a.mp3"
                        // open "music/a.mp3". With no playlist yet, it returns with pendingItem
                        // still set and pendingTask null, so the playlist receiver restarts the
                        // fetch when a list arrives.
                        if (item.isAsset()) {
                            if (playlist == null) return;
                            AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
                            pendingTask = metadataTask;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                metadataTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DialogFetchingTrackInfo);

                                            // Still show some info in the dialog with what we know
                                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read from its uri by FileMetadataTask, which
                            // reports through the same listener.
                            FileMetadataTask metadataTask = new FileMetadataTask(listener);
                            this.pendingTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                        return;
                    }
                } else {
                    // With nothing to fetch the progress dialog is removed; the removal is posted,
                    // so it runs after the current showDialog call has returned.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DialogFetchingTrackInfo);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * True unless the phone type is NONE; a missing TelephonyManager also counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Checks in order: external storage mounted, playlist present, row valid, not a live stream,
     * and for ringtones a phone radio. Each failure shows a toast naming the problem. The work
     * goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int pos, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException, so
     * callers must pass only those.
     */
    private String getSoundTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
    private static boolean isStorageMounted() {
        // Storage counts as available only in the MEDIA_MOUNTED state; read-only or removed states
        // fail the check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A" and album "B" give
     * "Song (A, B)"; with no details it is just "Song". Items with a URL worth sharing get it
     * appended after a space. An item with no title uses its uri alone.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is passed through the listening_to resource; a null item, or one with neither
        // title nor uri, fills it with an empty string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Play hands the local playlist to the service and starts its current row, or row 0 without a
     * playlist. Prev and next go to the service while it holds this playlist; otherwise they only
     * move the local cursor and redraw the rows. Shuffle toggles two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // isPlaylistPlaying being true guarantees audioService is non-null for the intent
            // below.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev794332.app951468.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Broadcasts are ignored unless the service holds this screen's playlist, so playback started
     * from another screen does not redraw these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) return;
            if ("com.mivorio.dev794332.app951468.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name an AudioService.PlaybackState constant. A
                // missing or unknown value throws here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                // Playing redraws everything, shows pause and stops the blink. Paused shows play
                // and starts the time blinking. Stopped zeroes progress and time and clears the
                // title unless it reads no_track. Preparing shows the service's title, shows pause
                // and zeroes progress. The rows are redrawn for every state.
                switch (state) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (progressBar == null) progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if (progressBar != null) progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (progressBar != null) progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app951468.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until progressBar is found again, since onStop
                // nulls it.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev794332.app951468.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev794332.app951468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a real title on
                // screen is replaced by an empty line, but a no_track or null status lets the new
                // text show.
                if (npText == null || npText.length() == 0) npText = getString(R.string.no_track);
                else if (audioService != null && AudioService.PlaybackState.Stopped == audioService.getState()) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) npText = "";
                }
                setTrackTitleText(npText);
            } else if ("com.mivorio.dev794332.app951468.broadcast.ERROR".equals(action)) {
                // Error messages appear in the title line; a broadcast without a message changes
                // nothing.
                String text = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.ERROR_MESSAGE");
                if (text != null) setTrackTitleText(text);
            }
        }
    }

    /**
     * Called when a loaded or expanded playlist replaces the local one. If the service's list
     * neither matches the current local list nor is the same list as the new one, the service is
     * left untouched. Otherwise the service's row is found from its own list index when that row
     * holds its current item, else by finding the current item in the new list by identity, then
     * by uri. Example: the current item found at row 2 selects row 2. The new list then takes the
     * service's state and is handed to the service with resume position 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * isPlaying is computed before playlist is replaced, so it compares the service's list with
     * the old local one; a service with no list at all counts too. LOADED adopts the list, applies
     * the saved modes, syncs the service, restarts a pending local fetch and saves the list back.
     * NOT_LOADED starts an expansion. EXPANDED does the same as LOADED without saving and stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app951468.Audioplayer_1589322263_336d90f164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // PLAYLIST_LOADED
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1589322263_336d90f164_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A local item's track-info fetch restored before the playlist starts now.
                    if (pendingItem != null && pendingTask == null) {
                        removeDialog(DialogFetchingTrackInfo);
                        showDialog(DialogFetchingTrackInfo);
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    // On load, a paused session of this playlist gets its blinking time back, as
                    // the blink is stopped while the screen is away.
                    if (audioService != null && isPlaylistPlaying()) {
                        // If the audio player is paused, resume the blink
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app951468.Audioplayer_1589322263_336d90f164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app951468.Audioplayer_1589322263_336d90f164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1589322263_336d90f164_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A local item's track-info fetch restored before the playlist starts now.
                    if (pendingItem != null && pendingTask == null) {
                        removeDialog(DialogFetchingTrackInfo);
                        showDialog(DialogFetchingTrackInfo);
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev794332.app951468.Audioplayer_1589322263_336d90f164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // PLAYLIST_SAVED
            } else if ("com.mivorio.dev794332.app951468.Audioplayer_1589322263_336d90f164.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR
                String statusString = intent.getStringExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if STATUS names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING stops the spinner; loading and saving errors change nothing
                    // on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True when the service is bound and holds this screen's playlist, whatever its playback
     * state; paused and stopped still count.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * refreshItem is null whenever the menu has no refresh entry; startRefreshPending records a
     * spinner request made before the menu existed, and needRefresh decides whether the entry is
     * kept.
     */
    private MenuItem refreshItem;
    private boolean startRefreshPending;
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;

    private PendingTask cacheLoader;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Default until onStart reads the stream-type preference.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One Toast is reused, so rapid shuffle or repeat taps replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBinding is true from bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Set by cacheServiceConnection; while audioCacheService is null, cache actions fall back to
     * intents sent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private boolean retainingConfig;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from fetch callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private int autoPlayTrack = -1;

    /**
     * On connect the binder's service reference becomes audioService and the controls are redrawn.
     * An empty service list receives the local one; a list that isSameAs the local one replaces
     * it, so both fields then refer to one object and the adapter shows it. A pending auto-play
     * then starts, and shuffle and repeat icons are redrawn from saved preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audioplayer_1589322263_336d90f164.this.serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlaylistPlaying()) {
                // If the audio player is paused, resume the blink
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // serviceBound is already true here, so playTrack sends the play intent without
                // binding again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference and serviceBinding
            // stays set, so onStop still unbinds.
            Audioplayer_1589322263_336d90f164.this.serviceBound = false;
        }
    };
    /**
     * Set false in onCreate; a true value makes the next ready point play row 0.
     */
    private boolean autoPlayPending;

    /**
     * On connect it merges the entries from audio_cache.dat into the service, then makes this
     * screen's own cache file the current one.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audioplayer_1589322263_336d90f164.this.cacheBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Audioplayer_1589322263_336d90f164_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Audioplayer_1589322263_336d90f164.this.cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, so a paused track's time
     * blinks. timeBlinkVisible starts false, so ticks go invisible, visible, invisible;
     * resetTimeBlink stops the timer and forces the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (timeBlinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            }
    );

    private String statusText;
    /**
     * Reschedules itself every 1000 ms while the service is playing, so the loop ends on pause or
     * stop and updatePlayerUi starts it again. A position of -1 sets the bar to -1 and the label
     * to 0:00. Once onStop clears progressBar, the next run stops rescheduling.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's entries with the current playlist on a background thread:
     * clears the kept flag where caching is off or the file is gone, marks DOWNLOADED entries with
     * a present file as kept, starts queued downloads when auto-download is on, and marks the
     * service's current item as playing, streaming or paused. activity must be set before execute,
     * and the result tells onPostExecute whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1589322263_336d90f164 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean hasCacheChanges = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean settingsChanged = false;
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean hasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, currentItem is AudioItem.empty(), and
                    // hasPlaylist being false keeps the playing-state marks below from applying.
                    AudioItem currentItem = hasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistLength = activity.playlist.size();
                    for (int index = 0; index < playlistLength && !isCancelled(); ++index) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String sourceUri = playlistItem.uri;
                            boolean isSameItem = playlistItem.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(sourceUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
                                // A kept entry stays kept only while caching is enabled and its
                                // file still exists; otherwise the keep flag is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.hasStoredFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(sourceUri, false);
                                        settingsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.hasStoredFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(sourceUri, true);
                                    } else {
                                        activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    // A DOWNLOADED entry is rewritten either way: kept when
                                    // caching is on and its file exists, otherwise reset to NONE.
                                    settingsChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!hasPlaylist || !isSameItem)) {
                                    // If the item is flagged as playing but it is not the current
                                    // item, change the state to stopped
                                    activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.STOPPED);
                                    settingsChanged = true;
                                }
                            }
                            // The current item takes its state from the service; a stopped service
                            // leaves the entry as it is.
                            if (hasPlaylist && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.STREAMING);
                                    else activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.PLAYING);
                                    settingsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.PAUSED);
                                    settingsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the kept flags are reconciled; entries
                    // needing no change are skipped with continue, so settingsChanged is set only
                    // after a real update.
                    final int playlistLength = activity.playlist.size();
                    for (int index = 0; index < playlistLength && !isCancelled(); ++index) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String sourceUri = playlistItem.uri;
                            if (activity.audioCacheService.containsItem(sourceUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.hasStoredFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(sourceUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.hasStoredFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(sourceUri, true);
                                    } else {
                                        activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                settingsChanged = true;
                            }
                        }
                    }
                }
                if (settingsChanged) hasCacheChanges = true;
            }
            return hasCacheChanges;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground; rows are redrawn only if it is
            // true, the task was not cancelled and the recycler still exists.
            Boolean hasCacheChanges = (Boolean) result;
            if (!isCancelled() && hasCacheChanges && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }
    private CacheSyncTask cacheTask;
    private int rotation = -1;

    /**
     * The path comes from the cache service, so with it unbound every file counts as missing; a
     * null or empty name also gives false.
     */
    private boolean hasStoredFile(String fileName) {
        return (audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists());
    }

    /**
     * Until onCreateOptionsMenu has set refreshItem, the request is kept in startRefreshPending
     * and replayed there.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startRefreshPending = false;
        } else {
            startRefreshPending = true;
        }
    }
    private void stopRefreshSpinner() {
        // Also clears startRefreshPending, so an expansion that finishes before the menu exists
        // leaves no spinner behind.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startRefreshPending = false;
    }

    /**
     * When the service holds this playlist, the seek bar is enabled, its max set to the duration,
     * the title filled if none or no_track is showing, position and total time drawn (-1 shows as
     * 0:00), and the progress loop started while playing. Otherwise every control resets to idle:
     * disabled bar, zero times, no_track title, redrawn rows.
     */
    private void updatePlayerUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                progressBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags act, and they seek only
                // while the service still holds this playlist; the time label follows the drag
                // either way.
                progressBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager service to read this screen's JSON playlist with maxAge in milliseconds;
     * the answer returns as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev794332.app951468.Audioplayer_1589322263_336d90f164.PlaylistManager.action.LOAD",
                null,
                this, Audioplayer_1589322263_336d90f164_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audioplayer_1589322263_336d90f164_playlist.json");
        loadIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
    /**
     * The playlist is handed over through the manager's static setLoadedPlaylist before the SAVE
     * intent is sent, since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev794332.app951468.Audioplayer_1589322263_336d90f164.PlaylistManager.action.SAVE",
                null,
                this, Audioplayer_1589322263_336d90f164_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audioplayer_1589322263_336d90f164_playlist.json");
        Audioplayer_1589322263_336d90f164_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service holds
     * this playlist. Example: true with the service on another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * SHUFFLE only recolors the current drawable with the active color; SEQUENTIAL also sets the
     * shuffle drawable before applying the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode plMode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (plMode) {
                case SHUFFLE:
                    img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * ONE_TRACK shows the repeat-one drawable and the others the plain repeat drawable; only OFF
     * uses the inactive color. For ALL_TRACKS the last setColorFilter call is the one that stays,
     * so the icon ends up in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode plMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (plMode) {
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Null or empty messages show nothing; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToastMessage(String msg) {
        if (msg == null || msg.length() <= 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * The time views are looked up lazily, so these setters work before the controls are cached
     * and after onStop.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps the text
     * and the no_track comparisons elsewhere see the latest value.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Acts only once currentTimeView has been found; stopping the timer alone could leave the time
     * hidden mid-blink, so the view is forced visible.
     */
    private void resetTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop(); // Reset blink state
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * All menu features start enabled; the options menu, context menu and its handler consult
     * these flags before offering or running an action.
     */
    private boolean showShareAction = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean timeBlinkVisible = false;
}
