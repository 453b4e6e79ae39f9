/*
 * Sends each of the eight playlist managers the intents the screens send, and reads the answers
 * back from the managers' local broadcasts. Each manager runs the same round trip: expand a list
 * from string-array resources and save it, load the saved file, then save a copy. The error paths
 * the managers share are run once, against one manager. start registers the receiver and sets the
 * action prefix, and action, expand and replies all build on that prefix, so start must come first
 * in every test. handle calls onHandleIntent directly on the test thread and then idles the main
 * looper, so the broadcasts are in received when the next assertion reads them.
 */
package com.mivorio.dev794332.app951468;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The eight playlist managers, sent the intents the screens send: one LOAD–EXPAND–SAVE round trip
 * each, then the error paths they share (missing file, stale file, cancelled expansion) once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Every manager reads its extras under this one prefix; only the action names carry the
     * manager's own prefix.
     */
    private static final String EXTRA = "com.mivorio.dev794332.app951468.PlaylistManager.extra.";
    /**
     * Used as both the playlist id and the folder of the template list, and expected back in the
     * EXPANDED and LOADED replies.
     */
    private static final String KEY = "Audio510537/playlist_1";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every broadcast the managers send; replies() turns them into strings and then
     * empties the list.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private String prefix;

    @Test
    public void audio510528() throws Exception {
        roundTrip(Audio510528_PlaylistManager.class, Audio510528_PlaylistManager.getActionPrefix(),
                Audio510528_PlaylistManager::setCurrentPlaylist, Audio510528_PlaylistManager::getCurrentPlaylist,
                Audio510528_PlaylistManager::readStatus);
    }

    @Test
    public void audio510537() throws Exception {
        roundTrip(Audio510537_PlaylistManager.class, Audio510537_PlaylistManager.getActionPrefix(),
                Audio510537_PlaylistManager::setCurrentPlaylist, Audio510537_PlaylistManager::getCurrentPlaylist,
                Audio510537_PlaylistManager::readStatus);
    }

    @Test
    public void audio510705() throws Exception {
        // Some managers name their accessors setLoadedPlaylist/getLoadedPlaylist/getStatus instead
        // of setCurrentPlaylist/getCurrentPlaylist/readStatus; the method references let one
        // roundTrip serve both kinds.
        roundTrip(Audio510705_PlaylistManager.class, Audio510705_PlaylistManager.getActionPrefix(),
                Audio510705_PlaylistManager::setLoadedPlaylist, Audio510705_PlaylistManager::getLoadedPlaylist,
                Audio510705_PlaylistManager::getStatus);
    }

    @Test
    public void audio510720() throws Exception {
        roundTrip(Audio510720_PlaylistManager.class, Audio510720_PlaylistManager.getActionPrefix(),
                Audio510720_PlaylistManager::setCurrentPlaylist, Audio510720_PlaylistManager::getCurrentPlaylist,
                Audio510720_PlaylistManager::getStatus);
    }

    @Test
    public void audio510724() throws Exception {
        roundTrip(Audio510724_PlaylistManager.class, Audio510724_PlaylistManager.getActionPrefix(),
                Audio510724_PlaylistManager::setCurrentPlaylist, Audio510724_PlaylistManager::getCurrentPlaylist,
                Audio510724_PlaylistManager::readStatus);
    }

    @Test
    public void audio612378() throws Exception {
        roundTrip(Audio612378_PlaylistManager.class, Audio612378_PlaylistManager.getActionPrefix(),
                Audio612378_PlaylistManager::setCurrentPlaylist, Audio612378_PlaylistManager::getCurrentPlaylist,
                Audio612378_PlaylistManager::readStatus);
    }

    @Test
    public void audio612655() throws Exception {
        roundTrip(Audio612655_PlaylistManager.class, Audio612655_PlaylistManager.getActionPrefix(),
                Audio612655_PlaylistManager::setCurrentPlaylist, Audio612655_PlaylistManager::getCurrentPlaylist,
                Audio612655_PlaylistManager::getStatus);
    }

    @Test
    public void audioplayer() throws Exception {
        roundTrip(Audioplayer_1589322263_336d90f164_PlaylistManager.class,
                Audioplayer_1589322263_336d90f164_PlaylistManager.getActionPrefix(),
                Audioplayer_1589322263_336d90f164_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1589322263_336d90f164_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1589322263_336d90f164_PlaylistManager::getStatus);
    }

    /**
     * EXPAND with save, as a screen's refresh sends it, which hands the added tracks to a running
     * service holding the list (it has no load intent to reload the file with); LOAD of the saved
     * file; SAVE of the result.
     */
    private void roundTrip(Class<? extends IntentService> type, String actionPrefix, Consumer<Playlist> setList,
                           Supplier<Playlist> list, Function<ContextWrapper, PlaylistStatus> status) throws Exception {
        IntentService service = start(type, actionPrefix);
        // The manager gets a current list with id KEY before EXPAND, because the expanded tracks
        // are added to that list.
        setList.accept(template());
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // A second template goes to a running AudioService; after EXPAND it must hold every track
        // as well, although it never loads the file.
        audio.get().setPlaylist(template());
        // The track files array gives the expected size, for example a list of N files should
        // yield N tracks after expanding.
        String[] files = app.getResources().getStringArray(R.array.Audio612378_track_files);

        handle(service, expand("list.json"));
        // The expanded reply carries the playlist id, and the saved reply carries the file name.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED " + KEY, "PLAYLIST_SAVED list.json"), replies());
        assertEquals(files.length, list.get().size());
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        assertEquals(files.length, audio.get().getPlaylist().size());
        audio.destroy();

        // The manager's list is cleared, so a correct LOAD reply can only come from reading
        // list.json.
        setList.accept(null);
        handle(service, action("LOAD", "list.json"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED " + KEY), replies());
        Playlist loaded = list.get();
        // The last track's uri, and the list's title and artwork, must survive the save and load.
        assertEquals(files[files.length - 1], loaded.getUri(files.length - 1));
        assertEquals("Stand-in tracks", loaded.title);
        assertEquals("http://localhost:8001/cover.png", loaded.artwork);
        // A list just loaded counts as FRESH; the SAVED status from the earlier step does not
        // remain.
        assertEquals(PlaylistStatus.FRESH, status.apply(app));

        handle(service, action("SAVE", "copy.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED copy.json"), replies());
        assertTrue(app.getFileStreamPath("copy.json").exists());
    }

    @Test
    public void loadOfMissingFileAnswersNotFound() throws Exception {
        IntentService service = start(Audio510537_PlaylistManager.class, Audio510537_PlaylistManager.getActionPrefix());
        handle(service, action("LOAD", "missing.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), replies());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio510537_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOlderThanMaxAgeAnswersStale() throws Exception {
        IntentService service = start(Audio510537_PlaylistManager.class, Audio510537_PlaylistManager.getActionPrefix());
        // The file is written directly, and the 20 ms sleep makes it at least 20 ms old, which is
        // past the 10 ms limit below, so LOAD must answer STALE.
        new Playlist.PlaylistLoader(template()).save(app, "old.json");
        Thread.sleep(20);
        Audio510537_PlaylistManager.setCurrentPlaylist(null);
        handle(service, action("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), replies());
        // A stale file is not loaded into the manager.
        assertNull(Audio510537_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsExpansion() throws Exception {
        IntentService service = start(Audio510537_PlaylistManager.class, Audio510537_PlaylistManager.getActionPrefix());
        Playlist template = template();
        Audio510537_PlaylistManager.setCurrentPlaylist(template);
        // CANCEL goes through onStartCommand, as a real start would, before the EXPAND below is
        // handled; the expansion must then stop.
        service.onStartCommand(action("CANCEL", null), 0, 1);
        handle(service, expand("cancelled.json"));
        List<String> replies = replies();
        // The cancel is reported as the first reply, and no EXPANDED reply follows it.
        assertEquals("ERROR CANCELLED_EXPANDING", replies.get(0));
        assertFalse(replies.contains("PLAYLIST_EXPANDED " + KEY));
        // The manager keeps the very same list object, and nothing is saved to the file.
        assertSame(template, Audio510537_PlaylistManager.getCurrentPlaylist());
        assertFalse(app.getFileStreamPath("cancelled.json").exists());
    }

    private static Playlist template() {
        // Built without expanding any arrays, so the list has its id, folder and title but no
        // tracks.
        Playlist playlist = new Playlist.PlaylistExpander(KEY, "Stand-in tracks").build();
        playlist.artwork = "http://localhost:8001/cover.png";
        return playlist;
    }

    /** Creates the service and listens to its local broadcasts. */
    private IntentService start(Class<? extends IntentService> type, String actionPrefix) {
        prefix = actionPrefix;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Each broadcast action is the manager's prefix, then "broadcast.", then the name,
            // which replies() strips off again.
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is created but not started, so the only intents it sees are the ones handle
        // and onStartCommand pass in.
        return Robolectric.buildService(type).create().get();
    }

    private Intent action(String name, String file) {
        // The file name may be null, as for CANCEL, where it is left unread.
        return new Intent(prefix + "action." + name).putExtra(EXTRA + "FILENAME", file);
    }

    private Intent expand(String file) {
        // EXPAND names four string arrays of equal meaning to a screen's: files, titles,
        // descriptions and track types, and asks for a save when it finishes.
        return action("EXPAND", file)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio612378_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio612378_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio612378_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio612378_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs one intent on the calling thread, as the worker would, and delivers the broadcasts. */
    private static void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected, so reflection is used to run it on the test thread instead
        // of the IntentService worker thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Local broadcasts are delivered through the main looper, so idling it moves them into
        // received before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts since the last call, each as "NAME status-or-id-or-file". */
    private List<String> replies() {
        List<String> replies = new ArrayList<String>();
        for (Intent intent : received) {
            // The detail is taken as STATUS first, then PLAYLIST_ID, then FILENAME. For example, a
            // SAVED broadcast carrying only a file name reads "PLAYLIST_SAVED list.json", and one
            // carrying none of the three reads "NAME null".
            String detail = intent.getStringExtra(EXTRA + "STATUS");
            detail = detail != null ? detail : intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            detail = detail != null ? detail : intent.getStringExtra(EXTRA + "FILENAME");
            replies.add(intent.getAction().substring((prefix + "broadcast.").length()) + " " + detail);
        }
        // Cleared so that each call returns only the broadcasts since the previous call.
        received.clear();
        return replies;
    }
}
