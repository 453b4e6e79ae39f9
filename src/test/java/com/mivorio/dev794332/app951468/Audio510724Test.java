/*
 * Drives the Audio510724 screen in Robolectric against the audio service that Host binds, and
 * checks the results through both the views and Host.audioService. Every test starts from setUp,
 * which makes the fake media player report one-second tracks, binds the service, builds the screen
 * and then runs Host.runStartedServices. Each action that reaches the service is followed by
 * another Host.runStartedServices so that the service state is settled before any assert reads it.
 * The track-info tests put the screen's background task and the main looper in step: they run the
 * looper until the task field is cleared, and only then read the dialog. Only the stream tests set
 * the HttpServer field, and tearDown stops it.
 */
package com.mivorio.dev794332.app951468;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio510724 screen (Chime Player) through the real AudioService: its fixed list, the
 * controls, shuffle and repeat, track info, ringtones and share, then its refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio510724Test {
    /**
     * Holds the lifecycle of the current screen; the recreation tests swap it or recreate through
     * it, and they reset activity to match.
     */
    private ActivityController<Audio510724> controller;
    private Audio510724 activity;
    /**
     * Set only by the stream track-info test, which is why tearDown checks it for null.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Any data source reports a 1000 ms duration with no preparation delay. That is why the
        // total time shows "0:01" and why a seek to 500 lands inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Host.bindAudioService();
        // setup() takes the screen through create, start and resume, so its list and controls
        // exist before the first test line runs.
        controller = Robolectric.buildActivity(Audio510724.class).setup();
        activity = controller.get();
        // Runs whatever the screen started while it was being created, so that every test begins
        // with the service connected.
        Host.runStartedServices();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Returns null if the RecyclerView has not bound that position. The lists here have three
        // rows, and all three are bound after setup.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioItem item(int position) {
        // Gives back the adapter's own AudioItem, so a test that changes its uri or type changes
        // what the screen uses next.
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the row's context menu and picks the item with that title. */
    private void pick(int position, int titleRes) {
        // Builds a real context menu and lets the row fill it, so this goes through the screen's
        // own menu creation instead of a hand-made item.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem found = null;
        // Titles are compared with the resolved string. If more than one entry matches, the last
        // one wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes))) {
                found = menu.getItem(i);
            }
        }
        // Hands the chosen item to the screen directly, as a device would after the user taps it.
        activity.onContextItemSelected(found);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Clicks can start or command the service, so the started services are run before the
        // caller asserts.
        Host.runStartedServices();
    }

    private void menu(int id) throws Exception {
        // Goes through the shadow so the click reaches the screen's options-item handling without
        // a visible menu.
        shadowOf(activity).clickMenuItem(id);
        Host.runStartedServices();
    }

    /**
     * Asks for a row's track info and runs the main looper until its task has posted the info
     * dialog. Robolectric prepares a managed dialog only when it creates it, so dialog 2 is
     * removed first, as a device would prepare it again.
     */
    private String trackInfo(int position) throws Exception {
        // Dialog 2 is the managed track-info dialog. Removing it makes the next showDialog create
        // it again, which runs its prepare step with the new texts.
        activity.removeDialog(2);
        pick(position, R.string.audio_context_menu_track_info);
        // Waits up to 500 × 10 ms = 5 s for metadataTask to clear. The looper runs on each pass so
        // the task's posted result can be delivered.
        for (int i = 0; i < 500 && activity.metadataTask != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final idle delivers the dialog that the finished task posted, even when the loop ended
        // on its first check.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return Host.trackInfoTexts(dialog);
    }

    private String sharedText() {
        // Takes the next started activity from the shadow's queue, so each call reads a new share
        // intent in order.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private SharedPreferences prefs() {
        // The screen keeps its repeat and shuffle modes under this file name with private mode 0.
        // The asserts read the stored strings from here.
        return activity.getSharedPreferences("com.mivorio.dev794332.app951468.AudioActivity", 0);
    }

    @Test
    public void showsItsFixedListAndNoTrack() {
        assertEquals("Chime Player", activity.getSupportActionBar().getTitle().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Morning chime", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A live Shoutcast stream", ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        // With no track loaded there is nothing to seek in, so the seekbar stays disabled.
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void tappedRowPlaysAndShowsAsNowPlaying() throws Exception {
        row(1).performClick();
        Host.runStartedServices();
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Evening bell", Host.audioService.getCurrentItem().title);
        assertEquals("Evening bell", text(R.id.track_title));
        // 1000 ms from the media info provider is shown as "0:01".
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // While playing, only the pause button is shown; pausing reverses this.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void transportPlaysPausesSkipsSeeksAndStops() throws Exception {
        // Play with nothing chosen starts the first row of the fixed list.
        click(R.id.play);
        assertEquals("Morning chime", Host.audioService.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(Host.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(Host.audioService.isPlaying());
        click(R.id.next);
        assertEquals("Evening bell", Host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning chime", Host.audioService.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag would. A false value might be ignored
        // as the screen's own progress update.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        // The seek is applied through the main looper, so it is idled before the position is read
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, Host.audioService.getCurrentPosition());
        assertEquals(500, seekBar.getProgress());
        // Stop puts the shown current time back to "0:00", and the play button appears again.
        menu(R.id.stop);
        assertTrue(Host.audioService.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatToggleToastAndPersist() throws Exception {
        // Each tap on the repeat indicator moves one step through the cycle: one track, then all
        // tracks, then off. Every step toasts and saves.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // The mode is stored under the enum constant's name, so the menu entry below writes
        // "ONE_TRACK" to the same key.
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));

        // Shuffle is stored under PLAYLIST_MODE; turning it off from the menu writes "SEQUENTIAL".
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoForStreamAssetAndFile() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 makes the system pick a free port, and the chosen port is read back when the
        // row's uri is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The screen asks for /7.html under the stream's address. The counter shows that it asks
        // exactly once for each track-info request.
        server.createContext("/7.html", exchange -> {
            // The page body is a list of fields separated by commas. The asserts below show that
            // field 1 (12) becomes "12 listening now", field 5 (9) becomes "9 unique", field 6
            // (128) becomes the bitrate and field 7 becomes the song line.
            byte[] page = "<html><body>12,1,20,100,9,128,Some Song</body></html>".getBytes("ISO-8859-1");
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        item(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String shown = trackInfo(2);
        // The first part of the dialog is the station title plus the song, then the status lines.
        // The description comes last, after the bitrate.
        assertTrue(shown, shown.startsWith("Stand-in Radio\n\nSome Song|The station is on the air\n12 listening now (9 unique)\n"));
        assertTrue(shown, shown.endsWith("Bitrate: 128 kbps|A live Shoutcast stream"));
        assertEquals(1, hits.get());

        // Every asset file descriptor resolves to the key "asset", so metadata added under that
        // key is what the retriever returns for any bundled file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // For an asset the dialog joins the title, the artist and year tags, and the description.
        // Tags that are not set are left out.
        assertEquals("Evening bell|Bell Ringers|2020|One second at 660 Hz", trackInfo(1));

        // Making row 0 a remote track means the retriever is keyed by its uri rather than by an
        // asset descriptor.
        item(0).type = AudioItem.TrackType.REMOTE;
        item(0).uri = "http://media.test/chime.mp3";
        ShadowMediaMetadataRetriever.addMetadata(item(0).uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        assertEquals("Morning chime|Chimes|One second at 440 Hz", trackInfo(0));
    }

    @Test
    public void setsANotificationSoundAfterBothPermissions() throws Exception {
        // Storage must read as mounted, or the screen refuses with the no-storage toast before it
        // asks for any permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the write-settings check fail, so the screen first shows its
        // explanation dialog and then the settings page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Result code 0 is passed, but the screen still goes on, because the write-settings check
        // now reads allowed. It then asks for storage with request code 2.
        activity.onActivityResult(50, 0, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Grant value 0 is PERMISSION_GRANTED. This completes the second permission, and the
        // screen starts SetRingtoneService.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Intent set = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("morning_chime.wav", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
        // The folder name joins the screen's name with a playlist folder name; the same pattern
        // appears on the other screens.
        assertEquals("Audio510724/playlist_4", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    @Test
    public void sharesTheAppTheRowAndWhatPlays() throws Exception {
        menu(R.id.share);
        // With nothing playing, the share text falls back to the app name.
        assertEquals("Listening to Mivorio Audio", sharedText());
        pick(2, R.string.audio_context_menu_share);
        // A stream row's share text also carries the stream's address.
        assertEquals("Listening to Stand-in Radio http://127.0.0.1:8000/", sharedText());
        row(0).performClick();
        Host.runStartedServices();
        menu(R.id.share);
        assertEquals("Listening to Morning chime", sharedText());
        menu(R.id.goto_current_track);
        // goto_current_track is asserted to toast no_current_track here, even after Morning chime
        // has started from the row tap above.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalsToastAndStartNothing() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(2, R.string.audio_context_menu_alarm_sound);
        // A live stream can never become an alarm sound; the screen refuses with a toast before it
        // checks storage.
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // Once storage reads as removed, a stored row is refused too, and no service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, R.string.audio_context_menu_ringtone);
        assertEquals("No storage to save the ringtone to", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // A bare RoboMenuItem carries no row info, so the screen cannot tell which row was meant
        // and shows the error toast.
        RoboMenuItem share = new RoboMenuItem(7);
        share.setGroupId(4);
        activity.onContextItemSelected(share);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        // Asks directly for the dialog that follows the info task when no item is pending; the
        // screen answers with a toast instead.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableStreamIsNotAskedAgainAndMissingAssetShowsItsText() throws Exception {
        // The socket is bound and then closed at once, so the port is known but nothing listens on
        // it, and the fetch fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        item(2).uri = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        assertEquals("Stand-in Radio|A live Shoutcast stream", trackInfo(2));
        // The failed address is kept in lastBadHtml. A second request for the same uri starts no
        // task and shows the plain texts at once.
        assertEquals(item(2).uri, activity.lastBadHtml);
        pick(2, R.string.audio_context_menu_track_info);
        assertNull(activity.metadataTask);
        // Runs the dialog that the second request posted, so it does not carry over into the asset
        // check below.
        shadowOf(Looper.getMainLooper()).idle();

        item(1).uri = "missing.wav";
        // A missing asset leaves the row's own title and description.
        assertEquals("Evening bell|One second at 660 Hz", trackInfo(1));
    }

    @Test
    public void recreationDoesNotPlayTheAutoPlayTrackAgain() throws Exception {
        // The first screen is torn down so that only the new one, built with an AutoPlayTrack
        // extra, stays connected to the service.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio510724.class, new Intent().putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        Host.runStartedServices();
        assertEquals("Evening bell", Host.audioService.getCurrentItem().title);
        row(0).performClick();
        Host.runStartedServices();
        // Recreation keeps the same intent with its AutoPlayTrack extra. The asserts show that the
        // user's later choice is not replaced by track 1.
        activity = controller.recreate().get();
        Host.runStartedServices();
        assertEquals("Morning chime", Host.audioService.getCurrentItem().title);
        assertTrue(Host.audioService.isPlaying());
    }

    @Test
    public void trackInfoStateSurvivesRecreation() throws Exception {
        item(1).uri = "missing.wav";
        // Leaves the info dialog open, so its state has to be carried across the recreation.
        trackInfo(1);
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric keeps managed dialogs apart from the saved state, so the fields are checked.
        assertTrue(activity.showingTrackInfo);
        assertEquals("Evening bell", activity.trackInfoTitle);
        assertEquals("One second at 660 Hz", activity.trackInfoDescription);
    }
}
