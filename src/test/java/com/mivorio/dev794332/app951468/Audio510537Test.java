/*
 * Drives Audio510537 under Robolectric against a local server that serves a podcast feed, which
 * grows by one episode per fetch, and a status page for the stream, with a media player that
 * reports every source as three seconds long. Each test builds the screen through start(), so it
 * can pass extras, recreate or restart the screen, or build it without running services. Actions
 * are followed by Host.runStartedServices, and assertions read views, toasts, menus, dialogs,
 * started intents and Host.audioService. Context-menu items are found by title in a menu the row
 * builds, and track info is awaited by polling the main looper.
 */
package com.mivorio.dev794332.app951468;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio510537's jobs through the real screen, AudioService and Audio510537_PlaylistManager. The
 * stream and feed URLs of its arrays reach a local test server through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio510537Test {

    /**
     * Both %d and %1$d take the first argument, so one number fills the title and the enclosure
     * URL: 2 gives Episode 2 at ep2.wav.
     */
    private static final String EPISODE = "<item><title>Episode %d</title><enclosure url=\"http://127.0.0.1:8001/ep%1$d.wav\"/></item>";
    /**
     * Fetch n lists episodes 1 to n, which is how a refresh adds a row.
     */
    private final AtomicInteger feedFetches = new AtomicInteger();
    /**
     * Counts every request that is not for the feed, that is, the status-page fetches.
     */
    private final AtomicInteger statusFetches = new AtomicInteger();
    /**
     * volatile because the server thread reads it while a test may change it; the assertions map
     * it to 5 listening, peak 9, maximum 32, 4 unique, 64 kbps, on the air, and a song title that
     * keeps its comma.
     */
    private volatile String statusPage = "<html><body>5,1,9,32,4,64,Song, Live</body></html>";
    private ActivityController<Audio510537> controller;
    private Audio510537 activity;

    @Before
    public void setUp() throws IOException {
        // Any path that does not end in podcast.xml counts as a status fetch and gets statusPage.
        Host.serve(path -> {
            if (path.endsWith("podcast.xml")) {
                // Each fetch of the feed has one episode more.
                StringBuilder feed = new StringBuilder("<rss><channel><title>Feed</title>");
                // n is taken once per fetch, so the first feed has one episode and the second has
                // two.
                for (int i = 1, n = feedFetches.incrementAndGet(); i <= n; i++) {
                    feed.append(String.format(EPISODE, i));
                }
                return feed.append("</channel></rss>").toString();
            }
            statusFetches.incrementAndGet();
            return statusPage;
        });
        // Every source lasts 3000 ms with no preparation delay, so a seek to 2000 stays in range
        // and shows 0:02.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.bindAudioService();
    }

    @After
    public void tearDown() {
        // Tests that never build a screen leave controller null; ending the lifecycle keeps a
        // screen from outliving its test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Host.stopServing();
    }

    private void start() throws Exception {
        start(new Intent());
    }

    /**
     * Runs the started services after setup, which loads the playlist;
     * controlsWithoutAPlaylistToast skips this on purpose.
     */
    private void start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio510537.class, intent).setup();
        activity = controller.get();
        Host.runStartedServices();
    }

    /**
     * The new screen is built without a saved bundle, so anything it shows afterwards comes from
     * what was kept elsewhere.
     */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        start();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out the list at 720 by 2000 pixels so its rows are bound; without a
     * layout, findViewHolderForAdapterPosition finds nothing.
     */
    private RecyclerView list() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 2000);
        return recycler;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Returns null for a hidden view, so assertNull means that field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.runStartedServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        Host.runStartedServices();
    }

    /**
     * Idles first so a pending toolbar menu rebuild has run before the item is read.
     */
    private MenuItem toolbarItem(int id) {
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Lets the row fill a real context menu and picks the item whose title matches, so the test
     * uses the items a user would see; fails if none matches.
     */
    private void longPress(int position, int titleRes) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes))) {
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                Host.runStartedServices();
                return;
            }
        }
        fail("No context item " + activity.getString(titleRes));
    }

    /** Long-presses Track info and runs the main looper until the info dialog shows. */
    private View trackInfo(int position) throws Exception {
        // Clears earlier dialogs so a previous info dialog is not taken for the new one.
        ShadowDialog.reset();
        longPress(position, R.string.audio_context_menu_track_info);
        // About five seconds of 10 ms rounds; the info dialog is the one with a title_text view,
        // which the progress dialog lacks.
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                // Dismissed so the next call starts with no dialog showing.
                dialog.dismiss();
                // Robolectric prepares a managed dialog only when it creates it, Android at each show.
                activity.removeDialog(2);
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No track info dialog");
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid, which decides whether the screen asks for
     * the settings grant.
     */
    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void showsTheExpandedListAndRefreshesIt() throws Exception {
        start();
        // Five rows: the three tones, then the feed's one episode at row 3, then the stream at row
        // 4.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Low tone", text(row(0), R.id.row_title));
        assertEquals("Half a second at 440 Hz", text(row(0), R.id.row_description));
        assertEquals("Episode 1", text(row(3), R.id.row_title));

        // The refresh item carries an action view only while a refresh is running.
        assertNull(toolbarItem(R.id.refresh).getActionView());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(toolbarItem(R.id.refresh).getActionView());
        Host.runStartedServices();
        assertNull(toolbarItem(R.id.refresh).getActionView());
        // The second feed fetch lists two episodes, so the count becomes 6 and Episode 2 takes row
        // 4, ahead of the stream.
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Episode 2", text(row(4), R.id.row_title));
    }

    @Test
    public void rowTapPlaysAndTheControlsFollowTheService() throws Exception {
        start();
        row(1).performClick();
        Host.runStartedServices();
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Middle tone", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        // Only the playing row shows its now-playing mark.
        assertTrue(row(1).findViewById(R.id.row_now_playing).isShown());
        assertFalse(row(0).findViewById(R.id.row_now_playing).isShown());

        click(R.id.pause);
        assertTrue(Host.audioService.isPaused());
        assertTrue(shown(R.id.play));
        // While paused the time blinks; while playing it stays visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // 600 ms after pausing, the blink is in its hidden phase.
        assertFalse(shown(R.id.time_current));
        click(R.id.play);
        assertTrue(Host.audioService.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(shown(R.id.time_current));

        click(R.id.next);
        assertEquals("High tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Middle tone", text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser true seeks the service; 2000 ms of the 3000 ms track shows as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, Host.audioService.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(Host.audioService.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception {
        start();
        // One tap moves repeat from off to one track.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audioService.getRepeatMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getShuffleMode());

        // The icon, checked menu items and service mode below all come from the kept settings,
        // since the new screen has no saved bundle.
        restart();
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(toolbarItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbarItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audioService.getRepeatMode());
        // Shuffle was on, so one tap turns it off.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTrackInfoOfAStreamAnAssetAndAFile() throws Exception {
        start();
        // Row 4 is the stream; its status page gives the song after the title and the five-line
        // status text.
        View info = trackInfo(4);
        assertEquals("Stand-in Radio\n\nSong, Live", text(info, R.id.title_text));
        assertEquals("The station is on the air\n5 listening now (4 unique)\nPeak: 9 listeners\nMaximum: 32 listeners\nBitrate: 64 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("A live Shoutcast stream", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));

        // Maps file-descriptor data sources to "fd@" plus the offset, so metadata can be
        // registered for an asset the retriever opens by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // The asset's start offset builds the same key that the transform will produce for it.
        long offset = activity.getAssets().openFd("Audio510537/playlist_1/track_1.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata("fd@" + offset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        info = trackInfo(0);
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertNull(text(info, R.id.shoutcast_text));

        // The episode is read from its enclosure URL, so its metadata is keyed by that URL.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8001/ep1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8001/ep1.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        info = trackInfo(3);
        assertEquals("Episode 1", text(info, R.id.title_text));
        assertEquals("Host", text(info, R.id.artist_text));
        assertEquals("2020", text(info, R.id.year_text));
    }

    @Test
    public void aFailedStatusFetchShowsTheItemAndIsNotRepeated() throws Exception {
        // With no page the status fetch fails; the dialog falls back to the title, and a second
        // look makes no new fetch.
        statusPage = null;
        start();
        View info = trackInfo(4);
        assertEquals("Stand-in Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(1, statusFetches.get());
        assertEquals("Stand-in Radio", text(trackInfo(4), R.id.title_text));
        assertEquals(1, statusFetches.get());
    }

    @Test
    public void trackInfoWithoutAnItemToasts() throws Exception {
        start();
        // Dialog 3 is the progress dialog; with no item pending it only toasts.
        activity.showDialog(3);
        idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsARingtoneThroughThePermissionDialogs() throws Exception {
        start();
        // With the op errored, the screen shows its AlertDialog before sending the user to
        // settings.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        longPress(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result comes back, so the screen moves on to the storage
        // permission.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(activity.getApplication()).grantPermissions(asked);
        // The answer is delivered with request code 1; the grant above also makes any later
        // permission check pass.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.runStartedServices();

        // Counts the bytes behind the default ringtone URI to check what the service wrote there.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        int size = 0;
        try (InputStream in = activity.getContentResolver().openInputStream(ringtone)) {
            while (in.read() != -1) {
                size++;
            }
        }
        assertEquals(4044, size);
    }

    @Test
    public void aLiveStreamIsRefusedAsARingtone() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Refused even with the storage permission granted, and no service is started.
        longPress(4, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void sharesATrackOrTheApp() throws Exception {
        start();
        longPress(4, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream is shared as its title followed by its URL.
        assertEquals("Listening to Stand-in Radio http://127.0.0.1:8000/", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.share);
        // With nothing playing, the share menu shares the app's name.
        assertEquals("Listening to Mivorio Audio", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlaysKeepsTrackInfoAcrossRecreationAndReloadsOnReturn() throws Exception {
        // AutoPlayTrack 2 starts the third tone, High tone.
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("High tone", Host.audioService.getCurrentItem().title);
        ShadowDialog.reset();
        longPress(0, R.string.audio_context_menu_track_info);
        // Waits until the info AlertDialog for row 0 is showing, so the recreated screen has a
        // dialog to restore.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            idle();
            Thread.sleep(10);
        }
        controller.recreate();
        activity = controller.get();
        Host.runStartedServices();
        // Android shows the saved managed dialog again; Robolectric leaves that to the test.
        activity.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertEquals("Low tone", text(restored.findViewById(R.id.scrollview), R.id.title_text));

        // Stopping makes the manager save the playlist, which the SAVED status shows.
        controller.pause().stop();
        Host.runStartedServices();
        assertEquals(PlaylistStatus.SAVED, Audio510537_PlaylistManager.readStatus(activity));
        // Restarting sends LOAD to the manager, and running it fills the list again.
        controller.restart();
        assertTrue(shadowOf(activity.getApplication()).peekNextStartedService().getAction().endsWith("action.LOAD"));
        Host.runStartedServices();
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAnAssetRestoredBeforeThePlaylistShowsOnceItLoads() throws Exception {
        start();
        // The fetch is still running when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The no-op executor keeps this fetch from ever running; the next line makes later tasks
        // run at once on the calling thread.
        longPress(0, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        activity = controller.get();
        // Android shows the saved progress dialog again before the manager's LOAD has run;
        // Robolectric leaves that to the test.
        activity.showDialog(3);
        // Running the services lets LOAD finish, after which the restored fetch shows the asset's
        // info.
        Host.runStartedServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Low tone", text(info.findViewById(R.id.scrollview), R.id.title_text));
    }

    @Test
    public void goToCurrentTrackOnlyTells() throws Exception {
        start();
        // With nothing playing, the menu item only toasts.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlsWithoutAPlaylistToast() throws Exception {
        // The manager has not answered LOAD yet, so there is no list.
        controller = Robolectric.buildActivity(Audio510537.class).setup();
        activity = controller.get();
        // With no list yet, next toasts instead of reaching the service.
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
