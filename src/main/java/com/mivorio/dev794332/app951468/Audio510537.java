/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle and repeat controls that drive a bound AudioService through start intents, and per-row
 * context menus to share a track, show its info, set it as a system sound or manage its cached
 * copy. onCreate either builds the playlist from resource arrays or asks
 * Audio510537_PlaylistManager to load or expand it, and the result comes back as local broadcasts.
 * onStart binds the service and registers three local receivers; onStop saves the playlist,
 * unbinds and unregisters them. The playlist object is handed to the service with setPlaylist, and
 * a requested auto-play index waits until both the playlist and the service are present.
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

/**
 * Serves as the click listener for the player buttons set up in onCreate, and as the adapter's
 * row-click and row-context-menu listener. Every user action on the controls or the list therefore
 * arrives through onClick, onItemClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio510537 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Obtained in onCreate, before onStart uses it to register the receivers. Receivers registered
     * here only see broadcasts sent inside this app process, so the services must send their
     * updates through LocalBroadcastManager as well.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static boolean flagEnabled = true;

    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable
     * queries it with this activity and the "material" argument.
     */
    private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();

    // Audio player: Background color
    private int toolbarColor;

    // Audio player: Now Playing text (Display Text)
    private String statusText;

    // Audio player: playback service
    private AudioService audioService;

    // Audio player: playback service receiver
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service
    private boolean cacheServiceBound;
    /**
     * Set in cacheServiceConnection.onServiceConnected. Wherever it is still null, the cache
     * actions in onContextItemSelected fall back to starting AudioCacheService with an intent that
     * carries the same request.
     */
    private AudioCacheService audioCacheService;

    // SetRingtoneService receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist Manager receiver
    private PlaylistManagerReceiver playlistReceiver;

    private PendingTask pendingTaskHolder;

    /**
     * Cancelled with interruption and cleared in onStop, so that no background pass over the
     * playlist outlives the visible activity.
     */
    private CacheStateTask cacheSyncTask;

    // Audio player: Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView and onCreate restores it. showTrackInfoDialog resets it to 0 so a new dialog
     * starts at the top, and onPrepareDialog applies it by posting a scrollTo.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the sections of the track info dialog and survive recreation through the
     * saved state. A null or empty value hides that section's heading, divider line and text in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means the progress dialog is in use, and it is
     * saved as a Parcelable so a recreated activity resumes the fetch. showTrackInfoDialog, a
     * cancelled progress dialog, the asset-open failure path and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch. A status of PENDING means an asset task was created in
     * onPrepareDialog but not started because the playlist was not there yet, and
     * refreshPlaylistView looks for exactly that status.
     */
    MetadataTask trackInfoTask;
    /**
     * isNewMetadataHtml compares a stream URL with this value, and a match makes onPrepareDialog
     * skip the HTML fetch and show the dialog with empty Shoutcast data. It is persisted in the
     * saved state under the same key that onCreate reads back.
     */
    volatile String lastMetadataHtml;

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker, passing this activity and the "material"
        // argument.
        return Audio510537.reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Reads the parent class names from a string array resource, so the list changes with
        // resources and not with code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Used as the analytics title and taken from the same string resource as the toolbar title
        // set in onCreate.
        return getString(R.string.Audio510537_activity_title);
    }

    // Playlist: Reference to RecyclerView (onCreate)
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListPosition and restoreListPosition to store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resource arrays ask for expansion through the playlist manager. It
     * decides between loading and building in onCreate, whether onRestart reloads, and whether
     * onStop saves. It is kept in the saved state so a recreated activity does not recompute it
     * while the manager is still busy.
     */
    private boolean playlistExpandable;

    /**
     * -1 means not resolved yet. onCreate resolves it once, and both share paths use it to name
     * the app when no track text is available.
     */
    int appTitleRes = -1;

    @Override
    protected boolean isDetailActivity()
    {
        // Returning false marks this screen as a top-level list rather than a detail screen for
        // the base activity.
        return false;
    }

    /**
     * Override this to indicate whether this activity should use the default toolbar.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returning false leaves the window color to the base activity. This screen colors its own
        // controls in applyToolbarColors and onToolbarSwatchReady.
        return false;
    }

    @Override
    protected void setContentView()
    {
        // audio_main must contain R.id.recycler, because onCreate uses the RecyclerView without a
        // null check. It also supplies the music_controls stub, seekbar, time and title views that
        // the other methods look up.
        setContentView(R.layout.audio_main);
    }



    /**
     * Called when the activity is first created: sets up the views, the playlist and the ads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart registers the receivers, and onCreate always runs
        // first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio510537_activity_title);

        // The player controls are a ViewStub so the layout can be swapped. With NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout instead of taking the
        // stub's, and onToolbarSwatchReady later finds the root by R.id.music_controls.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            final View inflatedControls = musicControlsStub.inflate();
            if (inflatedControls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Audio player: Play button (Play Track or Stream)
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        // Audio player: Pause button (Pause Track or Stream)
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Audio player: Previous track button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        // Previous, next, shuffle and repeat all share this activity as their listener, and
        // onClick tells them apart by view id. A layout without one of these views simply has no
        // such control.
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        // Audio player: Next track button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // Audio player: Shuffle mode indicator/button (Shuffle mode)
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        // Audio player: Repeat mode indicator/button (Repeat mode)
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Not null-checked, so audio_main must provide this id. Fixed size tells RecyclerView that
        // adapter changes never resize the list view itself, which saves a layout pass on each
        // notifyDataSetChanged.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1)
        {
            // The app name id is resolved once per instance.
            appTitleRes = AppUtils.getAppNameId(this);
        }


        // Set when the saved state shows a track info fetch was under way. Together with
        // showingTrackInfo, it picks a max age of 0 below so the restore does not trigger a fresh
        // playlist load.
        boolean trackInfoPending = false;

        // Every key read here must match the one written in onSaveInstanceState. A missing key
        // gives null, false or the stated default.
        if (savedInstanceState != null)
        {
            // Audio player: Track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");

            // onSaveInstanceState writes this key only while a fetch is pending, so null here
            // means no fetch was running.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                // Track info was being fetched when the activity was destroyed
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Missing when the dialog was not showing at save time, in which case the default of 0
            // opens the dialog at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


            // Audio player: Now Playing text (Display Text)
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Shows the restored title right away. It is saved again in statusText, which
                // refreshPlaybackUi consults before replacing the title.
                setTrackTitleText(statusText);
            }

            // These three flags decide whether the refresh action and its spinner appear once the
            // options menu is built, and whether the playlist counts as expandable.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track is to be played automatically. After recreation the index comes
            // from the saved state, where it is -1 once used, so the track is not started again.
            autoPlayTrackIndex = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1) : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation; only refreshPlaylistView and onServiceConnected look at it.
        autoPlayPending = false;

        // If the manager is already loading or expanding, a second request is not sent. The
        // activity waits for the manager's broadcast instead.
        if (!Audio510537_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Only restore list view if no load or expand is pending

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio510537_track_types, R.array.Audio510537_track_files);
            if (playlistExpandable)
            {
                // Use cached playlist
                needRefreshAction = true;

                long maxAge;
                // The limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. While the info dialog
                // is being restored, 0 is passed instead, as the comment below says.
                if (!showingTrackInfo && !trackInfoPending)
                {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                else
                {
                    // Just restoring state - don't reload cached playlist
                    maxAge = 0;
                }

                // The loaded playlist arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast to PlaylistManagerReceiver. Until then the playlist field stays null.
                requestPlaylistLoad(maxAge);
            }
            else
            {
                // Build the playlist from the resource arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key is used by expandAndReloadPlaylist, so playlists built here and
                // ones expanded by the manager share the key that the comparison methods see.
                builder.key = "Audio510537/playlist_1";
                // fromResources returns a separate expander, and the mode and owner settings below
                // are made on that returned object, which is the one that builds the playlist.
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio510537_track_files,
                        R.array.Audio510537_track_titles,
                        R.array.Audio510537_track_descriptions,
                        R.array.Audio510537_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // At this point the playlist field is still null, so getShuffleMode and
                // getRepeatMode return the stored preference, or SEQUENTIAL and OFF when nothing
                // has been stored yet.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The owner class name also travels as the playlist id in the cache auto-play
                // intent built in onContextItemSelected.
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // audioService is still null in a newly created instance, because the service is
                // bound only in onStart. Any auto-play index is therefore kept here and consumed
                // later by onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // Load or expand is in progress
            if (savedInstanceState == null)
            {
                // Base expandable on static list values
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio510537_track_types, R.array.Audio510537_track_files);
                // After a recreation both flags were already restored from the bundle, so they are
                // recomputed only on a fresh start.
                needRefreshAction = playlistExpandable;
            }
            if (Audio510537_PlaylistManager.isExpanding(this))
            {
                // The options menu does not exist yet, so this only records
                // startProgressWhenReady, and onCreateOptionsMenu starts the spinner once the
                // refresh item is there.
                startRefreshSpinner();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream that
        // the player uses, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Audio player: Main activity ad (Ad Layout)
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // Kept as -1 when the window manager returns no default display.
            this.displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // measured text color.
        applyToolbarColors(-1);
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme for -1, and derives
     * secondaryColor from it as the inactive shade. The primary color tints the play, pause,
     * previous and next icons and the time and title texts; the secondary color tints the shuffle
     * and repeat indicators. updateShuffleIcon and updateRepeatIcon later switch the active mode's
     * icon to the primary color. When the value is -1 and no theme is set, primaryColor keeps its
     * previous value.
     */
    private void applyToolbarColors(int toolbarColorOrNull)
    {
        // -1 means: take the color from the toolbar theme
        if (toolbarColorOrNull == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, theme));
            }
        }
        else
        {
            this.primaryColor = toolbarColorOrNull;
        }

        // Without a toolbar theme there is no inactive shade, so the indicators use the same color
        // as the other controls.
        this.secondaryColor = this.primaryColor;
        // Looked up again because the first lookup only happens in the -1 branch.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, theme), this.primaryColor);
        }

        // The view is an ImageButton, and ImageButton extends ImageView, so this cast and
        // setColorFilter work on it.
        ImageView buttonIcon = (ImageView) findViewById(R.id.play);
        if (buttonIcon != null)
        {
            buttonIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonIcon = (ImageView) findViewById(R.id.pause);
        if (buttonIcon != null)
        {
            buttonIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Audio player: Now Playing text (Display Text)
        TextView nowPlayingText = (TextView) findViewById(R.id.track_title);
        if (nowPlayingText != null)
        {
            nowPlayingText.setTextColor(this.primaryColor);
        }

        // Audio player: Time tracker (Track Time)
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(this.primaryColor);
        }

        // Audio player: Previous track button
        buttonIcon = (ImageView) findViewById(R.id.prev);
        if (buttonIcon != null)
        {
            buttonIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Audio player: Next track button
        buttonIcon = (ImageView) findViewById(R.id.next);
        if (buttonIcon != null)
        {
            buttonIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Audio player: Shuffle mode indicator
        buttonIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonIcon != null)
        {
            buttonIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Audio player: Repeat mode indicator
        buttonIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonIcon != null)
        {
            buttonIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Audio player: Total time tracker (Track Time)
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        // A swatch of -1 leaves the background as it is. textColor is forwarded, so -1 there
        // also means the theme color.
        if (swatch != -1)
        {
            // The background goes on the inflated controls' root, found by the id its layout keeps
            // (see setInflatedId in onCreate). The cast below requires that root to be a
            // LinearLayout.
            this.toolbarColor = swatch;

            // Audio player: Background (Background)
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Called even when the swatch is -1, so the text and icon colors follow textColor in every
        // case.
        applyToolbarColors(textColor);
    }

    /**
     * Return a name suitable for use as an analytics event name.
     * @return A string representing the activity.
     */
    private static String buildEventName()
    {
        // The constant is lowercased and given the suffix, which yields "audio_event".
        // String.format uses the default locale here.
        return String.format("%s_event", "Audio".toLowerCase());
    }


    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read again on every start, so a preference changed on another screen applies when the
        // user comes back.
        streamType = PodcastPreferences.getStreamType(this);

        // serviceBinding blocks a second bindService while the first connection is pending. Both
        // flags are reset in onStop, which unbinds whether or not the service has connected.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Binding does not call onStartCommand, so the action and the PLAYER_TYPE extra of 0
            // reach the service only through its onBind. BIND_AUTO_CREATE creates the service if
            // it is not running.
            Intent audioServiceIntent = new Intent("com.mivorio.dev794332.app951468.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when the field is null, and onStop nulls it after
        // unregistering. Each start and stop pair therefore registers and unregisters it once.
        if (audioServiceReceiver == null)
        {
            // Create a new filter, matching on updates to track status
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951468.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951468.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951468.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951468.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951468.broadcast.ERROR");
            // An intent matches as long as each of its categories is listed in the filter, so
            // broadcasts with no category or with DEFAULT both reach the receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // These two actions come from SetRingtoneService after setAsSound has started it.
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev794332.app951468.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            // These five actions are the results of the LOAD, SAVE and EXPAND requests sent to
            // Audio510537_PlaylistManager.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev794332.app951468.Audio510537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev794332.app951468.Audio510537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev794332.app951468.Audio510537.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev794332.app951468.Audio510537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev794332.app951468.Audio510537.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // audioService may still hold the reference from an earlier binding, since onStop does not
        // clear it. Without one, the controls show the stopped, no-track state until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist comes from the manager, so a playlist built from the
        // resource arrays needs nothing on restart.
        if (playlistExpandable)
        {
            // Audio player: Main activity ad (Ad Layout)
            AdManager.reset();

            // EXPANDED leads to a full new expansion from the resources. SAVED leads to a load
            // limited to 86,400,000 ms, one day, the same limit onCreate uses. Any other status
            // does nothing here.
            PlaylistStatus status = Audio510537_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandAndReloadPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Has been saved but not expanded
                // Try reloading it
                requestPlaylistLoad(86400000);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save the current position of the list before moving to another activity
        saveListPosition();

        // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again when the
        // system keeps this instance across a configuration change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the banner into the same layout that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist, unbinds the service and unregisters the receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // A running expand already saves the result, because expandAndReloadPlaylist sends
        // SAVE_AFTER_EXPANDING, so a separate save is skipped while the manager is saving or
        // expanding.
        if (playlistExpandable && !Audio510537_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null)
        {
            // Stop any pending sync operations
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Cleanup
        if (serviceBound || serviceBinding)
        {
            // Also unbinds while the connection is still pending, so a late onServiceConnected is
            // not delivered to a stopped activity. audioService keeps its reference until
            // onDestroy clears it.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregistering and nulling each receiver lets the next onStart register a fresh one.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references to views that don't survive configuration changes.
        trackTitleView = null;
        // refreshPlaybackUi and setTrackTitleText look both views up again the next time they are
        // used.
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner that was waiting for the menu is
        // dropped.
        stopRefreshSpinner();
    }

    /**
     * Perform any final cleanup before an activity is destroyed
     */
    @Override
    public void onDestroy()
    {
        // cancel(true) also interrupts the worker thread if it has already started.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        // Cleared after cancelling, so nothing holds the item that the fetch was for.
        this.pendingTrackInfoItem = null;

        // The binding itself was released in onStop; this only drops the reference.
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set before the base class builds its retained object, and onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog, refresh action and status text state.
     *
     * @param outState The bundle in which the values are persisted.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Audio player: Track info dialog
        if (pendingTrackInfoItem != null)
        {
            // Written only while a fetch is pending, so onCreate reads null when none was.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastMetadataHtml);
        // Once the index has been used it is -1, so a recreated activity will not start the same
        // track again.
        outState.putInt("AutoPlayTrack", autoPlayTrackIndex);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These are saved whether or not the dialog is open, so a restored dialog shows the same
        // text without fetching again.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);



        // Saved so that a spinner requested before the menu existed starts after recreation, once
        // onCreateOptionsMenu runs.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Audio player: Now Playing text (Display Text)
        outState.putString("StatusText", statusText);
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Nothing is restored here; onCreate reads the saved bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }



    private void expandAndReloadPlaylist()
    {
        // Asks the manager to rebuild the playlist from the resource arrays. The result arrives as
        // PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both stop the spinner started at
        // the end of this method.
        Intent playlistIntent = new Intent("com.mivorio.dev794332.app951468.Audio510537.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio510537_PlaylistManager.class);

        // Before the request is sent, the manager's current playlist is replaced by a new one with
        // the same key, modes and owner that onCreate uses.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio510537/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio510537_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids of the track arrays
        playlistIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510537_track_files);
        playlistIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510537_track_titles);
        playlistIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510537_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510537_track_types);
        // The same file name is used by requestPlaylistLoad, savePlaylistToFile and the cache
        // auto-play load intent. All four must stay equal, or loads will not find what expansions
        // save.
        playlistIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audio510537_playlist.json");
        // The expansion saves its own result, which is why onStop skips its save while the manager
        // is expanding.
        playlistIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        startRefreshSpinner();
    }

    private void refreshPlaylistView()
    {
        // A guard for calls that come before onCreate has set the list up.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as both row listeners. Later calls
        // keep the adapter and only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio510537));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListPosition every time a playlist is put in place,
        // including after a load or expansion.
        restoreListPosition();

        // An asset fetch that waited for the playlist starts now, as onPrepareDialog runs again
        // for a new progress dialog.
        if (playlist != null && trackInfoTask != null && trackInfoTask.getStatus() == AsyncTask.Status.PENDING)
        {
            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
        }

        // Auto-play needs both the playlist and the service. If either is missing, the index stays
        // set and onServiceConnected handles it later.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                // A stopped service is always sent to the index, a paused one only when it holds
                // a different playlist. A playing service is left alone.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped())
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                else if (audioService.isPaused() && !isSamePlaylist)
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The index is consumed even when the service is playing and nothing was started.
                // Example: index 3 with a stopped service plays track 3 and resets the index to
                // -1, so later refreshes don't restart it.
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrackAt(0);
                }
                else if (audioService.isPaused() && !isSamePlaylist)
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (trackIndex < 0)
        {
            return;
        }

        playTrackAt(trackIndex);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, so even without a service the list shows the
     * selection. With a service and an item, the service gets this playlist with resume position 0
     * and auto-play off, and a play intent with TRACK_INDEX starts the track. The connection is
     * bound again when it is not bound, and the UI is refreshed right away when it is.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter, which holds the playlist last given to it by
        // refreshPlaylistView or onServiceConnected. Without an adapter or an item, only the
        // current index changes.
        AudioItem item = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", trackIndex);
            startService(audioServiceIntent);
            // Nulling the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;

            // Binding again with the play intent covers the case after onStop or a disconnect.
            // onServiceConnected then refreshes the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Keys in the player preferences file. The values are enum names, so they can be read back
     * with valueOf. PLAYLIST_MODE holds the shuffle mode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPlayerPreferences()
    {
        // A named file shared by the whole app package. List positions use getPreferences, a
        // separate file private to this activity.
        return this.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the stored
     * preference, in that order. commit writes synchronously, so the next getRepeatMode sees the
     * new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // The menu paths pass null and show no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local playlist and shuffles it. The service's playlist gets the same
     * mode, and for SHUFFLE it is shuffled only when hasSameOrder reports a difference from the
     * local list. With no local playlist, the service's copy is always shuffled. Switching to
     * SEQUENTIAL only changes the mode field; this method does not reorder anything.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's copy is shuffled only when hasSameOrder reports a difference from
                // this playlist, which was shuffled just above.
                if ((playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * loadRepeatMode passes OFF as the default, so an unset key gives OFF rather than null. The
     * stored value therefore wins, and the playlist, service and OFF fallbacks run only when the
     * preferences object itself is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            // Not found in shared preferences - need to check playlist and service
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * As with the repeat mode, an unset key gives SEQUENTIAL, so the playlist and service
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            // Not found in shared preferences - need to check playlist and service
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null)
        {
            // valueOf needs the stored text to be one of the enum's constant names. setRepeatMode
            // writes name(), which keeps that true.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null)
        {
            // Read back the same way as the repeat mode. setShuffleMode stores name(), so the text
            // matches a constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                sharedPreferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private void restoreListPosition()
    {
        // Get the last list position from the shared preferences
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            // Defaults to the top row when nothing has been saved yet.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
            // visible, for example with an empty list or one row taller than the screen, and that
            // case is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            // Save the current list position to the shared preferences
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // The player state name and the current index are stored next to the list
                        // position. Nothing in this activity reads them back.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown as an action with its own icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the refresh action is wanted. startRefreshSpinner and
        // stopRefreshSpinner do nothing but set the flag while it is null.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                // Starts a spinner requested before the menu existed. This clears
                // startProgressWhenReady because the item is now there.
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the checked entries reflect modes changed through the
        // indicator buttons as well.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem itemToCheck;
                // Any mode other than SEQUENTIAL checks the "on" entry.
                itemToCheck = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToCheck != null)
                {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                int checkMenuItemId;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes not listed fall back to the "off" entry, like OFF.
                switch (repeatMode)
                {
                    case OFF:
                        checkMenuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkMenuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem itemToCheck = repeatSubMenu.findItem(checkMenuItemId);
                if (itemToCheck != null)
                {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }



    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Only shows the no_current_track message, whatever the playback state.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Save the current position of the list
                saveListPosition();
                expandAndReloadPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                // Each repeat entry is consumed only when a playlist exists; otherwise handled
                // stays false and the item goes on to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // The text comes from the service's current title and visible URL, then from the
            // playlist's current item, then from the app's name. A title equal to no_track
            // counts as empty.
            case R.id.share:
            {
                // Example: with a prepared service whose text is "Song" and whose current item is
                // remote, the text is listening_to("Song"), a space, then the item's uri.
                String nowPlayingText = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String itemName = audioService.getNowPlayingText();
                    if (itemName != null && itemName.length() > 0 && !itemName.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, itemName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    // -1 means the playlist has no current track, and the text then stays empty
                    // for the app-name fallback.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                    {
                        AudioItem currentTrackItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentTrackItem);
                    }
                }

                // The app name is the last fallback for the shared text.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // handled stays false for both shuffle entries, so after the mode is set the item
                // is also passed to super.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                // The stop request is sent as an intent to the bound service's class. Without a
                // service the item is still consumed.
                if (audioService != null)
                {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }

                handled = true;
                break;
            }
        }

        if (handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * True only when both exist and the service's playlist isSameAs this one. Whether it is
     * playing, paused or stopped is not checked.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Context menu group ids. The group id selects the action, and the item id carries the track
     * index. Codes 1 to 3 are also reused as permission request codes, so
     * onRequestPermissionsResult can map a result back to the sound type.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NTONE = 2;
    private static final int CONTEXT_MENU_ATONE = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Group ids that onContextItemSelected handles for cache and playback actions on a row.
     */
    private static final int CONTEXT_MENU_CACHE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_UNCACHE = 13;
    private static final int CONTEXT_MENU_PLAY_FROM_CACHE = 14;
    private static final int CONTEXT_MENU_PLAY_FROM_DOWNLOAD = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REPLAY = 18;
    private static final int CONTEXT_MENU_DELETE_FILE = 19;

    /**
     * Ids for showDialog. The Activity creates each dialog once in onCreateDialog and keeps it
     * until removeDialog is called.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Nothing is added for an invalid index, so the menu stays empty and is not shown.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem currentTrackItem = playlist.getItem(trackIndex);
            if (currentTrackItem != null)
            {
                menu.setHeaderTitle(currentTrackItem.title);

                // Group is the action, item id is the track index, and the order is 0 so entries
                // keep their insertion order.
                menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs a phone radio. hasTelephony is false for devices with no phone
            // type, so the entry is hidden there.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(CONTEXT_MENU_NTONE, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(CONTEXT_MENU_ATONE, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        Intent intent = null;
        String nowPlayingText;

        int itemId = item.getItemId();
        // The item id carries the track index, so -1 means no track and goes straight to super.
        if (itemId != -1)
        {
            // A track was selected
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        // Setting the pending item before showDialog matters: onPrepareDialog
                        // reads it to choose and start the fetch.
                        AudioItem currentTrackItem = playlist.getItem(itemId);
                        if (currentTrackItem != null)
                        {
                            pendingTrackInfoItem = currentTrackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_RINGTONE:
                {
                    if (ringtoneEnabled)
                    {
                        // Without the system write-settings grant, the user is sent to the
                        // settings screen first. onActivityResult then continues with the storage
                        // permission step.
                        if (canWriteSystemSettings())
                        {
                            requestRingtonePermission(CONTEXT_MENU_RINGTONE, itemId);
                        }
                        else
                        {
                            // Need to check Settings permissions on Marshmallow
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, itemId);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_NTONE:
                {
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSystemSettings())
                        {
                            requestRingtonePermission(CONTEXT_MENU_NTONE, itemId);
                        }
                        else
                        {
                            // Need to check Settings permissions on Marshmallow
                            requestWriteSettingsPermission(CONTEXT_MENU_NTONE, itemId);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_ATONE:
                {
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSystemSettings())
                        {
                            requestRingtonePermission(CONTEXT_MENU_ATONE, itemId);
                        }
                        else
                        {
                            // Need to check Settings permissions on Marshmallow
                            requestWriteSettingsPermission(CONTEXT_MENU_ATONE, itemId);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_SHARE:
                {
                    if (shareEnabled)
                    {
                        boolean success = false;

                        if (playlist != null)
                        {
                            AudioItem currentTrackItem = playlist.getItem(itemId);
                            if (currentTrackItem != null)
                            {
                                // buildNowPlayingText returns the text already wrapped in
                                // listening_to, or an empty string, which falls back to the app
                                // name.
                                nowPlayingText = buildNowPlayingText(currentTrackItem);
                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                                success = true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (success)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                }
                case CONTEXT_MENU_CACHE:
                {

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Save the auto-play intent to restart playback after caching
                            final int intentId = IdGenerator.next();

                            final Playlist autoPlayPlaylist = playlist;
                            final int trackIndex = itemId;
                            final String trackTitle = audioItem.title;

                            // This play intent is what the cache service fires once the download
                            // finishes, so it carries everything the audio service needs to find
                            // the track: index, player type, playlist id, manager prefix and
                            // title.
                            final Intent audioServiceIntent = new Intent("com.mivorio.dev794332.app951468.audio.action.PLAY", null, this, AudioService.class);
                            audioServiceIntent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", trackIndex);
                            audioServiceIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
                            if (autoPlayPlaylist != null)
                            {
                                audioServiceIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_ID", autoPlayPlaylist.ownerClassName);
                            }
                            audioServiceIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_MANAGER_PREFIX", Audio510537_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                audioServiceIntent.putExtra("com.mivorio.dev794332.app951468.extra.TITLE", trackTitle);
                            }

                            // Retrieve playlist from PlaylistManager on autoplay
                            Intent loadIntent = Audio510537_PlaylistManager.createLoadIntent(this, "Audio510537_playlist.json");
                            // Lets the audio service reload the saved playlist from the same file
                            // before it plays, through a PendingIntent with its own request code.
                            final PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            audioServiceIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                            final PendingIntent pendingIntent = PendingIntent.getService(this, intentId, audioServiceIntent, 0);

                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly. Otherwise the same
                                // request is sent to AudioCacheService as a DOWNLOAD intent with
                                // the auto-play intent attached.
                                if (audioCacheService != null)
                                {
                                    // When the file is downloaded, the autoplay intent is executed
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    final Intent startIntent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(startIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Live streams and items that are not downloadable are skipped without any
                        // message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // Unlike the cache action, a download is queued without any
                                // auto-play intent, and the fallback intent sets AUTOPLAY to
                                // false.
                                audioCacheService.enqueueDownload(audioItem.uri);
                            }
                            else
                            {
                                final Intent startIntent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_PLAY_FROM_CACHE:
                {
                    // Both play-from entries simply play the row; which copy is used is left to
                    // the service.
                    playTrackAt(itemId);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PLAY_FROM_DOWNLOAD:
                {
                    playTrackAt(itemId);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PAUSE:
                {
                    // Acts only when the row is the current track of the playlist that the service
                    // holds. Pausing any other row does nothing.
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;
                }
                case CONTEXT_MENU_STOP:
                {
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;
                }
                case CONTEXT_MENU_REPLAY:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // For the current track the service seeks to 0, and the stored cache
                        // progress is also reset when the cache service is bound. For any other
                        // row, only the stored progress is reset, and only with a bound cache
                        // service.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemId))
                        {
                            // Replay the current track from the beginning
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            handled = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // Not the current playlist, or not the current track
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            handled = true;
                        }

                        if (handled)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                // Redraws every row so progress indicators show the reset.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_UNCACHE:
                {
                    // Cancelling needs a bound cache service; there is no intent fallback for this
                    // action.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DELETE_FILE:
                {
                    if (playlist != null)
                    {
                        // Tell the service to delete the file
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String mediaUrl = audioItem.uri;
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent with the item's uri goes to AudioCacheService.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(mediaUrl);
                            }
                            else
                            {
                                final Intent startIntent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", mediaUrl);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    // Unknown groups go to super without reaching the handled flag below.
                    return super.onContextItemSelected(item);
                }
            }

            // Every handled group marks the item as consumed, even when its conditions stopped it
            // from acting.
            handled = true;
        }

        if (handled)
        {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the action and track first, because the rationale dialog, the permission result and
     * the settings screen all resume from these fields. With write-external-storage already
     * granted, the sound is set right away and the fields are reset to -1.
     */
    private void requestRingtonePermission(int requestCode, int pendingTrack)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRequestTrack = pendingTrack;

        boolean canWriteExternal = (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!canWriteExternal)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission
                String message = getString(R.string.file_save_permission_request);

                // The rationale dialog asks first. Its OK button requests the permission with
                // pendingRequestCode, so the result arrives in onRequestPermissionsResult under
                // the same menu group code.
                showPermissionDialog(message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(Audio510537.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel request
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            // Cancel request
                            pendingRequestCode = -1;
                            pendingRequestTrack = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case CONTEXT_MENU_RINGTONE:
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_NTONE:
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_ATONE:
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Already had write permission
            this.pendingRequestCode = -1;
            this.pendingRequestTrack = -1;
        }
    }

    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The same listener handles both buttons and branches on which, and the cancel listener
        // covers back presses and taps outside the dialog.
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[],
        int[] grantResults)
    {
        // The request codes are the context menu group ids 1 to 3, which tells this method which
        // sound type to set. The track comes from pendingRequestTrack, which
        // requestRingtonePermission saved.
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case CONTEXT_MENU_NTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case CONTEXT_MENU_ATONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, granted, denied or handled by super.
        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * -1 in both fields means no ringtone request is waiting. onActivityResult resumes only when
     * both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;

    /**
     * Records the action and track, then explains the need in a dialog. OK opens the system screen
     * where the user can let this app change system settings, and the answer is read in
     * onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRequestTrack = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Send the user to the system settings screen
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev794332.app951468"));

                            Audio510537.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        }

                        // Falls through to default, so a negative answer also clears the pending
                        // request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            // Cancel request
                        }
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingRequestTrack = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // Cancel request
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
            });
    }

    private boolean canWriteSystemSettings()
    {
        boolean canWriteSettings = true;
        // Before Android 6.0 (API 23) the system-settings permission is granted at install, so
        // true is returned without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * The fetch callbacks hand their result here. The task and the pending item are cleared first,
     * so a later recreation will not restart the fetch. The dialog work is posted to uiHandler,
     * which was created on the main thread, so it runs on the UI thread whatever thread calls
     * this.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    // Only the empty() instance itself counts as no metadata, because the
                    // comparison is by reference.
                    if (metadata != null && metadata != ShoutcastInfo.empty())
                    {
                        String lineEnding = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                        {
                            // Example: item title "Radio" and song title "Tune" give "Radio", two
                            // line separators, then "Tune".
                            trackInfoTitle = item.title + lineEnding + lineEnding + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The first line shows online when serverStatus is anything other than 0.
                        // The next lines add current and unique listeners, the peak, the maximum
                        // and the bitrate from the metadata.
                        StringBuilder shoutcastInfo = new StringBuilder(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastInfo.append(lineEnding).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        shoutcastInfo.append(lineEnding).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        shoutcastInfo.append(lineEnding).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        shoutcastInfo.append(lineEnding).append(getString(R.string.metadata_bitrate, metadata.bitrate));

                        trackInfoShoutcast = shoutcastInfo.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isNewMetadataHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewMetadataHtml(String url)
    {
        // Example: a null url gives false, and a url equal to lastMetadataHtml gives false, so
        // onPrepareDialog shows the dialog without fetching.
        return url != null && !url.equals(lastMetadataHtml);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        LayoutInflater factory;

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO_ID:
            {
                factory = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its child views later.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag, so a later save does not bring
                            // the dialog back after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog builds a new one and runs onPrepareDialog to start a new
                        // fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     * Fills the track info dialog, or starts fetching the track info
     * when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // Each section follows the same rule: non-empty text makes its heading, divider line and
        // text visible, while null or empty text sets all three to GONE.
        if (dialogId == DIALOG_TRACK_INFO_ID)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View artistHeading;
                View artistLine;
                View albumHeading;
                View albumLine;
                View yearHeading;
                View yearLine;
                View infoHeading;
                View infoLine;
                View descriptionHeading;
                View descriptionLine;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title shows track_has_no_title instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied here, inside the description branch, so it
                        // only comes into play when the dialog has a description. Posting the
                        // scrollTo makes it run after the text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_GETTING_TRACK_INFO_ID)
        {
            // Preparing the progress dialog is what starts the fetch, so every showDialog with
            // this id, including the one after recreation, begins a new fetch for the pending
            // item.
            AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String url = item.uri;
                    // A stream URL equal to lastMetadataHtml skips the HTML fetch and shows the
                    // dialog with empty Shoutcast data.
                    if (isNewMetadataHtml(url))
                    {
                        // Set the pending item for any position changes
                        final AudioItem pendingItem = item;
                        final PlaylistMetadataCallback htmlCallback = new PlaylistMetadataCallback(this, pendingItem);
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(htmlCallback);

                        this.trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(url);
                    }
                    else
                    {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Set the pending item for any position changes
                    final AudioItem pendingItem = item;
                    final FileCallback fileCallback = new FileCallback(this, pendingItem);

                    if (item.isAsset())
                    {
                        // Items in the asset folder
                        AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);

                        // Stored before the playlist check, so refreshPlaylistView can see a
                        // PENDING task and show the dialog again once the playlist arrives.
                        this.trackInfoTask = assetTask;

                        // A dialog restored before the playlist has loaded leaves the task
                        // waiting. refreshPlaylistView shows the dialog again once it is there.
                        if (playlist == null)
                        {
                            return;
                        }

                        try
                        {
                            String assetPath = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3". Without
                            // a folder the uri is used as it is.
                            if (folder != null && !"".equals(folder))
                            {
                                // Add the folder name to the asset filename
                                assetPath = folder + "/" + assetPath;
                            }

                            // openFd needs an asset stored uncompressed. A compressed or missing
                            // asset throws an IOException, which the catch below handles by
                            // posting a ShowTrackInfoTask for the item.
                            AssetFileDescriptor fd = this.getAssets().openFd(assetPath);
                            assetTask.execute(fd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new ShowTrackInfoTask(this, pendingItem));
                            }
                        }
                    }
                    else
                    {
                        // Items that are neither streams nor assets are read from their uri by a
                        // FileMetadataTask.
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(fileCallback);
                        this.trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(item.uri);
                    }
                }
            }
            else if (uiHandler != null)
            {
                // Post a runnable to complain about the missing item
                uiHandler.post(new TrackInfoFailedTask(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
            {
                // The grant is checked again instead of reading resultCode. If the user allowed
                // it, the saved action and track continue with the storage permission step.
                if (canWriteSystemSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestTrack != -1)
                    {
                        requestRingtonePermission(pendingRequestCode, pendingRequestTrack);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        // Devices that report PHONE_TYPE_NONE, such as tablets without a radio, count as having no
        // telephony. A null manager counts as having it.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and the item exist, that
     * the item is not a live stream and, for ringtones, that the device has telephony. A matching
     * toast covers each failure. On success SetRingtoneService gets the item, the playlist folder
     * and the type, and reports back with a RINGTONE_SET or ERROR broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType)
    {
        // Only the three RingtoneManager types are mapped, and any other value throws. The callers
        // in this class pass only these three.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /* Checks if external storage is mounted */
    private static boolean isExternalStorageMounted()
    {
        // MEDIA_MOUNTED means mounted for reading and writing, so read-only storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "T", album "A", artist "B", year "Y" give "T (A, B, Y)". With only an artist
     * it gives "T (B)". A visible URL follows after a space. Without a title, only the URL is
     * used. A non-empty result is wrapped in listening_to; an empty one stays empty, so the callers
     * fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    // Specify album first
                    title += " (";
                    // The parts appear in the order album, artist, year, separated by commas.
                    // Example: without an album, artist "B" and year "Y" give "T (B, Y)"; with
                    // only a year, "T (Y)".
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    // For remote items the uri follows the title after a space, as in the share
                    // text from the service.
                    title += item.uri;
                }

                nowPlayingText = title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Wrapping only a non-empty result lets the callers test for an empty string and fall back
        // to the app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }




    /**
     * The player preferences file, which holds the shuffle and repeat mode names.
     */
    private static final String SHARED_PREFERENCES = "com.mivorio.dev794332.app951468.AudioActivity";

    /**
     * Request code for the write-settings screen. onActivityResult handles only this code itself
     * and passes every result on to super.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Shown when the position or duration is -1, when a track is preparing, and when playback
     * stops.
     */
    private static final String ZERO_TIME = "0:00";

    /**
     * Set when a spinner is requested before the refresh menu item exists. onCreateOptionsMenu
     * starts the spinner and clears it, and it is kept in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Flipped on each blink tick to alternate the current time between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * True while the track info dialog is open. It is saved and restored, and both the OK button
     * and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * One Toast is reused, so quick successive messages replace each other instead of queuing.
     */
    private Toast toast = null;
    /**
     * Null until a playlist is built or loaded. The manager broadcasts replace it, and
     * onServiceConnected swaps in the service's own instance when the two are isSameAs, so both
     * sides then share one object.
     */
    private Playlist playlist;

    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound is set once connected. serviceBinding marks a bind request in flight and stops
     * onStart from binding twice. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private StreamType streamType = StreamType.STREAM;

    /**
     * autoPlayTrackIndex of -1 means nothing to play. refreshPlaylistView and onServiceConnected
     * consume it, whichever finds both the playlist and the service first.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;

    /**
     * Switches that gate the context menu entries and the share option in the options menu, all on
     * by default.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean retainingInstance;

    /**
     * Player views looked up lazily and cached. onStop nulls seekBar and trackTitleView so they
     * are looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    // Menu items
    private MenuItem refreshMenuItem;


    /**
     * A Handler created without a Looper binds to the thread that constructs the activity, the
     * main thread, so runnables posted to it run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;



    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * A background pass that reconciles the cache service's per-item state with the playlist and
     * the playback state. doInBackground returns true whenever it changed something the rows show,
     * and onPostExecute then redraws the list on the UI thread.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio510537 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object returnValue)
        {
            Boolean refreshNeeded = (Boolean) returnValue;
            // The boolean from doInBackground arrives boxed, and the list is redrawn only if the
            // task was not cancelled in the meantime.
            if (!this.isCancelled() && refreshNeeded)
            {
                // Refresh the display
                RecyclerView recyclerView = this.activity.recyclerView;
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * With an audio service, both pin states and playback states are reconciled. Without one,
         * only the pin rules run. Each loop checks for cancellation on every item, so onStop's
         * cancel ends it promptly.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean refreshNeeded = false;

            Playlist currentPlaylist = this.activity.playlist;
            if (currentPlaylist != null && this.activity.audioCacheService != null)
            {
                AudioCacheService cacheService = this.activity.audioCacheService;
                // keepForever comes from the caching setting: pinned files are kept only while it
                // is on and the file still exists on disk.
                boolean keepForever = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null)
                {
                    boolean isNowPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item is used, so no row
                    // counts as the one now playing.
                    AudioItem nowPlayingItem = isNowPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count; index++)
                    {
                        if (this.isCancelled())
                        {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String cacheItemUrl = item.uri;
                            boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);

                            CacheItem.CacheState cacheState;
                            if (cacheService.containsItem(cacheItemUrl))
                            {
                                CacheItem cacheItem = cacheService.getItem(cacheItemUrl);

                                // A pinned item stays pinned only with caching on and its file
                                // present. Otherwise it is unpinned without starting a new
                                // download.
                                if (cacheItem.downloaded)
                                {
                                    // Pinned items should stay cached if file is available
                                    if (!(keepForever && hasCachedFile(this.activity, cacheItem.fileName)))
                                    {
                                        // Unpin the file, and update button state, but don't autodownload
                                        cacheService.setDownloaded(cacheItemUrl, false);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded but unpinned item becomes pinned if caching is
                                    // on and the file exists, and is reset to NONE otherwise.
                                    // Either way the rows must be redrawn.
                                    if (keepForever && hasCachedFile(this.activity, cacheItem.fileName))
                                    {
                                        cacheService.setDownloaded(cacheItemUrl, true);
                                    }
                                    else
                                    {
                                        // Remove item from cache
                                        cacheService.setState(cacheItemUrl, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }

                                cacheState = cacheItem.state;

                                // Auto-download any queued files
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Only queued items that can be downloaded and are not live
                                    // streams are sent to the download queue.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A row still marked as playing or streaming that is no longer
                                    // the current track of this playlist is set to STOPPED.
                                    if (!isNowPlaying || !isNowPlayingItem)
                                    {
                                        // The track is no longer playing
                                        cacheService.setState(cacheItemUrl, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }

                            // The current track then takes STREAMING or PLAYING from the service,
                            // or PAUSED. A stopped service leaves the state set above.
                            if (isNowPlaying && isNowPlayingItem)
                            {
                                // Update the state of the currently playing track
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        cacheService.setState(cacheItemUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setState(cacheItemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshNeeded = true;
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    cacheService.setState(cacheItemUrl, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count; index++)
                    {
                        if (this.isCancelled())
                        {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String cacheItemUrl = item.uri;

                            if (cacheService.containsItem(cacheItemUrl))
                            {
                                CacheItem cacheItem = cacheService.getItem(cacheItemUrl);

                                if (cacheItem.downloaded)
                                {
                                    // The continue statements skip items that need no change, so
                                    // in this branch refreshNeeded becomes true only when a state
                                    // was actually written.
                                    if (keepForever && hasCachedFile(this.activity, cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    // Unpin the file, but don't enable downloading
                                    cacheService.setDownloaded(cacheItemUrl, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (keepForever && hasCachedFile(this.activity, cacheItem.fileName))
                                    {
                                        cacheService.setDownloaded(cacheItemUrl, true);
                                    }
                                    else
                                    {
                                        cacheService.setState(cacheItemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }

            return refreshNeeded;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev794332.app951468.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * LOADED adopts the manager's playlist, syncs it with the service, saves it and refreshes the
     * controls. NOT_LOADED falls back to a full expansion. EXPANDED adopts the playlist without
     * saving, because the expansion saves itself, and stops the spinner. An ERROR for expansion
     * also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app951468.Audio510537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds one that isSameAs the old local one. Example: a service playing another
                // screen's list gives false, and that list is left alone.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

                // Read before the swap, so the new playlist takes the current modes. With
                // preferences present these come from the stored values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Playlist reloaded - rebuild the list
                Playlist playlist = Audio510537_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio510537.this.playlist = playlist;
                    Audio510537.this.playlist.repeatMode = repeatMode;
                    Audio510537.this.playlist.shuffleMode = shuffleMode;

                    // Keep changes to current item/track/state/etc
                    loadPlaylistInto(Audio510537.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is saved again so the file reflects the carried-over index and
                    // state.
                    savePlaylistToFile();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(Audio510537.this.playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        // A paused service restarts the blinking time, which refreshPlaybackUi
                        // does not do itself.
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkRunner != null)
                            {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev794332.app951468.Audio510537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandAndReloadPlaylist();
            }
            else if ("com.mivorio.dev794332.app951468.Audio510537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Playlist reloaded - rebuild the list
                Playlist playlist = Audio510537_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio510537.this.playlist = playlist;
                    Audio510537.this.playlist.repeatMode = repeatMode;
                    Audio510537.this.playlist.shuffleMode = shuffleMode;

                    // Keep changes to current item/track/state/etc
                    loadPlaylistInto(Audio510537.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying)
                    {
                        audioService.setPlaylist(Audio510537.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev794332.app951468.Audio510537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev794332.app951468.Audio510537.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorCodeString = intent.getStringExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.STATUS");
                if (errorCodeString != null)
                {
                    // valueOf needs the extra to be a constant name of PlaylistStatus. Statuses
                    // other than the three listed pass through the switch without effect.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(errorCodeString);
                    switch (errorCode)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }

                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_SAVING:
                        {
                            break;
                        }
                    }
                }
            }
        }

        // Carries the service's current track and state over to the new playlist
        private void loadPlaylistInto(Playlist playlist)
        {
            // This is called with Audio510537.this.playlist, which was just set to the argument,
            // so matches compares the service's list with the new one. If the lists differ
            // and do not match, it returns before setPlaylist and the service keeps its own list.
            if (audioService != null && playlist != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null)
                {
                    // Called before the comparisons below, which work on the service's playlist.
                    Playlist.prepare();

                    if (!audioServicePlaylist.matches(Audio510537.this.playlist))
                    {
                        if (!audioServicePlaylist.isSameAs(playlist))
                        {
                            return;
                        }

                        // Update any changes to state and indexes
                        int index = audioServicePlaylist.getCurrentIndex();
                        // If the service's own index is -1 or points at a different item than the
                        // one it is playing, the service's current item is looked up in the new
                        // list, first as an item and then by uri. Example: a track inserted above
                        // moves the playing item from 4 to 5, and indexOf finds 5.
                        if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
                        {
                            // Look for the service's current item in the new playlist
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null)
                            {
                                index = playlist.indexOf(item);
                                if (index == -1)
                                {
                                    index = playlist.indexOfUri(item.uri);
                                }
                            }
                            else
                            {
                                index = -1;
                            }
                        }

                        // An index that is not valid in the new list, such as -1, leaves the new
                        // list's current index as it was.
                        if (playlist.isValidIndex(index))
                        {
                            playlist.setCurrentIndex(index);
                        }
                    }

                    // The new list takes the service's playback state, so the rows show the right
                    // play or pause marks.
                    playlist.playerState = audioService.getState();
                }

                // The service is given the new list with its resume position reset, so both sides
                // hold the same object from here on.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service's playlist isSameAs this one, so playback of
     * another playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Make sure the current playlist is playing before changing the buttons
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.mivorio.dev794332.app951468.broadcast.STATE_CHANGED".equals(action))
            {
                String typeName = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be a constant name of PlaybackState.
                AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(typeName);
                switch (stateValue)
                {
                    case Playing:
                    {
                        // A full refresh reads the duration and position and starts the seek
                        // updater. stopTimeBlink then leaves the time visible.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            // While preparing, the title comes from the service, the progress is
                            // set to 0 and the time reads 0:00 until position updates arrive.
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(ZERO_TIME);
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkRunner != null)
                        {
                            blinkRunner.start();
                        }
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            // onStop nulls the seek bar, so it is looked up again before being
                            // reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(ZERO_TIME);

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // A title other than no_track is blanked, and an existing no_track title
                        // is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    }
                }

                // Every state change redraws all rows so their play marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev794332.app951468.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while seekBar is null, that is after onStop and
                // before the next refreshPlaybackUi.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app951468.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev794332.app951468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Display Now Playing text, or general "no track" message
                String text = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // When stopped, blank the title unless it already shows "no track"
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitleText(text);
            }
            else if ("com.mivorio.dev794332.app951468.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev794332.app951468.broadcast.ERROR".equals(action))
            {
                // The error replaces the title and is kept in statusText, so it stays until a
                // later title replaces it.
                String error = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitleText(error);
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service comes from a reference held by the binder. get() may return null, which
            // is why the steps below check audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A service that is already paused with this playlist restarts the blinking time right
            // away.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkRunner != null)
                {
                    blinkRunner.start();
                }
            }

            // Playlist sync: an empty service receives this playlist. A service with an isSameAs
            // playlist lends its instance, which becomes the local field and the adapter's list,
            // so index changes made by the service show up in the rows. A service holding some
            // other list is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service has no playlist - give it ours
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Use the current playlist
                    playlist = servicePlaylist;

                    // Reset the start index
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshPlaylistView, the pending index is played here whatever the
                // service's current state, then consumed.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed once the service is known, for the case where the modes
            // come from it.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Calls the cache service directly as soon as it is connected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache index must be opened before setCurrentFile is called.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio510537_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Also drops the pending task holder, which belongs to the lost connection.
            cacheServiceBound = false;
            pendingTaskHolder = null;
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips blinkVisible, so the time shows on one tick and hides on the next.
            // Nothing happens until setCurrentTimeText has looked up the view.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time from the service's position, then posts itself again after
     * 1000 ms while the service is playing. The chain ends when playback stops, the service is
     * gone or onStop has nulled the seek bar.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the time then reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(ZERO_TIME);
                    }
                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar, so the next run happens on the UI thread.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };



    /**
     * Handles the player's Play, Pause, Stop, Previous, Next, Shuffle and Repeat buttons.
     *
     * @param view The view that has been clicked.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the local playlist to the service, resets the resume position and plays
            // the playlist's current index, or index 0 without a playlist. PLAYER_TYPE 0 matches
            // the value used when binding.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", trackIndex);

                playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
        }

        else if (id == R.id.prev)
        {
            // When the service is on this playlist, previous and next go to the service. Otherwise
            // only the local current index moves, and the rows are redrawn to show it.
            if (isCurrentPlaylistPlaying())
            {
                Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
            else if (playlist != null)
            {
                // MANUAL marks the step as a user action for the playlist's own advance logic.
                playlist.next(Playlist.AdvanceType.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
            // the two modes.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // Switching from sequential to shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                // Switching from shuffle to sequential mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Without the menu item yet, only the request is recorded. onCreateOptionsMenu calls this
     * again once the item exists, and the flag is then cleared.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        // A null action view puts the menu icon back. The flag is cleared in both cases, so a
        // pending start is dropped.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Adjusts the seek bar, play/pause buttons, times and title to the service's current state.
     */
    private void refreshPlaybackUi()
    {
        // Player: Seek bar (Seek Bar)
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Looked up on every call because onStop nulls the field. All changes depend on a seek bar
        // existing.
        if (seekBar != null)
        {
            // The seek bar is enabled only while the service holds this playlist; otherwise
            // everything is reset to the stopped, no-track state.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The duration sets the seek bar's range, in the same unit as the positions
                    // that TimeFormat formats.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no view is cached, no text is
                    // stored or the text is no_track. An error or other text already shown is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        // Update the UI elements with the current item
                        String title = audioService.getNowPlayingText();
                        setTrackTitleText(title);
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText(ZERO_TIME);
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText(ZERO_TIME);
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the one-second update chain. seekUpdater keeps reposting itself
                        // while playback continues.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Replaced on every refresh. A drag seeks only when it comes from the user and the
                // service is still on this playlist, but the time text follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                // Disable after stopping playback
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText(ZERO_TIME);
                setTotalTimeText(ZERO_TIME);
                setTrackTitleText(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }



    /**
     * Asks the playlist manager to load the saved playlist if it is not older than the given age.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // The result comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR to
        // PlaylistManagerReceiver. onCreate and onRestart pass 86,400,000 ms, one day, as the
        // usual limit.
        Intent loadIntent = new Intent("com.mivorio.dev794332.app951468.Audio510537.PlaylistManager.action.LOAD",
            null,
            this,
            Audio510537_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audio510537_playlist.json");
        loadIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylistToFile()
    {
        // The intent carries only the file name, so the playlist to save is handed over with
        // setCurrentPlaylist just before the service is started.
        final Intent saveIntent = new Intent("com.mivorio.dev794332.app951468.Audio510537.PlaylistManager.action.SAVE",
            null,
            this,
            Audio510537_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audio510537_playlist.json");

        Audio510537_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows Pause and hides Play while the current playlist is playing, and the reverse otherwise.
     *
     * @param playing Boolean on whether the player is playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing is true and the service is on this playlist. Example: a
        // service playing another screen's list keeps Play visible here. Exactly one of the two
        // buttons is visible after this call.
        boolean isCurrentPlaylist = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isCurrentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // Audio player: Shuffle mode indicator/button (Shuffle mode)
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // SEQUENTIAL and unknown modes get the inactive secondaryColor. SHUFFLE is tinted with
            // primaryColor and keeps its current drawable.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            // OFF and unknown modes use the plain icon with the inactive color. ONE_TRACK switches
            // to the repeat-one drawable and ALL_TRACKS to the plain drawable, both with
            // primaryColor.
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);

                    repeatButton.setColorFilter(primaryColor);
                    // Each setColorFilter call replaces the filter set before it, so this last
                    // call decides the tint.
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // Created once with empty text. Later calls change its text and show it again.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeText)
    {
        // Cached after the first lookup, so later updates skip findViewById.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitleText(String text)
    {
        // statusText is updated even when the view is missing, so the saved state and the title
        // checks in the receiver and refreshPlaybackUi see the latest text.
        this.statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void stopTimeBlink()
    {
        // Once setCurrentTimeText has found the time view, this stops the blink, time left
        // visible.
        if (blinkRunner != null && currentTimeView != null)
        {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True if the cache service has a file for the given path that exists on disk
    private static boolean hasCachedFile(Audio510537 activity, String path)
    {
        // getCachePath turns the cached file name into a full path, and the file must exist on
        // disk. A null or empty name, or no bound cache service, gives false.
        return activity.audioCacheService != null && path != null && path.length() > 0
            && new File(activity.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Return a name suitable for use as an analytics activity name
     * @return A string representing the activity
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // A fixed type name for analytics, separate from the localized title that
        // getActivityTitleForAnalytics returns.
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
