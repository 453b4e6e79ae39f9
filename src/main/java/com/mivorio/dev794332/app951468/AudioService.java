/*
 * Service that owns one MediaPlayer at a time and moves it through Preparing, Playing, Paused and
 * Stopped for the current Playlist. Commands arrive as start intents and as direct calls from
 * bound screens. Every state change goes out as a STATE_CHANGED broadcast and moves the service
 * into or out of the foreground. Playlists arrive through the static running list:
 * onPlaylistLoaded posts to each running instance's main-thread handler, and adopt keeps a list
 * only if it is awaited or matches the current one. A PLAY for another list stores the request,
 * fires the load intent, and plays once that list arrives.
 */
package com.mivorio.dev794332.app951468;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a playlist with MediaPlayer. Started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions and bound by the player screens, which read its state and get its local broadcasts.
 * While it plays it runs in the foreground with a notification showing the now-playing text.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Paused is entered only from Playing.
     */
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final String P = "com.mivorio.dev794332.app951468.";
    public static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = P + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    public static final String STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    public static final String TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    public static final String ERROR = P + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio";
    private static final int NOTIFICATION_ID = 1;

    /** The services now running, for the managers' static hand-overs. */
    private static final List<AudioService> running = new CopyOnWriteArrayList<AudioService>();

    /** Where the next prepared track starts, in ms; reset once used. */
    public int resumePosition;
    /** 0 for the players, 1 for the soundboard; sent with STATE_CHANGED. */
    public int playerType;

    /**
     * Main-thread handler; adopt runs only through it, so a list loaded on another thread still
     * changes the playlist fields on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * onPlay sets it when it waits for a list, and adopt clears it once that list is played.
     */
    private boolean autoPlay;
    /**
     * Id or owner class name of a list asked for by PLAY but not loaded yet; null while nothing is
     * awaited.
     */
    private String pendingPlaylistId;
    /**
     * Track to play once the awaited list arrives; -1 falls back inside play.
     */
    private int pendingIndex = -1;
    /**
     * The last PLAYLIST_LOAD_INTENT received; it is kept across PLAY requests and dropped once it
     * turns out to be cancelled.
     */
    private PendingIntent loadIntent;

    /** A manager loaded a list: a running service waiting for it, or playing it, adopts it. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Each running service gets its own posted call; the loop itself touches no service state.
        for (final AudioService service : running) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(loaded);
                }
            });
        }
    }

    /**
     * A manager expanded a list into {@code expanded}, which keeps the list's id: it is taken up
     * as a loaded list.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running.add(this);
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without the extra keeps the previous player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the call does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) || getNextAction().equals(action)) {
            // PREVIOUS and NEXT move the list's index and start that track even when paused or
            // stopped; with no list or an empty one they are ignored.
            if (playlist != null && playlist.size() > 0) {
                if (getNextAction().equals(action)) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                } else {
                    playlist.previous();
                }
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return P + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return P + "audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a list that arrives through onPlaylistLoaded is played at once. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        // True for a live stream in any state but Stopped, including Preparing.
        return currentItem != null && currentItem.type.isLiveStream() && state != PlaybackState.Stopped;
    }

    /** A track is loaded. */
    public boolean isPrepared() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // Falls back to the uri when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public int getCurrentPosition() {
        // hasMedia is false while Preparing or Stopped, so both getters then return -1.
        return hasMedia() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasMedia() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasMedia()) {
            player.seekTo(ms);
            // The broadcast carries the requested position, not the position the player reaches.
            send(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no list the mode is dropped, and getRepeatMode reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * PLAY with TRACK_INDEX: −1 means the current track, or the first. PLAYLIST_ID names a list by
     * its id or by its owner's class name; one that is not the service's list has that list
     * reloaded through PLAYLIST_LOAD_INTENT and played on arrival.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A request without a load intent keeps the earlier one.
        if (load != null) {
            loadIntent = load;
        }
        // A null id means the current list, so only a named list that is not the current one
        // triggers a reload; an id equal to the current list's owner class name plays at once.
        if (id != null && !isNamed(playlist, id)) {
            pendingPlaylistId = id;
            pendingIndex = index;
            autoPlay = true;
            // Without a load intent nothing is requested, and the PLAY waits until some manager
            // loads a list with that name.
            requestReload();
            return;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 3 plays track 3; with no valid current index it
            // plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // same needs the index to be current and the list's item to match the loaded item by uri
        // and type.
        boolean same = playlist.isCurrentIndex(index) && playlist.getItem(index).isSameAs(currentItem);
        if (same && state == PlaybackState.Paused) {
            // The player exists here, because Paused is entered only from Playing in pause();
            // start resumes from where it paused.
            player.start();
            setState(PlaybackState.Playing);
        } else if (!same || state == PlaybackState.Stopped) {
            // A different track, or the same one after a stop, starts from scratch; the same track
            // while Playing or Preparing is left alone.
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // The old player is released before the index moves, so at most one MediaPlayer exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset uris are relative to the playlist's asset folder.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own duplicate of the descriptor, so it can be closed once
                // setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // The state and track broadcasts go out before prepareAsync, so screens show Preparing
            // and the new title while the track loads.
            setState(PlaybackState.Preparing);
            send(new Intent(TRACK_CHANGED));
            send(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A data source that cannot be set is handled like a player error: playback stops and
            // ERROR is sent.
            fail();
        }
    }

    private void pause() {
        // Ignored unless Playing, so a pause while Preparing has no effect and the track still
        // starts.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // With currentItem cleared, isPrepared turns false and the now-playing text becomes the
        // no-track string.
        currentItem = null;
        setState(PlaybackState.Stopped);
        send(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // resumePosition applies to whichever track prepares next and is then reset, so later
        // tracks start at 0.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Advances by the list's repeat mode; with repeat off, playback stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }
        int index = playlist.getCurrentIndex();
        Playlist.RepeatMode mode = playlist.repeatMode;
        // Example with 5 tracks at index 4: ONE_TRACK replays 4, OFF stops, and any other mode
        // calls next and plays the index it leaves.
        if (mode == Playlist.RepeatMode.ONE_TRACK && playlist.isValidIndex(index)) {
            startTrack(index);
        } else if (mode == Playlist.RepeatMode.OFF && index >= playlist.size() - 1) {
            stop();
        } else {
            playlist.next(Playlist.AdvanceType.MANUAL);
            startTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The text is built before stop(), which clears currentItem and would turn the title into
        // the no-track string.
        String text = getString(R.string.error_playing_track, getNowPlayingText());
        stop();
        send(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, text));
    }

    private void adopt(Playlist loaded) {
        if (loaded == null) {
            return;
        }
        boolean waiting = pendingPlaylistId != null && isNamed(loaded, pendingPlaylistId);
        // Accepted are the awaited list, matched by name, or a list that isSameAs the current one;
        // anything else is ignored.
        if (!waiting && !loaded.isSameAs(playlist)) {
            return;
        }
        if (currentItem != null) {
            // The new list's index is moved to the playing track's uri, so next and previous
            // continue from the track now playing.
            loaded.setCurrentIndex(loaded.indexOfUri(currentItem.uri));
        }
        // The arriving list is stamped with the current playback state before it replaces the old
        // one.
        loaded.playerState = state;
        playlist = loaded;
        if (waiting) {
            pendingPlaylistId = null;
            if (autoPlay) {
                autoPlay = false;
                // The stored index goes through play, where an invalid one falls back to the
                // current track or the first.
                play(pendingIndex);
            }
        }
    }

    /**
     * A PLAYLIST_ID names a list by its id or by its owner's class name.
     */
    private static boolean isNamed(Playlist list, String id) {
        return list != null && (id.equals(list.id) || id.equals(list.ownerClassName));
    }

    private void requestReload() {
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent is forgotten, so later PLAY requests without a new one
                // request nothing.
                loadIntent = null;
            }
        }
    }

    private boolean hasMedia() {
        // Preparing is excluded, because position, duration and seeking are not valid before the
        // player has prepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Every call broadcasts, even for an unchanged state, and carries the player type so each
        // screen can ignore the other player's events.
        send(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            // Calling startForeground again refreshes the notification text. Paused then leaves
            // the foreground but keeps the notification, which setOngoing(false) makes
            // dismissible.
            startForeground(NOTIFICATION_ID, buildNotification());
            if (state == PlaybackState.Paused) {
                stopForeground(false);
            }
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists has no effect, so this can run on every
            // build.
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.mivorio_logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.ownerClassName != null) {
            // Tapping opens the owning screen by its class name; without an owner class name the
            // notification has no content intent.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
