/*
 * Shows a soundboard screen: a list of audio tracks in a RecyclerView, with playback handed to a
 * bound audio service through start intents. The playlist is either built straight from resource
 * arrays or, when it is expandable, loaded or expanded by Audio612378_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds the audio
 * service and registers three local receivers, and onStop releases them. When the service
 * connects, it is handed the activity's playlist or shares its own, and any pending autoplay
 * request is used up. Each row's context menu can set the track as ringtone, notification or alarm
 * sound after write-settings and storage-permission steps, share it, or open a track info dialog
 * that a background task fills. Dialog data, refresh-spinner flags and status text are saved to
 * the instance state bundle, so they survive recreation.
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
import android.content.res.AssetManager;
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own row click and row context-menu listener, so updatePlaylistView passes
 * this as context and as both listeners to PlaylistAdapter. As a View.OnClickListener, it tells
 * the transport buttons apart by view id in onClick.
 */
public class Audio612378 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Returned as the analytics activity type and lowercased for the event name, so getEventName
     * yields "soundboard_event".
     */
    private static final String ACTIVITY_TYPE = "Soundboard";
    /**
     * Holds -1 until onCreate resolves the app name resource id. The share actions use it for
     * their fallback text when there is nothing else to share.
     */
    int brandId = -1;
    /**
     * Request code for the system write-settings screen started from requestWriteSettings.
     * onActivityResult matches on it to resume a pending ringtone, notification or alarm action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog. Id 3 is the indeterminate progress dialog shown while
     * metadata is fetched, and id 2 is the info dialog that shows the result.
     */
    private static final int CUSTOM_DIALOG_GETTING_TRACK_INFO = 3;
    private static final int CUSTOM_DIALOG_TRACK_INFO = 2;
    /**
     * Context-menu group ids. Each item carries its action as the group id and the row position as
     * the item id, and onContextItemSelected switches on the group and uses the item id as the
     * track index.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE_AUDIO = 4;
    private static final int MENU_GROUP_VIEW_DETAILS = 6;
    /**
     * These groups are handled by the nested switch inside the default branch of
     * onContextItemSelected. The groups above them are handled by the outer switch.
     */
    private static final int MENU_GROUP_PLAY_STREAM = 11;
    private static final int MENU_GROUP_DOWNLOAD_STREAM = 12;
    private static final int MENU_GROUP_REMOVE_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_PAUSED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REPLAY = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;
    /**
     * These codes double as the kind of pending action. They serve as permission request codes and
     * are mapped to the RingtoneManager sound types once the grant arrives. A value of -1 in
     * permissionRequestCode means none is pending.
     */
    private static final int PERMISSION_REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_STORAGE_FOR_ALARM = 3;

    private static boolean enabled = true;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. The callers here check
     * it for null before using it, because it stays null until the connection arrives.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection. When it is null, the context-menu download and delete actions
     * fall back to starting AudioCacheService with an explicit intent, while remove-download and
     * replay skip their cache work.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each receiver is registered in onStart only while its field is null, and onStop unregisters
     * and nulls it. This keeps each receiver registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * onStop cancels this task and drops the reference, so a reconciliation pass never outlives
     * the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private PendingTask cacheLoader;

    private int permissionRequestCode = -1;
    /**
     * Row position of the track that waits for the set-sound action. It is set and cleared
     * together with permissionRequestCode, and -1 means nothing is pending.
     */
    private int pendingItemId = -1;

    /**
     * Inflated in onCreateDialog for the info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved and restored with the instance state
     * and reapplied after layout in onPrepareDialog, and each new fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections. These strings are filled by the metadata callbacks or
     * showTrackInfo and saved under matching bundle keys, so a recreated dialog shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is saved as a parcelable while non-null, and
     * onPrepareDialog starts a fetch from it each time the progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * The metadata fetch that is running. The progress dialog's cancel listener and onDestroy
     * cancel it, and each result path clears it.
     */
    MetadataTask pendingTask;
    /**
     * URL of the last live stream whose status fetch failed with a parse or connection error, so
     * isNewHtml skips the fetch for it. Declaring it volatile makes a write from any thread
     * visible to later reads. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The activity's own playlist. The load and expand broadcasts replace it, and
     * onServiceConnected may swap in the service's instance when both are the same list, so the
     * two then share one object.
     */
    private Playlist playlist;
    private StreamType playerType = StreamType.STREAM;
    /**
     * Reused for repeat-mode messages, so a new message replaces the text of the one on screen
     * instead of stacking another toast.
     */
    private Toast toast = null;

    private int titleColor = 0xdfffffff;
    private int statusColor = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested becomes true as soon as
     * bindService is called, so onStop unbinds a connection that is still pending as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Both views are looked up lazily by id. onStop nulls seekBar, and the position receiver and
     * progress updater look it up again when needed.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Gates for the context-menu actions. The ringtone entry also needs hasTelephony to return
     * true before it is added.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true, the share toolbar action is forced into the action bar with its icon. When false,
     * the item is removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True while the track info dialog is up. The dialog's OK button and cancel clear it, and
     * onCreate decides from its saved value which playlist age limit to load with.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    private TextView trackTitleView;
    private String statusText;

    /**
     * Blink timer that toggles the current-time label. titleBlinkOn holds the phase that the next
     * tick applies.
     */
    private final BlinkTimer titleBlinker;
    private boolean titleBlinkOn = false;

    /**
     * Created in the constructor, so it posts to the thread that builds the activity. The metadata
     * callbacks post their dialog changes through it.
     */
    private final Handler handler;
    /**
     * Updates the seek bar and time label, and reposts itself each second only while the service
     * reports that it is playing.
     */
    private Runnable progressUpdater;

    /**
     * progressWhenReady records a refresh-spinner request made before the options menu existed.
     * refreshNeeded decides whether the refresh item stays in the menu, and refreshItem is that
     * item once it has been found.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    private MenuItem refreshItem;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
     * onServiceConnected or updatePlaylistView uses it up, whichever first finds both the playlist
     * and the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation at creation. onPause sends a stop only when the rotation is still this
     * value, so a pause that comes with a changed rotation leaves playback running.
     */
    private int startRotationValue = -1;
    /**
     * When true, track 0 is played once the playlist and service are both ready. onCreate sets it
     * to false, and each consumer clears it after acting.
     */
    private boolean startFromFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance while the activity is recreated for a
     * configuration change. That call comes after onPause, which clears the flag, so it is still
     * true when onUserLeaveHint or onDestroy checks it and neither stops playback.
     */
    private boolean retainingConfig;

    /**
     * True when the track types and files make the playlist expandable by the playlist manager. It
     * is saved with the instance state and decides whether onRestart and onStop touch the manager.
     */
    private boolean playlistExpandable;

    /**
     * One checker is shared by all instances of this activity and is asked with the key "material"
     * whether the parent screen can be reached.
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The track list and its linear layout manager, whose first fully visible row is saved as the
     * scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Builds the handler and all callbacks up front. No views exist yet, so each callback looks up
     * or null-checks the views it touches when it runs.
     */
    public Audio612378() {
        this.handler = new Handler();
        // Connection for the audio service. It adopts the binder's service, reconciles playlists,
        // then serves any pending autoplay or start-from-first request.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder wraps a reference to its service. If get() yields null, the null
                // check below skips all playlist handling.
                audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist playlist = audioService.getPlaylist();
                        // An empty service gets this activity's playlist. If the service already
                        // holds the same list, the activity adopts the service's instance and
                        // points the adapter at it, so the current index and state are shared. A
                        // different list on the service is left alone.
                        if (playlist == null || playlist.size() == 0) {
                            audioService.setPlaylist(Audio612378.this.playlist);
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                        }
                        else if (Audio612378.this.playlist.isSameAs(playlist)) {
                            Audio612378.this.playlist = playlist;
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                        // An explicit autoplay index wins over startFromFirst. Both requests are
                        // cleared, so a later reconnect does not play again.
                        if (Audio612378.this.autoPlayTrack >= 0) {
                            Audio612378.this.playTrack(Audio612378.this.autoPlayTrack);
                            Audio612378.this.autoPlayTrack = -1;
                            Audio612378.this.startFromFirst = false;
                            return;
                        }
                        else if (Audio612378.this.startFromFirst) {
                            Audio612378.this.playTrack(0);
                            Audio612378.this.startFromFirst = false;
                            return;
                        }
                    }
                }
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only serviceBound is cleared. bindRequested stays true, so onStop still calls
                // unbindService, and audioService keeps its last value.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Merges the shared cache file into the service's state first, then names this
                // screen's own cache file as the current one.
                cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
                cacheBound = true;
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.setCurrentFile("Audio612378_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Both the bound flag and the pending cache loader are dropped when the cache
                // service goes away.
                cacheBound = false;
                cacheLoader = null;
            }
        };
        // Each tick flips the time label between VISIBLE and INVISIBLE. INVISIBLE keeps the
        // label's space, so the layout does not shift.
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The label is looked up elsewhere, so ticks that arrive before it exists do
                // nothing.
                if (Audio612378.this.timeCurrentView != null) {
                    if (Audio612378.this.titleBlinkOn) {
                        Audio612378.this.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio612378.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Audio612378.this.titleBlinkOn = !Audio612378.this.titleBlinkOn;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // A reported position of -1 means there is no position. The bar is set to -1 and
                // the label to "0:00" instead of formatting the position.
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            if (timeCurrentView == null) {
                                timeCurrentView = (TextView)findViewById(R.id.time_current);
                            }
                            if (timeCurrentView != null) {
                                timeCurrentView.setText(TimeFormat.format(position));
                            }
                        }
                        else {
                            seekBar.setProgress(position);
                            if (timeCurrentView == null) {
                                timeCurrentView = (TextView)findViewById(R.id.time_current);
                            }
                            if (timeCurrentView != null) {
                                timeCurrentView.setText("0:00");
                            }
                        }
                        // The next update is posted on the seek bar view one second later. Once
                        // the service stops playing, the chain ends, and a new post is needed to
                        // restart it.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }
    /**
     * Asks the shared checker whether the parent screen is reachable, under the key "material".
     */
    @Override protected boolean isParentReachable() { return Audio612378.parentChecker.isReachable(this, "material"); }
    @Override public String[] getParentClassNamesArray() {
        // The parent screens' class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected String getActivityTitleForAnalytics() { return this.getString(R.string.Audio612378_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return Audio612378.ACTIVITY_TYPE; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected void setContentView() { this.setContentView(R.layout.audio_main); }

    @Override
    protected void onToolbarSwatchReady(final int primaryDarkColor, final int primaryColor) {
        // A primary dark color of -1 means the swatch supplied none, and the previous toolbarColor
        // is kept.
        if (primaryDarkColor != -1) {
            this.toolbarColor = primaryDarkColor;
        }
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio612378_activity_title);

        // The list view exists here because the superclass onCreate has set the layout. A fixed
        // size tells RecyclerView that adapter changes do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoDialogShown = false;
        // -1 means the app name has not been resolved yet.
        if (this.brandId == -1) {
            this.brandId = AppUtils.getAppNameId(this);
        }

        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, for example
            // "LastBad7Html" in both places, or the values come back null.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a metadata fetch was under way. The managed progress
            // dialog is recreated and re-prepared, which starts the fetch again from pendingItem.
            trackInfoDialogShown = (this.pendingItem != null);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Reapplies the saved status line to the track title view, which setStatusText looks
            // up by id.
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();
        if (intent != null) {
            // The index of a track to play as soon as the service is ready, or -1 when the extra
            // is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startFromFirst = false;
        // When the manager is idle, this screen chooses between an async load and a synchronous
        // build. When the manager is busy, its pending broadcast supplies the playlist.
        if (!Audio612378_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio612378_track_types, R.array.Audio612378_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours, the maximum age of a saved playlist that the manager
                // accepts.
                // While the info dialog is open or its data is being fetched, the playlist is
                // loaded with a maximum age of 0 instead of one day.
                if (this.showingTrackInfo || trackInfoDialogShown) {
                    this.loadPlaylist(0L);
                }
                else {
                    this.loadPlaylist(86400000L);
                }
            }
            else {
                // A playlist that cannot be expanded is built in place from the four resource
                // arrays, under key "Audio612378/playlist_6" with manual expansion and the saved
                // shuffle and repeat modes, and it is shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio612378/playlist_6";
                final Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Audio612378_track_files, R.array.Audio612378_track_titles, R.array.Audio612378_track_descriptions, R.array.Audio612378_track_types);
                withTracks.expandMode = Playlist.ExpandMode.MANUAL;
                withTracks.shuffleMode = this.resolveShuffleMode();
                withTracks.repeatMode = this.resolveRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.updatePlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy, the expandable flag is worked out here,
            // because no bundle could restore it.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio612378_track_types, R.array.Audio612378_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // The refresh spinner appears only while the manager is expanding. A plain load does
            // not show it.
            if (Audio612378_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The hardware volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Stores the rotation at creation for onPause to compare with. The service lookup can give
        // a null display, in which case the value stays -1.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.startRotationValue = defaultDisplay.getRotation();
        }
    }

    /**
     * Joins the lowercased activity type with "_event", giving "soundboard_event".
     */
    private static String getEventName() {
        return Audio612378.ACTIVITY_TYPE.toLowerCase() + "_event";
    }
    
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getStreamType(this);
        // bindRequested covers the gap between bindService and onServiceConnected; onStop
        // releases such a binding too, so each onStart binds once.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent targets SoundboardService with player type 1. BIND_AUTO_CREATE
            // creates the service if it is not running, and onServiceConnected fires once it is
            // bound.
            final Intent intent = new Intent("com.mivorio.dev794332.app951468.soundboard.action.START", null, this,SoundboardService.class);
            intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // Playback broadcasts that AudioServiceReceiver handles: state, now-playing text,
            // position, track change and error.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app951468.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app951468.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app951468.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app951468.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app951468.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // Outcome broadcasts from SetRingtoneService.
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev794332.app951468.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // Manager outcomes for load, failed load, save, expand and error, handled by
            // PlaylistManagerReceiver.
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev794332.app951468.Audio612378.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev794332.app951468.Audio612378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev794332.app951468.Audio612378.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev794332.app951468.Audio612378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev794332.app951468.Audio612378.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a stop and restart, an expandable playlist may have changed in the background. An
        // EXPANDED status triggers a fresh expansion, a SAVED status reloads the file with the
        // one-day age limit, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Audio612378_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // The stop is sent only while playing, and only when the rotation matches the one seen at
        // creation. For example, if the screen started at rotation 0 and is still at 0, the stop
        // is sent, but if it is now at 1, playback continues.
        if (this.audioService != null && this.audioService.isPlaying()) {
            final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null) {
                final int rotation = defaultDisplay.getRotation();
                if (this.startRotationValue == rotation) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        // Stores the first fully visible row, so restoreScrollPosition can return to it.
        saveScrollPosition();
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
        // Stops playback when the user leaves the screen, for example with Home, except during a
        // configuration change, which is marked by retainingConfig.
        if (this.audioService != null && !this.retainingConfig && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written to disk on stop, unless the manager is already saving
        // or expanding. An expansion saves by itself because SAVE_AFTER_EXPANDING is set.
        if (this.playlistExpandable) {
            if (!Audio612378_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that is still pending must be undone as well, because bindService registered the
        // connection whether or not onServiceConnected ever ran.
        if (this.serviceBound || this.bindRequested) {
            // A binding still pending, or left after the service disconnected, is released too.
            // Both flags are reset together so the next onStart binds again.
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so later lookups find the current layout. hideRefreshProgress
        // also clears progressWhenReady, so a stale spinner request does not come back.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Stops playback when the activity is finally going away. A recreation for a configuration
        // change keeps playing, because retainingConfig is still set then.
        if (this.audioService != null && !this.retainingConfig && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        // Cancels the metadata fetch so its callback does not try to show dialogs on a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the recreation as a configuration change before delegating, so onDestroy leaves
        // playback running.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The parcelable is written only while a fetch is pending, so onCreate reads null, and no
        // dialog restart follows, otherwise.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the key
        // is absent, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Publishes an empty expander-built playlist as the manager's current one, then asks the
     * manager to fill it from the four resource arrays and save it to "Audio612378_playlist.json".
     * The PLAYLIST_EXPANDED broadcast carries the result back, and the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev794332.app951468.Audio612378.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio612378_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio612378/playlist_6";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = this.resolveShuffleMode();
        expander.repeatMode = this.resolveRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio612378_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612378_track_files);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612378_track_titles);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612378_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612378_track_types);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audio612378_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter once, then swaps in the current playlist on later calls. After restoring
     * the scroll position, it uses up an autoplay or start-from-first request if the service is
     * present.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, as the item click listener and as
            // the context-menu listener.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio612378));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final Playlist playlist = this.audioService.getPlaylist();
                // Example: with the service paused on this same playlist, an autoplay request for
                // track 3 is dropped without playing, because resuming belongs to the existing
                // session.
                final boolean sameAs = this.playlist.isSameAs(playlist);
                // An autoplay request is honoured only when the service is stopped, or when it is
                // paused on another playlist. The request is consumed either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without a start-from-first request there is nothing more to do. The flag is
                // already false, so skipping the reset below changes nothing.
                if (!this.startFromFirst) {
                    return;
                }
                final Playlist servicePlaylist = this.audioService.getPlaylist();
                final boolean samePlaylist = this.playlist.isSameAs(servicePlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.startFromFirst = false;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the local playlist to the index, then plays only if the adapter has an item there and
     * the service is bound. The service gets this playlist and a play intent carrying the index.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        // The item is checked through the adapter, so nothing plays before updatePlaylistView has
        // installed one.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem itemAt;
        if (adapter != null) {
            itemAt = (AudioItem) adapter.getItem(currentIndex);
        }
        else {
            itemAt = null;
        }
        if (itemAt != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Forces setStatusText to look the title view up again.
            this.trackTitleView = null;
            // Sending the play intent starts the service. If this activity is not yet bound, it
            // binds with the same intent so that onServiceConnected will run.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The mode is applied to the service and the local playlist, then stored by enum name in the
     * shared preferences file, where readSavedRepeatMode finds it. commit() writes synchronously.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev794332.app951468.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        // A null or empty message, as the options-menu choices pass, changes the mode silently.
        // The repeat indicator passes a message, which shows in the reused toast.
        if (message != null) {
            if (message.length() > 0) {
                if (message != null && message.length() > 0) {
                    if (this.toast == null) {
                        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }
                    if (this.toast != null) {
                        this.toast.setText(message);
                        this.toast.show();
                    }
                }
            }
        }
    }

    /**
     * The saved preference wins. The fallbacks apply only when readSavedRepeatMode returns null,
     * which happens only when the preferences object itself is null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * With no stored value, the default "OFF" name gives RepeatMode.OFF. valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev794332.app951468.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            return Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * getPreferences uses a file private to this activity, and "listIndex" defaults to row 0.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // Saves the first fully visible row, not the first partly visible one, so a row cut
            // off at the top is skipped.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example in an empty list, so 0 is
            // stored instead.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    edit.commit();
                }
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share item is forced into the action bar with its icon. When sharing is disabled,
        // the item is removed from the menu.
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. If showRefreshProgress was called
        // before the menu existed, the spinner is shown now that the item can be found.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the resolved repeat mode. For example,
                // ONE_TRACK checks repeat_mode_single, and any mode other than ONE_TRACK or
                // ALL_TRACKS checks repeat_mode_off.
                final Playlist.RepeatMode resolveRepeatMode = this.resolveRepeatMode();
                int menuItemId;
                switch (resolveRepeatMode) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem modeItem = subMenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen answers the "go to current track" item with a toast only.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position before expanding, so updatePlaylistView can return to
                // the same row once the expanded playlist arrives.
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Each repeat choice needs a playlist. Without one it is not handled here, and
                // super gets the item.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.share: {
                String text = "";
                // Builds the share text from the service when it is prepared. The title becomes
                // "listening to" text unless it equals the no_track string, and a remote item
                // appends its URI after a space. For example, title T and remote URI U give
                // listening_to(T) followed by " U".
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = text;
                // With nothing else to share, the text names the app instead.
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.brandId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        // Unhandled items, including the repeat choices when there is no playlist, go to super.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the bound service holds the same playlist as this screen. Play state does not
     * matter, so a paused or stopped service also counts.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, int position) {
        // Items are added only for a valid row. Each item carries the row position as its item id,
        // which onContextItemSelected uses as the track index.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem itemAt = this.playlist.getItem(position);
            if (itemAt != null) {
                contextMenu.setHeaderTitle(itemAt.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only where hasTelephony holds.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE_AUDIO, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        final int itemId = item.getItemId();
        // An item id of -1 carries no row, so super handles it.
        if (itemId == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            Intent intent = null;
            // The outer switch handles sharing and the three set-sound groups. Its default falls
            // into the inner switch for playback, download, delete and details, whose own default
            // delegates to super.
            switch (item.getGroupId()) {
                default:
                    switch (item.getGroupId()) {
                        default:
                            return super.onContextItemSelected(item);
                        case MENU_GROUP_PLAY_PAUSED:
                            playTrack(itemId);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        case MENU_GROUP_PLAY:
                            playTrack(itemId);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        // Stop and pause act only when the row is the current track of the
                        // playlist the service is playing. Otherwise the item is consumed without
                        // effect.
                        case MENU_GROUP_STOP:
                            if (this.audioService != null && this.playlist != null) {
                                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                                if (sameAs && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 1;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                }
                                break;
                            }
                            break;
                        case MENU_GROUP_PAUSE:
                            if (this.audioService != null && this.playlist != null) {
                                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                                if (sameAs && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 1;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                }
                                break;
                            }
                            break;
                        // For the service's current row, replay seeks to 0 and resets the cached
                        // progress. For any other row, it resets the cached progress only when a
                        // cache service is bound. The list is redrawn only if something changed.
                        case MENU_GROUP_REPLAY:
                            if (this.audioService != null && this.playlist != null) {
                                boolean changed = false;
                                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 1;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                    }
                                    changed = true;
                                }
                                else if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        // Download-then-play for a downloadable item that is not a live stream. A
                        // play intent for AudioService is wrapped in a PendingIntent and handed to
                        // the cache service, or to a DOWNLOAD intent with autoplay set.
                        case MENU_GROUP_PLAY_STREAM:
                            if (this.playlist != null) {
                                final AudioItem itemAt = this.playlist.getItem(itemId);
                                if (itemAt != null && itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                                    // Each PendingIntent gets a fresh request code from
                                    // IdGenerator. PendingIntents with the same code and an equal
                                    // intent would otherwise resolve to one shared instance.
                                    final int requestCode = IdGenerator.next();
                                    final Playlist playlist = this.playlist;
                                    final String title = itemAt.title;
                                    final Intent playIntent = new Intent("com.mivorio.dev794332.app951468.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 1);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_ID", playlist.ownerClassName);
                                    }
                                    playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_MANAGER_PREFIX", Audio612378_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev794332.app951468.extra.TITLE", title);
                                    }
                                    final Intent createLoadIntent = Audio612378_PlaylistManager.createLoadIntent(this, "Audio612378_playlist.json");
                                    // The play intent carries a PendingIntent that can reload
                                    // "Audio612378_playlist.json" through the playlist manager.
                                    playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), createLoadIntent, 0));
                                    final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (autoPlayIntent != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(itemAt.uri, false, true, autoPlayIntent);
                                        }
                                        else {
                                            final Intent downloadIntent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", itemAt.uri);
                                            downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            this.startService(downloadIntent);
                                        }
                                        getEventName();
                                        this.getActivityTitleForAnalytics();
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    break;
                                }
                            }
                            break;
                        // Queues a download without autoplay. It goes to the bound cache service,
                        // or otherwise to a DOWNLOAD intent with AUTOPLAY false.
                        case MENU_GROUP_DOWNLOAD_STREAM:
                            if (this.playlist != null) {
                                final AudioItem itemAt = this.playlist.getItem(itemId);
                                if (itemAt != null && itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.enqueueDownload(itemAt.uri);
                                    }
                                    else {
                                        final Intent downloadIntent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", itemAt.uri);
                                        downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                    }
                                    break;
                                }
                            }
                            break;
                        // Cancelling a download needs the bound cache service, and nothing happens
                        // without it.
                        case MENU_GROUP_REMOVE_DOWNLOAD: {
                            if (this.playlist != null && this.cacheService != null) {
                                final AudioItem itemAt = this.playlist.getItem(itemId);
                                if (itemAt != null) {
                                    this.cacheService.cancelDownload(itemAt.uri);
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        case MENU_GROUP_DELETE_FILE: {
                            if (this.playlist != null) {
                                final AudioItem itemAt = this.playlist.getItem(itemId);
                                if (itemAt != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCached(itemAt.uri);
                                    }
                                    else {
                                        final Intent deleteIntent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", itemAt.uri);
                                        this.startService(deleteIntent);
                                    }
                                }
                            }
                            break;
                        }
                        // Stores the item and shows the progress dialog. onPrepareDialog for that
                        // dialog starts the actual fetch.
                        case MENU_GROUP_VIEW_DETAILS: {
                            if (this.playlist != null) {
                                final AudioItem itemAt = this.playlist.getItem(itemId);
                                if (itemAt != null) {
                                    this.pendingItem = itemAt;
                                    this.showDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                    }
                    break;
                case MENU_GROUP_SHARE_AUDIO:
                    // Sharing falls back to the app name when the listening text is empty.
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            final AudioItem itemAt = this.playlist.getItem(itemId);
                            if (itemAt != null) {
                                // buildListeningText returns the formatted "listening to" string,
                                // and an empty result falls back to the app name.
                                String shareText = this.buildListeningText(itemAt);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.brandId));
                                }
                                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                intent = shareIntent;
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            break;
                        }
                        break;
                    }
                    break;
                // With write-settings access, the flow goes straight to the storage check.
                // Otherwise the user is sent to the write-settings screen first, and
                // onActivityResult resumes the flow. The permission code chosen here later decides
                // the RingtoneManager type.
                case MENU_GROUP_SET_RINGTONE:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(PERMISSION_REQUEST_STORAGE_FOR_RINGTONE, itemId);
                            break;
                        }
                        else {
                            this.requestWriteSettings(PERMISSION_REQUEST_STORAGE_FOR_RINGTONE, itemId);
                            break;
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(PERMISSION_REQUEST_STORAGE_FOR_ALARM, itemId);
                            break;
                        }
                        else {
                            this.requestWriteSettings(PERMISSION_REQUEST_STORAGE_FOR_ALARM, itemId);
                            break;
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION, itemId);
                            break;
                        }
                        else {
                            this.requestWriteSettings(PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION, itemId);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        return handled;
    }
    
    /**
     * Records the pending action, then either asks for storage permission or, when it is already
     * granted, applies the sound at once and clears the pending state.
     */
    private void requestStoragePermission(final int permissionRequestCode, final int pendingItemId) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemId = pendingItemId;
        // Storage still has to be requested unless it is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the dialog explains the request first, and
            // only its positive button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default: {
                                Audio612378.this.permissionRequestCode = -1;
                                Audio612378.this.pendingItemId = -1;
                                break;
                            }
                            // The request reuses the stored code so onRequestPermissionsResult can
                            // map it back to ringtone, notification or alarm.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio612378.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio612378.this.permissionRequestCode);
                                break;
                            }
                            // Declining clears the pending action, and so do any other button and
                            // a cancel.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio612378.this.permissionRequestCode = -1;
                                Audio612378.this.pendingItemId = -1;
                                break;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio612378.this.permissionRequestCode = -1;
                        Audio612378.this.pendingItemId = -1;
                    }
                };
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else {
                // Asks directly, and the answer arrives in onRequestPermissionsResult with this
                // code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }
            return;
        }
        // Storage is already granted, so the sound is applied right away.
        switch (permissionRequestCode) {
            case PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION: {
                this.setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_REQUEST_STORAGE_FOR_ALARM: {
                this.setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            case PERMISSION_REQUEST_STORAGE_FOR_RINGTONE: {
                this.setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing with back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The granted sound is applied to the row in pendingItemId, so that field must still hold
        // the row set before the request. Both pending fields are cleared afterwards, whatever the
        // result.
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE_FOR_RINGTONE: {
                // An empty results array means the request was interrupted. Only an explicit grant
                // applies the sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case PERMISSION_REQUEST_STORAGE_FOR_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingItemId = -1;
    }
    
    /**
     * Keeps the pending action across a visit to the system write-settings screen, whose result
     * arrives in onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int permissionRequestCode, final int pendingItemId) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemId = pendingItemId;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio612378.this.permissionRequestCode = -1;
                        Audio612378.this.pendingItemId = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI opens the settings page for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app951468"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio612378.this.permissionRequestCode = -1;
                        Audio612378.this.pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio612378.this.permissionRequestCode = -1;
                Audio612378.this.pendingItemId = -1;
            }
        });
    }
    
    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * A null URL, or the URL of the last failed fetch, counts as not new.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        // Managed dialogs are created once per id and reused by later showDialog calls until
        // removeDialog discards them.
        Dialog dialog = null;
        switch (dialogId) {
            case CUSTOM_DIALOG_TRACK_INFO: {
                // The view is kept in a field, so onPrepareDialog and onSaveInstanceState can
                // reach its child views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case CUSTOM_DIALOG_GETTING_TRACK_INFO:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request builds a fresh one. With no task running, the cancel does
                // nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Runs on every showDialog. Each section, artist, album, year, server status and
        // description, shows its heading, line and text only when the string is non-empty, and
        // otherwise collapses them with GONE.
        if (dialogId == CUSTOM_DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        // An empty or null title shows the track_has_no_title string instead.
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out.
                            // Before layout, the content may be too short to scroll to the saved
                            // offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        }
        else if (dialogId == CUSTOM_DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for the pending item. A live stream fetches its server status page,
            // unless its URL last failed. Other items read their tags from an asset descriptor or
            // from the file path.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        HtmlFetchTask.MediaCallback callback = new HtmlFetchTask.MediaCallback() {
                            @Override
                            public final void onResult(final ShoutcastInfo info) {
                                Audio612378.this.showTrackInfo(item, info);
                            }
                            
                            @Override
                            public final void onError(final String url, final int code) {
                                // A parse or connection error marks the URL as bad, so the next
                                // request for it skips the fetch. Other errors leave it eligible
                                // for a retry.
                                if (code == HtmlFetchTask.ERROR_PARSE || code == HtmlFetchTask.ERROR_CONNECTION) {
                                    Audio612378.this.lastBadHtml = url;
                                }
                            }
                        };
                        final HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                        Audio612378.this.pendingTask = fetchTask;
                        fetchTask.execute(item.uri);
                        return;
                    }
                    // A URL that failed before skips the network fetch, and the dialog shows the
                    // title and description with empty server info.
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                }
                else {
                    this.pendingItem = item;
                    final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            removeDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
                            pendingItem = null;
                            trackInfoTitle = item.title;
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            }
                            else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            pendingTask = null;
                            showDialog(CUSTOM_DIALOG_TRACK_INFO);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when it is non-empty. For
                    // example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                    if (item.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
                        this.pendingTask = assetTask;
                        try {
                            String path = item.uri;
                            final String folder = this.playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            final AssetManager assets = this.getAssets();
                            assetTask.execute(assets.openFd(path));
                            return;
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            // If the asset cannot be opened, the info dialog still shows the title
                            // and description with empty tags. Posting defers removeDialog until
                            // this onPrepareDialog call has returned.
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
                                        pendingItem = null;
                                        Audio612378.this.pendingTask = null;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(CUSTOM_DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final FileMetadataTask fileTask = new FileMetadataTask(trackInfoCallback);
                        this.pendingTask = fileTask;
                        fileTask.execute(item.uri);
                        return;
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio612378.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Clears the pending fetch at once, then posts the dialog switch to the handler. A real result
     * appends the stream's song title to the item title after two line separators, and builds a
     * five-line server summary: status, listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem pendingItem, final ShoutcastInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
                    // The empty marker is compared by reference with ShoutcastInfo.empty(), so
                    // only that exact instance counts as having no result.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String property = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = pendingItem.title + property + property + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = pendingItem.title;
                        }
                        trackInfoShoutcast = Audio612378.this.getString((info.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio612378.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + property + Audio612378.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + property + Audio612378.this.getString(R.string.metadata_max_listeners, info.maxListeners) + property + Audio612378.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = pendingItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio612378.this.showDialog(CUSTOM_DIALOG_TRACK_INFO);
                    Audio612378.this.isNewHtml(pendingItem.uri);
                }
            });
        }
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The settings screen's resultCode is not used, and access is checked again instead. When
        // access was granted and an action is pending, the flow continues to the storage step.
        // Otherwise the pending action is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingItemId != -1) {
                    this.requestStoragePermission(this.permissionRequestCode, this.pendingItemId);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Used to hide the ringtone entry, and to refuse ringtone requests, on devices whose phone
     * type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present. PHONE_TYPE_NONE is for
        // devices without a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Starts SetRingtoneService for the track at trackIndex with a RingtoneManager sound type.
     */
    private void setRingtone(final int trackIndex, final int type) {
        Intent intent = null;
        // Checked in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and telephony when the type is ringtone. Each failure shows its own
        // toast, and nothing is started.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem itemAt = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    itemAt = this.playlist.getItem(trackIndex);
                }
                if (itemAt != null) {
                    if (!itemAt.type.isLiveStream()) {
                        if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_ITEM", itemAt);
                            ringtoneIntent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_TYPE", type);
                            intent = ringtoneIntent;
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
            this.startService(intent);
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display string for the error toasts.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            default: {
                // Only these three types have names. Any other value throws, so callers must pass
                // one of them.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
        }
    }
    
    /**
     * Only MEDIA_MOUNTED counts. A read-only mount, MEDIA_MOUNTED_READ_ONLY, reports as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Builds "title (artist, album, year)" from the parts that are present. For example, title T
     * with artist A, no album and year Y gives "T (A, Y)". A remote item adds a space and its URI,
     * an empty title falls back to the URI alone, and the result is passed through the
     * listening_to format.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = audioItem.isRemote() ? ((title.length() > 0) ? title + " " : title) + audioItem.uri : title;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play sends the playlist's current index with player type 1, or 0 when there is no
            // playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are delegated to it.
                // Otherwise only the local index moves, and the list is redrawn to show the new
                // selection.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.getString(R.string.audio_shuffle_is_on);
                }
                else {
                    this.getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // and a toast names the new mode.
                final Playlist.RepeatMode resolveRepeatMode = this.resolveRepeatMode();
                switch (resolveRepeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Sets a spinner as the refresh item's action view. If the menu is not built yet,
     * progressWhenReady is set instead, so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Asks the manager to load "Audio612378_playlist.json", accepting a saved file no older than
     * maxAgeMillis. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev794332.app951468.Audio612378.PlaylistManager.action.LOAD", null, this, Audio612378_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audio612378_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * The playlist is published to the manager before the SAVE intent is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev794332.app951468.Audio612378.PlaylistManager.action.SAVE", null, this, Audio612378_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audio612378_playlist.json");
        Audio612378_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Keeps the text, so it can be saved with the instance state, and shows it in the track title
     * view, which is looked up by id when the cached view is null.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    // Hands the given playlist to the audio service, carrying over the service's current track position.
    private void attachPlaylistToService(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a list that does not match this screen's playlist but is
                // the same as the given one, the service's current item is located in the given
                // list. The service's own index is used if it still points at that item, then
                // indexOf, then a lookup by URI.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = playlist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            playlistIndex = -1;
                        }
                    }
                    // For example, if the service plays the item at its index 2 and that item now
                    // sits at index 5 in the given list, the given list's current index becomes 5.
                    // If no index is found, the current index is left unchanged.
                    if (playlist.isValidIndex(playlistIndex)) {
                        playlist.setCurrentIndex(playlistIndex);
                    }
                }
                // playerState carries the service's own state into the new list.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 1;
        }
    }
    
    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the player's
     * state, off the main thread. It returns whether any entry changed, so onPostExecute redraws
     * the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio612378 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * True when the cache service is bound, the file name is non-empty and the file at the
         * cache path exists.
         */
        private boolean hasCachedFile(final String localPath) {
            return this.activity.cacheService != null && localPath != null && localPath.length() > 0 && new File(this.activity.cacheService.getCachePath(localPath)).exists();
        }

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a bound service, the current item is the service's only when it plays this
                // same playlist. Otherwise an empty item is used, so no row counts as current.
                if (this.activity.audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (sameAs) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameItem = item.isSameAs(currentItem);
                            if (this.activity.cacheService.containsItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // An entry marked downloaded whose file is missing, or whose
                                // caching is disabled, is unmarked. An entry in state DOWNLOADED
                                // without the flag gets the flag when its file exists, and is
                                // reset to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.hasCachedFile(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are queued again. A PLAYING or STREAMING state left
                                // on a row that is not the current one becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameItem)) {
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. A stopped service
                            // leaves the row unchanged and does not count as a change.
                            if (sameAs && sameItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flag and file presence are
                    // reconciled, and player states are left alone.
                    final int size = this.activity.playlist.size();
                    for (int k = 0; k < size && !this.isCancelled(); ++k) {
                        final AudioItem playlistItem = this.activity.playlist.getItem(k);
                        if (playlistItem != null) {
                            final String url = playlistItem.uri;
                            if (this.activity.cacheService.containsItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The result is the boxed flag returned by doInBackground. A cancelled task, or one
            // with no changes, leaves the list as it is.
            final boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev794332.app951468.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Applies playlist manager results. Loaded and expanded playlists replace this screen's
     * playlist, a failed load triggers an expansion from resources, and an expansion error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app951468.Audio612378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new list only if
                // it has none or holds the same list as the old one.
                boolean takesOver = false;
                if (Audio612378.this.audioService != null) {
                    final Playlist playlist = Audio612378.this.audioService.getPlaylist();
                    if (playlist == null || playlist.isSameAs(Audio612378.this.playlist)) {
                        takesOver = true;
                    }
                }
                // The loaded playlist gets the saved repeat mode and the resolved shuffle mode,
                // which replace whatever the file held.
                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                final Playlist loadedPlaylist = Audio612378_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio612378.this.playlist = loadedPlaylist;
                    Audio612378.this.playlist.repeatMode = repeatMode;
                    Audio612378.this.playlist.shuffleMode = shuffleMode;
                    Audio612378.this.attachPlaylistToService(Audio612378.this.playlist);
                    Audio612378.this.updatePlaylistView();
                    // The loaded playlist is saved straight back through the manager.
                    Audio612378.this.savePlaylist();
                    if (takesOver) {
                        Audio612378.this.audioService.setPlaylist(Audio612378.this.playlist);
                        Audio612378.this.audioService.playerType = 1;
                    }
                }
            }
            else if ("com.mivorio.dev794332.app951468.Audio612378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, for example one that was missing or older than the age
                // limit, so the playlist is expanded from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev794332.app951468.Audio612378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean takesOver = false;
                if (Audio612378.this.audioService != null) {
                    final Playlist playlist = Audio612378.this.audioService.getPlaylist();
                    if (playlist == null || playlist.isSameAs(Audio612378.this.playlist)) {
                        takesOver = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                final Playlist expandedPlaylist = Audio612378_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio612378.this.playlist = expandedPlaylist;
                    Audio612378.this.playlist.repeatMode = repeatMode;
                    Audio612378.this.playlist.shuffleMode = shuffleMode;
                    Audio612378.this.attachPlaylistToService(Audio612378.this.playlist);
                    Audio612378.this.updatePlaylistView();
                    if (takesOver) {
                        Audio612378.this.audioService.setPlaylist(Audio612378.this.playlist);
                        Audio612378.this.audioService.playerType = 1;
                    }
                }
                // The spinner is hidden even when the manager gave no playlist.
                Audio612378.this.hideRefreshProgress();
            }
            else if (!"com.mivorio.dev794332.app951468.Audio612378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev794332.app951468.Audio612378.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name with no matching
                    // constant. Of the error statuses, only ERROR_EXPANDING needs a response here,
                    // because it ends the spinner.
                    final PlaylistStatus value = PlaylistStatus.valueOf(statusName);
                    switch (value) {
                        default: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio612378.this.hideRefreshProgress();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so other
            // playlists' events leave this list alone.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev794332.app951468.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev794332.app951468.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
                // A state change can alter any row's play indicator, so the whole list is redrawn.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev794332.app951468.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up again after onStop, which nulls seekBar.
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is absent, which resets the bar and
                    // label.
                    final int position = intent.getIntExtra("com.mivorio.dev794332.app951468.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormat.format(position));
                    }
                }
            }
            else if ("com.mivorio.dev794332.app951468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {}
            else if (!"com.mivorio.dev794332.app951468.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev794332.app951468.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the status line and is saved with the
                // instance state.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
}
