/*
 * Checks the Audio510720 activity end to end: the list is expanded, saved and loaded, the
 * transport and mode controls reach AudioService, and the track-info, share and set-as-sound jobs
 * work or refuse. AsyncTasks run on their own threads here, so trackInfo waits through await,
 * which polls a condition while idling the main looper. Helpers that click or pick a menu entry
 * then run the services the activity started, so their effects are visible to the next assertion.
 * serverDown and statusRequests are shared between the tests and the serve callback.
 */
package com.mivorio.dev794332.app951468;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio510720 screen's jobs through the real screen, AudioService (bound as Host binds it) and
 * its playlist manager, then its own refusals and failure paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio510720Test {
    /**
     * Prefix of the preference file name and of SetRingtoneService's extra keys.
     */
    private static final String P = "com.mivorio.dev794332.app951468.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted only while the server answers, because the serverDown check returns first.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private volatile boolean serverDown;
    private ActivityController<Audio510720> controller;
    private Audio510720 activity;

    /**
     * The screen's arrays name the stand-ins of stubs/standins.py (localhost:8000 and :8001). The
     * test answers for both through Host.serve's proxy, so it holds neither fixed port; while
     * serverDown, no request is answered, as with the stand-ins gone.
     */
    @Before
    public void setUp() throws Exception {
        // The feed host is filled in once, for the whole test.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/feed/podcast.xml")), StandardCharsets.UTF_8)
                .replace("{host}", "localhost:8001");
        Host.serve(path -> {
            if (serverDown) {
                return null;
            }
            if (path.equals("/7.html")) {
                statusRequests.incrementAndGet();
            }
            // Every other path, the status page included, gets the status body.
            return path.equals("/podcast.xml") ? feed : "3,1,5,32,4,64,Stand-in Radio - Low Tone";
        });
        // Every media source lasts 3000 ms, so a seek to 1500 ms lands mid-track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.bindAudioService();
    }

    @After
    public void tearDown() {
        Host.stopServing();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio510720.class).setup();
        activity = controller.get();
        // Handles the intents the activity started, so the playlist is loaded or expanded on
        // return.
        Host.runStartedServices();
    }

    private RecyclerView list() {
        // No layout here; a test that needs row views lays the list out itself.
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.runStartedServices();
    }

    private void menu(int id) throws Exception {
        // clickMenuItem goes through the activity's own menu handling, not a direct handler call.
        shadowOf(activity).clickMenuItem(id);
        Host.runStartedServices();
    }

    /** A long-press menu entry as onCreateItemContextMenu adds it: the group is the job, the id the row. */
    private boolean longPress(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        // Returns whether the activity handled the entry; callers here check the toast or intent
        // instead.
        return activity.onContextItemSelected(item);
    }

    /**
     * Polls at most 200 times, 25 ms apart (about 5 s). Each round idles the main looper so
     * results posted from worker threads run. The final assert fails if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Long-presses "Track info" on a row and waits for dialog 2. Robolectric prepares a managed
     * dialog only when it creates it, so the last one is dropped first.
     */
    private Dialog trackInfo(int row) throws Exception {
        // Idling first lets earlier posted work land before the old dialog is removed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.removeDialog(2);
        longPress(6, row);
        // The content is complete only once the flag is set, the pending item is cleared and the
        // dialog has inflated its views.
        await(() -> activity.showingTrackInfo && activity.pendingItem == null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listIsExpandedSavedAndLoaded() throws Exception {
        start();
        assertEquals(5, list().getAdapter().getItemCount());
        assertSame(Audio510720_PlaylistManager.getCurrentPlaylist(), Host.audioService.getPlaylist());
        // Row 4 comes from the feed, with the host filled into the episode URL.
        assertEquals("http://localhost:8001/episode3.wav", Host.audioService.getPlaylist().getUri(4));
        assertTrue(app.getFileStreamPath("Audio510720_playlist.json").exists());

        // A second start loads the saved list (one day old at most), with the feed host gone.
        controller.pause().stop().destroy();
        // Runs the SAVE started on destroy, so the file exists for the second start.
        Host.runStartedServices();
        serverDown = true;
        // Clearing the static playlist makes the second start load the file, and serverDown rules
        // out a fresh expansion.
        Audio510720_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Episode 2", Host.audioService.getPlaylist().getItem(4).title);
    }

    @Test
    public void transportControlsDriveTheService() throws Exception {
        start();
        // Exact specs give the list a real size, so a view holder exists for row 0.
        list().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 720, 1280);
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.runStartedServices();
        AudioService service = Host.audioService;
        assertTrue(service.isPlaying());
        assertEquals("chime.wav", service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("chime.wav", service.getCurrentItem().uri);

        click(R.id.next);
        assertEquals("bell.wav", service.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("chime.wav", service.getCurrentItem().uri);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        // Posted UI updates run here. 1500 ms shows as "0:01".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, seekBar.getProgress());
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatReachListServiceAndPrefs() throws Exception {
        start();
        // Two taps go from OFF through ONE_TRACK to ALL_TRACKS; the menu then sets OFF directly.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, Host.audioService.getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getPlaylist().shuffleMode);
        String prefs = app.getSharedPreferences(P + "AudioActivity", 0).getAll().toString();
        // getAll() prints as a KEY=VALUE map. The check covers both modes stored under their enum
        // names.
        assertTrue(prefs, prefs.contains("REPEAT_MODE=OFF") && prefs.contains("PLAYLIST_MODE=SHUFFLE"));
    }

    @Test
    public void trackInfoForStreamAssetAndFile() throws Exception {
        start();
        Dialog stream = trackInfo(2);
        // For the stream row the title joins station name and now-playing text, and the status
        // section starts with the online label.
        assertEquals("Mivorio Radio\n\nStand-in Radio - Low Tone", shown(stream, R.id.title_text));
        assertTrue(shown(stream, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        stream.cancel();

        Dialog asset = trackInfo(0);
        assertEquals("Morning Chime", shown(asset, R.id.title_text));
        assertEquals("A short high chime.", shown(asset, R.id.description_text));
        assertNull(shown(asset, R.id.shoutcast_text));
        asset.cancel();

        String episode = "http://localhost:8001/episode2.wav";
        // Metadata is keyed by the episode URL and must be registered before the lookup reads it.
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        Dialog file = trackInfo(3);
        assertEquals("Episode 1", shown(file, R.id.title_text));
        assertEquals("Mivorio", shown(file, R.id.artist_text));
        assertEquals("2021", shown(file, R.id.year_text));
    }

    @Test
    public void setAsNotificationSoundAfterStoragePermission() throws Exception {
        start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 2 on row 1 asks for the storage permission first. The result with request code 2
        // then starts the service with the held item, its folder and type 2
        // (RingtoneManager.TYPE_NOTIFICATION).
        longPress(2, 1);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("bell.wav", set.<AudioItem>getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM").uri);
        assertEquals("Audio510720/playlist_3", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void shareNowPlayingAndRow() throws Exception {
        start();
        // Plays row 1 directly. The now-playing share uses the title alone, while a row share of
        // the stream (group 4) appends its URL.
        activity.onItemClick(1);
        Host.runStartedServices();
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.listening_to, "Evening Bell"), share.getStringExtra(Intent.EXTRA_TEXT));

        longPress(4, 2);
        assertEquals(activity.getString(R.string.listening_to, "Mivorio Radio http://localhost:8000/"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshShowsSpinnerUntilExpanded() throws Exception {
        start();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The spinner shows as soon as the item is picked and is removed once the queued expansion
        // has run.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        Host.runStartedServices();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio510720_PlaylistManager.getStatus(app));

        // A failed expansion (feed host gone) also ends the spinner.
        serverDown = true;
        menu(R.id.refresh);
        assertNotNull(refresh);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio510720_PlaylistManager.getStatus(app));
        assertNull(refresh.getActionView());
    }

    @Test
    public void trackInfoSurvivesRotation() throws Exception {
        start();
        // Leaves the dialog for row 3 open; after recreation, showDialog(2) must bring back its
        // title and description.
        trackInfo(3);
        controller.recreate();
        activity = controller.get();
        Host.runStartedServices();
        activity.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Episode 1", shown(restored, R.id.title_text));
        assertEquals("A two-second tone.", shown(restored, R.id.description_text));
    }

    @Test
    public void trackInfoFailures() throws Exception {
        start();
        // An asset that can't be opened keeps its playlist title (Audio510720EmptyTrackInfoRunnable).
        Audio510720_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "missing.wav";
        // The asset cannot be opened, but the dialog still shows its playlist title.
        Dialog asset = trackInfo(0);
        assertEquals("Morning Chime", shown(asset, R.id.title_text));
        asset.cancel();

        // Nothing pending (Audio510720TrackInfoFailedRunnable).
        activity.showDialog(3);
        // Dialog 3 with nothing pending only toasts the failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), toast());

        // A status URL that failed is not fetched again.
        serverDown = true;
        Dialog first = trackInfo(2);
        assertEquals("Mivorio Radio", shown(first, R.id.title_text));
        first.cancel();
        // The failed status URL is remembered, so a second lookup on the stream row makes no
        // request.
        assertEquals("http://localhost:8000/", activity.lastErrorHtml);
        trackInfo(2).cancel();
        assertEquals(0, statusRequests.get());
    }

    @Test
    public void setAsSoundRefusals() throws Exception {
        start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 on the stream row is refused. Row 99 does not exist. Without a phone the
        // ringtone is refused, and removed storage blocks the notification sound. None of these
        // starts a service.
        longPress(3, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), toast());
        longPress(2, 99);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), toast());
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        longPress(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        longPress(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)), toast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutAListControlsRefuse() throws Exception {
        // Built without running started services, so no playlist is ever loaded, and next, row
        // share and goto-current all refuse.
        controller = Robolectric.buildActivity(Audio510720.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), toast());
        longPress(4, 0);
        assertEquals(activity.getString(R.string.error_no_playlist), toast());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), toast());
    }
}
