/*
 * Drives the radio player screen under Robolectric, with the AudioService bound through Host and a
 * local HTTP server answering the feed and status-page paths. The server reads the volatile flags
 * and counters, so a test flips a flag to make a fetch fail, or reads a counter to see how often
 * the screen asked. Every user action goes through a helper that clicks, taps or selects a menu
 * entry and then calls run. That idles the main looper and hands started service intents to their
 * services, and assertions hold only after it. Fetches that answer later are waited for with
 * await, and tearDown must destroy the activity before the service and the server.
 */
package com.mivorio.dev794332.app951468;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Chime Radio screen (Audioplayer_1589322263_336d90f164) joined to AudioService and its
 * playlist manager: one test a job of the screen, then its failure toasts and refusals. The
 * stand-in stream's status page and the feed are served through Host.serve's proxy for
 * localhost:8000 and localhost:8001.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1589322263_336d90f164Test {
    /**
     * The URL the row at index 2 plays. Registering an IOException for it makes that row fail to
     * play, and it ends the share text once that row is playing.
     */
    private static final String STREAM = "http://localhost:8000/";
    /**
     * Equals the enclosure URL the feed builds for episode 1, so it is the URI of row 3. Metadata
     * and share text for that row key on it.
     */
    private static final String EPISODE = "http://localhost:8001/episode1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Volatile because the server's handler thread reads these while the test thread sets them.
     */
    private volatile boolean feedDown;
    private volatile boolean statusDown;
    /**
     * How many item elements the feed emits. With 1 the list has the three asset rows plus one
     * episode (4 rows); with 2 a refresh gives 5.
     */
    private volatile int episodes = 1;
    /**
     * Incremented on the server thread. feedRequests shows that a relaunch reuses the saved list,
     * and statusRequests shows that a failed status page is not fetched twice.
     */
    private volatile int feedRequests;
    private volatile int statusRequests;
    private AudioService service;
    private ActivityController<Audioplayer_1589322263_336d90f164> controller;
    private Audioplayer_1589322263_336d90f164 screen;

    @Before
    public void setUp() throws Exception {
        // Host.serve routes every URL through its proxy, so only the path decides the answer.
        // Unknown paths and flagged failures return null, which Host answers with 404.
        Host.serve(path -> {
            if (path.equals("/7.html")) {
                statusRequests++;
                // showsTrackInfoOfAStreamAnAssetAndAFile shows how this renders: 3 listening, 2
                // unique, peak 5, maximum 32, 64 kbps, and "Low Tone" as the current song.
                return statusDown ? null : "<html><body>3,1,5,32,2,64,Low Tone</body></html>";
            } else if (path.equals("/podcast.xml")) {
                feedRequests++;
                if (feedDown) {
                    return null;
                }
                String body = "<rss><channel><title>Stand-in Podcast</title>";
                // Example: episodes = 2 emits enclosures episode1.wav and episode2.wav, and the
                // list grows from 4 to 5 rows.
                for (int i = 1; i <= episodes; i++) {
                    body += "<item><title>Episode " + i + "</title><enclosure url=\"http://localhost:8001/episode" + i + ".wav\"/></item>";
                }
                return body + "</channel></rss>";
            }
            return null;
        });
        // Every prepared source reports a 60000 ms duration. The screen shows this as "1:00", and
        // it makes a seek to 30000 fall inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Must come before the activity is built, so the bind made during setup finds this
        // service.
        Host.bindAudioService();
        service = Host.audioService;
        controller = Robolectric.buildActivity(Audioplayer_1589322263_336d90f164.class).setup();
        screen = controller.get();
        // Drains the service starts the screen issued while being created, so the feed expansion
        // and list load are done before any test begins.
        run();
    }

    @After
    public void tearDown() {
        // The activity goes first so its unbind reaches a live service. stopServing then restores
        // the JVM-wide proxy selector.
        controller.pause().stop().destroy();
        service.onDestroy();
        Host.stopServing();
    }

    private void run() throws Exception {
        Host.runStartedServices();
    }

    /** Runs the main looper until the background task that the screen started has answered. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 s and idles the main looper each time, so results posted
        // from a background thread are delivered. Fails with "timed out" if the condition never
        // holds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** Taps a row of the laid-out list. */
    private void tapRow(int row) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // RecyclerView creates view holders only during layout. A fixed 720x1280 pass makes
        // findViewHolderForAdapterPosition non-null for the visible rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        run();
    }

    private Intent nextStarted() {
        // Pops the oldest started activity, so each call consumes one intent and tests read them
        // in start order.
        return shadowOf(app).getNextStartedActivity();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    /** Selects a row's context menu entry: the group is the action, the item id the row. */
    private void rowAction(int group, int row) throws Exception {
        // The item id carries the row index and the group id the action; onContextItemSelected
        // reads both.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        run();
    }

    /** The track-info dialog's texts for a row, once its fetch has answered. */
    private String trackInfo(int row) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        // Cleared so that await waits for this fetch, not for a flag left over from an earlier
        // one.
        screen.showingTrackInfo = false;
        rowAction(6, row);
        await(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        // Reads title, artist, album, year, shoutcast and description in that order. A hidden view
        // contributes "-", and every entry is followed by "|".
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            texts.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return texts.toString().replace(System.getProperty("line.separator"), "/");
    }

    private void writeSettings(int mode) {
        // Sets the app-op mode for this package and uid, which the screen's write-settings check
        // reads.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private View refreshActionView() {
        // Non-null only while the refresh spinner is shown in place of the menu icon.
        return screen.toolbar.getMenu().findItem(R.id.refresh).getActionView();
    }

    @Test
    public void opensWithTheExpandedFeedThenLoadsTheSavedList() throws Exception {
        assertEquals("Chime Radio", screen.getSupportActionBar().getTitle().toString());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        // Three asset rows followed by the single feed episode at index 3, and the manager records
        // the list as saved.
        assertEquals(4, adapter().getItemCount());
        assertEquals("Episode 1", ((AudioItem) adapter().getItem(3)).title);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1589322263_336d90f164_PlaylistManager.getStatus(app));

        // A fresh activity must load the saved list. feedRequests staying at 1 proves the feed was
        // not expanded again.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audioplayer_1589322263_336d90f164.class).setup();
        screen = controller.get();
        run();
        assertEquals("Episode 1", ((AudioItem) adapter().getItem(3)).title);
        assertEquals(1, feedRequests);
    }

    @Test
    public void refreshExpandsTheFeedAgainWithASpinner() throws Exception {
        episodes = 2;
        // The menu click only starts the refresh; the spinner stays until run lets the service
        // finish and the screen hear back.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refreshActionView());
        run();
        assertNull(refreshActionView());
        assertEquals(5, adapter().getItemCount());
    }

    @Test
    public void playsPausesSeeksSkipsAndStops() throws Exception {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("First chime", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Tapping row 1 while playing switches to that track.
        tapRow(1);
        assertEquals("Second chime", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, so the screen seeks the service; 30000 ms shows as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.prev);
        assertEquals("First chime", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Second chime", text(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));

        // Preparing STREAM now throws, so playing row 2 puts error_playing_track with that row's
        // title where the track title goes.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("offline"));
        screen.onItemClick(2);
        run();
        assertEquals(app.getString(R.string.error_playing_track, "Stand-in Radio"), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() throws Exception {
        // Shuffle and repeat modes persist in this preferences file under PLAYLIST_MODE and
        // REPEAT_MODE.
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev794332.app951468.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Each repeat-indicator click advances OFF → ONE_TRACK → ALL_TRACKS → OFF. The expected
        // toast for each step is looked up by resource name.
        String[] toasts = {"repeating_current_song", "repeating_all_songs", "repeat_is_off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(app.getResources().getIdentifier(toasts[i], "string", app.getPackageName())), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        // The menu entries set the modes directly instead of cycling them, and both settings are
        // saved.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void showsTrackInfoOfAStreamAnAssetAndAFile() throws Exception {
        // For the stream row, the title text holds the station name and the current song from the
        // status page. The shoutcast section shows the parsed counts, and artist, album and year
        // stay hidden.
        assertEquals("Stand-in Radio//Low Tone|-|-|-|The station is on the air/3 listening now (2 unique)/"
                + "Peak: 5 listeners/Maximum: 32 listeners/Bitrate: 64 kbps|A live Shoutcast stream|", trackInfo(2));

        // Asset descriptors become data sources keyed by their offset. The metadata registered
        // below then matches the source the screen's retriever opens for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audioplayer_1589322263_336d90f164/playlist_7/chime_1.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        assertEquals("First chime|Mivorio|Chimes|2020|-|One second at 523 Hz|", trackInfo(0));

        // The episode is looked up by its URL. Only the artist is registered, so album and year
        // stay hidden.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        assertEquals("Episode 1|Host|-|-|-|-|", trackInfo(3));
    }

    @Test
    public void asksForTheSettingsAndStorageGrantsThenSetsAnAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With writing to settings refused, the alarm action (group 3) first shows a dialog asking
        // for that grant.
        writeSettings(AppOpsManager.MODE_ERRORED);
        rowAction(3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        // The positive button opened the system's write-settings page for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning with the grant now allowed makes the screen request storage permission, with
        // request code 3.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted, the screen starts SetRingtoneService with the alarm type, the
        // row's asset folder and the row's item.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Audioplayer_1589322263_336d90f164/playlist_7", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals("chime_1.wav", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
    }

    @Test
    public void sharesTheNowPlayingTextOrARowOrTheAppName() throws Exception {
        // With nothing playing, the share text names only the app.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, AppUtils.getAppName(app, AppUtils.getAppNameId(app))),
                nextStarted().getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 shares a row as "Listening to <title> (<feed title>) <uri>".
        rowAction(4, 3);
        Intent send = nextStarted();
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Episode 1 (Stand-in Podcast) " + EPISODE, send.getStringExtra(Intent.EXTRA_TEXT));
        // Once the stream row is playing, the menu's share uses its title and URL.
        screen.onItemClick(2);
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Stand-in Radio " + STREAM, nextStarted().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoresTheTrackInfoDialogAfterRotation() throws Exception {
        // Leaves the track-info dialog showing with showingTrackInfo set, which recreate then
        // saves and restores.
        trackInfo(1);
        controller.recreate();
        screen = controller.get();
        run();
        assertTrue(screen.showingTrackInfo);
        // Showing dialog 2 again fills it from the restored state, so it still has row 1's title.
        screen.showDialog(2);
        assertEquals("Second chime", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void rotationDuringAnAssetsTrackInfoFetchFetchesOnceTheListIsLoaded() throws Exception {
        // Starts a track-info fetch for row 0 and rotates before it answers.
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        controller.recreate();
        screen = controller.get();
        // Android restores the progress dialog before the saved list has been loaded.
        screen.showDialog(3);
        // Loading the saved list lets the interrupted fetch run again; await waits for its result.
        run();
        await(() -> screen.showingTrackInfo);
        // Only visible sections are joined, so the row's title and description give two parts.
        assertEquals("First chime|One second at 523 Hz", Host.trackInfoTexts(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void tintsTheControlBarWithTheToolbarSwatch() {
        // The swatch colour fills the control bar, and the second colour tints the buttons with
        // SRC_IN.
        screen.onToolbarSwatchReady(0xFF336699, Color.WHITE);
        assertEquals(0xFF336699, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }

    @Test
    public void refusesOrFailsWithAToast() throws Exception {
        // Storage permission denied: nothing is started, as the final null service check confirms.
        rowAction(3, 0);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Row 9 is past the four rows, so the action is refused with a toast.
        rowAction(4, 9);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // With the feed answering 404, the refresh ends its spinner, records ERROR_EXPANDING and
        // keeps the four rows it had.
        feedDown = true;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        run();
        assertNull(refreshActionView());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audioplayer_1589322263_336d90f164_PlaylistManager.getStatus(app));
        assertEquals(4, adapter().getItemCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2 sets a notification sound, and needs external storage to be mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowAction(2, 0);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, "notification sound"), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A live stream row cannot become an alarm sound.
        rowAction(3, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, "alarm sound"), ShadowToast.getTextOfLatestToast());
        // A device with no phone type refuses ringtone setting (group 1).
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        rowAction(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the refusals above started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void trackInfoSkipsAFailedStatusPageAndStopsWhenCancelled() throws Exception {
        // The status page now answers 404, so the stream's shoutcast section stays hidden.
        statusDown = true;
        assertEquals("Stand-in Radio|-|-|-|-|A live Shoutcast stream|", trackInfo(2));
        assertEquals("Stand-in Radio|-|-|-|-|A live Shoutcast stream|", trackInfo(2));
        // The second fetch did not ask for the status page again.
        assertEquals(1, statusRequests);

        // Cancels the progress dialog while row 3's fetch runs. After the fetch ends,
        // showingTrackInfo stays false, so the cancelled result never shows a dialog.
        screen.showingTrackInfo = false;
        rowAction(6, 3);
        ShadowDialog.getLatestDialog().cancel();
        Thread.sleep(200);
        run();
        assertFalse(screen.showingTrackInfo);
    }
}
