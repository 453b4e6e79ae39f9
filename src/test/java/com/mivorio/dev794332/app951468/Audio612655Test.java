/*
 * Drives the Sound Box screen Audio612655 with SoundboardService and its playlist manager, which
 * builds the list from a podcast feed and saves it to a file. A path handler given to Host.serve
 * answers the feed and the stream status page from two volatile fields, so a test can change them
 * while the screen fetches them. setUp loads the feed stub, starts serving, binds the services and
 * builds the screen. tearDown destroys the screen and stops serving. Track-info checks wait on the
 * screen's pendingTask, read the dialog texts through Host.trackInfoTexts, and then close and
 * remove the dialog so the next request builds it again.
 */
package com.mivorio.dev794332.app951468;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio612655 screen (Sound Box) through the soundboard service and its playlist manager, with
 * its feed and status page served through Host.serve's proxy: the list, play, stop (also on leaving,
 * not on rotation), autoplay, repeat, share, set as a sound, track info, refresh; then the
 * track-info error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio612655Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read by the serving handler and changed by tests on the test thread, hence volatile. Setting
     * it to "" proves the list was not fetched again.
     */
    private volatile String feed;
    /**
     * Answers /7.html; by default it returns null, so the status page cannot be had unless a test
     * sets it.
     */
    private volatile Callable<String> status = () -> null;
    private SoundboardService service;
    private ActivityController<Audio612655> controller;
    private Audio612655 activity;

    @Before
    public void setUp() throws Exception {
        feed = new String(Files.readAllBytes(Paths.get("stubs/feed/podcast.xml")), StandardCharsets.UTF_8).replace("{host}", "localhost:8001");
        Host.serve(path -> {
            try {
                // Paths other than the feed and the status page get null. An exception in the
                // status callable also gives null.
                return path.equals("/podcast.xml") ? feed : path.equals("/7.html") ? status.call() : null;
            } catch (Exception e) {
                return null;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Host.bindAudioService();
        service = Host.soundboardService;
        controller = Robolectric.buildActivity(Audio612655.class).setup();
        activity = controller.get();
        Host.runStartedServices();
    }

    @After
    public void tearDown() {
        // Unregisters the screen from LocalBroadcastManager, whose instance outlives the test.
        if (controller != null) {
            // Destroying the screen lets it unregister its receivers before the next test's screen
            // registers.
            controller.pause().stop().destroy();
        }
        // Stops the handler so it does not answer for the next test.
        Host.stopServing();
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(position);
    }

    private View row(int position) {
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the row's context menu and picks the entry with that title. */
    private void pick(int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row fills a real context menu, so this follows the screen's own menu creation.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes))) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Failing here makes an absent entry obvious, instead of passing a null item to the
        // screen.
        throw new AssertionError("No entry " + activity.getString(titleRes));
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        Host.runStartedServices();
    }

    /** Grants or refuses WRITE_SETTINGS, which Settings.System.canWrite reads from AppOps. */
    private void canWriteSettings(int mode) {
        // Host app-ops mode for write settings: MODE_ERRORED sends the screen to the settings
        // page, and MODE_ALLOWED skips it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private String sharedText() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Asks for a row's track info and returns the shown dialog's texts, "|"-joined. */
    private String trackInfo(int position) throws Exception {
        pick(position, R.string.audio_context_menu_track_info);
        return shownTrackInfo();
    }

    /** Waits for the running track-info task, then reads and closes the info dialog. */
    private String shownTrackInfo() throws Exception {
        // Waits up to 500 × 10 ms = 5 s for pendingTask to clear, idling the looper so the task's
        // result can be posted.
        for (int i = 0; i < 500 && activity.pendingTask != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = Host.trackInfoTexts(dialog);
        // Closed with OK; removed too, as Robolectric prepares a managed dialog only when it creates it.
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        activity.removeDialog(2);
        return shown;
    }

    @Test
    public void listIsExpandedSavedAndLoadedThroughItsManager() throws Exception {
        assertEquals("Sound Box", activity.getSupportActionBar().getTitle().toString());
        assertEquals(3, activity.getVolumeControlStream());
        // Three bundled rows plus the feed's episodes make five rows; the episodes start at
        // position 3.
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals("Episode 1", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        assertEquals("http://localhost:8001/episode3.wav", item(4).uri);
        assertTrue(app.getFileStreamPath("Audio612655_playlist.json").exists());
        // The manager reports SAVED once the expanded list has been written to
        // Audio612655_playlist.json.
        assertEquals(PlaylistStatus.SAVED, Audio612655_PlaylistManager.getStatus(activity));

        // Kept on stop and loaded from its file on restart, with no new expansion of the feed.
        feed = "";
        // The list is kept so it can be compared by identity after the restart.
        Playlist expanded = service.getPlaylist();
        controller.stop();
        Host.runStartedServices();
        controller.restart();
        Host.runStartedServices();
        // A new Playlist object with the same five rows, while the feed is empty, shows that the
        // list was loaded from its file and not from a new fetch.
        assertNotSame(expanded, service.getPlaylist());
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio612655_PlaylistManager.getStatus(activity));
    }

    @Test
    public void tappedRowPlays() throws Exception {
        row(1).performClick();
        Host.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("Dong", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
    }

    @Test
    public void stopStopsWhatPlays() throws Exception {
        row(0).performClick();
        Host.runStartedServices();
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void leavingStopsButRotationKeepsPlaying() throws Exception {
        row(1).performClick();
        Host.runStartedServices();
        // A rotation before recreate makes it a configuration change, so playback goes on through
        // it.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        activity = controller.recreate().get();
        Host.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
        // A real departure: the service stops.
        controller.userLeaving();
        Host.runStartedServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void autoPlayTrackIsPlayedWhenTheListArrives() throws Exception {
        // The screen from setUp is torn down, so the new screen with an AutoPlayTrack extra is the
        // only one connected.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio612655.class, new Intent(app, Audio612655.class).putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        Host.runStartedServices();
        // The track is played after the list arrives, which happens inside the services run above.
        assertTrue(service.isPlaying());
        assertEquals("Dong", service.getCurrentItem().title);
    }

    @Test
    public void repeatIsSavedAndChecked() throws Exception {
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // This screen shares the soundboard preference file and key for the repeat mode.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.mivorio.dev794332.app951468.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        // A fresh MenuBuilder goes through create and prepare, so the checked state comes from the
        // screen's prepare step.
        MenuBuilder options = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(options);
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesTheAppTheRowAndWhatPlays() throws Exception {
        menu(R.id.share);
        assertEquals("Listening to Mivorio Audio", sharedText());
        pick(2, R.string.audio_context_menu_share);
        // A stream row's share text also carries its address; here it is the bundled stream's own,
        // not the served one.
        assertEquals("Listening to Stand-in Radio http://localhost:8000/", sharedText());
        row(0).performClick();
        Host.runStartedServices();
        menu(R.id.share);
        assertEquals("Listening to Ding", sharedText());
    }

    @Test
    public void setsAnAlarmSoundAfterBothPermissions() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        pick(1, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Result code 0 is sent, but the screen still goes on, because write settings now reads
        // allowed. This screen asks for storage with request code 3.
        activity.onActivityResult(50, 0, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("dong.wav", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
        assertEquals("Audio612655/playlist_5", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(2, R.string.audio_context_menu_notification_sound);
        // A live stream is refused as a notification sound even with both permissions held.
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoForStreamAssetAndFile() throws Exception {
        // The served status fields map as on the other screen: 12 listening, 9 unique, 128 kbps,
        // song "Some Song".
        status = () -> "<html><body>12,1,20,100,9,128,Some Song</body></html>";
        String shown = trackInfo(2);
        assertTrue(shown, shown.startsWith("Stand-in Radio\n\nSome Song|The station is on the air\n12 listening now (9 unique)\n"));
        assertTrue(shown, shown.endsWith("Bitrate: 128 kbps|A live Shoutcast stream"));

        // Every asset descriptor resolves to "asset", so tags added there apply to any bundled
        // file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Ding tag");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        // A title tag replaces the row title, so "Ding tag" is shown instead of "Ding".
        assertEquals("Ding tag|Bell Ringers|One second at 523 Hz", trackInfo(0));

        // A feed episode is read by its uri, so its tags are keyed by that uri.
        ShadowMediaMetadataRetriever.addMetadata(item(3).uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        assertEquals("Episode 1|Tones|A two-second tone.", trackInfo(3));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        // The lazy match across lines removes only the first <item>, so the refreshed list has one
        // episode fewer: 4 rows, with Episode 2 at position 3.
        feed = feed.replaceFirst("(?s)<item>.*?</item>", "");
        MenuItem refresh = activity.toolbar.getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the refresh runs, the refresh entry shows an action view; it is cleared once the
        // services have run.
        assertNotNull(refresh.getActionView());
        Host.runStartedServices();
        assertNull(refresh.getActionView());
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("Episode 2", item(3).title);
    }

    @Test
    public void trackInfoErrorPaths() throws Exception {
        // No pending item: the failure toast.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // A status page that cannot be had shows title and description, and is not asked again.
        assertEquals("Stand-in Radio|A live Shoutcast stream", trackInfo(2));
        // The failed stream's uri is remembered, so the next request starts no task and shows the
        // plain texts at once.
        assertEquals(item(2).uri, activity.lastBadHtml);
        pick(2, R.string.audio_context_menu_track_info);
        assertNull(activity.pendingTask);
        assertEquals("Stand-in Radio|A live Shoutcast stream", shownTrackInfo());

        // A missing asset and unreadable tags leave the item's own texts.
        item(1).uri = "missing.wav";
        assertEquals("Dong|One second at 392 Hz", trackInfo(1));
        // The retriever throws for that episode's data source, and the dialog falls back to the
        // item's own texts.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(3).uri), new IllegalArgumentException());
        assertEquals("Episode 1|A two-second tone.", trackInfo(3));

        // Cancelling the progress dialog stops a fetch that has not answered.
        CountDownLatch answer = new CountDownLatch(1);
        // The handler blocks on the latch, so the fetch cannot answer before the cancel.
        status = () -> {
            answer.await();
            return "1,1,1,1,1,1,Late";
        };
        // Clearing lastBadHtml lets the screen fetch the stream page again instead of skipping it.
        activity.lastBadHtml = null;
        pick(2, R.string.audio_context_menu_track_info);
        // Cancelling the progress dialog clears both the task and the pending item.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Releases the blocked handler so the serving thread is not left waiting after the test.
        answer.countDown();
        assertNull(activity.pendingTask);
        assertNull(activity.pendingItem);
    }
}
