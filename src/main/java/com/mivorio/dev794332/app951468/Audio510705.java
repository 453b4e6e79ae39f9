/*
 * Drives an Android screen that shows an audio playlist in a RecyclerView and controls playback
 * through a bound AudioService, which it sends play, pause, stop, previous and next intents.
 * Playback state comes back as local broadcasts to AudioServiceReceiver, which moves the seek bar,
 * time labels, title text and play/pause buttons. Expandable playlists are loaded, expanded and
 * saved in the background by Audio510705_PlaylistManager, and PlaylistManagerReceiver swaps each
 * result in. onStart binds the service and registers the three receivers, and onStop releases
 * them, so the UI updates that depend on them assume onStart has run. Track context menus set a
 * track as ringtone, notification or alarm sound after a write-settings and storage permission
 * chain, share it as text, or look up its info through dialogs 2 and 3.
 */
package com.mivorio.dev794332.app951468;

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

public class Audio510705 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance and created once in the static initializer. isParentReachable asks
     * it whether the "material" parent can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker activityHelper;
    /**
     * -1 means not resolved yet. onCreate fills it from AppUtils.getAppNameId, and both share
     * paths pass it to AppUtils.getAppName for the fallback "listening to" text.
     */
    int brandId = -1;
    /**
     * Together with pendingRequestArg, remembers which context action (1 ringtone, 2 notification,
     * 3 alarm) and which track position are waiting on a permission answer. Both are -1 when
     * nothing is pending, and each dialog button, cancel, permission result and settings result
     * puts them back to -1 once it has acted.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Starts as STREAM in onCreate and is replaced in each onStart by the value stored in
     * PodcastPreferences.
     */
    private StreamType playerMode;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created lazily by showToast and then reused for every later message.
     */
    private Toast toast;
    /**
     * True when the track resources must be expanded by Audio510705_PlaylistManager. The playlist
     * is then loaded from or saved to Audio510705_playlist.json instead of being built in place,
     * and the refresh menu item is offered. The value is carried across recreation in the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * The list shown on this screen. It can be a different object from the service's playlist;
     * isSameAs decides whether the two count as one list, and onServiceConnected and
     * PlaylistManagerReceiver can replace this reference with the service's instance or a freshly
     * loaded one.
     */
    private Playlist playlist;
    /**
     * timeTotalView, timeCurrentView and trackTitleView are looked up lazily by setTotalTime,
     * setCurrentTime and setTitleText and cached. onStop and playTrack set trackTitleView to null
     * so the next update looks it up again.
     */
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Its maximum is the service's track duration and its progress the service's position, in the
     * same units TimeFormat.format turns into text. updatePlaybackUi looks it up again on every
     * call, and onStop clears it, which also stops progressRunnable from doing any work.
     */
    private SeekBar seekBar;
    /**
     * playButton and pauseButton are never shown together; updatePlayButtons makes exactly one of
     * them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content of dialog 2, inflated anew each time onCreateDialog builds that dialog and filled by
     * onPrepareDialog. onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Set from the binder in onServiceConnected and null before that; almost every use checks it
     * for null first. onDestroy sets it back to null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private ServiceConnection audioServiceConnection;
    /**
     * When true, the first track is played as soon as both the service and the playlist are
     * present. onCreate sets it false, and each path that acts on it resets it to false.
     */
    private boolean needsAutoPlay;
    /**
     * Color for the play, pause, previous and next icons and for the time and title text. The
     * constructor default holds until applyColorTheme replaces it with the toolbar theme's primary
     * text color or the swatch foreground color.
     */
    private int iconColor;
    private int toolbarColor;
    /**
     * Dimmer color used for the shuffle and repeat icons while their mode is off, derived by
     * ThemeUtils.getInactiveColor from iconColor.
     */
    private int iconTintColor;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested marks that bindService has been called and not yet undone by unbindService.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is recreated for a
     * configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was requested while no refresh menu item existed yet.
     * onCreateOptionsMenu starts the spinner once it finds the item, and it is kept in the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is true only for expandable playlists and is
     * kept in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * ringtoneEnabled, notificationEnabled, alarmEnabled, shareEnabled and shareMenuEnabled switch
     * the context menu entries and the toolbar share action. The constructor sets all five to
     * true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Each receiver is registered in onStart and unregistered and set to null in onStop; null
     * means it is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flips on every BlinkTimer tick so the current-time label flashes while playback is paused.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    /**
     * Created in the constructor, so it posts to the thread that constructs the activity.
     * showTrackInfo and the lookup error paths post their dialog work to it.
     */
    private final Handler handler;
    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When null, the cache actions in onContextItemSelected start AudioCacheService with an intent
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null while the options menu has not been created or when the menu has no refresh item;
     * startRefreshAnimation and stopRefreshAnimation do nothing to the menu then.
     */
    private MenuItem refreshMenuItem;
    /**
     * The trackInfo strings are what dialog 2 shows. showTrackInfo fills them, onSaveInstanceState
     * keeps them and onCreate reads them back, so the dialog can be rebuilt with the same text
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * URL of the live stream whose lookup last failed. isNewTrackInfo compares against it so that
     * URL gets empty info at once instead of another fetch. Being volatile, a write from another
     * thread is seen by the next check.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being looked up for dialog 3. It is saved as a Parcelable under
     * GettingTrackInfo, so the lookup starts again when the dialog is shown after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when the result arrives.
     */
    MetadataTask pendingLoadTask;
    /**
     * True while dialog 2 is meant to be on screen; the OK button and cancel reset it, and
     * onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * -1 means no request. Otherwise it is a track index from the launch intent or the saved
     * state, played once both service and playlist are ready and then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask playlistState;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Vertical scroll offset of the track info text. It is saved while dialog 2 shows and
     * reapplied after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTitleText, including the no_track string. It is kept in the saved
     * state and compared against no_track to decide whether the title may be overwritten or
     * cleared.
     */
    private String statusText;
    /**
     * Polls the service and moves the seek bar and current-time label. It posts itself again one
     * second later only while the service reports isPlaying(), so a pause or stop ends the loop;
     * updatePlaybackUi starts it again. With no service or no seek bar it does nothing and does
     * not repost.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(Audio510705.this.audioService != null) {
                if(Audio510705.this.seekBar != null) {
                    int position = Audio510705.this.audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if(position != -1) {
                        Audio510705.this.seekBar.setProgress(position);
                        Audio510705.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio510705.this.seekBar.setProgress(position);
                        Audio510705.this.setCurrentTime("0:00");
                    }

                    if(Audio510705.this.audioService.isPlaying()) {
                        Audio510705.this.seekBar.postDelayed(Audio510705.this.progressRunnable, 1000L);
                    }

                    return;
                }
            }

        }
    };

    /**
     * Names of the classes this activity treats as its parents, read from the activity_000_classes
     * array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio510705_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called by the base class to set the layout. audio_main must contain the recycler view,
     * because onCreate uses it without a null check.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        // Runs once when the class is loaded, before any instance exists.
        activityHelper = new MivorioActivity.ParentChecker();
    }

    /**
     * Sets field defaults and builds the blink callback and the two service connections before any
     * lifecycle method runs, so onStart can bind at once.
     */
    public Audio510705() {
        this.iconColor = 0xdfffffff;
        this.iconTintColor = 0xdfffffff;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Each tick toggles the current-time label between visible and invisible; resetBlink stops
        // the timer and forces the label visible again.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Audio510705.this.timeCurrentView != null) {
                    if(Audio510705.this.blinkVisible) {
                        Audio510705.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Audio510705.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }

                    Audio510705.this.blinkVisible = !Audio510705.this.blinkVisible;
                }

            }
        });
        // Runs on each connect to AudioService. It reconciles this screen's playlist with the
        // service's, starts any pending auto-play and refreshes the shuffle and repeat indicators.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service comes out of the binder's serviceRef; the checks below still test
                // audioService for null before using it.
                Audio510705.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio510705.this.serviceBound = true;
                // The UI is refreshed right away because isPlayingThisPlaylist can be answered now
                // that the service is known.
                Audio510705.this.updatePlaybackUi();
                // A service that was already paused on this playlist before the bind sends no new
                // Paused broadcast, so the blinking is started here.
                if(Audio510705.this.audioService != null && Audio510705.this.isPlayingThisPlaylist() && Audio510705.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio510705.this.blinkTimer != null) {
                    Audio510705.this.blinkTimer.start();
                }

                if(Audio510705.this.playlist != null && Audio510705.this.audioService != null) {
                    Playlist servicePlaylist = Audio510705.this.audioService.getPlaylist();
                    // An empty service receives this screen's playlist without starting playback.
                    // If the service already holds the same list, this screen adopts the service's
                    // instance so both share one current index and order, and the adapter is
                    // pointed at it. A service busy with a different list is left untouched.
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio510705.this.audioService.setPlaylist(Audio510705.this.playlist);
                        Audio510705.this.audioService.resumePosition = 0;
                        Audio510705.this.audioService.setAutoPlay(false);
                    } else if(Audio510705.this.playlist.isSameAs(servicePlaylist)) {
                        Audio510705.this.playlist = servicePlaylist;
                        Audio510705.this.audioService.resumePosition = 0;
                        Audio510705.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio510705.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A requested track wins over needsAutoPlay, and both are consumed so a later
                    // reconnection does not play again. For example, a launch with AutoPlayTrack 3
                    // plays index 3, then autoPlayTrack becomes -1 and needsAutoPlay false.
                    if(Audio510705.this.autoPlayTrack >= 0) {
                        Audio510705.this.playTrack(Audio510705.this.autoPlayTrack);
                        Audio510705.this.autoPlayTrack = -1;
                        Audio510705.this.needsAutoPlay = false;
                    } else if(Audio510705.this.needsAutoPlay) {
                        Audio510705.this.playTrack(0);
                        Audio510705.this.needsAutoPlay = false;
                    }
                }

                // The indicators are drawn from the saved modes, which may differ from what the
                // service last used.
                Audio510705.this.updateShuffleIndicator(Audio510705.this.getShuffleMode());
                Audio510705.this.updateRepeatIndicator(Audio510705.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only serviceBound is reset; bindRequested stays true, so onStart does not bind a
                // second time and onStop still calls unbindService.
                Audio510705.this.serviceBound = false;
            }
        };
        // On connect, the shared audio_cache.dat is merged into the cache service first, and only
        // then is the service switched to this screen's own cache file.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio510705.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio510705.this.cacheBound = true;
                Audio510705.this.audioCacheService.loadAndMerge("audio_cache.dat");
                Audio510705.this.audioCacheService.setCurrentFile("Audio510705_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio510705.this.cacheBound = false;
                Audio510705.this.playlistState = null;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // STREAM holds only until onStart reads the stored stream type.
        this.playerMode = StreamType.STREAM;
        this.toast = null;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio510705_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep their own id. Later lookups of
            // R.id.music_controls reach the inflated layout.
            stub.setInflatedId(View.NO_ID);
            // If the stub produces no view, it is hidden so it takes no space.
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not cached yet; updatePlayButtons shares the same
        // cache.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize lets RecyclerView skip resizing itself when the adapter contents change.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance; -1 marks it as not yet known.
        if(this.brandId == -1) {
            this.brandId = AppUtils.getAppNameId(this);
        }

        // True when the track info dialog was showing or a lookup was under way before recreation.
        boolean trackInfoPending = false;
        // Restores every value onSaveInstanceState wrote; the key strings must match those used
        // there.
        if(savedState != null) {
            trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingItem = savedState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            // A restored status is put back into the title straight away so the controls show the
            // same text as before recreation.
            if(this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // After recreation the request comes from the saved state, where it is -1 once used,
            // so the launching intent does not start its track again.
            this.autoPlayTrack = savedState != null ? savedState.getInt("AutoPlayTrack", -1) : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.needsAutoPlay = false;
        // When the manager is already loading or expanding, no new load is started; its broadcast
        // reaches PlaylistManagerReceiver once onStart has registered it.
        if(!Audio510705_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio510705_track_types, R.array.Audio510705_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. With track info showing or pending, 0 is passed instead
                // as MAX_AGE_MILLISECS.
                long maxAge = !this.showingTrackInfo && !trackInfoPending?86400000L:0L;
                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays under
                // the key "Audio510705/playlist_2", with the saved shuffle and repeat modes, and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio510705/playlist_2";
                builder = builder.fromResources(this, R.array.Audio510705_track_files, R.array.Audio510705_track_titles, R.array.Audio510705_track_descriptions, R.array.Audio510705_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // A fresh start recomputes whether the list is expandable; after recreation the
            // restored value is kept.
            if(savedState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio510705_track_types, R.array.Audio510705_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The spinner reflects an expansion already running in the manager.
            if(Audio510705_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys set media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // getSystemService is cast to WindowManager without a check; only the display is tested
        // for null.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the icon color from the toolbar theme.
        this.applyColorTheme(-1);
    }

    /**
     * A color of -1 means use the toolbar theme's primary text color; any other value becomes
     * iconColor directly, so a real color with int value -1 cannot be passed. iconTintColor is
     * then derived from iconColor with the same theme, and stays equal to iconColor when no
     * toolbar theme is set.
     */
    private void applyColorTheme(int color) {
        int themeResId;
        if(color == -1) {
            themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                this.iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, themeResId));
            }
        } else {
            this.iconColor = color;
        }

        this.iconTintColor = this.iconColor;
        themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            this.iconTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, themeResId), this.iconColor);
        }

        // Each control is looked up by id on every call, so the colors are applied whether or not
        // the music_controls stub inflated them.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.iconColor);
        }

        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(this.iconColor);
        }

        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setTextColor(this.iconColor);
        }

    }

    /**
     * A background of -1 leaves the controls bar alone; any other value paints it in the toolbar
     * color. The foreground is passed on to applyColorTheme, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(foregroundColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stream type is read on each start, so a change made in another screen applies when
        // this one returns.
        this.playerMode = PodcastPreferences.getStreamType(this);
        // bindRequested stops a second bind while the first is still pending.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev794332.app951468.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when the field is null, which onStop
        // guarantees after unregistering.
        if(this.audioServiceReceiver == null) {
            // The five AudioService broadcasts that AudioServiceReceiver handles.
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev794332.app951468.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev794332.app951468.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev794332.app951468.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev794332.app951468.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev794332.app951468.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio510705.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            // Result broadcasts of SetRingtoneService.
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev794332.app951468.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio510705.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            // The five outcomes of the playlist manager's load, save and expand actions.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev794332.app951468.Audio510705.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev794332.app951468.Audio510705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev794332.app951468.Audio510705.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev794332.app951468.Audio510705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev794332.app951468.Audio510705.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio510705.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // Before the service connects, this shows the empty "no track" state with a disabled seek
        // bar.
        this.updatePlaybackUi();
    }

    /**
     * Only expandable playlists react. After expansion the list is expanded again, after a save it
     * is reloaded with a 24-hour (86400000 ms) maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio510705_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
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
        // The list position and current track are written on every pause, so restoreListScroll
        // finds them on the next start.
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding.
        if(this.playlistExpandable && !Audio510705_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The running sync task is cancelled with interruption and dropped.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind that has not connected yet, or whose service disconnected, is released as well.
        // bindRequested is reset together with serviceBound, so the next onStart binds again.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are cleared so the next updatePlaybackUi and setTitleText look them up
        // again; stopping the spinner also resets startProgressWhenReady.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and its item dropped before the base class is destroyed, so no
        // callback arrives for a lookup that belonged to this instance.
        if(this.pendingLoadTask != null) {
            this.pendingLoadTask.cancel(true);
            this.pendingLoadTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation until the next onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only for a pending item; a missing key restores as null.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // -1 is written once the request has been used, so recreation does not start the track
        // again.
        outState.putInt("AutoPlayTrack", this.autoPlayTrack);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is saved only while dialog 2 shows; otherwise no key is written and
        // onCreate falls back to 0.
        if(this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Seeds the manager with a playlist built without the resource arrays but carrying the key,
     * modes and owner, then asks the manager service to expand the four arrays and save the result
     * to Audio510705_playlist.json. The outcome arrives as PLAYLIST_EXPANDED or ERROR at
     * PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app951468.Audio510705.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio510705_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio510705/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio510705_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510705_track_files);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510705_track_titles);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510705_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510705_track_types);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audio510705_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, restores the scroll position, restarts a waiting asset
     * lookup and then applies any pending auto-play.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                // The activity acts as context, click listener and context-menu listener for the
                // adapter.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio510705));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListScroll();
            // An asset lookup that waited for the playlist starts now, as onPrepareDialog runs
            // again for a new progress dialog.
            if(this.playlist != null && this.pendingLoadTask != null && this.pendingLoadTask.getStatus() == AsyncTask.Status.PENDING) {
                this.removeDialog(3);
                this.showDialog(3);
            }

            // The requested track only starts when the service is stopped, or paused on a
            // different list; a service already playing, or paused on this same list, is left as
            // it is. For example, with autoPlayTrack 2 and the service paused on this playlist,
            // nothing plays and autoPlayTrack becomes -1.
            if(this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                if(this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With neither request set there is nothing to do, and needsAutoPlay is
                    // already false.
                    if(!this.needsAutoPlay) {
                        return;
                    }

                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.needsAutoPlay = false;
            }

        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            Audio510705.getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Moves the playlist's current index first, then takes the item from the adapter; with no
     * adapter or no item nothing is sent. The playlist is handed to the service and the play
     * action carries TRACK_INDEX. The service is started as well as bound, so it keeps running
     * after the activity unbinds.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        } else {
            item = null;
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view lets updatePlaybackUi overwrite the title with the
            // service's now-playing text.
            this.trackTitleView = null;
            // Without a live binding the same intent is also used to bind; otherwise the UI is
            // refreshed at once.
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }

        }
    }

    /**
     * Named preferences file that holds the repeat and shuffle choices; restoreListScroll and
     * saveListState use the activity's own preferences instead.
     */
    private SharedPreferences getActivityPrefs() {
        return this.getSharedPreferences("com.mivorio.dev794332.app951468.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores its name
     * under REPEAT_MODE with a synchronous commit. A null or empty message shows no toast, as on
     * the menu path.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getActivityPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Choosing SHUFFLE reshuffles the local list every time. The service's list takes the same
     * mode and is shuffled too when hasSameOrder says its order differs from the local list, or
     * when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null?!servicePlaylist.hasSameOrder(this.playlist):true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getActivityPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The saved preference wins. The playlist, then the service, then OFF are used only when
     * getSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = this.getActivityPrefs();
        return preferences != null?Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
    }

    /**
     * A missing key gives SEQUENTIAL; like the repeat mode, an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = this.getActivityPrefs();
        return preferences != null?Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())):null;
    }

    /**
     * With no stored listIndex the list scrolls to the top.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            // This uses the activity's own preferences, not the shared file from getActivityPrefs.
            int position = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }

    }

    /**
     * Stores the first fully visible row and, when a playlist exists, the name of its player state
     * and its current index.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, 0 is stored.
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * The share item is pinned to the action bar with its icon, or removed when sharing is off.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if(this.shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item matching the current modes before the menu shows. Any shuffle mode
     * other than SEQUENTIAL checks the on item, and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list reopens at the same row after the
                // expansion replaces the playlist.
                this.saveListState();
                this.expandPlaylist();
                Audio510705.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // With a prepared service the text is the now-playing line, plus the item URI when
                // the current item is remote. Otherwise it is built from the playlist's current
                // item. With no text at all the app name fills listening_to; for example a local
                // item whose now-playing text is "Song A" shares the listening_to string filled
                // with "Song A".
                String text = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.brandId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // handled stays false for both shuffle entries, so the item is also passed to the base
            // class.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends the stop action only when a service is bound; the item counts as handled
            // either way.
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The central test for whether service state belongs to this screen; false when either the
     * service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The group id encodes the action and the item id carries the track position, so
     * onContextItemSelected reads both from the chosen MenuItem. Invalid positions get no entries
     * at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise the header falls back
                // to the generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device that hasTelephony accepts.
            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no position and goes straight to the base class.
        int itemId = menuItem.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            boolean changed;
            switch(menuItem.getGroupId()) {
                // Groups 1 to 3 need write-settings access first, granted through the system
                // screen with request code 50, and storage permission second. The group number
                // doubles as the permission request code.
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.checkStoragePermission(1, itemId);
                        } else {
                            this.checkSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.checkStoragePermission(2, itemId);
                        } else {
                            this.checkSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.checkStoragePermission(3, itemId);
                        } else {
                            this.checkSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Shares the chosen track's text, or the app-name fallback when the text is empty;
                // a missing item or playlist shows an error toast instead.
                case 4:
                    Intent shareIntent = null;
                    if(this.shareEnabled) {
                        if(this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if(item != null) {
                                String text = this.buildNowPlayingText(item);
                                String shareText = text;
                                if(text.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.brandId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and shows dialog 3; onPrepareDialog then starts the lookup.
                case 6:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if(item != null) {
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;

                // Downloads the track and plays it afterwards. A play PendingIntent carries the
                // track index, player type, playlist id, manager prefix, title and a second
                // PendingIntent that reloads the playlist; the cache service fires it once the
                // download finishes. Each PendingIntent gets its own request code from
                // IdGenerator.next().
                case 11:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        // Only downloadable items that are not live streams are downloaded.
                        if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev794332.app951468.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_MANAGER_PREFIX", Audio510705_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev794332.app951468.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio510705_PlaylistManager.createLoadIntent(this, "Audio510705_playlist.json");
                            playIntent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same PendingIntent.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }

                                Audio510705.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without playing it, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev794332.app951468.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if(item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Both groups simply play the chosen track.
                case 14:
                case 15:
                    this.playTrack(itemId);
                    Audio510705.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen item is the current track of the list
                // the service is playing.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // For the current track the service seeks to 0 and the cached progress is reset;
                // for any other track only the cached progress is reset, which needs the cache
                // service. The rows are redrawn only when something changed.
                case 18:
                    changed = false;
                    if(this.audioService != null && this.playlist != null) {
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service or a DELETE intent.
                case 19:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if(item != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev794332.app951468.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Every handled group consumes the event.
            return true;
        }
    }

    /**
     * Stores the pending action, then runs it at once when storage permission is held and clears
     * the pending state. Otherwise it asks for permission, first through an explanation dialog
     * when Android says a rationale should be shown; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = position;
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Anything other than the positive button drops the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio510705.this.pendingRequestCode = -1;
                                Audio510705.this.pendingRequestArg = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio510705.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio510705.this.pendingRequestCode);
                                return;
                            default:
                                Audio510705.this.pendingRequestCode = -1;
                                Audio510705.this.pendingRequestArg = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio510705.this.pendingRequestCode = -1;
                        Audio510705.this.pendingRequestArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than 1 to 3 do nothing, but the pending state is still cleared.
            switch(requestCode) {
                case 1:
                    this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * touching outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Only the first grant result is read. The pending state is cleared for every code, including
     * denials and codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Always explains first, with no rationale check. The positive button opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     */
    private void checkSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio510705.this.pendingRequestCode = -1;
                        Audio510705.this.pendingRequestArg = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app951468"));
                        Audio510705.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio510705.this.pendingRequestCode = -1;
                        Audio510705.this.pendingRequestArg = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio510705.this.pendingRequestCode = -1;
                Audio510705.this.pendingRequestArg = -1;
            }
        });
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * Called by the lookup callbacks, possibly off the main thread. The pending lookup is cleared
     * at once; the dialog work is posted to the handler, where dialog 3 is removed, the fields are
     * filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        this.pendingLoadTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio510705.this.removeDialog(3);
                    // != compares references, so only the object returned by this call to
                    // ShoutcastInfo.empty() counts as no result.
                    if(result != null && result != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title is appended after two line breaks, for example the item
                        // title, a blank line, then the song.
                        if(result.getSongTitle().length() > 0) {
                            Audio510705.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            Audio510705.this.trackInfoTitle = item.title;
                        }

                        // Lists server status (online when serverStatus is non-zero), current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        Audio510705.this.trackInfoShoutcast = Audio510705.this.getString(result.serverStatus != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + lineSeparator + Audio510705.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + Audio510705.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + Audio510705.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + Audio510705.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        Audio510705.this.trackInfoTitle = item.title;
                        Audio510705.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides those sections.
                    Audio510705.this.trackInfoArtist = "";
                    Audio510705.this.trackInfoAlbum = "";
                    Audio510705.this.trackInfoYear = "";
                    Audio510705.this.trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    Audio510705.this.trackInfoScrollY = 0;
                    Audio510705.this.showingTrackInfo = true;
                    Audio510705.this.showDialog(2);
                    Audio510705.this.isNewTrackInfo(item.uri);
                }
            });
        }

    }

    /**
     * A null URL counts as not new, as does the URL whose lookup last failed.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Dialog 2 shows track info; its OK button and cancel clear showingTrackInfo so recreation
     * does not show it again. Dialog 3 is the lookup progress; cancelling it stops the task and
     * removes the dialog so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                // A new content view is inflated for each dialog built, replacing trackInfoView.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio510705.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio510705.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio510705.this.pendingLoadTask != null) {
                            Audio510705.this.pendingLoadTask.cancel(true);
                            Audio510705.this.pendingLoadTask = null;
                            Audio510705.this.pendingItem = null;
                            Audio510705.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For dialog 2 each section appears with its heading and divider
     * only when its text is non-empty. For dialog 3 it starts the lookup that fits the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if(id == 2) {
            if(this.showingTrackInfo && trackInfoView != null) {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the saved offset can
                        // be reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio510705.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Live streams are fetched over the network unless their URL is the last bad one, in
            // which case empty info shows at once. Assets are read through an AssetFileDescriptor
            // and everything else as a file URI.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isNewTrackInfo(item.uri)) {
                        this.pendingItem = item;
                        // A failed lookup marks this URL as bad (ShoutcastCallback.onError), so the
                        // next request for it skips the network lookup.
                        HtmlFetchTask.MediaCallback shoutcastListener = new ShoutcastCallback(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(shoutcastListener);
                        this.pendingLoadTask = task;
                        task.execute(item.uri);
                        return;
                    }

                    // Shows the title and description at once, with no server details.
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoCallback metadataListener = new TrackInfoLoadedCallback(this, item);
                if(item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    this.pendingLoadTask = assetTask;
                    // A dialog restored before the playlist has loaded leaves the task waiting.
                    // refreshPlaylistView shows the dialog again once the playlist is there.
                    if(this.playlist == null) {
                        return;
                    }

                    try {
                        String url = item.uri;
                        String folder = this.playlist.folder;
                        // For example folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the URI as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingLoadTask = null;
                        this.pendingItem = null;
                        // An asset that cannot be opened still shows its title and description.
                        if(this.handler != null) {
                            this.handler.post(new EmptyTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets are read by FileMetadataTask from
                // their URI.
                FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                this.pendingLoadTask = fileTask;
                fileTask.execute(item.uri);
                return;
            }

            // There is no item to look up, for example when it finished before recreation, so the
            // progress dialog is dismissed with a failure toast.
            if(this.handler != null) {
                this.handler.post(new TrackInfoFailedRunnable(this));
            }
        }

    }

    /**
     * The body is empty and super is not called, so the base class's onUserLeaveHint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Code 50 returns from the write-settings screen. canWriteSettings is checked instead of
     * resultCode; when granted, the stored action moves on to the storage permission step,
     * otherwise it is dropped. The base class is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.checkStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE counts as no
        // telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order mounted storage, a playlist, a valid item, not a live stream, and telephony
     * for the phone ringtone; each failure shows its own toast. Passing all, SetRingtoneService
     * receives the item, the playlist folder and the ringtone type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // Without mounted external storage nothing is attempted.
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The phone ringtone is refused on devices without telephony.
                    if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps a RingtoneManager type to the name used in the toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types have a name. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present; for example title
     * "Song", artist "Band" and album "Live" give "Song (Band, Live)". Remote items add their URI
     * after a space, and an item without a title uses its URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The title is non-empty here, so a space always separates it from the URI.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                if(item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to string. An empty one stays empty, so the
        // callers fall back to the app name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * Dispatches the control bar buttons. Play hands the playlist to the service and starts it at
     * the playlist's current index, or 0 without a playlist; every button is ignored while no
     * service is bound.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev794332.app951468.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio510705.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // With the service on this list the service moves to the other track; otherwise
                // only the local index moves and the rows are redrawn, without starting playback.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and names the new state in a toast.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
                // each step.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Replaces the refresh item with the progress layout. With no menu yet the request is
     * remembered and onCreateOptionsMenu carries it out.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any remembered request.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * With the service on this list the seek bar is enabled and, once the track is prepared,
     * filled with duration, position and title, and polling starts while playing. Otherwise
     * everything is reset to the "no track" state. The seek listener is replaced on each call.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only when the view is not cached, no status was
                    // set, or the status is no_track, so a message such as an error stays visible.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    // -1 means the service has no value yet; the label shows 0:00.
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        this.setTotalTime(TimeFormat.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service is still on this list;
                // the label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && Audio510705.this.audioService != null) {
                            if(Audio510705.this.isPlayingThisPlaylist()) {
                                Audio510705.this.audioService.seekTo(progress);
                            }

                            Audio510705.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTitleText(this.getString(R.string.no_track));
                this.resetBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver answers by expanding.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev794332.app951468.Audio510705.PlaylistManager.action.LOAD", null, this, Audio510705_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audio510705_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The current playlist is handed over through the static setLoadedPlaylist before SAVE starts,
     * so the manager writes this object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app951468.Audio510705.PlaylistManager.action.SAVE", null, this, Audio510705_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.FILENAME", "Audio510705_playlist.json");
        Audio510705_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The pause button shows only while playing and the service is on this list; in every other
     * case the play button shows.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SHUFFLE keeps the current drawable in full color; any other mode restores the shuffle
     * drawable in the dim color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in full color and ALL_TRACKS
     * the repeat icon in full color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            switch(mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // A single Toast is reused, so rapid taps replace the message instead of queueing it.
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private void setTotalTime(String text) {
        if(this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }

    }

    private void setCurrentTime(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Does nothing until setCurrentTime has cached the time view.
     */
    private void resetBlink() {
        if(this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * False without a cache service or with an empty name; otherwise checks that the file exists
     * at the cache service's path.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored while the service
     * is not on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio510705.this.isPlayingThisPlaylist()) {
                return;
            }

            if("com.mivorio.dev794332.app951468.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app951468.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown value
                // makes valueOf throw.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text and the pause button, stops blinking
                    // and rewinds the seek bar and label.
                    case Preparing:
                        if(Audio510705.this.audioService != null) {
                            Audio510705.this.setTitleText(Audio510705.this.audioService.getNowPlayingText());
                        }

                        Audio510705.this.updatePlayButtons(true);
                        Audio510705.this.resetBlink();
                        if(Audio510705.this.seekBar != null) {
                            Audio510705.this.seekBar.setProgress(0);
                        }

                        Audio510705.this.setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up again because onStop may have cleared it. A real
                    // title is replaced by an empty one, while no_track stays.
                    case Stopped:
                        if(Audio510705.this.seekBar == null) {
                            Audio510705.this.seekBar = (SeekBar)Audio510705.this.findViewById(R.id.seekbar);
                        }

                        if(Audio510705.this.seekBar != null) {
                            Audio510705.this.seekBar.setProgress(0);
                        }

                        Audio510705.this.setCurrentTime("0:00");
                        Audio510705.this.updatePlayButtons(false);
                        Audio510705.this.resetBlink();
                        if(Audio510705.this.statusText != null && !Audio510705.this.statusText.equals(Audio510705.this.getString(R.string.no_track))) {
                            Audio510705.this.setTitleText("");
                        }
                        break;
                    // A full refresh, which also restarts the one-second polling.
                    case Playing:
                        Audio510705.this.updatePlaybackUi();
                        Audio510705.this.updatePlayButtons(true);
                        Audio510705.this.resetBlink();
                        break;
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        Audio510705.this.updatePlayButtons(false);
                        if(Audio510705.this.blinkTimer != null) {
                            Audio510705.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their per-track indicators follow.
                RecyclerView.Adapter adapter = Audio510705.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.mivorio.dev794332.app951468.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio510705.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev794332.app951468.extra.SEEK_POSITION", 0);
                    Audio510705.this.seekBar.setProgress(position);
                    Audio510705.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }

            if("com.mivorio.dev794332.app951468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped with a real status on screen the
                // text is blanked, matching what the Stopped state does.
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    if(Audio510705.this.audioService != null && Audio510705.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio510705.this.statusText != null
                            && !Audio510705.this.statusText.equals(Audio510705.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio510705.this.getString(R.string.no_track);
                }

                Audio510705.this.setTitleText(nowPlaying);
                return;
            }

            if(!"com.mivorio.dev794332.app951468.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev794332.app951468.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message as the title; TRACK_CHANGED and other
                // actions change nothing here.
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Audio510705.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and with the files on disk, in the
     * background. It reads everything through its activity field, which must be set before
     * execute, and reports whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio510705 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Without a playlist or cache service nothing is checked and false is returned.
            if(playlist != null && this.activity.audioCacheService != null) {
                // With caching off, downloaded flags are cleared even when the file exists.
                boolean keepDownloads = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // isCurrent matters only when the service is on this list; both uses below
                    // test playingThisPlaylist as well.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(this.activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A downloaded flag is kept only while caching is on and the file
                                // exists. A DOWNLOADED state without the flag regains the flag
                                // when the file is there, otherwise the state falls back to NONE.
                                if(cacheItem.downloaded) {
                                    if(!(keepDownloads && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(keepDownloads && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are enqueued again when auto-download is on. An
                                // item marked playing or streaming that is not the service's
                                // current track is set to STOPPED.
                                if(autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state copies the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change while stopped.
                            if(playingThisPlaylist && isCurrent) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled, by the same
                    // rules as above.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(this.activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if(cacheItem.downloaded) {
                                    if(keepDownloads && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(keepDownloads && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev794332.app951468.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED adopts the playlist and saves it; NOT_LOADED starts an expansion; EXPANDED adopts the
     * result and stops the spinner; ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loaded;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode playMode;
            if("com.mivorio.dev794332.app951468.Audio510705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService;
                // Decided before the playlist field is replaced: the service is updated when it
                // has no list or holds the list this screen showed until now.
                if(Audio510705.this.audioService != null && (Audio510705.this.audioService.getPlaylist() == null || Audio510705.this.audioService.getPlaylist().isSameAs(Audio510705.this.playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }

                // The modes are read before the swap so the new playlist keeps the saved choices.
                repeatMode = Audio510705.this.getRepeatMode();
                playMode = Audio510705.this.getShuffleMode();
                loaded = Audio510705_PlaylistManager.getLoadedPlaylist();
                if(loaded != null) {
                    Audio510705.this.playlist = loaded;
                    Audio510705.this.playlist.repeatMode = repeatMode;
                    Audio510705.this.playlist.shuffleMode = playMode;
                    this.syncPlaylist(Audio510705.this.playlist);
                    Audio510705.this.refreshPlaylistView();
                    Audio510705.this.updateShuffleIndicator(Audio510705.this.getShuffleMode());
                    Audio510705.this.updateRepeatIndicator(Audio510705.this.getRepeatMode());
                    // The adopted playlist is written back through savePlaylist.
                    Audio510705.this.savePlaylist();
                    if(updateService) {
                        Audio510705.this.audioService.setPlaylist(Audio510705.this.playlist);
                        Audio510705.this.audioService.resumePosition = 0;
                    }

                    Audio510705.this.updatePlaybackUi();
                    // A service already paused on this list gets its blinking back after the swap.
                    if(Audio510705.this.audioService != null && Audio510705.this.isPlayingThisPlaylist() && Audio510705.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(Audio510705.this.blinkTimer != null) {
                            Audio510705.this.blinkTimer.start();
                        }
                    }
                }

            } else if("com.mivorio.dev794332.app951468.Audio510705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio510705.this.expandPlaylist();
            } else if("com.mivorio.dev794332.app951468.Audio510705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService;
                if(Audio510705.this.audioService != null && (Audio510705.this.audioService.getPlaylist() == null || Audio510705.this.audioService.getPlaylist().isSameAs(Audio510705.this.playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }

                repeatMode = Audio510705.this.getRepeatMode();
                playMode = Audio510705.this.getShuffleMode();
                loaded = Audio510705_PlaylistManager.getLoadedPlaylist();
                if(loaded != null) {
                    Audio510705.this.playlist = loaded;
                    Audio510705.this.playlist.repeatMode = repeatMode;
                    Audio510705.this.playlist.shuffleMode = playMode;
                    this.syncPlaylist(Audio510705.this.playlist);
                    Audio510705.this.refreshPlaylistView();
                    Audio510705.this.updateShuffleIndicator(Audio510705.this.getShuffleMode());
                    Audio510705.this.updateRepeatIndicator(Audio510705.this.getRepeatMode());
                    if(updateService) {
                        Audio510705.this.audioService.setPlaylist(Audio510705.this.playlist);
                        Audio510705.this.audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when no playlist was delivered.
                Audio510705.this.stopRefreshAnimation();
            } else {
                if(!"com.mivorio.dev794332.app951468.Audio510705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                        && "com.mivorio.dev794332.app951468.Audio510705.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev794332.app951468.PlaylistManager.extra.STATUS");
                    if(status != null) {
                        // An unknown status name makes valueOf throw. ERROR_SAVING and
                        // ERROR_LOADING are ignored.
                        switch(PlaylistStatus.valueOf(status)) {
                            case ERROR_SAVING:
                                return;
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                Audio510705.this.stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // Moves the service onto the loaded playlist, keeping the track the service is currently on.
        private void syncPlaylist(Playlist loaded) {
            // When the service's list does not match the screen's playlist but is the same list as
            // loaded, the service's current track is found in loaded: by the service's index if
            // its item is still current, else by item, else by URI. For example, a service on item
            // X at index 4, with X at index 6 in loaded, leaves loaded at index 6.
            if(Audio510705.this.audioService != null && loaded != null) {
                Playlist servicePlaylist = Audio510705.this.audioService.getPlaylist();
                if(servicePlaylist != null) {
                    Playlist.prepare();
                    if(!servicePlaylist.matches(Audio510705.this.playlist)) {
                        if(!servicePlaylist.isSameAs(loaded)) {
                            return;
                        }

                        int index = servicePlaylist.getCurrentIndex();
                        if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), Audio510705.this.audioService.getCurrentItem())) {
                            AudioItem currentItem = Audio510705.this.audioService.getCurrentItem();
                            if(currentItem != null) {
                                index = loaded.indexOf(currentItem);
                                if(index == -1) {
                                    index = loaded.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        if(loaded.isValidIndex(index)) {
                            loaded.setCurrentIndex(index);
                        }
                    }

                    // The loaded list takes over the service's playback state.
                    loaded.playerState = Audio510705.this.audioService.getState();
                }

                // Reached when the service had no list, its list matches, or the index was carried
                // over; a service on an unrelated list returns earlier and keeps its own.
                Audio510705.this.audioService.setPlaylist(loaded);
                Audio510705.this.audioService.resumePosition = 0;
            }
        }
    }
}
