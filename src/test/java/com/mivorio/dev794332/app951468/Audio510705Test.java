/*
 * Drives the Audio510705 activity under Robolectric and checks both what it shows and what reaches
 * the service, preferences, dialogs and started intents. AsyncTasks run inline on the calling
 * thread. Each helper that acts on the screen then calls run(), so the service intents the
 * activity started are handled before anything is asserted. The Host.serve callback shares two
 * fields with the tests: statusRequests and serverDown. The callback reads serverDown on each
 * request, and statusRequests records the status-page fetches. tearDown destroys the activity, the
 * service and the static loaded playlist, so the next test starts expanding from nothing.
 */
package com.mivorio.dev794332.app951468;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio510705 screen with the real AudioService and Audio510705_PlaylistManager: one test per
 * job, then the screen's own refusals and failure toasts. The stream and feed URLs of its arrays
 * reach a local test server through Host.serve's proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio510705Test {
    /**
     * URI of the row at position 3. It is also the key for the metadata-retriever shadow and
     * appears in the expected share text.
     */
    private static final String EPISODE = "http://127.0.0.1:8001/episode2.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts only requests for the status page. It rises even while serverDown, so
     * trackInfoFailures can prove that a failed status URL is fetched exactly once over two
     * lookups.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Volatile because the serve callback reads it and may run on another thread than the test.
     * When true, every path answers null, so the feed expansion and the status lookups fail.
     */
    private volatile boolean serverDown;
    private AudioService service;
    private ActivityController<Audio510705> controller;
    private Audio510705 screen;

    @Before
    public void setUp() throws IOException {
        // Read relative to the working directory. The {host} placeholder is filled in on each feed
        // request.
        final String feed = new String(Files.readAllBytes(Paths.get("stubs/feed/podcast.xml")), StandardCharsets.UTF_8);
        Host.serve(path -> {
            if (path.equals("/7.html")) {
                statusRequests.incrementAndGet();
            }
            // Any path other than the status page and the feed answers null, so stream and episode
            // URLs are never served here.
            return serverDown ? null : path.equals("/7.html") ? "<html><body>3,1,5,32,4,64,Low Tone</body></html>"
                    : path.equals("/podcast.xml") ? feed.replace("{host}", "127.0.0.1:8001") : null;
        });
        // With tasks run inline, a track-info lookup finishes before run() returns. One test swaps
        // in a no-op executor to leave a lookup pending.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 10000 ms duration, which is why the total time reads
        // "0:10".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Host.bindAudioService();
        // Tests read playback state from the service instance Host bound.
        service = Host.audioService;
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screen must unregister.
        controller.pause().stop().destroy();
        // The bound service is ended by hand so its playback state does not reach the next test.
        service.onDestroy();
        // Clears the manager's static playlist; otherwise the next start() would find this test's
        // list already loaded.
        Audio510705_PlaylistManager.setLoadedPlaylist(null);
        Host.stopServing();
    }

    private void start() throws Exception {
        // setup() runs create, start and resume. run() then handles the load/expand intents the
        // activity started, so the list is filled on return.
        controller = Robolectric.buildActivity(Audio510705.class).setup();
        screen = controller.get();
        run();
    }

    private void run() throws ClassNotFoundException {
        Host.runStartedServices();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView creates child views only after layout. Without it getChildAt returns
        // null. All five rows fit in 720x1280, so the child index equals the adapter position.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    private MenuItem menuItem(int id) {
        return screen.toolbar.getMenu().findItem(id);
    }

    private void menu(int id) throws Exception {
        // Calls the handler directly, without a menu click, so the item comes from the inflated
        // toolbar menu.
        screen.onOptionsItemSelected(menuItem(id));
        run();
    }

    /**
     * Picks the context menu entry of the group for the row at position. Robolectric prepares a
     * managed dialog only when it creates it, so the track-info dialog is dropped first.
     */
    private void context(int group, int position) throws Exception {
        screen.removeDialog(2);
        // The item id carries the row position and the group carries the job, as
        // onContextItemSelected reads them.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        run();
    }

    private String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        // Returns null for a hidden view. An assertNull therefore means the section is hidden, and
        // "" means it is shown but empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text of the track-info dialog's section, or null when it is hidden. */
    private String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reading from a dismissed dialog would give stale text, so the dialog must still be
        // showing.
        assertTrue(dialog.isShowing());
        return text(dialog.getWindow().getDecorView(), id);
    }

    private String prefs(String key) {
        // The preferences file is named for AudioActivity, not for this screen; mode 0 is
        // MODE_PRIVATE.
        return app.getSharedPreferences("com.mivorio.dev794332.app951468.AudioActivity", 0).getString(key, null);
    }

    private String shared() {
        // getNextStartedActivity consumes the intent, so successive calls read successive shares
        // in order.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app-op the screen checks. MODE_ERRORED makes it ask first;
        // MODE_ALLOWED lets the request go on.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void play(int position) throws Exception {
        // Relies on list() laying out first, so child index equals row.
        list().getChildAt(position).performClick();
        run();
    }

    @Test
    public void showsTheExpandedPlaylistAndSavesIt() throws Exception {
        start();
        RecyclerView list = list();
        // Five rows after the feed is expanded. Row 3 is the first feed episode.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Episode 1", text(list.getChildAt(3), R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Audio510705_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath("Audio510705_playlist.json").exists());
        // Adapter and service hold the same item objects, not copies.
        assertSame(((PlaylistAdapter) list.getAdapter()).getItem(4), service.getPlaylist().getItem(4));
    }

    @Test
    public void playsTheTappedTrack() throws Exception {
        start();
        play(1);
        assertTrue(service.isPlaying());
        assertEquals("Bell", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pausePlayNextPreviousAndStop() throws Exception {
        start();
        // Play, pause, play, next and prev each act on the item the service holds. From row 0
        // ("Chime"), next gives "Bell" and prev returns to "Chime".
        play(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Bell", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Chime", service.getNowPlayingText());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // After stop the title view stays visible but is emptied, so text() returns "" rather than
        // null.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void seeksWhereTheBarIsDragged() throws Exception {
        start();
        play(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. 3000 ms shows as
        // "0:03".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        run();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shufflesByButtonAndMenu() throws Exception {
        start();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The mode is stored under its enum name, and the menu item overwrites the same key.
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void repeatCyclesByButtonAndMenu() throws Exception {
        start();
        // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast per step.
        // The menu then sets a mode directly.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs("REPEAT_MODE"));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
    }

    @Test
    public void showsTrackInfoOfAStreamAnAssetAndAUrl() throws Exception {
        start();
        // Group 6 is track info. For the stream row, the title joins the station name and the
        // now-playing text from the status page with a blank line.
        context(6, 2);
        assertEquals("Stand-in Radio\n\nLow Tone", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).contains("3 listening now (4 unique)"));
        // The asset row shows its playlist description, and the status section is hidden.
        context(6, 0);
        assertEquals("Chime", info(R.id.title_text));
        assertEquals("A one-second chime at 440 Hz.", info(R.id.description_text));
        assertNull(info(R.id.shoutcast_text));
        // Metadata must be registered before the lookup, which reads the retriever when the dialog
        // is asked for.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        context(6, 3);
        assertEquals("Episode 1", info(R.id.title_text));
        assertEquals("2024", info(R.id.year_text));
    }

    @Test
    public void setsAnAlarmSoundAfterBothPermissions() throws Exception {
        start();
        // With the app-op errored, the alarm request (group 3) first shows a dialog. Its positive
        // button opens the system write-settings screen for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        context(3, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Request code 50 resumes the pending alarm request now that both write settings and
        // storage are allowed. peek leaves the intent for run() to execute. Type 4 is
        // RingtoneManager.TYPE_ALARM.
        screen.onActivityResult(50, 0, null);
        Intent intent = shadowOf(app).peekNextStartedService();
        assertEquals(4, intent.getIntExtra("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio510705/playlist_2", intent.getStringExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_FOLDER"));
        run();
        // A default alarm URI exists only after SetRingtoneService has run.
        assertNotNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(app, android.media.RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackOrWhatIsPlaying() throws Exception {
        start();
        // Sharing a row (group 4) adds artist, album and URI. The menu share with nothing playing
        // gives the generic text; after play(3) it gives title and URI.
        context(4, 3);
        assertEquals("Listening to Episode 1 (Mivorio, Stand-in Podcast) " + EPISODE, shared());
        menu(R.id.share);
        assertEquals("Listening to Mivorio Audio", shared());
        play(3);
        menu(R.id.share);
        assertEquals("Listening to Episode 1 " + EPISODE, shared());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        start();
        // Called without run(), so the spinner action view is still in place while the refresh
        // intent is queued.
        screen.onOptionsItemSelected(menuItem(R.id.refresh));
        assertNotNull(menuItem(R.id.refresh).getActionView());
        run();
        assertNull(menuItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio510705_PlaylistManager.getStatus(app));
        serverDown = true;
        screen.onOptionsItemSelected(menuItem(R.id.refresh));
        run();
        // A failed expansion also removes the spinner.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio510705_PlaylistManager.getStatus(app));
        assertNull(menuItem(R.id.refresh).getActionView());
    }

    @Test
    public void gotoCurrentTrackOnlyTells() throws Exception {
        start();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsTrackInfoAcrossRecreationAndReloadsOnRestart() throws Exception {
        start();
        // Leaves the track-info dialog (id 2) for "Bell" open before recreation, so its content
        // must come back from saved state.
        context(6, 1);
        controller.recreate();
        screen = controller.get();
        run();
        screen.showDialog(2);
        assertEquals("Bell", info(R.id.title_text));
        controller.pause().stop();
        // Stopping starts a SAVE intent. peek does not consume it, and the regex keeps only the
        // text after the last dot of the action.
        assertEquals("SAVE", shadowOf(app).peekNextStartedService().getAction().replaceAll(".*\\.", ""));
        run();
        // Restarting starts LOAD, which rebuilds the list from the saved file.
        controller.restart().resume();
        assertEquals("LOAD", shadowOf(app).peekNextStartedService().getAction().replaceAll(".*\\.", ""));
        run();
        assertEquals(PlaylistStatus.SAVED, Audio510705_PlaylistManager.getStatus(app));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAnAssetRestoredBeforeThePlaylistShowsOnceItLoads() throws Exception {
        start();
        // The lookup is still running when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The no-op executor leaves the lookup pending, so the progress dialog (id 3) is what gets
        // saved. Inline execution is restored so the lookup repeated after recreation can finish.
        context(6, 1);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        screen = controller.get();
        // Android shows the saved progress dialog again before the manager's LOAD has run;
        // Robolectric leaves that to the test.
        screen.showDialog(3);
        run();
        assertEquals("Bell", info(R.id.title_text));
    }

    @Test
    public void trackInfoFailures() throws Exception {
        start();
        // Showing the progress dialog with no lookup pending ends in the failure toast.
        screen.showDialog(3);
        run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(0)).uri = "missing.wav";
        // An asset that cannot be opened keeps its playlist title, and the artist section stays
        // hidden.
        context(6, 0);
        assertEquals("Chime", info(R.id.title_text));
        assertNull(info(R.id.artist_text));
        serverDown = true;
        // With the server down, the stream keeps only its station name. The repeated lookup does
        // not fetch the status page again, so the count stays at 1.
        context(6, 2);
        assertEquals("Stand-in Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        context(6, 2);
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void ringtoneAndShareRefusals() throws Exception {
        start();
        // Without a phone the ringtone entry is left out, so four entries remain and the
        // notification sound moves to index 1.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, 0);
        assertEquals(4, menu.size());
        assertEquals("Set as notification sound", menu.getItem(1).getTitle());
        // Row 9 lies past the five rows, so the selected track cannot be found.
        context(4, 9);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The permission is granted, but storage is not yet mounted.
        context(3, 0);
        assertEquals("No storage to save the alarm sound to", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context(2, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        context(1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        writeSettings(AppOpsManager.MODE_ERRORED);
        context(3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run();
        screen.onActivityResult(50, 0, null);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
