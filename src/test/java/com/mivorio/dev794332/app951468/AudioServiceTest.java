/*
 * Tests AudioService playback under Robolectric, with ShadowMediaPlayer standing in for the media
 * player. Two remote tracks are declared 1000 ms long with no preparation delay. Commands go in
 * through onStartCommand with a track index extra. The main looper is then idled so posted player
 * callbacks and broadcasts run, and received() filters the collected broadcasts by action and
 * extra. Track ends are reached by advancing the looper clock past 1000 ms. A playlist the service
 * does not hold is fetched by firing a pending intent, and the test then delivers the list through
 * a static callback.
 */
package com.mivorio.dev794332.app951468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev794332.app951468.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        String[] files = {"http://media.test/1.mp3", "http://media.test/2.mp3"};
        for (String file : files) {
            // Each URI gets a 1000 ms duration and a 0 ms preparation delay, so prepare completes
            // as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        playlist = new Playlist.PlaylistExpander("Audio1/playlist_1", null)
                .expand(files, new String[]{"One", "Two"}, null, new String[]{"remote", "remote"}).build();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Tests pass -1 for commands that take no track; a play with -1 on a fresh list started at
     * index 0.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        service.onStartCommand(intent.putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                // A null extra only counts the broadcasts; values are made into strings so lists
                // compare as text, for example "[500]".
                values.add(extra == null ? "" : String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    @Test
    public void playsPausesResumesAndStops() {
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        service.setPlaylist(playlist);
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("One", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("One", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        service.seekTo(500);
        idle();
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped() && !service.isPrepared());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The pause and resume of the same track produce Paused then Playing, and the stop
        // produces Stopped.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", received("STATE_CHANGED", "STATE").toString());
        // Pausing and resuming the same track sends no further TRACK_CHANGED.
        assertEquals(1, received("TRACK_CHANGED", null).size());
        assertEquals("[One, " + context.getString(R.string.no_track) + "]", received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        assertEquals("[500]", received("POSITION_CHANGED", "SEEK_POSITION").toString());
    }

    private void playToEnd(Playlist.RepeatMode mode, int index) {
        send(service.getStopAction(), -1);
        service.setPlaylist(playlist);
        service.setRepeatMode(mode);
        send(service.getPlayAction(), index);
        // 1001 ms moves the looper past the 1000 ms track length, so the current track's
        // completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    @Test
    public void advancesByTheRepeatMode() {
        // With OFF, track 0 ends and Two plays; when Two ends playback stops.
        playToEnd(Playlist.RepeatMode.OFF, 0);
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getCurrentItem().title);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertTrue(service.isStopped());

        // ONE_TRACK replays index 1 instead of moving on.
        playToEnd(Playlist.RepeatMode.ONE_TRACK, 1);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps from the last track back to the first.
        playToEnd(Playlist.RepeatMode.ALL_TRACKS, 1);
        assertTrue(service.isPlaying());
        assertEquals("One", service.getCurrentItem().title);
        // Six track changes in all: OFF gives start 0 and advance to 1, ONE_TRACK gives start 1
        // and repeat 1, ALL_TRACKS gives start 1 and wrap to 0.
        assertEquals(6, received("TRACK_CHANGED", null).size());
    }

    @Test
    public void unplayableTrackStopsWithAnError() {
        // A data source exception for the second URI makes the player fail on that track only.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("no such file"));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals("[" + context.getString(R.string.error_playing_track, "Two") + "]", received("ERROR", "ERROR_MESSAGE").toString());
    }

    @Test
    public void reloadsAListItDoesNotHold() {
        // The load intent only marks that the service fired the pending intent; no service handles
        // it here.
        Intent load = new Intent("test.LOAD", null, context, AudioService.class);
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        assertEquals("test.LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // Without the list the service starts the load intent and does not prepare anything.
        assertFalse(service.isPrepared());

        // Delivering the list lets the service carry out the held request and play index 1.
        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertSame(playlist, service.getPlaylist());
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playsAListNamedByItsOwnersClass() {
        // The list is named by its owner's class name, which the play intent passes as the
        // playlist id; with the list already set, no load service is started.
        playlist.ownerClassName = Audio510537.class.getName();
        service.setPlaylist(playlist);
        service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.ownerClassName), 0, 1);
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
