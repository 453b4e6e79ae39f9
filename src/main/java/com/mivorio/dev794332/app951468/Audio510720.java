/*
 * Runs a music screen that lists a playlist, drives playback through a bound AudioService and
 * mirrors its state in a control strip. The playlist is built in place from resource arrays, or,
 * when expandable, loaded, expanded and saved by Audio510720_PlaylistManager, whose local
 * broadcasts hand over its shared playlist. onStart binds the service and registers three
 * receivers, and onStop undoes both; commands go out as startService intents with actions taken
 * from the service. Modes persist in preferences; the context menu sets sounds after permission
 * checks, shares text and opens a track info dialog filled by background metadata tasks.
 */
package com.mivorio.dev794332.app951468;

import android.annotation.SuppressLint;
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
import android.support.annotation.NonNull;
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
 * The activity is its own button click listener and the PlaylistAdapter's item-click and
 * context-menu listener, so the adapter is created with this passed for those roles and row taps
 * land in onItemClick and onCreateItemContextMenu below.
 */
public class Audio510720 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabledByDefault = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds -1 until onCreate looks it up once through AppUtils; the generic share text uses it to
     * fetch the app name.
     */
    int appNameIndex;
    /**
     * Updated only when the toolbar swatch delivers a real colour (anything but -1), and then used
     * as the control strip background.
     */
    int toolbarColor;

    @SuppressWarnings({"WeakerAccess", "FieldCanBeLocal"})
    protected
    RecyclerView recyclerView;
    @SuppressWarnings("WeakerAccess")
    protected
    LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView. It is built in onCreate for fixed playlists, replaced by
     * the manager's shared list on load or expand, and swapped for the service's own instance when
     * both are the same list, so it can be null until one of those happens.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressSeekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Re-read from PodcastPreferences on each onStart so a changed preference takes effect when
     * the screen returns.
     */
    private StreamType streamType;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so between onStop
     * and the next connection it still points at the previously bound service.
     */
    private AudioService audioService;
    /**
     * serviceBound is true after onServiceConnected; serviceBinding is raised before each
     * bindService call so onStart does not bind a second time while a connection is still pending.
     * onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    private boolean cacheBound;
    /**
     * Many context-menu branches talk to this service directly when it is set and otherwise fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private CacheStateTask cacheTask;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, the window in which
     * the activity is being recreated for a configuration change.
     */
    private boolean configChanging;
    /**
     * Chooses the playlist path: when true the list comes from the manager service (load, expand,
     * save); when false it is built directly from resources in onCreate. Saved across recreation
     * so a restored screen keeps its path.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack holds the index from the AutoPlayTrack intent extra, -1 when none; both
     * requests are consumed once, either in onServiceConnected or in refreshPlaylistAdapter,
     * whichever finds both the playlist and the service available.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack;

    private PendingTask pendingTask;

    private Toast toast;
    private LocalBroadcastManager broadcastManager;

    /**
     * needRefreshAction decides whether the refresh item survives onCreateOptionsMenu;
     * startProgressWhenReady records a spinner request made before the menu existed so it can be
     * replayed once refreshMenuItem is known.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Mirrors the text last put into the track title, even when the view was missing, so it can be
     * saved, restored and compared with the no_track string.
     */
    String statusText;

    private View trackInfoView;
    /**
     * The track info dialog state lives in fields so onSaveInstanceState can store it and
     * onPrepareDialog can rebuild the dialog after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata fetch in flight, or null when none runs; the progress dialog's cancel listener
     * and onDestroy cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Holds the URL of the last live stream whose metadata could not be read; volatile so a write
     * from another thread is seen by the UI thread that compares it in isNewMetadata.
     */
    volatile String lastErrorHtml;
    /**
     * The item whose track info is being fetched. While non-null the progress dialog is expected;
     * it is parcelled into the saved state so a restored screen restarts the fetch.
     */
    AudioItem pendingItem;

    /**
     * Both start at the same constructor default and are replaced by applyThemeColors; active
     * tints controls in use, inactive tints shuffle and repeat when off.
     */
    private int activeColor;
    private int inactiveColor;

    /**
     * Carries a sound choice across permission screens: the code is 1 for ringtone, 2 for
     * notification, 3 for alarm, and the arg is the playlist index; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;

    /**
     * Each of these is set true in the constructor and gates one context-menu entry and the
     * matching handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareMenu;
    private int rotation;

    /**
     * blinkVisible flips on every blinker tick; blinker flashes the current-time view while our
     * playlist is paused.
     */
    private boolean blinkVisible;
    private BlinkTimer blinker;

    /**
     * Created in the constructor, so it is bound to the thread that builds the activity; metadata
     * callbacks post their dialog work through it.
     */
    private final Handler handler;

    private Runnable progressUpdater;

    /**
     * Sets the defaults the lifecycle methods rely on: -1 in autoPlayTrack, pendingRequestCode,
     * pendingRequestArg, rotation and appNameIndex means "not set", and both bind flags start
     * false.
     */
    public Audio510720() {
        streamType = StreamType.STREAM;
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        autoPlayTrack = -1;
        pendingRequestCode = -1;
        pendingRequestArg = -1;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        showShareMenu = true;
        rotation = -1;
        appNameIndex = -1;
        blinkVisible = false;
        handler = new Handler();
        // Each tick shows or hides the current-time view from blinkVisible and then flips the
        // flag, so the view alternates between visible and invisible; ticks before the view has
        // been found do nothing.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service once a second while it plays: each run reads the position, updates bar
        // and label, and reposts itself only if the service still reports playing, so pausing or
        // stopping ends the chain. Running on the seek bar's queue keeps it on the UI thread.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                int position;

                // With no service reference the chain ends here, so no further updates are
                // scheduled.
                if (audioService == null)
                    return;

                // onStop nulls progressSeekBar, which also ends the chain because nothing is
                // reposted.
                if (progressSeekBar != null) {
                    position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the label shows 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        progressSeekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The superclass reads this string array resource to know which activity classes can act
        // as parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio510720_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int actualColor, int defColor) {
        // An actualColor of -1 means the swatch had no colour, so the strip keeps its background
        // and only the theme colours below are refreshed.
        if (actualColor != -1) {
            toolbarColor = actualColor;

            LinearLayout mediaControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControlsLayout != null)
                mediaControlsLayout.setBackgroundColor(toolbarColor);
        }
        // defColor is passed through so applyThemeColors uses it directly rather than deriving a
        // colour from the toolbar theme.
        applyThemeColors(defColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Overriding with an empty body keeps the base class's leave-hint handling from running for
     * this screen.
     */
    @Override
    protected void onUserLeaveHint() {
        // NOP
    }

    /**
     * Order matters here: the control views are wired first, saved state is restored, then the
     * intent's auto-play request is read, and only then is the playlist built or requested, since
     * that step may call refreshPlaylistAdapter, which needs recyclerView and layoutManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isShowingTrackInfo;
        Intent intent;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio510720_activity_title);

        // The stub is swapped for the music_controls layout; setInflatedId(View.NO_ID) lets the
        // inflated view keep whatever id its own root declares.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached, because setPlayPauseVisible also fills
        // these fields lazily.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        // Rows have a fixed size, so the RecyclerView skips re-measuring itself when the adapter
        // content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameIndex == -1)
            appNameIndex = AppUtils.getAppNameId(this);

        // The local flag counts a pending track info fetch as "showing" too, so a restored fetch
        // also changes the load age chosen below.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                isShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored title text is put back into the view at once so the strip is not blank
            // before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }

        intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            //noinspection UnusedAssignment
            boolean isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle this screen starts its own work; when it is already loading or
        // expanding, the running operation is left to finish and report through
        // PlaylistManagerReceiver.
        if (!Audio510720_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio510720_track_types, R.array.Audio510720_track_files);
            if (playlistExpandable) {
                // Expandable: load the saved playlist, accepting it only if it is young enough
                needRefreshAction = true;
                // When track info was showing or being fetched, a maximum age of 0 is passed;
                // otherwise 24*60*60*1000 = 86,400,000 ms, so only a save from within the last day
                // is accepted.
                requestPlaylistLoad(showingTrackInfo || isShowingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // The list is built from four parallel resource arrays (files, titles,
                // descriptions, types) under the same key that expandPlaylist uses, with modes
                // from preferences and this class's name recorded as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio510720/playlist_3";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio510720_track_files,
                        R.array.Audio510720_track_titles,
                        R.array.Audio510720_track_descriptions,
                        R.array.Audio510720_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                // The adapter is created or refreshed now; auto-play waits for the service if it
                // is not yet connected.
                refreshPlaylistAdapter();
            }
        } else {
            // A fresh start recomputes whether the list is expandable; a restored start keeps the
            // saved flags instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio510720_track_types, R.array.Audio510720_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Loading or expanding
            if (Audio510720_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded; rotation stays -1 if no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the active colour from the toolbar theme because no
        // swatch has arrived yet.
        applyThemeColors(-1);
    }

    @SuppressWarnings({"deprecation", "WeakerAccess"})
    private void applyThemeColors(int defColor) {
        int toolbarTheme;

        if (defColor == -1) {
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
        } else {
            activeColor = defColor;
        }
        inactiveColor = activeColor;
        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, toolbarTheme), activeColor);

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive tint; updateModeIndicators later re-tints
        // whichever mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    /**
     * Name of the analytics event for this activity type
     *
     * @return the event name
     */
    private static String getEventName() {
        // Lower-cases the type and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each step is guarded so repeated onStart calls without onStop do not bind or register twice;
     * onStop nulls the receivers, which re-arms these checks.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Collect preferences
        streamType = PodcastPreferences.getStreamType(this);

        // Bind the service
        if (!serviceBound && !serviceBinding) {
            // Raised before bindService so a second onStart before onServiceConnected does not
            // start another bind.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev794332.app951468.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is the value this screen sends with every play request.
            intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them.
        if (audioServiceReceiver == null) {
            //  Register for Media Player broadcasts
            IntentFilter broadcastFilter;
            broadcastFilter = new IntentFilter("com.mivorio.dev794332.app951468.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev794332.app951468.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev794332.app951468.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev794332.app951468.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev794332.app951468.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
        }

        // Register for ringtone and sound broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app951468.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Set play/pause button visibility and update play tracker
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only expandable lists react: EXPANDED status triggers a fresh expansion, SAVED triggers
        // a load with the one-day age limit, and any other status leaves the current list as it
        // is.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio510720_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Refresh the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is less than a day old
                requestPlaylistLoad(24 * 60 * 60 * 1000);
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
        // Scroll position and player state are stored on every pause so restoreListScroll can
        // return to the same row later.
        saveListState();

        // Clears the flag set by onRetainCustomNonConfigurationInstance once the pause that
        // follows it has happened.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a running operation is not
        // overlapped by another save.
        if (playlistExpandable && !Audio510720_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // Cancel pending tasks
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service, also while a bind is still in progress or after the service
        // disconnected, so the next onStart binds again
        if (serviceBound || serviceBinding) {
            // Unbinding while a bind is pending cancels it; both flags are cleared so the next
            // onStart binds afresh.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop receiving media player broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop receiving ringtone set broadcasts
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop receiving playlist manager broadcasts
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes setTrackTitle and updatePlaybackUi look them up again, and
        // with progressSeekBar null the progress updater stops reposting itself.
        titleView = null;
        progressSeekBar = null;
        // Removes the spinner and clears startProgressWhenReady, so a stopped screen does not
        // replay it later.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch and clearing pendingItem keep a late callback or a later restore
        // from opening dialogs for a screen that is gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        if (blinker != null)
            blinker.stop();
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; the flag is cleared again in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones onCreate reads back; the scroll offset is
        // taken from the live dialog view only while the dialog is showing.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes an empty expander-built playlist as the manager's shared list, then asks the
     * manager to fill it from the four resource arrays and save it to the same JSON file that
     * loads read. The result arrives as PLAYLIST_EXPANDED in PlaylistManagerReceiver, which also
     * removes the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander expander;

        intent = new Intent("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio510720_PlaylistManager.class);

        expander = new Playlist.PlaylistExpander(this);
        // Same key as the list built in onCreate, so both paths produce the same playlist
        // identity.
        expander.key = "Audio510720/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio510720_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio510720_track_files);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio510720_track_titles);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio510720_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio510720_track_types);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audio510720_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved row. Auto-play runs only when both the playlist and the service exist; otherwise the
     * request flags stay set for onServiceConnected to act on.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio510720));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore browsing list state
        restoreListScroll();

        // Auto-play the requested or first item, if that's what we're supposed to do
        if (playlist == null || audioService == null)
            return;
        // A requested track starts only if the service is stopped, or paused on a different list.
        // Example: autoPlayTrack 3 while the service is paused on this same list leaves playback
        // alone, yet autoPlayTrack still returns to -1, so the request is spent either way.
        if (autoPlayTrack >= 0) {
            boolean startThis = false;
            Playlist currentList = audioService.getPlaylist();
            boolean isCurrent = playlist.isSameAs(currentList);
            if (audioService.isStopped())
                startThis = true; // True if stopped
            else if (audioService.isPaused() && !isCurrent)
                startThis = true; // True if paused on another list
            if (startThis)
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayFirst = false;
        } else if (autoPlayFirst) {
            boolean startThis = false;
            Playlist currentList = audioService.getPlaylist();
            boolean isCurrent = playlist.isSameAs(currentList);
            if (audioService.isStopped())
                startThis = true;
            else {
                if (audioService.isPaused() && !isCurrent)
                    startThis = true;
            }
            if (startThis)
                playTrack(0);
            autoPlayFirst = false;
        }
    }

    // Playlist Adapter Item Click Listener
    @Override
    public final void onItemClick(int index) {
        // A negative index is ignored, so a row with no adapter position starts nothing.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Playlist Adapter Item Click Listener Utility
    private void playTrack(int index) {
        PlaylistAdapter adapter;
        AudioItem startItem;

        if (playlist != null)
            playlist.setCurrentIndex(index);

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        startItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // The cursor has already moved even when no item or service is available, so the list
        // highlights the choice without playing it.
        if (startItem == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", index);
        startService(intent);

        // Forces setTrackTitle to look the title view up again on the next update.
        titleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else
            updatePlaybackUi();
    }

    /**
     * A named preference file shared by repeat and shuffle modes; list scroll state lives
     * separately in getPreferences.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app951468.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and our list, re-tints the indicator, stores the enum name
     * under REPEAT_MODE with a synchronous commit, and shows the message when it is non-empty; the
     * menu handlers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        prefs = getActivityPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Sets the mode on our list and on the service's list. Switching to SHUFFLE reshuffles ours
     * and also reshuffles the service's list unless it already has the same order as ours, which
     * means they are shared; with no playlist of our own the service list is reshuffled. The mode
     * is then saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle(); // Re-Shuffle playlist when changing TO shuffle
        }
        // Set in service playlist too
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle(); // Re-Shuffle playlist, if it's not shared and we're changing TO shuffle
        }
        updateShuffleIndicator(shuffleMode);

        prefs = getActivityPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Preferences win; loadRepeatMode returns OFF when the key is absent, so the list, service and
     * OFF fallbacks are used only when no preference object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;

        repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preferences, then our list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode;

        repeatMode = null;
        prefs = getActivityPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));

        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = null;
        prefs = getActivityPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        return shuffleMode;
    }

    /**
     * Reads the row saved by saveListState from this activity's own preferences, defaulting to row
     * 0, and scrolls there.
     */
    private void restoreListScroll() {
        SharedPreferences prefs;
        int listIndex;

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row together with the list's player state name and current
     * index, for restoreListScroll and later screens.
     */
    private void saveListState() {
        SharedPreferences mPrefs;
        SharedPreferences.Editor editor;
        int ndx;

        if (layoutManager == null)
            return;

        // When no row is fully visible, 0, the top of the list, is stored.
        ndx = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (ndx == RecyclerView.NO_POSITION)
            ndx = 0;
        mPrefs = getPreferences(Context.MODE_PRIVATE);
        if (mPrefs != null) {
            editor = mPrefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", ndx);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Builds the options menu: share is pinned to the toolbar or removed per showShareMenu, and
     * refresh is kept only when needRefreshAction is set. The kept refresh item is stored so
     * showRefreshProgress can put a spinner on it, and a spinner request made earlier is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater;
        MenuItem item;

        //  Inflate the menu from our resources
        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        //  Hook up the Share menu
        if (showShareMenu) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        //  Set up the refresh button only if allowed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs before each display of the menu, checking the submenu entries that match the stored
     * modes; any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode;
                int repeatItemId;

                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(repeatItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here; anything else, including the shuffle items, which leave
     * handled false, is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            // The scroll position is saved before expanding so the refreshed list can return to
            // the same row.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                getEventName();

                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Repeat entries count as handled only when a playlist exists; otherwise the
            // superclass gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            }

            // Builds share text: with a prepared service it uses the now-playing text (skipped
            // when it equals the no_track string), plus the item's URI if remote; otherwise our
            // list's current item; otherwise a generic message with the app name.
            case R.id.share: {
                Intent sendIntent;
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        // Example: now-playing "Song" on a remote item yields the listening_to
                        // text for "Song", a space, then the item's URI.
                        text += currentItem.uri; // url
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }

                //  If no text, put up a generic "listening to" message
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameIndex));
                }

                //  Hook up the Share intent
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                Intent intent;

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is playing from the same list that this screen shows, as judged
     * by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null)
            return false;

        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the row's context menu: the group id selects the action and the item id carries the
     * playlist index, which onContextItemSelected decodes. An invalid index leaves the menu empty;
     * group 6 (track info) is added only when the item exists, and group 1 (ringtone) only on a
     * phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem menuItem = playlist.getItem(index);
        if (menuItem != null) {
            menu.setHeaderTitle(menuItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group id as the action and the item id as the playlist index; -1 goes to the
     * superclass. Groups 1 to 3 first need WRITE_SETTINGS (checked only on Android M and up) and
     * then storage permission inside setRingtoneWithPermission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }
                // Without write-settings access the choice is remembered in pendingRequestCode and
                // pendingRequestArg, and the system settings screen is opened; onActivityResult
                // resumes from there.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
                break;

            case 2:
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
                break;

            case 3:
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
                break;

            // Shares the item's listening text as plain text, or shows a toast when the item or
            // the playlist is missing.
            case 4: {
                Intent intent = null;
                if (!shareEnabled) {
                    break;
                }
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem(index);
                    if (menuItem != null) {
                        String text = getListeningText(menuItem);
                        //  If no text, put up a generic "listening to" message
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameIndex));
                        }

                        //  Hook up the Share intent
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            case 6: {
                // Show the track info dialog
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem(index);
                    if (menuItem != null) {
                        // Setting pendingItem before showDialog(3) is what makes onPrepareDialog
                        // start the metadata fetch for this item.
                        pendingItem = menuItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Downloads the item and plays it when done: the callback is a PendingIntent for
            // AudioService's play action carrying index, playlist id, manager prefix, title and a
            // nested PendingIntent that reloads the saved playlist. Live streams and
            // non-downloadable items are skipped.
            case 11: {
                Intent intent;
                PendingIntent callback;
                AudioItem menuItem;
                Playlist workPlaylist;

                if (playlist == null) {
                    break;
                }

                menuItem = playlist.getItem(index);
                if (menuItem == null || !menuItem.isDownloadable() || menuItem.type.isLiveStream()) {
                    break;
                }

                //  Get a unique request code to use on the activity's intent
                int requestCode = IdGenerator.next();
                workPlaylist = playlist;

                //  Create the pending intent callback for playback
                String m_trackTitle = menuItem.title;
                intent = new Intent("com.mivorio.dev794332.app951468.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
                if (workPlaylist != null)
                    intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_ID", workPlaylist.id);
                intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio510720_PlaylistManager.getActionPrefix());
                if (m_trackTitle != null && !m_trackTitle.isEmpty())
                    intent.putExtra("com.mivorio.dev794332.app951468.extra.TITLE", m_trackTitle);
                Intent playlistCallback = Audio510720_PlaylistManager.createLoadIntent(this,
                        "Audio510720_playlist.json");
                intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), playlistCallback, 0));
                callback = PendingIntent.getService(this, requestCode, intent, 0);

                if (callback != null) {
                    // A bound cache service is called directly; otherwise the download request is
                    // started as an intent with auto-play on and the callback attached.
                    if (cacheService != null)
                        cacheService.download(menuItem.uri, false, true, callback);
                    else {
                        intent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", menuItem.uri);
                        intent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY_INTENT", callback);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            }

            // Queues a download without auto-play, through the bound service or, failing that, an
            // intent.
            case 12: {
                AudioItem menuItem;

                if (playlist == null) {
                    break;
                }

                menuItem = playlist.getItem(index);
                if (menuItem == null || !menuItem.isDownloadable() || menuItem.type.isLiveStream()) {
                    break;
                }

                if (cacheService != null)
                    cacheService.enqueueDownload(menuItem.uri);
                else {
                    Intent intent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", menuItem.uri);
                    intent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            // Cancelling needs a bound cache service; without one nothing is done.
            case 13: {
                AudioItem menuItem;

                if (playlist == null) {
                    break;
                }
                if (cacheService == null)
                    break;

                menuItem = playlist.getItem(index);
                if (menuItem == null)
                    break;

                cacheService.cancelDownload(menuItem.uri);
                break;
            }

            case 14:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays our list and this index is its
            // current track, so a menu on another row does nothing.
            case 16:
                if (audioService == null || (playlist == null || !playlist.isSameAs(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(index))) {
                    break;
                }
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;

            case 17:
                if (audioService == null || (playlist == null || !playlist.isSameAs(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(index))) {
                    break;
                }
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            // Rewinds: when this index is the current track of our list in the service it seeks to
            // 0 and clears stored progress; otherwise only the cache progress is cleared, and only
            // if the cache service is bound. Rows are refreshed when anything changed.
            case 18: {
                boolean updateLine;
                boolean isPlaying;

                if (audioService == null || playlist == null) {
                    break;
                }
                updateLine = false;
                isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isPlaying) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                    }
                    updateLine = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(index), 0);
                    updateLine = true;
                }
                if (updateLine) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            }

            // Deletes the cached copy through the bound service or, if none, through an intent.
            case 19: {
                AudioItem menuItem;

                if (playlist == null) {
                    break;
                }

                menuItem = playlist.getItem(index);
                if (menuItem == null) {
                    break;
                }

                if (cacheService != null)
                    cacheService.deleteCached(menuItem.uri);
                else {
                    Intent intent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", menuItem.uri);
                    startService(intent);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports true, including those that stopped early.
        return true;
    }

    /**
     * Set a song file as a ringtone, notification or alarm sound, asking for storage permission first
     *
     * @param restoreType Which sound to set: 1 ringtone, 2 notification sound, 3 alarm sound
     * @param position    Play position index
     */
    private void setRingtoneWithPermission(int restoreType, int position) {
        pendingRequestCode = restoreType;
        pendingRequestArg = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio510720.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending pair so a later result does
                                        // not apply a stale choice.
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        restoreType);
                // restoreType doubles as the request code; the callback receives it back.
            }
        } else {
            switch (restoreType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // NOP
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * The same listener receives both OK and Cancel and tells them apart by the button code;
     * dismissing with back or outside touch goes to the separate cancel listener.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener callback,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setMessage(rationale).
                setPositiveButton(android.R.string.ok, callback).
                setNegativeButton(android.R.string.cancel, callback).
                setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The request code names the sound type and pendingRequestArg gives the index; an empty
     * grantResults array means the request was cancelled. The pending pair is cleared after every
     * result, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int restoreType, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (restoreType) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(restoreType, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Request WRITE_SETTINGS permission
     *
     * @param restoreType Which sound to set once the permission is granted
     * @param position    Play position index
     */
    @SuppressLint("NewApi")
    private void requestWriteSettingsPermission(int restoreType, int position) {
        pendingRequestCode = restoreType;
        pendingRequestArg = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev794332.app951468"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Called by the metadata callbacks when a fetch ends. The fetch state is cleared immediately,
     * while dialog changes are posted to the UI thread: the progress dialog is removed, fields
     * filled, the scroll offset reset to 0 and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // progress dialog

                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // track info dialog
                    isNewMetadata(item.uri);
                }
            });
    }

    /**
     * Fills the dialog fields. With stream info that is not null and not the ShoutcastInfo.empty()
     * instance (compared by reference), the song title follows the item title after a blank line
     * and the stream section lists status, listeners, peak, maximum and bitrate on five lines; a
     * serverStatus of 0 reads as offline.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String crLf = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + crLf + crLf + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(shoutcastInfo.serverStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    crLf +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                            shoutcastInfo.uniqueListeners) +
                    crLf +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                    crLf +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                    crLf +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared, so onPrepareDialog hides those sections for every
        // item shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // True unless this URL is the last one whose metadata could not be read
    private boolean isNewMetadata(String metadataUrl) {
        // A null URL counts as not new.
        return metadataUrl != null && !metadataUrl.equals(lastErrorHtml);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog, whose view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and 3 is an indeterminate progress dialog.
     * Closing dialog 2 either way clears showingTrackInfo so it is not re-shown after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: { // track info
                AlertDialog.Builder builder;

                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }
            case 3: { // progress
                ProgressDialog m_progressDialog;

                m_progressDialog = new ProgressDialog(this);
                dialog = m_progressDialog;
                m_progressDialog.setMessage(getString(R.string.getting_track_info));
                m_progressDialog.setIndeterminate(true);
                m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running fetch. It also clears pendingItem so the
                        // fetch is not restarted after recreation or once the playlist arrives.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        } else {
                            pendingItem = null;
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Runs before every display of a managed dialog, including the re-show after recreation, so
     * this is where dialog 2 gets its text and dialog 3 starts the fetch. Each optional section
     * hides its heading, separator and text together when its value is empty.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2: // track info
                // Fills the view only when showingTrackInfo is set, which after recreation comes
                // from the saved state.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    View tvHeading;
                    View viewSep;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    tvHeading = trackInfoView.findViewById(R.id.artist_heading);
                    viewSep = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.VISIBLE);
                        if (viewSep != null)
                            viewSep.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.GONE);
                        if (viewSep != null)
                            viewSep.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    tvHeading = trackInfoView.findViewById(R.id.album_heading);
                    viewSep = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.VISIBLE);
                        if (viewSep != null)
                            viewSep.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.GONE);
                        if (viewSep != null)
                            viewSep.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    tvHeading = trackInfoView.findViewById(R.id.year_heading);
                    viewSep = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.VISIBLE);
                        if (viewSep != null)
                            viewSep.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.GONE);
                        if (viewSep != null)
                            viewSep.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    tvHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewSep = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.VISIBLE);
                        if (viewSep != null)
                            viewSep.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.GONE);
                        if (viewSep != null)
                            viewSep.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    tvHeading = trackInfoView.findViewById(R.id.description_heading);
                    viewSep = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.VISIBLE);
                        if (viewSep != null)
                            viewSep.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView m_scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (m_scrollView != null) {
                                // Posted so the scroll happens after the text has been laid out;
                                // the offset is the saved one, or 0 after showTrackInfo.
                                m_scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.GONE);
                        if (viewSep != null)
                            viewSep.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: // progress
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next turn of the handler, with a failure toast
                // (Audio510720TrackInfoFailedRunnable).
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // For live streams the stream page is fetched unless the last failed URL is
                    // this one, in which case the dialog opens at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewMetadata(item.uri)) {
                            pendingItem = item;
                            // Audio510720ShoutcastCallback records the URL on failure and then
                            // shows whatever was read.
                            HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio510720ShoutcastCallback(this, item));
                            metadataTask = htmlTask;
                            htmlTask.execute(item.uri);
                            // Returning here skips the failure branch below, since a fetch is now
                            // under way.
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    // Audio510720TrackInfoLoadedCallback clears the fetch state and then shows
                    // the tags; an empty tag title falls back to the playlist title.
                    TrackInfoCallback metadataListener = new Audio510720TrackInfoLoadedCallback(this, item);
                    // Assets are opened through the asset manager. A playlist folder, if set, is
                    // put in front as "folder/file". Restored before the expandable playlist has
                    // arrived, the fetch waits; the playlist receiver shows this dialog again.
                    if (item.isAsset()) {
                        if (playlist == null)
                            return;
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        metadataTask = assetTask;
                        try {
                            AssetFileDescriptor fd;
                            String filename;

                            filename = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // below clears the fetch state and posts the empty info dialog
                            // instead.
                            fd = getAssets().openFd(filename);

                            assetTask.execute(fd);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Audio510720EmptyTrackInfoRunnable(this, item));
                            return;
                        }
                    }
                    // Any other item has its tags read from its URI by a file metadata task.
                    FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                    metadataTask = fileTask;
                    fileTask.execute(item.uri);
                } else {
                    if (handler != null)
                        handler.post(new Audio510720TrackInfoFailedRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * For request 50 the permission is checked again with canWriteSettings rather than from
     * resultCode; when granted and a pending choice exists, the storage permission step resumes
     * with it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                // The user may have denied us to change system settings.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE makes this
     * false. It gates the ringtone menu entry and the ringtone branch of setAsSound.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager;
        boolean isPhone;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhone;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a phone; every failure shows a toast. On success SetRingtoneService gets
     * the item, the playlist folder and the RingtoneManager type.
     */
    @SuppressWarnings("WeakerAccess")
    private void setAsSound(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // Do the set ringtone
            AudioItem item = null;

            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_ITEM", item);
                    String folder = playlist.folder;
                    serviceIntent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_FOLDER", folder);
                    serviceIntent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any other type; setAsSound is only ever called with the
     * three RingtoneManager constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        String str;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                str = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                str = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                str = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return str;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)", leaving out missing parts, appends the URI for remote
     * items, and falls back to the URI alone when there is no title. Example: title "T", no album,
     * artist "A", year "1999" gives "T (A, 1999)". The result is always wrapped in the
     * listening_to string, even when empty.
     */
    private String getListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean foundAlbum = album != null && album.length() > 0;
                boolean foundArtist = artist != null && artist.length() > 0;
                boolean foundYear = year != null && year.length() > 0;

                if (foundAlbum || foundArtist || foundYear) {
                    text = title + " (";
                    if (foundAlbum) {
                        text = text + album;
                        if (foundArtist) {
                            text += ", " + artist;
                        }
                        if (foundYear) {
                            text += ", " + year;
                        }
                    } else if (foundArtist) {
                        text += artist;
                        if (foundYear) {
                            text += ", " + year;
                        }
                    } else if (foundYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri; // url
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri; // url
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Routes the strip's buttons. Next and previous go to the service when it plays our list;
     * otherwise they move our list's cursor and refresh rows. Play hands our list to the service
     * and plays its current index (0 with no list); pause and stop send the service's actions;
     * shuffle and repeat cycle modes with a toast.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        int trackIndex;
        Playlist.RepeatMode repeatMode;

        // Figure out which button they hit
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.next:
                // Do we next the current track or the selected item?
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL marks the move as user-driven rather than an automatic advance at the
                    // end of a track.
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.prev:
                // Do we prev the current track or the selected item?
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode;

                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per press.
            case R.id.indicator_repeat:
                repeatMode = getRepeatMode();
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
                break;

            default:
                break;
        }
    }

    /**
     * Puts the spinner layout on the refresh item when it exists; otherwise records the request so
     * onCreateOptionsMenu shows it once the item is created.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar each call because onStop clears it. When the service plays our list it
     * enables the bar, sets its range and times from the service, starts the one-second updater
     * while playing and wires user seeks; otherwise it resets everything to the no-track state and
     * refreshes the rows.
     */
    private void updatePlaybackUi() {
        progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressSeekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            // Our playlist is the one in the service: show its progress
            progressSeekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                progressSeekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view is not cached, nothing has been shown,
                // or the no_track text is shown, so an error message set earlier stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                // Both the position and the duration use -1 to mean unknown, and 0:00 is shown in
                // their place.
                if (position != -1) {
                    progressSeekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    progressSeekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                if (total != -1) {
                    setTotalTime(TimeFormat.format(total));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    progressSeekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                progressSeekBar.setProgress(0);
            }
            // The listener is replaced on each call; only drags by the user seek, and only while
            // our list is the one playing, though the label follows the drag either way.
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService == null) {
                            return;
                        }
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // NOP
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // NOP
                }
            });

            setPlayPauseVisible(audioService.isPlaying());
        } else {
            progressSeekBar.setEnabled(false);
            progressSeekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            // Update the adapter in case different list is being played
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * On connection the service reference is taken from the binder and the strip refreshed,
     * blinking if our list is paused. If the service has no list or an empty one it receives ours;
     * if it has the same list, ours is replaced by its instance so play state and progress are
     * kept. Any pending auto-play request then starts unconditionally.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            // Set play/pause button visibility and update play tracker
            updatePlaybackUi();

            // Blink the time display if our playlist is paused
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Enqueue play track, if requested
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a current playlist.  Set ours.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // We have same list as the one in the service.
                        // Use the list in the service to preserve play state and progress
                        playlist = servicePlaylist;
                        // Start at beginning of the list
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    // Start playing the requested track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Start playing from the first track
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the shared cache data file is merged first and then this screen's own cache
     * file is made current; on disconnect any pending task is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrentFile("Audio510720_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved list
     * younger than maxAgeMillis exists, which makes the receiver expand instead.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.action.LOAD", null,
                this, Audio510720_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audio510720_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list is published through setCurrentPlaylist
     * before the service starts.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.action.SAVE", null,
                this, Audio510720_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audio510720_playlist.json");
        Audio510720_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Swap the Play/Pause button as indicated
    private void setPlayPauseVisible(boolean usePause) {
        // Pause is shown only while playing and only when the service plays our list; exactly one
        // of the two buttons ends up visible.
        usePause = usePause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the active tint; SEQUENTIAL and any other value
     * restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn;

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @SuppressWarnings({"deprecation", "WeakerAccess"})
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView ib;

        //  Display the repeat mode
        ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes through the preference-first getters, so the indicators follow what is
     * stored rather than what the service reports.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Re-finds the seek bar if onStop cleared it, then zeroes both the bar and the time label.
     */
    private void resetProgress() {
        if (progressSeekBar == null)
            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressSeekBar != null) {
            progressSeekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // True if the given cache file name exists in the audio cache
    private boolean isCachedFile(String fileName) {
        // Null or empty names count as not cached; otherwise the path comes from the cache service
        // and the file's presence decides.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    // Hand a newly loaded playlist to the service, keeping the service's current track selected
    private void syncWithService(Playlist loadedPlaylist) {
        if (audioService == null || loadedPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(loadedPlaylist))
                    return;
                int currentIndex = servicePlaylist.getCurrentIndex();
                // Example: the service's index 4 no longer points at its current item, and that
                // item sits at index 2 in the loaded list, so the loaded list's current index
                // becomes 2.
                if (currentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        // First, try and find selected item in the list
                        currentIndex = loadedPlaylist.indexOf(item);
                        if (currentIndex == -1) {
                            // Second chance: Try to find by URI
                            currentIndex = loadedPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                if (loadedPlaylist.isValidIndex(currentIndex))
                    loadedPlaylist.setCurrentIndex(currentIndex);
            }
            // The loaded list takes the service's playback state, so the rows highlight the right
            // state once it is installed.
            loadedPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.resumePosition = 0;
    }

    /**
     * Handles playback broadcasts from the service, ignoring all of them unless the service plays
     * our list. State changes switch the buttons, blinking and progress; position and now-playing
     * broadcasts update the strip; errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            int playerType;

            action = intent.getAction();

            // Do nothing if the broadcast isn't about our player
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev794332.app951468.broadcast.STATE_CHANGED".equals(action)) {
                String stateString;
                AudioService.PlaybackState playbackState;

                // Media player state changed; update button image
                stateString = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.STATE");

                // The player type is read but not used
                playerType = intent.getIntExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState constant
                // name.
                playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState) {
                    case Preparing:
                        // Updates title bar
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        resetBlink();
                        // A stopped player clears a real title but leaves the no_track text in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // Set play/pause button visibility and update play tracker
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Update so current track can be highlighted
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev794332.app951468.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the track time
                if (progressSeekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app951468.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev794332.app951468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update to show what's playing now
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while stopped with a real title still
                // shown, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev794332.app951468.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev794332.app951468.broadcast.ERROR".equals(action)) {
                // Display the error message in the title bar
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results are not reported in this activity
        }
    }

    /**
     * Applies results from the playlist manager. Loaded and expanded lists replace ours, keep the
     * stored modes, sync with the service, refresh the adapter and restart a waiting asset info
     * fetch. A failed load starts an expansion, and an expansion error only removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean playlistIsCurrentAndActive;
                Playlist.RepeatMode repeatModeBak;
                Playlist.ShuffleMode shuffleModeBak;

                // The service gets our playlist only if it has none or already plays ours
                playlistIsCurrentAndActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Get play modes from our current item, if it exists
                repeatModeBak = getRepeatMode();
                shuffleModeBak = getShuffleMode();

                // Serving a saved playlist
                Playlist workingPlaylist = Audio510720_PlaylistManager.getCurrentPlaylist();
                if (workingPlaylist != null) {
                    // Set up our current playlist
                    playlist = workingPlaylist;

                    // Set same modes as previously used
                    playlist.repeatMode = repeatModeBak;
                    playlist.shuffleMode = shuffleModeBak;

                    // Attempt to sync with the service
                    syncWithService(playlist);

                    // Update our shared playlist with new content
                    refreshPlaylistAdapter();
                    // A restored asset fetch that waited for the playlist starts now
                    if (pendingItem != null && metadataTask == null) {
                        // Removing before showing forces the dialog to be rebuilt so
                        // onPrepareDialog runs again and starts the fetch now that the playlist
                        // exists.
                        removeDialog(3);
                        showDialog(3);
                    }

                    // Always bake in shuffle and repeat to previous state
                    updateModeIndicators();

                    // Writes the loaded list back through the manager with the stored modes and
                    // synced index applied.
                    savePlaylist();

                    if (playlistIsCurrentAndActive) {
                        // Reset playlist tracking
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Flash the track time indicator
                        startBlink();
                    }
                }
            } else {
                if ("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Didn't load.  Expand the playlist instead
                    expandPlaylist();
                } else if ("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    Playlist.RepeatMode repeatModeBak;
                    Playlist.ShuffleMode shuffleModeBak;
                    boolean playlistIsCurrentAndActive;

                    // The service gets our playlist only if it has none or already plays ours
                    playlistIsCurrentAndActive = audioService != null &&
                            (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSameAs(playlist));

                    // Get play modes from our current item, if it exists
                    repeatModeBak = getRepeatMode();
                    shuffleModeBak = getShuffleMode();

                    // Serving an expanded playlist
                    Playlist workingPlaylist = Audio510720_PlaylistManager.getCurrentPlaylist();
                    if (workingPlaylist != null) {
                        // Set up our current playlist
                        playlist = workingPlaylist;

                        // Set same modes as previously used
                        playlist.repeatMode = repeatModeBak;
                        playlist.shuffleMode = shuffleModeBak;

                        // Attempt to sync with the service
                        syncWithService(playlist);

                        // Update our shared playlist with new content
                        refreshPlaylistAdapter();
                        // A restored asset fetch that waited for the playlist starts now
                        if (pendingItem != null && metadataTask == null) {
                            removeDialog(3);
                            showDialog(3);
                        }

                        // Always bake in shuffle and repeat to previous state
                        updateModeIndicators();

                        if (playlistIsCurrentAndActive) {
                            // Reset playlist tracking
                            audioService.setPlaylist(playlist);
                            audioService.resumePosition = 0;
                        }
                    }
                    // The spinner is removed whether or not a list was available.
                    hideRefreshProgress();
                } else {
                    if ("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        // Nothing to do
                    } else {
                        String name;

                        if ("com.mivorio.dev794332.app951468.Audio510720.PlaylistManager.broadcast.ERROR".equals(action)) {
                            name = intent.getStringExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.STATUS");
                            if (name != null) {
                                // valueOf throws if the status extra is not a PlaylistStatus
                                // constant name.
                                PlaylistStatus status = PlaylistStatus.valueOf(name);
                                switch (status) {
                                    case ERROR_SAVING:
                                        break;

                                    case ERROR_LOADING:
                                        break;

                                    case ERROR_EXPANDING:
                                        // Just shut down the progress indicator
                                        hideRefreshProgress();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist off the UI thread; the activity
     * field must be assigned before execute because doInBackground dereferences it unchecked. The
     * result says whether any entry changed, and onPostExecute then refreshes the rows unless
     * cancelled.
     */
    final class CacheStateTask extends AsyncTask {
        // The activity
        @SuppressWarnings("WeakerAccess")
        Audio510720 activity;

        /**
         * The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute()
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified;

            modified = false;
            // Nothing is checked without a playlist or a cache service, and the result is then
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean usingCache;
                boolean autoDownloadEnabled;

                usingCache = CacheSettings.isCachingEnabled();
                autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    Playlist audioPlaylist;
                    boolean isCurrentPlaylist;
                    int totalTracks;
                    AudioItem currentItem;

                    audioPlaylist = activity.audioService.getPlaylist();
                    isCurrentPlaylist = activity.playlist.isSameAs(audioPlaylist);
                    // On a different list, AudioItem.empty() stands in as the current item, so no
                    // row counts as the current track.
                    currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    totalTracks = activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled.
                    for (int playlistIndex = 0; playlistIndex < totalTracks && !isCancelled(); playlistIndex++) {
                        AudioItem item;
                        String uri;
                        boolean isCurrentTrack;

                        item = activity.playlist.getItem(playlistIndex);
                        if (item == null)
                            continue;
                        uri = item.uri;
                        isCurrentTrack = item.isSameAs(currentItem);

                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem;
                            CacheItem.CacheState cacheState;

                            cacheItem = activity.cacheService.getItem(uri);
                            // A downloaded entry loses that flag if caching is off or its file is
                            // gone; an entry in DOWNLOADED state without the flag is promoted when
                            // its file exists, and otherwise reset to NONE.
                            if (cacheItem.downloaded) {
                                if (!(usingCache && activity.isCachedFile(cacheItem.fileName))) {
                                    // No longer using cache, or the cached file is gone
                                    activity.cacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (usingCache && activity.isCachedFile(cacheItem.fileName)) {
                                    // Downloaded and cached
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            cacheState = cacheItem.state;
                            // Queued entries are re-queued only when auto-download is on and the
                            // item can be downloaded and is not a live stream; PLAYING or
                            // STREAMING entries that are no longer the current track become
                            // STOPPED.
                            if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !isCurrentTrack)) {
                                // Not the playing track any more: clear the "playing" status
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // The current track's entry is set from the service: STREAMING or PLAYING
                        // while it plays, PAUSED when paused, and left as it is when stopped.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the download-flag rules run; playing states are not
                    // touched.
                    int totalTracks;

                    totalTracks = activity.playlist.size();
                    for (int playlistIndex = 0; playlistIndex < totalTracks && !isCancelled(); playlistIndex++) {
                        AudioItem item;
                        String uri;

                        item = activity.playlist.getItem(playlistIndex);
                        if (item == null)
                            continue;
                        uri = item.uri;

                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem;

                            cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(usingCache && activity.isCachedFile(cacheItem.fileName))) {
                                    // No longer using cache, or the cached file is gone
                                    activity.cacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (usingCache && activity.isCachedFile(cacheItem.fileName)) {
                                    // Downloaded and cached
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        /**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground()
         */
        @Override
        protected void onPostExecute(Object result) {
            // The background result is the Boolean returned by doInBackground.
            boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * One Toast is created and reused, so repeated presses update its text instead of queueing a
     * new toast each time; null or empty text shows nothing.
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The time and title views are looked up on first use and cached, so calls before inflation or
     * after onStop still work once the view exists.
     */
    private void setTotalTime(String total) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(total);
    }

    private void setCurrentTime(String current) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(current);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when no title view is found, so the text is still saved and
        // later restored.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Stops blinking and forces the time visible, so it is never left hidden mid-blink; nothing
     * happens before the time view has been found.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
