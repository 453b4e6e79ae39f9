/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded and
 * expanded by Audio510528_PlaylistManager. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver, and the service's state changes come back to AudioServiceReceiver,
 * which update the seek bar, the play and pause buttons, the title text and the blinking time
 * label. Shuffle and repeat choices are stored in SharedPreferences and pushed to both the local
 * playlist and the service's playlist. Binding and receiver registration happen in onStart and are
 * undone in onStop, so they hold only while the activity is visible.
 */
package com.mivorio.dev794332.app951468;

import android.Manifest.permission;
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
import android.content.res.Resources;
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as click listener for the transport and mode buttons, and as the adapter's listener for row
 * taps and row context menus, so every user action on this screen enters through one of these
 * interfaces or the options menu.
 */
public class Audio510528 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them to build
     * the track info view or the progress dialog that starts a metadata fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each value is used as the pending permission index and also as the request code for
     * requestPermissions, so onRequestPermissionsResult can map the code straight back to a
     * RingtoneManager type.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Named preferences file read through getPrefs for the repeat and shuffle modes; the list
     * position and player state go to the separate file returned by getPreferences.
     */
    private static final String PREFS_NAME = "com.mivorio.dev794332.app951468.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Shuffle mode is stored under this key string as it stands, so reading and writing must both
     * go through this constant.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Keys written by savePlaybackState into getPreferences(MODE_PRIVATE); restoreListPosition
     * reads back the list index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Playlist file name handed to the manager for load, save and expand requests, so all three
     * must use this same constant.
     */
    private static final String PLAYLIST_FILENAME = "Audio510528_playlist.json";
    private static final String CACHE_FILENAME = "Audio510528_cache.dat";
    /**
     * The cache service merges entries from this older file when it connects, before it is
     * switched over to CACHE_FILENAME.
     */
    private static final String PREVIOUS_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Receiver filters are built from these names, so they must match the actions the playlist
     * manager broadcasts exactly.
     */
    private static final String ACTION_BROADCAST_PREFIX = "com.mivorio.dev794332.app951468.Audio510528.";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = ACTION_BROADCAST_PREFIX + "PlaylistManager.broadcast.ERROR";

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Set by cacheServiceConnection; while audioCacheService is null, delete and download requests
     * fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons swaps
     * them, looking each up again when it is null.
     */
    private ImageButton playButton; // mode button 'Play'
    private ImageButton pauseButton; // mode button 'Pause'
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * One Toast instance is reused by showToast, so a new message replaces the text of the shown
     * toast instead of stacking another one.
     */
    private Toast toast = null;

    /**
     * ARGB defaults replaced in applyToolbarColors; primaryColor tints active controls and enabled
     * indicators, secondaryColor tints indicators that are off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * serviceBound becomes true only when the connection callback runs; bindPending is set as soon
     * as bindService is called, so onStart does not bind twice while the first bind is still in
     * flight.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags decide which context menu entries are added and whether the share item stays in
     * the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick so the time
     * label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity; dialog work from metadata callbacks goes through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Item whose metadata is being fetched; it is saved as a parcelable so a fetch in progress
     * survives recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of the
     * service connection or refreshAdapter first has both a playlist and a service consumes it.
     */
    private int pendingAutoPlayIndex = -1;
    private boolean autoPlayPending;

    /**
     * Last text written to the title view by setTrackTitleText; kept in instance state so the
     * title can be shown again after recreation.
     */
    private String statusText;

    /**
     * StreamType value reloaded from PodcastPreferences in every onStart; it is a different type
     * from the Playlist.RepeatMode that setRepeatMode receives, whose parameter hides this field.
     */
    private StreamType repeatMode = StreamType.STREAM;

    private AudioService audioService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    int appTitleRes = -1;
    private Playlist playlist;
    private boolean playlistExpandable;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each tick toggles the current-time label; the timer is started when playback on this list is
     * paused and stopped through stopBlink when playback resumes or stops.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Connection callbacks for AudioService; on connect it reconciles the activity's playlist with
     * the service's one and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // The binder holds a reference to the service, and get() can return null, which is why
            // every later use checks audioService.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Refreshes the controls right away so they reflect the service's current state rather
            // than the idle state set in onStart.
            updateSeekBarUi();

            // A service already paused on this list gets the blinking time label immediately, the
            // same as a Paused broadcast would.
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds no tracks it receives this playlist, with resume position
                // 0 and auto-play off, so nothing starts playing by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already plays the same list, the activity adopts the
                    // service's instance so current index and player state are shared, and the
                    // adapter is pointed at it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit index from the intent wins; otherwise a pending auto-play starts
                // track 0. Both flags are cleared so the play happens once.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored preferences, which getRepeatModeForDisplay
            // and getShuffleModeForDisplay prefer over the service's values.
            updateShuffleIndicator(getShuffleModeForDisplay());
            updateRepeatIndicator(getRepeatModeForDisplay());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference, and onStop still unbinds
            // because bindPending or serviceBound decides that.
            serviceBound = false;
        }
    };

    /**
     * Connection callbacks for the cache service; on connect it merges entries from the older
     * cache file and then switches the service to CACHE_FILENAME, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.loadAndMerge(PREVIOUS_CACHE_FILENAME);
            audioCacheService.setCurrentFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // serviceConnectionRef is cleared together with the flag when the cache service goes
            // away.
            serviceConnectionRef = null;
        }
    };

    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    private PendingTask serviceConnectionRef;

    /**
     * Repeats every 1000 ms only while the service reports isPlaying, so the loop ends by itself
     * once playback pauses or stops; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Obtained in onCreate; all receivers here are registered and unregistered through this local
     * manager, so they only see broadcasts sent inside the app.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker with the "material"
        // key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio510528_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The hook has an empty body, so the superclass handling is not run when the user leaves the
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved state, and starts either a manager load or a direct build
     * of the playlist before the service is bound in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers every receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio510528_activity_title);

        // The music controls come from a ViewStub; NO_ID leaves the inflated root with the id from
        // its own layout.
        ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);

            if (musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already set; updatePlayPauseButtons repeats this
        // lookup later when they are null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // True only when a metadata fetch was under way when the state was saved; it forces a
        // fresh playlist load below.
        boolean isRestoredInstance = false;

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and reused as the app name in share text fallbacks.
        if (appTitleRes == -1) {
            appTitleRes = AppUtils.getAppNameId(this);
        }

        if (savedInstanceState != null) {
            // Restores the track info dialog fields, the pending fetch item, the title text and
            // the refresh spinner flags saved in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isRestoredInstance = gettingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The index from the intent is held until both a playlist and a bound service exist.
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle the playlist is produced here. maxAge is 0 while a track info
        // dialog or fetch is being restored, forcing a fresh load, otherwise 86400000 ms, which is
        // 24 × 60 × 60 × 1000, one day.
        if (!Audio510528_PlaylistManager.isLoadingOrExpanding(this)) {
            long maxAge = showingTrackInfo || isRestoredInstance ? 0L : 86400000L;

            // An expandable playlist is loaded asynchronously and the refresh action is kept in
            // the menu; its result arrives through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio510528_track_types, R.array.Audio510528_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // the stored shuffle and repeat modes, and shown at once since no broadcast will
                // follow.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio510528/playlist_0";
                Playlist.PlaylistExpander resourceExpander = playlistExpander
                        .fromResources(this, R.array.Audio510528_track_files, R.array.Audio510528_track_titles, R.array.Audio510528_track_descriptions, R.array.Audio510528_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeForDisplay();
                resourceExpander.repeatMode = getRepeatModeForDisplay();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else {
            // While the manager is busy, a fresh launch recomputes the expandable flags; a
            // restored instance keeps the values it saved.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio510528_track_types, R.array.Audio510528_track_files);
                playlistExpandable = needRefreshAction;
            }

            // The spinner is requested now; if the menu does not exist yet, showRefreshAction
            // records the request for onCreateOptionsMenu.
            if (Audio510528_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // get the rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // White is a marker for applyToolbarColors meaning use the toolbar theme's text color.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * With white, primaryColor becomes the toolbar theme's primary text color when the
     * toolbar_theme attribute resolves, otherwise it keeps its previous value; any other color is
     * used directly. secondaryColor is the theme's inactive variant of primary, or equal to
     * primary without a theme.
     */
    private void applyToolbarColors(int primary) {
        int theme;

        if (primary == Color.WHITE) {
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, theme));
            }
        }
        else {
            primaryColor = primary;
        }

        secondaryColor = primaryColor;
        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, theme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Mode indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator later retint them for the current mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * A white swatch leaves the controls background unchanged; the text color always goes to
     * applyToolbarColors, where white again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        LinearLayout linearLayout;

        if (swatch != Color.WHITE) {
            toolbarColor = swatch;
            linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Returns "audio_event" for the fixed "Audio" prefix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the service and registers the three local receivers; each step is guarded so a
     * repeated onStart before onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Stream type is reloaded on every start so changes made on other screens are picked up.
        repeatMode = PodcastPreferences.getStreamType(this);

        // Binding alone does not start the service; playTrack and the play button call
        // startService so playback outlives the binding.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent;

            serviceIntent = new Intent("com.mivorio.dev794332.app951468.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters them and sets them back to
        // null, pairing each registration with one unregistration.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951468.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951468.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951468.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951468.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951468.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app951468.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(ACTION_PLAYLIST_LOADED);

            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this shows the idle state: disabled seek bar, zero times and
        // the no-track title.
        updateSeekBarUi();
    }

    /**
     * For an expandable playlist only: a manager status of EXPANDED starts a new expand, SAVED
     * reloads the file with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio510528_PlaylistManager.readStatus(this);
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

    /**
     * Saves the list position and playback info whenever the screen leaves the foreground, then
     * clears retainingConfig.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Reloads the banner into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist, cancels background work, unbinds the service and unregisters all
     * receivers, mirroring onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // No save is started while the manager is already saving or expanding the same file.
            if (!Audio510528_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still pending, or left after the service disconnected, is released too, so
        // the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Each receiver is unregistered and set to null so the next onStart registers a new one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these views makes later calls look them up again, and a null trackTitleView
        // makes updateSeekBarUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Stops the running metadata fetch and the blink timer before the activity goes away.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // References to the item and the service are dropped after the background work is stopped.
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the metadata fetch item, the track info dialog fields and the spinner flags under keys
     * that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (gettingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        // The key string is used as it stands; onCreate reads the same key.
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll position is captured only while the track info dialog is shown, so a closed
        // dialog keeps its last saved value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }


    /**
     * Restoration is done in onCreate from the same bundle; this override only calls super.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Publishes a builder-made playlist with the stored modes as the manager's current playlist,
     * then asks the manager to expand it from the resource arrays and save it to
     * PLAYLIST_FILENAME. The result arrives as ACTION_PLAYLIST_EXPANDED, which hides the spinner
     * shown here.
     */
    private void expandPlaylist() {
        {
            Intent managerIntent = new Intent("com.mivorio.dev794332.app951468.Audio510528.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio510528_PlaylistManager.class);

            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.key = "Audio510528/playlist_0";
            playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            playlistExpander.shuffleMode = getShuffleModeForDisplay();
            playlistExpander.repeatMode = getRepeatModeForDisplay();
            playlistExpander.ownerClassName = getClass().getName();
            // The manager reads this static slot, so it must be set before startService sends the
            // expand request.
            Audio510528_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

            managerIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510528_track_files);
            managerIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510528_track_titles);
            managerIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510528_track_descriptions);
            managerIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510528_track_types);
            managerIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            managerIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(managerIntent);

            showRefreshAction();
        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the saved list position,
     * then runs any pending auto-play. An explicit index plays only if the service is stopped, or
     * paused on a different list; for example index 3 with the service paused on the same list
     * plays nothing, keeping the paused track. The index is cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio510528));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean serviceIsSame;

            if (pendingAutoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();

                serviceIsSame = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSame)) {
                    playTrack(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
            }
            else {
                // Without an explicit index, track 0 plays only when autoPlayPending is set, under
                // the same stopped-or-paused-elsewhere condition.
                if (!autoPlayPending) {
                    return;
                }

                Playlist servicePlaylist = audioService.getPlaylist();

                serviceIsSame = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions are ignored, so a tap with no adapter position does not reach playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the row as current, hands the whole playlist to the service with auto-play off, and
     * sends the play action with TRACK_INDEX. startService keeps the service running past the
     * binding. If the connection was lost it binds again with the same intent.
     */
    private void playTrack(int position) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so the adapter must hold this same playlist for the
        // index to point at the right track.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing the title view makes updateSeekBarUi take the new track's text from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBarUi();
            }
        }
    }

    /**
     * Named file shared by the mode getters and setters, separate from getPreferences used for the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, retints the indicator, and stores
     * the enum name with commit, which writes synchronously; a toast is shown only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The local list is reshuffled on SHUFFLE. The service's list is reshuffled only when
     * hasSameOrder says it does not follow the local one, so a matching order is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist the comparison is treated as different, so the service's
                // list is shuffled.
                boolean isSame = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!isSame) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The enum name is stored so loadShuffleMode can rebuild it with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference always wins; loadRepeatMode returns null only when getPrefs is null,
     * and only then do the playlist, the service or OFF supply the mode, in that order.
     */
    private Playlist.RepeatMode getRepeatModeForDisplay() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    /**
     * Same precedence as the repeat mode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeForDisplay() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * Missing keys default to OFF; a stored name that is no enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Missing keys default to SEQUENTIAL; valueOf throws for a stored name that is no constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by savePlaybackState, defaulting to the top when nothing was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index; nothing is written when the layout manager is missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * needRefreshAction keeps the refresh item in the menu; startProgressWhenReady records a
     * spinner request made before the menu existed, applied in onCreateOptionsMenu.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * The share item is either pinned as an action with its icon or removed; the refresh item is
     * kept and given the spinner only when requested, otherwise removed and its reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the menu entry matching the stored modes: SEQUENTIAL checks shuffle off and any other
     * shuffle mode checks on; an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            Playlist.ShuffleMode mode;
            MenuItem modeItem;
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                mode = getShuffleModeForDisplay();
                modeItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem;
                Playlist.RepeatMode mode = getRepeatModeForDisplay();
                int resId;
                switch(mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                }
                modeItem = subMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * goto_current_track always reports no current track. Stop needs a bound service. Refresh
     * saves the list position before expanding. Repeat entries need a playlist; the shuffle cases
     * leave didHandleIt false, so the result comes from super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didHandleIt = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didHandleIt = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); // stop
                }
                didHandleIt = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                didHandleIt = true;
                break;
            case R.id.share:
                {
                    String listeningTo = "";
                    AudioItem audioItem;
                    String nowPlaying;
                    // With a prepared service the share text is the now-playing text, skipped when
                    // it equals the no-track string, and a remote item's uri is appended after a
                    // space; otherwise the current playlist item's description is used, and the
                    // app name is the last fallback.
                    if (audioService != null && audioService.isPrepared()) {
                        nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, nowPlaying);
                        }
                        audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningTo = getItemDescription(playlist.getCurrentItem());
                    }
                    if (listeningTo.length() == 0) {
                        listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    startActivity(intent);
                }
                didHandleIt = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didHandleIt = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didHandleIt = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didHandleIt = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        return didHandleIt || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a service and a playlist, and when the service's list isSameAs the activity's
     * list; most controls use this to decide between service commands and local changes.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Context menu actions travel as group ids while the item id carries the row position;
     * onCreateItemContextMenu adds entries for TRACK_INFO, RINGTONE, NOTIFICATION, ALARM and
     * SHARE, and the remaining ids are handled in onContextItemSelected.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;

    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_PLAY_CACHED = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_SEQUENTIAL = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE = 19;

    private static final int MENU_TRACK_INFO = 6;

    /**
     * An invalid position adds nothing. The header is the track title when the item exists, and
     * only then is the track info entry added; the ringtone entry also needs telephony, and the
     * others follow their allow flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem currentItem = playlist.getItem(position);

        if (currentItem != null) {
            menu.setHeaderTitle(currentItem.title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu stores the playlist position as the item id and the action as the group
        // id (see onCreateItemContextMenu). An id of -1 means the item came from another menu, so
        // it goes to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = false;
        switch(item.getGroupId()) {
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is recorded before showDialog; onPrepareDialog reads
                        // gettingTrackItem to start the fetch.
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
                break;
            case MENU_RINGTONE:
                if (ringtoneAllowed) {
                    // Writing system settings is checked first; without it the user is sent to the
                    // settings screen, and onActivityResult resumes with the storage permission on
                    // return.
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(PERMISSION_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsFor(PERMISSION_RINGTONE, position);
                    }
                }
                handled = true;
                break;
            case MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(PERMISSION_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsFor(PERMISSION_NOTIFICATION, position);
                    }
                }
                handled = true;
                break;
            case MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(PERMISSION_ALARM, position);
                    }
                    else {
                        requestWriteSettingsFor(PERMISSION_ALARM, position);
                    }
                }
                handled = true;
                break;
            // Deletion goes straight to a bound cache service or, unbound, through a DELETE intent
            // carrying the uri.
            case MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                handled = true;
                break;
            case MENU_PAUSE:
                // Pause is sent only when the service plays this list and the row is its current
                // track, so pausing another row does nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); // pause
                }
                handled = true;
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); // stop
                }
                handled = true;
                break;
            // On the current track of the service's list the player seeks to 0 and any cached
            // progress is reset; on other rows only cached progress is reset, which needs a bound
            // cache service. Rows are redrawn only when something changed.
            case MENU_RESTART:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are queued.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                handled = true;
                break;
            case MENU_PLAY_CACHED:
                // This entry cancels the item's download in the cache service and does nothing
                // while the cache service is unbound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            // Builds a play request for AudioService with the row index, player type, playlist id,
            // the manager's action prefix, the title and a pending intent that reloads the
            // playlist file, then lets the cache service fire it after the download. Fresh request
            // codes keep the PendingIntents distinct, since intents differing only in extras would
            // otherwise match.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestId = IdGenerator.next();

                        Playlist thisPlaylist = playlist;
                        String playerName = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev794332.app951468.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_MANAGER_PREFIX", Audio510528_PlaylistManager.getActionPrefix());
                        if (playerName != null && !playerName.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev794332.app951468.extra.TITLE", playerName);
                        }
                        Intent loadIntent = Audio510528_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent play = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (play != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, play);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY_INTENT", play);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            case MENU_PLAY:
                {
                    // Both play entries start the row through playTrack, which uses the playlist's
                    // own shuffle mode.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;
            case MENU_PLAY_SEQUENTIAL:
                {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;
            // Shares the row's description; a missing playlist or item shows an error toast
            // instead, and the chooser starts only when an intent was built.
            case MENU_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningTo;
                            listeningTo = getItemDescription(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Pending permission request and row position kept across the rationale dialog, the permission
     * prompt or the settings screen; -1 means none.
     */
    private int pendingPermissionIndex = -1;
    private int pendingPermissionExtra = -1;

    /**
     * Records the request, then either shows a rationale, asks for the permission with
     * permissionIndex as request code, or, when already granted, sets the sound at once and clears
     * the pending values.
     */
    private void requestStoragePermissionFor(int permissionIndex, int extra) {
        pendingPermissionIndex = permissionIndex;
        pendingPermissionExtra = extra;
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onAffirmative = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionIndex = -1;
                                pendingPermissionExtra = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field recorded above, which
                                // the dialog callbacks keep until a button is pressed.
                                ActivityCompat.requestPermissions(Audio510528.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionIndex);
                                break;
                            default:
                                pendingPermissionIndex = -1;
                                pendingPermissionExtra = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionIndex = -1;
                        pendingPermissionExtra = -1;
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), onAffirmative, onCancel);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ permission.WRITE_EXTERNAL_STORAGE }, permissionIndex);
            }
        }
        else {
            switch(permissionIndex) {
                case PERMISSION_RINGTONE:
                    setRingtoneFor(extra, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setRingtoneFor(extra, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setRingtoneFor(extra, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionIndex = -1;
            pendingPermissionExtra = -1;
        }
    }
    /**
     * Both buttons share one listener that tells them apart by the which argument; dismissing with
     * back or outside goes to onCancel.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, onOk).setOnCancelListener(onCancel).create().show();
    }
    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm; only a grant sets the sound
     * for the stored row. The pending values are cleared after every result, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionIndex = -1;
        pendingPermissionExtra = -1;
    }

    /**
     * Explains the need, and on the positive button opens the system screen for this package with
     * request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsFor(int permissionIndex, int extra) {
        pendingPermissionIndex = permissionIndex;
        pendingPermissionExtra = extra;
        DialogInterface.OnClickListener onAffirmative = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionIndex = -1;
                        pendingPermissionExtra = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app951468"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionIndex = -1;
                        pendingPermissionExtra = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionIndex = -1;
                pendingPermissionExtra = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request), onAffirmative, onCancel);
    }

    /**
     * Before Android M the permission is not checked, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Texts shown in the track info dialog; they are saved and restored so the dialog reappears
     * with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * True while the track info dialog is open; its OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Metadata task now running; cancelled in onDestroy or when the progress dialog is cancelled,
     * and cleared by showTrackInfo.
     */
    MetadataTask pendingTrackTask;

    /**
     * Compared with an item's uri by isNewBadHtml, where a match skips the fetch and shows empty
     * info; volatile so a write from another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * Inflated in onCreateDialog and filled each time in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Clears the fetch state, then posts the dialog work to mainHandler so it runs on the main
     * thread whatever thread calls this. With server info the title gains the song title and a
     * block of listener and bitrate lines; without it only the item title remains. Artist, album
     * and year are set empty, which hides those sections.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        pendingTrackTask = null;
        gettingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The info is compared by reference with the value ShoutcastInfo.empty()
                    // returns.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String combined;
                        String newLine = System.getProperty("line.separator");

                        // For title "Radio" and song title "Tune" the dialog title is "Radio", a
                        // blank line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            combined = audioItem.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            combined = audioItem.title;
                        }
                        trackInfoTitle = combined;

                        // Any non-zero serverStatus is shown as online.
                        String status = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackInfoShoutcast = status + newLine +
                                             getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                             getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                             getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                             getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false, so no fetch
     * is started for it.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * The track info dialog uses a fresh view and clears showingTrackInfo on OK or cancel; the
     * progress dialog is indeterminate and its cancel stops the pending fetch and removes the
     * dialog so the next request builds a new one.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialog;
        LayoutInflater inflater;
        DialogInterface.OnClickListener listener;
        DialogInterface.OnCancelListener cancelListener;

        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so content is refreshed even for a dialog built earlier. Each
     * section's heading, divider and text are shown only for non-empty text and hidden with GONE
     * otherwise; the description section also restores the saved scroll position.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View title;
                    View line;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    title = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    title = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    title = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    title = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    title = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out; scrolling before layout would have no height to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Starting the fetch happens here, when the progress dialog is prepared. Live
                // streams use HtmlFetchTask unless the uri is known bad; other items read metadata
                // from an asset file descriptor or from the uri.
                final AudioItem audioItem = gettingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            gettingTrackItem = audioItem;
                            HtmlFetchTask.MediaCallback callback = new Audio510528ShoutcastCallback(this, audioItem);
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(callback);
                            pendingTrackTask = htmlFetchTask;
                            htmlFetchTask.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        gettingTrackItem = audioItem;
                        TrackInfoCallback callback = new Audio510528TrackInfoLoadedCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            pendingTrackTask = assetTask;
                            try {
                                String audioItemPath = audioItem.uri;
                                String playlistPath = playlist.folder;
                                // The asset path joins the playlist folder and the item uri;
                                // folder "music" and uri "a.mp3" give "music/a.mp3", and a null or
                                // empty folder gives "a.mp3".
                                String assetPath = playlistPath != null && !"".equals(playlistPath) ? playlistPath + "/" + audioItemPath : audioItemPath;
                                assetTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackTask = null;
                                gettingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio510528EmptyTrackInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                            pendingTrackTask = fileMetadataTask;
                            fileMetadataTask.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // No recorded item means there is nothing to fetch, so the failure runnable is
                    // posted.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio510528TrackInfoFailedRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen; if the permission is now held and
     * a request is pending, the flow continues with the storage permission, otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionIndex != -1 && pendingPermissionExtra != -1) {
                    requestStoragePermissionFor(pendingPermissionIndex, pendingPermissionExtra);
                }
            }
            else {
                pendingPermissionIndex = -1;
                pendingPermissionExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A phone type of NONE means no telephony; when no TelephonyManager is returned the device is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }
    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and for ringtones that the device has telephony; then starts
     * SetRingtoneService with the item, folder and type. Each failed check shows its own toast.
     */
    private void setRingtoneFor(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    /**
     * Worked example: title "Song", artist "A", no album, year "D" gives "Song (A, D)". A
     * shareable uri is appended after a space. With no title the uri alone is used. The result is
     * always wrapped in the listening_to string.
     */
    private String getItemDescription(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);
                // With no artist, album "B" and year "C", "Song" becomes "Song (B, C)"; with only
                // a year "C" it becomes "Song (C)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                listeningTo = title;
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }
    
    /**
     * Routes the control buttons: transport buttons command the service, mode indicators cycle the
     * stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent serviceIntent;
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the service this playlist and starts the current index, or 0 without
                // a playlist; without a bound service nothing happens.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", position);
                    serviceIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); // pause
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); // stop
                }
            }
            else if (viewId == R.id.prev) {
                // With the service on this list the previous action goes to the service; otherwise
                // only the local current index moves and the rows are redrawn, without starting
                // playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass())); // prev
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass())); // next
                }
                else {
                    if (playlist != null) {
                        // The local advance is marked MANUAL, the same as a user skip.
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleModeForDisplay();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode; an unknown mode leaves everything unchanged.
                Playlist.RepeatMode repeatMode = getRepeatModeForDisplay();
                String toastMessage;
                switch(repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(repeatMode, toastMessage);
            }
        }
    }

    /**
     * With the menu item present the spinner is set now; otherwise the request is recorded for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the recorded request, even when the menu item does not exist yet.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again each call, since onStop clears it. When the service is not on
     * this list the controls go idle and the rows are redrawn; otherwise the bar gets the duration
     * and position, the progress loop starts if playing, and a listener forwards user drags.
     */
    private void updateSeekBarUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingPlaylist = false;
            if (audioService != null && isServicePlayingPlaylist()) {
                isPlayingPlaylist = true;
            }
            if (!isPlayingPlaylist) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was reset or the
                    // current text is empty or the no-track string, so an error message shown
                    // there is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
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
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }

        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is newer than maxAge milliseconds; the
     * reply is ACTION_PLAYLIST_LOADED, or ACTION_PLAYLIST_NOT_LOADED, which starts an expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent managerIntent;
        managerIntent = new Intent("com.mivorio.dev794332.app951468.Audio510528.PlaylistManager.action.LOAD", null, this, Audio510528_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(managerIntent);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request is sent, because
     * the manager saves whatever that slot holds.
     */
    private void savePlaylist() {
        {
            Intent managerIntent;
            managerIntent = new Intent("com.mivorio.dev794332.app951468.Audio510528.PlaylistManager.action.SAVE", null, this, Audio510528_PlaylistManager.class);
            managerIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

            Audio510528_PlaylistManager.setCurrentPlaylist(playlist);

            startService(managerIntent);
        }
    }

    /**
     * Playing counts only when the service is on this list; exactly one of the two buttons ends up
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any other value
     * reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. In ALL_TRACKS the later setColorFilter call
     * replaces the earlier one, so the icon ends up tinted with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Views are looked up lazily and cached; both time setters do nothing when the view is absent.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved in instance
     * state.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Making the label visible after stopping matters because the timer may have left it hidden;
     * nothing happens when the label was never looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected when it is part of it
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Must run before the matches and isSameAs comparisons below.
                Playlist.prepare();
                // Both callers assign the new playlist to the field first, so here playlist and
                // newPlaylist are the same object. When the service's list neither matches it nor
                // isSameAs it, the service keeps its own list untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentServicePosition = servicePlaylist.getCurrentIndex();
                    // If the service's index is unset or no longer points at its current item, the
                    // item is found in the new list by identity and then by uri; for example a
                    // track with uri U at index 5 of the old list and index 2 of the new one makes
                    // 2 current.
                    if (currentServicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentServicePosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentServicePosition = newPlaylist.indexOf(currentItem);
                            if (currentServicePosition == -1) {
                                currentServicePosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentServicePosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentServicePosition)) {
                        newPlaylist.setCurrentIndex(currentServicePosition);
                    }
                }
                // The service's playback state is copied into the new list before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reconciles cache records with the files on disk for every playlist item in the background
     * and returns whether any record changed; doInBackground reads activity without a null check,
     * so the field has to be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio510528 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only for an uncancelled run that changed something; the result is
            // unboxed from Boolean.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Nothing is checked without a playlist or a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheFiles = CacheSettings.isCachingEnabled();
                boolean prefetchFiles = CacheSettings.isAutoDownloadEnabled();
                boolean serviceIsPlayingPlaylist;
                if (activity.audioService != null) {
                    serviceIsPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service is on another list, so no row
                    // counts as current.
                    AudioItem currentItem = serviceIsPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem item;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean currentItemIsSame = item.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A record marked downloaded whose file is gone, or whenever caching
                            // is disabled, loses its downloaded flag.
                            if (cacheItem.downloaded) {
                                boolean exists = cacheFiles && activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (!exists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = cacheFiles && activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (exists) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, queued downloadable non-live items are handed
                            // to the download queue.
                            if (prefetchFiles && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!serviceIsPlayingPlaylist || !currentItemIsSame) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's record mirrors the service: streaming, playing or
                        // paused.
                        if (serviceIsPlayingPlaylist && currentItemIsSame) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file reconciliation runs, skipping items the
                    // cache does not know.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (!activity.audioCacheService.containsItem(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            boolean exists = cacheFiles && activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                            if (exists) {
                                continue;
                            }
                            activity.audioCacheService.setDownloaded(uri, false);
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = cacheFiles && activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                            if (exists) {
                                activity.audioCacheService.setDownloaded(uri, true);
                            }
                            else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        else {
                            continue;
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so another
     * list's events never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev794332.app951468.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
                // The state string is turned into the enum with valueOf, so it must be the exact
                // name of a PlaybackState constant.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time so the
                        // controls match the coming playback.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBarUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Pausing shows play and starts the blinking time label.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopping blanks the title unless it already shows the no-track string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list shows the new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev794332.app951468.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev794332.app951468.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev794332.app951468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; while the service is stopped, any other
                // text is replaced by an empty title when something other than no-track is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev794332.app951468.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev794332.app951468.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions; both recognised actions
     * leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev794332.app951468.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the local one and is
     * synced with the service, a missing file starts an expand, and an expand error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;
            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist is replaced: the service counts as playing this
                // list when it has no list or its list isSameAs the old one.
                boolean serviceIsPlayingPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes are read before the swap and written onto the loaded playlist,
                // so preferences override whatever the file held.
                final Playlist.RepeatMode repeatMode = getRepeatModeForDisplay();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeForDisplay();

                Playlist playlist = Audio510528_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio510528.this.playlist = playlist;
                    Audio510528.this.playlist.repeatMode = repeatMode;
                    Audio510528.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio510528.this.playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeForDisplay());
                    updateRepeatIndicator(getRepeatModeForDisplay());

                    // The loaded playlist is saved back to the file at once through the manager.
                    savePlaylist();

                    // A service that was on the old list, or on none, is moved to the new instance
                    // so both keep sharing one object.
                    if (serviceIsPlayingPlaylist) {
                        audioService.setPlaylist(Audio510528.this.playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBarUi();

                    // A service paused on this list resumes the blinking time label after the
                    // reload.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as a load except for the save, which the manager does itself because
                // expandPlaylist asks it to save after expanding; the spinner is hidden
                // afterwards.
                boolean serviceIsPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatModeForDisplay();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeForDisplay();

                Playlist playlist = Audio510528_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio510528.this.playlist = playlist;
                    Audio510528.this.playlist.repeatMode = repeatMode;
                    Audio510528.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio510528.this.playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeForDisplay());
                    updateRepeatIndicator(getRepeatModeForDisplay());

                    if (serviceIsPlayingPlaylist) {
                        audioService.setPlaylist(Audio510528.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (ACTION_PLAYLIST_SAVED.equals(action)) {
                // nothing to do
            }
            else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                // The status name is turned into PlaylistStatus with valueOf; only an expand error
                // changes the screen, by hiding the spinner.
                final String statusText = intent.getStringExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.STATUS");
                if (statusText != null) {

                    status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
