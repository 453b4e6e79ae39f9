/*
 * Drives the soundboard screen Audio612378 in Robolectric and reads the outcome from the
 * SoundboardService instance that Host provides. The screen is started per test through start(),
 * which builds it from an intent and then runs started services. Rows are reached by laying the
 * RecyclerView out by hand, and the context menu comes up as a list dialog after a long press.
 * Permission flows are driven step by step: the app-ops mode for write settings, the settings-page
 * result, then the storage-permission callback. Each started SetRingtoneService intent is taken
 * off the application's queue and checked by assertSetting.
 */
package com.mivorio.dev794332.app951468;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The soundboard screen with its real SoundboardService: the list, a row tap plays, stop, repeat,
 * the two shares, setting a system sound and autoplay; then its refusals and failure toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio612378Test {
    /**
     * Extra keys and preference file names begin with this package prefix, so the asserts build
     * them from P.
     */
    private static final String P = "com.mivorio.dev794332.app951468.";
    /**
     * The same Application instance that the screen and the service share, so started services and
     * granted permissions set here are seen by both.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SoundboardService service;
    private ActivityController<Audio612378> controller;
    private Audio612378 activity;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Host.bindAudioService();
        // Taken before the screen exists; the asserts read this one instance for the rest of the
        // test.
        service = Host.soundboardService;
    }

    /**
     * A null intent starts the screen with no extras and so with no autoplay track.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(Audio612378.class, intent).setup();
        activity = controller.get();
        handOn();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void handOn() {
        try {
            // runStartedServices declares ClassNotFoundException. Wrapping it as AssertionError
            // lets handOn run inside helpers and tests that declare no exceptions.
            Host.runStartedServices();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private View row(int n) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no children. At 480×800 all three
        // rows fit from the top, so child n is the row at position n.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(n);
    }

    private void tap(int n) {
        row(n).performClick();
        handOn();
    }

    private Menu optionsMenu() {
        // The toolbar menu is rebuilt and the looper idled, so the checked states reflect the
        // latest mode.
        activity.invalidateOptionsMenu();
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        // performIdentifierAction sends the entry to the screen's options handler, as a tap on the
        // toolbar menu would.
        optionsMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Long-presses row n; the entries of its context menu. */
    private ListView rowMenu(int n) {
        // A long press shows the context menu as a list dialog built on the framework AlertDialog,
        // whose ListView holds the MenuItems.
        row(n).performLongClick();
        idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private List<String> titles(ListView entries) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Each adapter item is a MenuItem, so its title gives the entry's text.
            titles.add(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void pick(int n, int entry) {
        ListView entries = rowMenu(n);
        // Entries are found by their resolved title, because which entries appear can change, for
        // example the ringtone entry without a phone.
        int i = titles(entries).indexOf(activity.getString(entry));
        entries.performItemClick(null, i, i);
        idle();
    }

    /** Answers the screen's permission dialog with OK. */
    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String sharedText() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Shares are sent as plain text; only the EXTRA_TEXT string is returned for comparison.
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The screen started SetRingtoneService for that sound as that type. */
    private void assertSetting(String uri, int type) {
        // Each call takes the next started service, so consecutive assertSetting calls check the
        // intents in the order they were started.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(uri, ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals("Audio612378/playlist_6", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(type, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    private void allowWriteSettings(boolean allowed) {
        // The write-settings check reads this app-ops mode: MODE_ERRORED makes the screen ask for
        // the settings page, and MODE_ALLOWED lets it skip that page.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void showsTheSoundsFromTheArrays() {
        start(null);
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("One second at 660 Hz", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Soundboard", activity.getSupportActionBar().getTitle());
        assertEquals(3, activity.getVolumeControlStream());
        // The refresh entry is absent when the list comes from bundled arrays.
        assertNull("a bundled list has nothing to refresh", optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void rowTapPlaysTheSound() {
        start(null);
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getNowPlayingText());
        assertEquals(1, service.playerType);
        // Only the playing row shows its now-playing marker; the other rows keep it INVISIBLE, so
        // their layout does not shift.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_now_playing).getVisibility());
    }

    @Test
    public void autoPlayTrackIsPlayedOnConnect() {
        start(new Intent(app, Audio612378.class).putExtra("AutoPlayTrack", 2));
        // The track is played once the screen connects to the service, so a further run of the
        // started services follows the one in start().
        handOn();
        assertTrue(service.isPlaying());
        assertEquals("Buzz", service.getNowPlayingText());
    }

    @Test
    public void stopAndLeavingStopButRotationKeepsPlaying() {
        start(null);
        tap(0);
        option(R.id.stop);
        handOn();
        assertTrue(service.isStopped());

        tap(2);
        // A rotation before recreate makes this a configuration change, and playback goes on
        // through it.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        activity = controller.get();
        idle();
        handOn();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_now_playing).getVisibility());

        // userLeaving is a real departure, and the service is stopped.
        controller.userLeaving();
        handOn();
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatAllIsAppliedSavedAndChecked() {
        start(null);
        tap(0);
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Repeat is saved in the soundboard preference file under the enum constant's name.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void sharesWhatPlaysElseTheAppName() {
        start(null);
        option(R.id.share);
        assertEquals("Listening to " + activity.getString(R.string.app_name), sharedText());
        tap(1);
        option(R.id.share);
        assertEquals("Listening to Chime", sharedText());
    }

    @Test
    public void sharesARow() {
        start(null);
        pick(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Buzz", sharedText());
    }

    @Test
    public void setsASoundAfterTheSettingsPageAndTheStoragePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        start(null);
        pick(1, R.string.audio_context_menu_notification_sound);
        confirm();
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        allowWriteSettings(true);
        // RESULT_OK is sent back to the screen's result handler; with write settings now allowed,
        // the screen goes on to ask for storage with request code 2.
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertSetting("chime.wav", RingtoneManager.TYPE_NOTIFICATION);

        // Both granted already: the alarm sound is set at once, the ringtone too.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertSetting("beep.wav", RingtoneManager.TYPE_ALARM);
        pick(2, R.string.audio_context_menu_ringtone);
        assertSetting("buzz.wav", RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void setSoundRefusalsAndFailureToasts() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(null);
        // External storage has not been marked mounted here, so the screen refuses with a toast,
        // and no service is started.
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No storage to save the alarm sound to", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A menu item with no row info, sent in two groups, gives the error toast both times.
        // Nothing is set or shared.
        RoboMenuItem missing = new RoboMenuItem(7);
        missing.setGroupId(2);
        activity.onContextItemSelected(missing);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // Resetting the toasts makes sure the second assert sees a new toast, not the first one
        // again.
        ShadowToast.reset();
        missing.setGroupId(4);
        activity.onContextItemSelected(missing);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull("no row, nothing shared", shadowOf(activity).getNextStartedActivity());

        // A declined storage grant sets nothing; so does a declined settings page.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(1, R.string.audio_context_menu_notification_sound);
        // Grant value -1 is PERMISSION_DENIED, so the storage step ends there without starting a
        // service.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        allowWriteSettings(false);
        pick(1, R.string.audio_context_menu_alarm_sound);
        confirm();
        // A cancelled settings page with write settings still refused also ends the flow; the null
        // assert covers both refusals.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());

        // Without a phone there is no ringtone entry.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(titles(rowMenu(0)).contains(activity.getString(R.string.audio_context_menu_ringtone)));
    }
}
