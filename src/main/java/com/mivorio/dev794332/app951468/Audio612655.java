/*
 * Runs a soundboard screen around three collaborators. Audio612655_PlaylistManager loads, expands
 * and saves the playlist and answers with local broadcasts. The bound SoundboardService plays
 * tracks. The metadata and HTML fetch tasks fill the track-info fields through callbacks. onCreate
 * either builds the playlist from resource arrays or leaves it to the manager, onStart binds and
 * registers the receivers, and onStop saves and unbinds. Setting a sound passes through a
 * WRITE_SETTINGS grant and then a storage grant, and permissionRequestCode and pendingItemId carry
 * the action across the dialogs and results in between.
 */
package com.mivorio.dev794332.app951468;

import android.Manifest;
import android.app.Dialog;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Sound box screen, on the soundboard's template (Audio612378): it lists a playlist, plays tracks
 * through the bound soundboard service, shares them, sets them as ringtone, notification or alarm
 * sound, and shows a track's info (a stream's status, an asset's or file's tags).
 */
public class Audio612655 extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    private static final String ACTIVITY_TYPE = "Soundboard";
    /**
     * Key given to every PlaylistExpander built here: the resource-built list in onCreate and the
     * manager's template in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio612655/playlist_5";
    /**
     * File the manager loads from and saves to. Every load, save and expand intent carries it
     * under EXTRA + "FILENAME".
     */
    private static final String PLAYLIST_FILE = "Audio612655_playlist.json";
    /**
     * Action and broadcast names are built by appending to this prefix, for example MANAGER +
     * "action.LOAD". The receiver filter in onStart uses the same concatenations, so both sides
     * must change together.
     */
    private static final String MANAGER = "com.mivorio.dev794332.app951468.Audio612655.PlaylistManager.";
    /**
     * Prefix for the manager's extra keys. It differs from MANAGER, so extra keys must be built
     * from this constant and never from MANAGER.
     */
    private static final String EXTRA = "com.mivorio.dev794332.app951468.PlaylistManager.extra.";
    /**
     * String id of the app name, used by the share fallback in onOptionsItemSelected. It holds -1
     * until onCreate fills it from AppUtils.
     */
    int brandId = -1;
    /**
     * Request code for the write-settings page. It comes back through onActivityResult, separately
     * from the permission codes below.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on them, and
     * the fetch callbacks close or open the dialogs by these numbers.
     */
    static final int CUSTOM_DIALOG_GETTING_TRACK_INFO = 3;
    static final int CUSTOM_DIALOG_TRACK_INFO = 2;
    /**
     * Context menu group ids. The three sound groups double as storage permission request codes,
     * so they must stay equal to the PERMISSION_REQUEST_STORAGE_FOR_* values 1 to 3.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE_AUDIO = 4;
    private static final int MENU_GROUP_VIEW_DETAILS = 6;
    /**
     * These codes double as the kind of pending action: permission request codes, mapped to
     * ringtone types 1, 2 and 4 once the grant arrives. -1 in permissionRequestCode means none.
     */
    private static final int PERMISSION_REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_STORAGE_FOR_ALARM = 3;

    /**
     * Null until onServiceConnected sets it, and null again after onDestroy. Callers check it
     * before use, because binding completes asynchronously.
     */
    private AudioService audioService;
    /**
     * Both receivers live from onStart to onStop, and the null checks in onStart keep either one
     * from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Kind of sound action waiting for a grant (1 to 3), or -1. It is paired with pendingItemId,
     * and clearPendingAction always resets both together.
     */
    private int permissionRequestCode = -1;
    /**
     * -1 means no track is waiting for a permission grant.
     */
    private int pendingItemId = -1;

    /**
     * Content view of the track-info dialog. onCreateDialog creates it, so it stays null until
     * that dialog is first built.
     */
    private View trackInfoView;
    /**
     * Scroll offset restored into the info dialog. onSaveInstanceState reads it from the
     * ScrollView, and each new item resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched, or null. It survives recreation under the
     * GettingTrackInfo bundle key.
     */
    AudioItem pendingItem;
    /**
     * Running metadata or HTML task for pendingItem. The progress dialog's cancel and onDestroy
     * cancel it.
     */
    MetadataTask pendingTask;
    /**
     * The last stream URL whose status page failed (-1 or -3); volatile, as the fetch error
     * callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * Content of the track-info dialog, saved and restored under the TrackInfo* keys.
     * trackInfoLoaded tells onPrepareDialog that the fields are ready, and tells
     * onSaveInstanceState to capture the scroll offset.
     */
    String itemTitle;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackDetails;
    String itemDescription;
    boolean trackInfoLoaded;

    /**
     * The list shown. It may be the very instance the service holds, as set up in
     * onServiceConnected, and it stays null until it is built from resources or delivered by the
     * manager.
     */
    private Playlist playlist;
    /**
     * serviceBound follows the connection callbacks. bindRequested marks a bindService call that
     * may not have connected yet, so onStart does not bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private final ServiceConnection audioConnection;
    /**
     * The handler is created in the constructor, which runs on the main thread for an activity, so
     * runnables posted to it touch dialogs on that thread.
     */
    private final Handler handler;

    /**
     * progressWhenReady keeps a spinner request made before the refresh menu item existed, and
     * refreshNeeded says the menu keeps that item. onSaveInstanceState saves both.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    private MenuItem refreshItem;

    /**
     * -1 means no track is waiting to autoplay.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation at onCreate, or -1 when no display was found. With -1 the comparison in
     * onPause never matches, so playback is not stopped there.
     */
    private int startRotationValue = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause. onUserLeaveHint and
     * onDestroy leave playback running while it is set.
     */
    private boolean retainingConfig;
    /**
     * Whether the resource arrays describe a list the manager must expand. It selects
     * manager-driven loading over building from resources, and it gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;

    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Only the handler and the connection callback are created here. No Context calls are made,
     * since the activity is not attached yet.
     */
    public Audio612655() {
        this.handler = new Handler();
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // serviceRef.get() may return null. The hand-off also needs a playlist, and when
                // none exists yet, the manager receiver's attachPlaylistToService does it later.
                if (playlist != null && audioService != null) {
                    final Playlist playlist = audioService.getPlaylist();
                    // A service without tracks takes this activity's playlist. One holding the
                    // same list lends its instance, so both share one current index.
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Audio612655.this.playlist);
                        // Player type 1 matches the PLAYER_TYPE extra sent with the bind intent in
                        // onStart.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    }
                    else if (Audio612655.this.playlist.isSameAs(playlist)) {
                        Audio612655.this.playlist = playlist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        // The adapter switches to the shared instance, so the rows and the service
                        // read one object.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // A track requested through the AutoPlayTrack extra is played once the
                    // service is available, and is then consumed.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared. audioService keeps its reference, and bindRequested
                // stays set, so onStop still unbinds.
                serviceBound = false;
            }
        };
    }

    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean isParentReachable() { return Audio612655.parentChecker.isReachable(this, "material"); }
    @Override public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected String getActivityTitleForAnalytics() { return this.getString(R.string.Audio612655_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return Audio612655.ACTIVITY_TYPE; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected void setContentView() { this.setContentView(R.layout.audio_main); }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio612655_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a fetch was in progress at save time. It also keeps a saved playlist from
        // being reused below.
        boolean trackInfoDialogShown = false;
        if (this.brandId == -1) {
            this.brandId = AppUtils.getAppNameId(this);
        }
        // Restores what onSaveInstanceState wrote.
        if (bundle != null) {
            // The key strings must match onSaveInstanceState exactly. A missing key yields null,
            // false or 0, as on a first start.
            this.trackInfoLoaded = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up when the activity went down.
            trackInfoDialogShown = (this.pendingItem != null);
            this.itemTitle = bundle.getString("TrackInfoTitle");
            this.trackTitle = bundle.getString("TrackInfoTrackTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackDetails = bundle.getString("TrackInfoShoutcast");
            this.itemDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent. Otherwise the track is played once the service and the
            // playlist are both there, by whichever of onServiceConnected and updatePlaylistView
            // sees both first.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // When the manager is idle, the activity starts obtaining its playlist here. While the
        // manager is already loading or expanding, its broadcast delivers the playlist instead.
        if (!Audio612655_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio612655_track_types, R.array.Audio612655_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A saved list up to one day old is taken, none while track info is up.
                this.loadPlaylist((this.trackInfoLoaded || trackInfoDialogShown) ? 0L : 86400000L);
            }
            else {
                // Built synchronously, with no manager round trip. The MANUAL expand and
                // SEQUENTIAL shuffle modes match the template in expandPlaylist, and the repeat
                // mode comes from preferences.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                expander.fromResources(this, R.array.Audio612655_track_files, R.array.Audio612655_track_titles, R.array.Audio612655_track_descriptions, R.array.Audio612655_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                expander.repeatMode = this.resolveRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.updatePlaylistView();
            }
        }
        else {
            // Only on a first start: after recreation, both flags already came from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio612655_track_types, R.array.Audio612655_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // A load without expansion shows no spinner. Its PLAYLIST_LOADED broadcast delivers
            // the list later.
            if (Audio612655_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys drive playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // onPause compares rotations to tell an orientation change from leaving the screen.
            this.startRotationValue = defaultDisplay.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // bindRequested keeps a second bindService from being issued while the first connection is
        // pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // BIND_AUTO_CREATE creates the service on demand, so no startService is needed to
            // bind. The START action and PLAYER_TYPE travel on the bind intent.
            final Intent intent = new Intent("com.mivorio.dev794332.app951468.soundboard.action.START", (Uri) null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app951468.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
        }
        if (this.playlistReceiver == null) {
            // The filter covers all four manager broadcasts that PlaylistManagerReceiver handles.
            final IntentFilter intentFilter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(MANAGER + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expanded list is expanded again, a saved one reloaded (one day at most).
        if (this.playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Audio612655_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Playback stops unless the rotation changed, which means a recreation for
            // orientation that keeps playing.
            if (defaultDisplay != null && this.startRotationValue == defaultDisplay.getRotation()) {
                this.stopPlayback();
            }
        }
        // The first fully visible row is saved on every pause, and restoreScrollPosition reads it
        // back on the next view update.
        saveScrollPosition();
        // Cleared on every pause, so an earlier configuration change cannot suppress a later stop.
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
        // Android calls this when the user leaves on purpose, for example with the home key.
        // Playback stops then, unless a configuration change is in progress.
        if (this.audioService != null && !this.retainingConfig && this.audioService.isPlaying()) {
            this.stopPlayback();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so the saves do not overlap.
        if (this.playlistExpandable && !Audio612655_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // A binding still pending, or left after the service disconnected, is released too, so
        // the next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // hideRefreshProgress also clears progressWhenReady, so a spinner request still waiting
        // for the menu is dropped too.
        this.hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A real destroy stops playback; a configuration-change destroy does not.
        if (this.audioService != null && !this.retainingConfig && this.audioService.isPlaying()) {
            this.stopPlayback();
        }
        // An unfinished fetch is cancelled, with interruption allowed, and both pending references
        // are dropped before the activity goes away.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        // Nulled so later callbacks see no service. The binding itself was already released in
        // onStop.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called between onStop and onDestroy on a configuration change; onPause clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only when non-null. onCreate takes the presence of this key to mean a fetch was
        // in progress.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoLoaded);
        // The offset is read live from the dialog's ScrollView, and only while the info is shown.
        // Otherwise the key is left out and onCreate falls back to 0.
        if (this.trackInfoLoaded && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.itemTitle);
        bundle.putString("TrackInfoTrackTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoShoutcast", this.trackDetails);
        bundle.putString("TrackInfoDescription", this.itemDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and to save it to
     * PLAYLIST_FILE. The answer comes back as PLAYLIST_EXPANDED or as an ERROR broadcast, and both
     * end the spinner started here.
     */
    private void expandPlaylist() {
        // Resource ids travel as intent extras, while the Playlist template goes through the
        // manager's static holder.
        final Intent intent = new Intent(MANAGER + "action.EXPAND", (Uri) null, this.getApplicationContext(), Audio612655_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = this.resolveRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The manager reads this template through its static holder, so it is set first.
        Audio612655_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio612655_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio612655_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio612655_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio612655_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // The manager saves the result itself, so the EXPANDED handler does not save.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * On the first call this creates the adapter, passing the activity as Context and as both
     * listener types. Later calls swap its playlist. Both paths restore the saved scroll row.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio612655));
        }
        else {
            ((PlaylistAdapter) this.recyclerView.getAdapter()).setPlaylist(this.playlist);
        }
        this.restoreScrollPosition();
        // An autoplay request is honoured only when the service is stopped, or paused on another
        // playlist. The request is consumed either way.
        if (this.playlist != null && this.audioService != null && this.autoPlayTrack >= 0) {
            final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            this.playTrack(position);
        }
    }

    /**
     * Moves the playlist's current index. Then, if the adapter yields an item and the service is
     * bound, it gives the service this playlist and sends its play action with TRACK_INDEX. Using
     * startService keeps the service running after an unbind.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            // The index is moved even when nothing plays, because the share action reads it
            // through getCurrentIndex when the service is not prepared.
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem itemAt = adapter != null ? (AudioItem) adapter.getItem(currentIndex) : null;
        if (itemAt != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // When no binding exists yet, the play intent also serves as the bind intent.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Dereferences audioService, so callers must check it for null first.
     */
    private void stopPlayback() {
        this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
    }

    /**
     * Applies the mode to the service, the playlist and the preferences, so it survives restarts.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // The preferences file name and the REPEAT_MODE key must match resolveRepeatMode.
        this.getSharedPreferences("com.mivorio.dev794332.app951468.SoundBoardActivity", Context.MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", repeatMode.name()).commit();
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev794332.app951468.SoundBoardActivity", Context.MODE_PRIVATE);
        // OFF applies when nothing is stored. Enum.valueOf throws IllegalArgumentException for a
        // stored name that RepeatMode does not contain.
        return Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void restoreScrollPosition() {
        if (this.layoutManager != null) {
            // Reads the activity's own preferences (getPreferences) under the listIndex key that
            // saveScrollPosition writes, and uses row 0 when nothing is stored.
            this.layoutManager.scrollToPosition(this.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
        }
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list: 0 is stored instead.
            final int position = Math.max(0, this.layoutManager.findFirstCompletelyVisibleItemPosition());
            this.getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", position).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.soundboard_list_options_menu, menu);
        final MenuItem item = menu.findItem(R.id.share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is shown now.
        if (this.refreshNeeded) {
            // Kept so showRefreshProgress and hideRefreshProgress can swap its action view.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(this.getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The checked repeat entry comes from preferences each time the menu is prepared, not from
        // the playlist. Any mode other than ONE_TRACK or ALL_TRACKS checks OFF.
        final MenuItem item = menu.findItem(R.id.repeat_mode);
        final SubMenu subMenu = item != null ? item.getSubMenu() : null;
        if (subMenu != null) {
            int menuItemId;
            switch (this.resolveRepeatMode()) {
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
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.refresh) {
            // The scroll row is saved before the rebuild, so updatePlaylistView can restore it
            // when PLAYLIST_EXPANDED arrives.
            this.saveScrollPosition();
            this.expandPlaylist();
            return true;
        }
        // Repeat items are consumed only when a playlist exists.
        if (this.playlist != null && (id == R.id.repeat_mode_all || id == R.id.repeat_mode_off || id == R.id.repeat_mode_single)) {
            // For example, repeat_mode_single maps to ONE_TRACK, and any id that is neither all
            // nor single maps to OFF.
            this.setRepeatMode(id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS
                    : id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.OFF);
            return true;
        }
        if (id == R.id.share) {
            // For example, a prepared service playing "Rain" from a remote item with uri U gives
            // the listening_to text for "Rain", a space, and U. A remote item with no usable title
            // gives U alone, unwrapped.
            String shareText = "";
            // Prefers the service's current title, skipping the no_track placeholder. Remote items
            // get their URL appended after a space.
            if (this.audioService != null && this.audioService.isPrepared()) {
                final String trackTitle = this.audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                    shareText = this.getString(R.string.listening_to, trackTitle);
                }
                final AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    shareText += (shareText.length() > 0 ? " " : "") + currentItem.uri;
                }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                shareText = this.buildListeningText(this.playlist.getCurrentItem());
            }
            // With nothing else to share, the text names the app.
            if (shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.brandId));
            }
            this.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText));
            return true;
        }
        if (id == R.id.stop) {
            if (this.audioService != null) {
                this.stopPlayback();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds this playlist by isSameAs, whatever its playing state.
     * AudioServiceReceiver uses it to ignore other lists.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, int position) {
        // An invalid position adds no entries, so no menu appears for that row.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem itemAt = this.playlist.getItem(position);
            if (itemAt != null) {
                contextMenu.setHeaderTitle(itemAt.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Every entry carries the track index as its item id. The ringtone entry needs
            // telephony.
            if (this.hasTelephony()) {
                contextMenu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            contextMenu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            contextMenu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            contextMenu.add(MENU_GROUP_SHARE_AUDIO, position, 0, R.string.audio_context_menu_share);
            contextMenu.add(MENU_GROUP_VIEW_DETAILS, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // -1 is not a track index, so such items go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // onPrepareDialog starts the fetch from pendingItem, so the field must be set before
            // showDialog.
            case MENU_GROUP_VIEW_DETAILS: {
                final AudioItem itemAt = this.playlist != null ? this.playlist.getItem(itemId) : null;
                if (itemAt != null) {
                    this.pendingItem = itemAt;
                    this.showDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
                }
                break;
            }
            case MENU_GROUP_SHARE_AUDIO: {
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                final AudioItem itemAt = this.playlist.getItem(itemId);
                if (itemAt == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    break;
                }
                this.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, this.buildListeningText(itemAt)));
                break;
            }
            case MENU_GROUP_SET_RINGTONE:
            case MENU_GROUP_SET_NOTIFICATION:
            case MENU_GROUP_SET_ALARM: {
                // Setting a sound needs two grants in sequence: WRITE_SETTINGS first, through the
                // system settings page, and then storage. The group ids are the request codes.
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(item.getGroupId(), itemId);
                }
                else {
                    this.requestWriteSettings(item.getGroupId(), itemId);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Second step of the sound flow. With storage already granted, the sound is applied at once.
     * Otherwise the user is asked, after a rationale dialog when Android advises one, and
     * onRequestPermissionsResult finishes the action.
     */
    private void requestStoragePermission(final int permissionRequestCode, final int pendingItemId) {
        // Stored so the rationale dialog, the permission result and the settings page result can
        // find the pending action and track.
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemId = pendingItemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only the positive button requests the grant; any other answer drops the action.
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The click comes later, so the request code is read from the field
                            // stored above.
                            ActivityCompat.requestPermissions(Audio612655.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio612655.this.permissionRequestCode);
                        }
                        else {
                            clearPendingAction();
                        }
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }
            return;
        }
        // For example, the alarm group, code 3, becomes type 4 (TYPE_ALARM), while codes 1 and 2
        // pass through unchanged.
        this.setRingtone(pendingItemId, ringtoneType(permissionRequestCode));
        this.clearPendingAction();
    }

    private void clearPendingAction() {
        this.permissionRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * RingtoneManager's TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4 for the request
     * codes 1, 2 and 3.
     */
    private static int ringtoneType(final int permissionRequestCode) {
        return permissionRequestCode == PERMISSION_REQUEST_STORAGE_FOR_ALARM ? RingtoneManager.TYPE_ALARM : permissionRequestCode;
    }

    /**
     * Both buttons share one listener, which tells them apart by which. A back press or an outside
     * tap reaches onCancel instead, and that also drops the pending action.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                clearPendingAction();
            }
        }).create().show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are this screen's storage requests, and other codes go to the superclass.
        if (requestCode >= PERMISSION_REQUEST_STORAGE_FOR_RINGTONE && requestCode <= PERMISSION_REQUEST_STORAGE_FOR_ALARM) {
            // Only an explicit grant applies the sound.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The track comes from pendingItemId, which was stored when the request was made.
                this.setRingtone(pendingItemId, ringtoneType(requestCode));
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared in every case, so a stale item id cannot be applied by a later result.
        this.clearPendingAction();
    }

    /**
     * First step of the sound flow when WRITE_SETTINGS is missing. After a positive answer the
     * system page opens, and onActivityResult continues with requestStoragePermission for the same
     * code and track.
     */
    private void requestWriteSettings(final int permissionRequestCode, final int pendingItemId) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemId = pendingItemId;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The system page where the user grants WRITE_SETTINGS; the answer arrives in
                    // onActivityResult.
                    final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The data URI names the package whose setting the page shows.
                    intent.setData(Uri.parse("package:com.mivorio.dev794332.app951468"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                }
                else {
                    clearPendingAction();
                }
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23, WRITE_SETTINGS is granted at install time.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * True only for a non-null URL that differs from the last one that failed.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case CUSTOM_DIALOG_TRACK_INFO: {
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset. Both ways of closing the dialog clear trackInfoLoaded.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        trackInfoLoaded = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        trackInfoLoaded = false;
                    }
                }).create();
            }
            case CUSTOM_DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate progress dialog. Its cancel listener handles a back press or an
                // outside tap, and it is the only path here that aborts a running fetch.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops a running task; the dialog is removed, to be rebuilt
                        // fresh the next time. A fetch still waiting for the playlist is dropped.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
                        }
                        else {
                            pendingItem = null;
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so each request either refills the info view
        // or starts a new fetch for pendingItem.
        if (id == CUSTOM_DIALOG_TRACK_INFO) {
            if (this.trackInfoLoaded && this.trackInfoView != null) {
                // The tag title wins when it is non-empty.
                final String title = (this.trackTitle != null && this.trackTitle.length() > 0) ? this.trackTitle : this.itemTitle;
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                // For example, with an empty tag title and an empty item title, the title shows
                // track_has_no_title.
                textView.setText((title != null && title.length() > 0) ? title : this.getString(R.string.track_has_no_title));
                this.showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackArtist);
                this.showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackAlbum);
                this.showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, null);
                this.showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackDetails);
                if (this.showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, this.itemDescription)) {
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    // Posted, as the ScrollView has not laid out the new text yet.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else if (id == CUSTOM_DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingItem;
            if (item == null) {
                // With no item to look up, the failure runnable is posted, so it closes the
                // progress dialog after showDialog has returned.
                this.handler.post(new Audio612655TrackInfoFailedRunnable(this));
            }
            else if (item.type.isLiveStream()) {
                // A stream's status page is fetched unless its URL is the last one that failed.
                if (this.isNewHtml(item.uri)) {
                    // The task is kept in pendingTask, so cancelling the progress dialog can stop
                    // it.
                    final HtmlFetchTask fetchTask = new HtmlFetchTask(new Audio612655ShoutcastCallback(this, item));
                    this.pendingTask = fetchTask;
                    fetchTask.execute(item.uri);
                }
                else {
                    // A URL that failed last time skips the network, and the dialog shows only the
                    // item's title and description.
                    this.updateTrackInfoFromShoutcastInfo(item, ShoutcastInfo.empty());
                }
            }
            else if (item.isAsset()) {
                // Bundled assets are read through an AssetFileDescriptor under the playlist folder.
                // Restored before the expandable playlist arrives, the fetch waits for it: the
                // playlist receiver shows this dialog again.
                if (this.playlist == null) {
                    return;
                }
                final AssetMetadataTask assetTask = new AssetMetadataTask(new Audio612655TrackInfoLoadedCallback(this, item));
                this.pendingTask = assetTask;
                try {
                    final String folder = this.playlist.folder;
                    // For example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3". A null or
                    // empty folder opens "a.mp3" from the assets root.
                    assetTask.execute(this.getAssets().openFd((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri));
                }
                catch (IOException ex) {
                    // A missing asset still gets the info dialog, with title and description.
                    this.pendingTask = null;
                    this.pendingItem = null;
                    this.handler.post(new Audio612655EmptyTrackInfoRunnable(this, item));
                }
            }
            else {
                // Any other item goes to FileMetadataTask with its uri string.
                final FileMetadataTask fileTask = new FileMetadataTask(new Audio612655TrackInfoLoadedCallback(this, item));
                this.pendingTask = fileTask;
                fileTask.execute(item.uri);
            }
        }
    }

    /**
     * Shows a track-info row (heading, divider, text) when its value is non-empty, else hides it.
     */
    private boolean showTrackInfoRow(final int heading, final int line, final int text, final String value) {
        // The return value tells the caller whether the row is visible. onPrepareDialog restores
        // the scroll offset only when a description is shown.
        final boolean shown = value != null && value.length() > 0;
        final int visibility = shown ? View.VISIBLE : View.GONE;
        this.trackInfoView.findViewById(heading).setVisibility(visibility);
        this.trackInfoView.findViewById(line).setVisibility(visibility);
        final TextView textView = (TextView) this.trackInfoView.findViewById(text);
        textView.setVisibility(visibility);
        if (shown) {
            textView.setText(value);
        }
        return shown;
    }

    /**
     * Shows the info dialog for a live stream, with the stream's status when info is a real
     * result, and only title and description otherwise.
     */
    void updateTrackInfoFromShoutcastInfo(final AudioItem pendingItem, final ShoutcastInfo info) {
        // Both references are cleared before the post, so a cancel in between finds no task and
        // only drops pendingItem.
        this.pendingTask = null;
        this.pendingItem = null;
        // Posted, so the dialogs change on the handler's thread after the current call returns.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
                // ShoutcastInfo.empty() is the sentinel passed for URLs known to fail.
                if (info != null && info != ShoutcastInfo.empty()) {
                    final String lineSeparator = System.getProperty("line.separator");
                    // The song follows the title after a blank line.
                    itemTitle = info.getSongTitle().length() > 0 ? pendingItem.title + lineSeparator + lineSeparator + info.getSongTitle() : pendingItem.title;
                    // Five lines joined by the line separator: online or offline (any non-zero
                    // serverStatus counts as online), current and unique listeners, peak, maximum,
                    // then bitrate.
                    trackDetails = getString((info.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                }
                else {
                    itemTitle = pendingItem.title;
                    trackDetails = "";
                }
                // The tag fields are blanked so values from a previously shown file do not appear
                // for the stream.
                trackTitle = "";
                trackArtist = "";
                trackAlbum = "";
                itemDescription = pendingItem.description;
                trackInfoScrollY = 0;
                // Set before showDialog, because onPrepareDialog fills the view only while this
                // flag is true.
                trackInfoLoaded = true;
                showDialog(CUSTOM_DIALOG_TRACK_INFO);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Back from the settings page: the storage step follows only with the grant.
            if (!this.canWriteSettings()) {
                this.clearPendingAction();
            }
            else if (this.permissionRequestCode != -1 && this.pendingItemId != -1) {
                this.requestStoragePermission(this.permissionRequestCode, this.pendingItemId);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts SetRingtoneService for the track at index with the sound type (1, 2 or 4). Checked
     * in order: storage mounted, a playlist, a valid index, not a live stream, and telephony for a
     * ringtone; each failure toasts, and nothing starts.
     */
    private void setRingtone(final int index, final int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (!this.playlist.isValidIndex(index) || this.playlist.getItem(index) == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else if (this.playlist.getItem(index).type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (type == RingtoneManager.TYPE_RINGTONE && !this.hasTelephony()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else {
            final Intent intent = new Intent(this, SetRingtoneService.class);
            // The item travels as an extra, together with the playlist folder (the prefix
            // onPrepareDialog adds before asset names).
            intent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_ITEM", this.playlist.getItem(index));
            intent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
        }
    }

    /**
     * Any type other than alarm or notification, including 1, is named ringtone.
     */
    private String getRingtoneTypeName(final int type) {
        return this.getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
    }

    /**
     * For example, title "Song", artist "Ann" and album "Live" give "Song (Ann, Live)": artist,
     * album and year in brackets, left out when all are empty; remote items add their URL. The
     * result is always wrapped in the listening_to string.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String text = "";
        if (audioItem == null) {
            // Nothing to name: the wrapped text stays empty.
        }
        else if (audioItem.title != null && audioItem.title.length() > 0) {
            final StringBuilder details = new StringBuilder();
            for (String part : new String[] { audioItem.artist, audioItem.album, audioItem.year }) {
                if (part != null && part.length() > 0) {
                    // Separators go only between non-empty parts. For example, artist "Ann", an
                    // empty album and year "1999" give "Ann, 1999".
                    details.append(details.length() > 0 ? ", " : "").append(part);
                }
            }
            text = details.length() > 0 ? audioItem.title + " (" + details + ")" : audioItem.title;
            if (audioItem.isRemote()) {
                text = text + " " + audioItem.uri;
            }
        }
        else if (audioItem.uri != null) {
            text = audioItem.uri;
        }
        return this.getString(R.string.listening_to, text);
    }

    private void showRefreshProgress() {
        // Without the menu item yet, the request waits in progressWhenReady for
        // onCreateOptionsMenu.
        if (this.refreshItem != null) {
            // refresh_progress replaces the item's action view until hideRefreshProgress sets it
            // back to null.
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Asks the manager to load PLAYLIST_FILE within maxAge milliseconds, so 86400000 allows one
     * day (24 × 60 × 60 × 1000). The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent(MANAGER + "action.LOAD", (Uri) null, this, Audio612655_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called from onStop and after each PLAYLIST_LOADED. The holder receives whatever
     * this.playlist is at that moment.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(MANAGER + "action.SAVE", (Uri) null, this, Audio612655_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // The manager takes the playlist from its static holder, so it is set first.
        Audio612655_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, carrying over the service's current track.
     * A service on a different list keeps it.
     */
    private void attachPlaylistToService(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // At the only call site this.playlist already refers to the new list, so when the
                // service's list matches it, the index search is skipped and only the player state
                // is copied.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // The service's current item is looked up in the new list, as an item and
                    // then by URL, when its index does not point at it.
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        playlistIndex = -1;
                        if (currentItem != null) {
                            playlistIndex = playlist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (playlist.isValidIndex(playlistIndex)) {
                        playlist.setCurrentIndex(playlistIndex);
                    }
                }
                // The service's player state is copied onto the new list whenever the service
                // already had a list.
                playlist.playerState = this.audioService.getState();
            }
            // A service without a playlist simply receives this one.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Applies the playlist manager's load, expand and error results to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Checked before the list is replaced: the new list may take over playback when
                // the service has none or holds the one shown until now.
                final boolean takeOver = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The repeat mode is resolved first and copied on, so a reload keeps it.
                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // The manager hands the list over through its static holder, not through the
                // intent.
                final Playlist loaded = Audio612655_PlaylistManager.getCurrentPlaylist();
                // A null list leaves the screen unchanged, though an EXPANDED broadcast still ends
                // the spinner below.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    attachPlaylistToService(playlist);
                    updatePlaylistView();
                    // An asset's track-info fetch restored before the playlist starts now.
                    if (pendingItem != null && pendingTask == null) {
                        removeDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
                        showDialog(CUSTOM_DIALOG_GETTING_TRACK_INFO);
                    }
                    // A loaded list is written back at once; an expanded one the manager saves.
                    if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
                        savePlaylist();
                    }
                    // When takeOver holds, the service gets the new list even if
                    // attachPlaylistToService returned early for it.
                    if (takeOver) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                    hideRefreshProgress();
                }
            }
            else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No usable saved copy: the playlist is rebuilt through the manager.
                expandPlaylist();
            }
            else if ((MANAGER + "broadcast.ERROR").equals(action)
                    && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                // Only an expanding error ends the refresh spinner.
                hideRefreshProgress();
            }
        }
    }

    /**
     * Redraws the rows when the service playing this playlist changes state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // notifyDataSetChanged redraws every row. Broadcasts about other playlists are
            // ignored.
            if (isPlaylistPlaying() && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
