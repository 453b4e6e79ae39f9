/*
 * Drives Audio510528 under Robolectric with a media player that reports every source as one second
 * long and with mounted external storage, binding the audio service before each screen is built.
 * The helpers share one flow: an action on the screen, then Host.runStartedServices, then
 * assertions on views, toasts, started intents or Host.audioService. Context-menu choices are
 * faked as RoboMenuItems whose group id picks the job and whose item id is the row. Track info is
 * fetched off the main thread, so its helper polls the main looper until the dialog shows; a
 * loopback HttpServer serves the status page for the stream row.
 */
package com.mivorio.dev794332.app951468;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the Audio510528 screen through the real screen, AudioService and manager, then the
 * screen's own refusals and failure toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio510528Test {
    /**
     * Package prefix, joined to short names to build the broadcast action, the extra keys and the
     * preferences file name that the tests check.
     */
    private static final String P = "com.mivorio.dev794332.app951468.";
    /**
     * Context-menu group ids, one per job; context() puts one in the item's group id and the row
     * position in its item id.
     */
    private static final int INFO = 6, RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;
    private Audio510528 activity;
    private HttpServer server;
    /**
     * Counts hits on the status page, so a test can show that a failed fetch is not made again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so a
        // seek to 500 ms is in range and still reads 0:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Mounted storage lets the ringtone jobs past the storage check; refusesSoundsItCannotSet
        // unmounts it to reach that refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.bindAudioService();
        activity = start(new Intent());
    }

    @After
    public void tearDown() {
        // Only tests that call serve() create a server, so it may be null here.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The component is set here, so callers pass only extras such as AutoPlayTrack; setup() takes
     * the screen through create, start and resume before the started services run.
     */
    private Audio510528 start(Intent intent) throws Exception {
        intent.setClass(RuntimeEnvironment.getApplication(), Audio510528.class);
        Audio510528 screen = Robolectric.buildActivity(Audio510528.class, intent).setup().get();
        run();
        return screen;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void run() throws Exception {
        Host.runStartedServices();
    }

    /**
     * Runs the started services after the click, so the assertions that follow see the service's
     * answer.
     */
    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        run();
    }

    /**
     * RoboMenuItem(position) makes the row position the item id; the return value of
     * onContextItemSelected tells whether the screen handled the group.
     */
    private boolean context(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return activity.onContextItemSelected(item);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads through the adapter rather than a view holder, so any row can be reached; tests change
     * an item's uri field in place this way.
     */
    private AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Waits for the track-info fetch and returns the info dialog that it opens. */
    private Dialog trackInfo(int position) throws InterruptedException {
        // Robolectric prepares a managed dialog only when it creates it, so the closed one goes.
        activity.removeDialog(2);
        // Stops at the first showing dialog that is not a ProgressDialog, which is the info
        // dialog; the progress dialog shown during the fetch is skipped.
        assertTrue(context(INFO, position));
        // Up to 500 rounds of 10 ms, about five seconds, because the fetch runs off the main
        // thread and its result waits on the main looper until idle() runs it.
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a hidden view, so assertNull on it means the dialog left that field
        // out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String serve(int code, String body) throws Exception {
        // Port 0 lets the system choose a free loopback port; the base URL ends in a slash, and
        // statusRequests shows the screen asks for 7.html under it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            // The length given to sendResponseHeaders is the byte count of this encoded array, so
            // header and body agree.
            byte[] bytes = body.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private Intent sent(String action) {
        // Fails when the next started activity has another action; otherwise returns the intent so
        // its extras can be read.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    /**
     * The list has four rows built from resources: 0 Chime, 1 Bell, 2 the episode file, 3 the
     * stream, as the other tests use them.
     */
    @Test
    public void listsTheTracksAndPlaysATappedRow() throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));

        // Tapping row 1 plays that row rather than the first.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        run();

        assertTrue(Host.audioService.isPlaying());
        assertEquals("Bell", Host.audioService.getCurrentItem().title);
        assertEquals("Bell", text(R.id.track_title));
        // While playing, pause is shown and play is hidden; stopping in transportDrivesTheService
        // swaps them back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void transportDrivesTheService() throws Exception {
        // With nothing chosen, play starts at row 0, Chime.
        click(R.id.play);
        AudioService service = Host.audioService;
        assertTrue(service.isPlaying());
        assertEquals("Chime", text(R.id.track_title));

        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Bell", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", service.getCurrentItem().title);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // fromUser true makes the screen seek; 500 ms of the 1000 ms track shows as 0:00 because
        // only whole seconds are displayed.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle();
        assertTrue(service.getCurrentPosition() >= 500);
        assertEquals("0:00", text(R.id.time_current));

        // The screen shows the message carried in the ERROR extra in place of the track title.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(P + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.ERROR_MESSAGE", "Broken"));
        idle();
        assertEquals("Broken", text(R.id.track_title));

        // Stop is an options-menu item, not a button on the bar.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        run();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreToggledAndKept() throws Exception {
        // Each tap on the repeat indicator moves one step through one track, all songs and off,
        // with a toast for each.
        click(R.id.play);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // The options menu sets a repeat mode directly instead of stepping through them.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audioService.getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getPlaylist().shuffleMode);

        // Both modes are stored by enum name in the screen's own preferences file.
        SharedPreferences prefs = activity.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The PopupMenu only supplies an empty Menu to inflate into; the checked states come from
        // onPrepareOptionsMenu.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.play)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertNull("A list built from resources has nothing to refresh", menu.findItem(R.id.refresh));
    }

    @Test
    public void showsTrackInfoForAStreamAnAssetAndAFile() throws Exception {
        // The status body is read, as the assertions below map it, as current listeners, status
        // flag, peak, maximum, unique listeners, bitrate and song: 3 current with 2 unique, peak
        // 5, maximum 32, 64 kbps, and flag 1 shown as online.
        item(3).uri = serve(200, "<html><body>3,1,5,32,2,64,Song X</body></html>");
        Dialog dialog = trackInfo(3);
        // The dialog joins its lines with the platform separator, so the expected text must use it
        // too.
        String nl = System.getProperty("line.separator");
        // The stream's title comes first, then a blank line, then the song from the status page.
        assertEquals("Stand-in Radio" + nl + nl + "Song X", shown(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + nl
                + activity.getString(R.string.metadata_current_listeners, 3, 2) + nl
                + activity.getString(R.string.metadata_peak_listeners, 5) + nl
                + activity.getString(R.string.metadata_max_listeners, 32) + nl
                + activity.getString(R.string.metadata_bitrate, 64), shown(dialog, R.id.shoutcast_text));

        // An asset row shows its description and has no status block.
        dialog = trackInfo(0);
        assertEquals("Chime", shown(dialog, R.id.title_text));
        assertEquals("One second at 880 Hz", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.shoutcast_text));

        String file = item(2).uri;
        // Metadata is registered under the item's uri string; no album is registered, so that
        // field stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        dialog = trackInfo(2);
        assertEquals("Stand-in Episode", shown(dialog, R.id.title_text));
        assertEquals("Stand-in Artist", shown(dialog, R.id.artist_text));
        assertEquals("2020", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.album_text));
    }

    @Test
    public void trackInfoFailures() throws Exception {
        // A status page that fails is not asked for again; the dialog shows the title alone.
        item(3).uri = serve(404, "gone");
        assertEquals("Stand-in Radio", shown(trackInfo(3), R.id.title_text));
        assertEquals(1, statusRequests.get());
        assertNull(shown(trackInfo(3), R.id.shoutcast_text));
        assertEquals(1, statusRequests.get());

        // An asset that cannot be opened shows its title, and no earlier stream's status block.
        server.stop(0);
        // A new server with a good page first shows a status block, so the asset that follows
        // proves the block is not carried over.
        item(3).uri = serve(200, "<body>1,1,1,32,1,64,Song Y</body>");
        assertTrue(shown(trackInfo(3), R.id.shoutcast_text) != null);
        // A file name with no matching asset makes opening the asset fail.
        item(1).uri = "missing.wav";
        Dialog dialog = trackInfo(1);
        assertEquals("Bell", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));

        // The progress dialog with no pending item only toasts.
        activity.showDialog(3);
        idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The storage permission is granted first; the test checks the service intent and its extras,
     * not the sound being set.
     */
    @Test
    public void setsATrackAsNotificationSound() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(context(NOTIFICATION, 0));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals("Chime", ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio510528/playlist_0", intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void refusesSoundsItCannotSet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is the stream; the refusal toast names the sound type asked for.
        context(ALARM, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // Without a phone radio only the ringtone is refused; the notification and alarm requests
        // below get past this check.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        context(RINGTONE, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage unmounted the notification is refused, and the toast names the type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        context(NOTIFICATION, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // Without the settings grant the chain ends after the settings screen; without storage
        // after the permission answer.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A denied storage permission and an errored WRITE_SETTINGS op make the screen ask for the
        // settings grant first, through an AlertDialog.
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(context(NOTIFICATION, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts the settings screen for a result; a cancelled result ends the
        // chain there.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        activity.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);

        // With the op allowed, the next request goes straight to asking for the storage
        // permission.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(context(ALARM, 0));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Answers the recorded request with its own code and permissions, denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Nothing was taken off the started-service queue earlier, so null here means no ringtone
        // service was started anywhere in the test.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        // A row is shared as its title followed by its uri.
        assertTrue(context(SHARE, 2));
        assertEquals(activity.getString(R.string.listening_to, "Stand-in Episode http://127.0.0.1:8001/episode1.wav"),
                sent(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));

        // The asset that is playing is shared by its title alone.
        click(R.id.play);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals(activity.getString(R.string.listening_to, "Chime"), sent(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));

        // Position 9 is past the four rows, so no item is found and the screen toasts.
        context(SHARE, 9);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlaysTheRequestedTrackAndPaintsTheBar() throws Exception {
        // Replaces the screen from setUp with one started with AutoPlayTrack set to row 1.
        activity = start(new Intent().putExtra("AutoPlayTrack", 1));
        run();
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Bell", Host.audioService.getCurrentItem().title);

        // The swatch's first colour paints the controls bar, the second the track title text.
        activity.onToolbarSwatchReady(Color.RED, Color.BLACK);
        assertEquals(Color.RED, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
    }
}
