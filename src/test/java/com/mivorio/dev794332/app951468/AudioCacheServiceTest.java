/*
 * Tests the audio cache service end to end under Robolectric. A loopback HTTP server serves a
 * fixed byte body, and one local receiver collects the cache result broadcasts. Each test starts a
 * job with onStartCommand. runStartedServices then takes every intent that a service starts on,
 * builds its target service, calls onHandleIntent directly and idles the main looper so broadcasts
 * arrive. Index files are written and read through AudioCacheMap in app private storage, so tests
 * can check what a download or save recorded. The shared received list is cleared after setup
 * downloads, so assertions see only the job under test.
 */
package com.mivorio.dev794332.app951468;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AudioCacheService jobs, each through the real services: every intent that a service starts
 * is handed on to a new instance of its service, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's actions, broadcasts and extras; full names are built by
     * appending a suffix to it.
     */
    private static final String P = "com.mivorio.dev794332.app951468.";
    /**
     * Body the server returns; it is never parsed as audio, only compared byte for byte with the
     * cached file.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3, but bytes all the same".getBytes();

    /**
     * Every cache result broadcast in arrival order; actions() turns it into short suffixes for
     * assertions.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String url;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTask work inline on the calling thread, so a task's result is ready when the
        // call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Passing AUDIO.length sends the body with a fixed content length rather than chunked.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // One filter covers all the cache result broadcasts; STATUS_CHANGE is left out and gets
        // its own receiver in the test that needs it.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches only if all its categories are in the filter, so DEFAULT is added for
        // broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service under test is only created here; each test then drives it through
        // onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Explicit intent to the cache service with the test URL as source; for example "DOWNLOAD"
     * gives action P + "AudioCache.action.DOWNLOAD".
     */
    private Intent cacheIntent(String action) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    /**
     * Runs each started service on its intent, and delivers the broadcasts, until none is left.
     */
    private void runStartedServices() throws Exception {
        // Idling first lets anything the last call posted run and start its services before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The class is found from the intent's component, so any started service class is
            // handled, not only the cache service.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            // Calling onHandleIntent by reflection runs the work synchronously on the test thread;
            // getDeclaredMethod finds it only if that class itself declares it.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            controller.destroy();
            // Idling after each job delivers its broadcasts and queues any service it started, so
            // the loop ends only when no started service is left.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs a complete download as setup, then clears received so later assertions see only the
     * test's own job.
     */
    private void download() throws Exception {
        service.onStartCommand(cacheIntent("DOWNLOAD"), 0, 1);
        runStartedServices();
        received.clear();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the suffix after the broadcast prefix; for example P +
            // "AudioCache.broadcast.SAVED" gives "SAVED".
            actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
        return actions;
    }

    /**
     * Writes an index holding one key in state DOWNLOADED, for a load test to find in app private
     * storage.
     */
    private void writeIndex(String file, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
        // Mode 0 is private mode, which replaces any existing file of that name.
        try (FileOutputStream out = app.openFileOutput(file, 0)) {
            map.write(out);
        }
    }

    private AudioCacheMap readIndex(String file) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput(file)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void downloadFetchesIntoCacheAndAutoplays() throws Exception {
        // The autoplay pending intent is a broadcast, so its firing shows as the last broadcast
        // sent through the app.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(cacheIntent("DOWNLOAD").putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.status_downloading), ongoing.extras.getString(Notification.EXTRA_TITLE));
        // Before the started services run, the entry is only queued and the downloading
        // notification is in the foreground.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).state);

        runStartedServices();

        String path = service.getPath(url);
        // The cached path must equal the cache path built from the file name the service derives
        // for the URL.
        assertEquals(service.getCachePath(service.getFileName(url)), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.getItem(url).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
        // DOWNLOADED is the second broadcast and carries the cached path.
        assertEquals(path, received.get(1).getStringExtra(P + "extra.TO_PATH"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("test.PLAY", sent.get(sent.size() - 1).getAction());
        // The foreground notification is removed once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfCachedFileAnswersAlreadyInCache() throws Exception {
        download();

        // A second download of the same URL only idles the looper; the null check below shows no
        // download service was started for it.
        service.onStartCommand(cacheIntent("DOWNLOAD"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("ALREADY_IN_CACHE"), actions());
        assertEquals(service.getPath(url), received.get(0).getStringExtra(P + "extra.TO_PATH"));
        // After answering from the cache the entry returns to READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertNull(shadowOf(app).getNextStartedService());
        // No "Downloading" notification is left behind
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        download();
        String path = service.getPath(url);

        service.onStartCommand(cacheIntent("DELETE"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertEquals(Collections.singletonList("DELETED"), actions());
        assertEquals(path, received.get(0).getStringExtra(P + "extra.TO_PATH"));
        // The entry stays but is no longer marked downloaded.
        assertFalse(service.getItem(url).downloaded);
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void deleteOfMissingFileResetsEntryAndUndeletableFileIsAnError() throws Exception {
        download();
        File file = new File(service.getPath(url));
        // Removes the file behind the service's back, so DELETE finds nothing on disk.
        assertTrue(file.delete());

        service.onStartCommand(cacheIntent("DELETE"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // A missing file sends no broadcast, yet the entry is still reset to not downloaded and
        // READY.
        assertTrue(actions().isEmpty());
        assertFalse(service.getItem(url).downloaded);
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);

        // A non-empty directory in the file's place cannot be deleted
        assertTrue(new File(file, "inside").mkdirs());
        // Marks the entry downloaded again so the next DELETE tries to remove the path.
        service.setDownloaded(url, true);
        service.onStartCommand(cacheIntent("DELETE"), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("ERROR"), actions());
        // The error message names the path that could not be deleted, and the entry stays marked
        // downloaded.
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                received.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.getItem(url).downloaded);
    }

    @Test
    public void entryChangesAreBroadcastAndSavedWhenTheLastDownloadEnds() throws Exception {
        service.setCurrentFile("status_cache.dat");
        // Runs the work that switching the index file starts before any status change is counted.
        runStartedServices();
        List<String> changes = new ArrayList<>();
        BroadcastReceiver statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each change is recorded as "<url> <status>", for example url + " QUEUED".
                changes.add(intent.getStringExtra(P + "extra.FILE") + " " + intent.getStringExtra(P + "extra.STATUS"));
            }
        };
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(statusReceiver, filter);

        download();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(statusReceiver);

        // Only the presence of the earlier states is checked, not their order or repeats; the last
        // change must be DOWNLOADED.
        assertTrue(changes.containsAll(Arrays.asList(url + " QUEUED", url + " DOWNLOADING")));
        assertEquals(url + " DOWNLOADED", changes.get(changes.size() - 1));
        // The current index file holds the entry after the last download ends, with no explicit
        // save.
        CacheItem saved = readIndex("status_cache.dat").getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.state);
        assertTrue(saved.downloaded);
    }

    @Test
    public void saveWritesIndexFile() throws Exception {
        download();

        service.onStartCommand(cacheIntent("SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved_cache.dat"), 0, 2);
        runStartedServices();

        assertEquals(Collections.singletonList("SAVED"), actions());
        assertEquals("saved_cache.dat", received.get(0).getStringExtra(P + "extra.FILENAME"));
        CacheItem saved = readIndex("saved_cache.dat").getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.state);
        assertTrue(saved.downloaded);
        // The saved entry keeps the file name the service derives from the URL.
        assertEquals(service.getFileName(url), saved.fileName);
    }

    @Test
    public void loadOfCurrentFileMergesInMemoryEntries() throws Exception {
        service.setCurrentFile("load_cache.dat");
        runStartedServices();
        // Loading a current file that does not exist yet gives a single ERROR.
        assertEquals(Collections.singletonList("ERROR"), actions());

        writeIndex("load_cache.dat", "stored");
        // An entry held only in memory must survive the load.
        service.setState("in-memory", CacheItem.CacheState.QUEUED);
        received.clear();
        service.onStartCommand(cacheIntent("LOAD_CACHE"), 0, 2);
        runStartedServices();

        assertEquals(Collections.singletonList("LOADED"), actions());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("stored").state);
        // Both entries remain after the load: the stored one is added and the in-memory one keeps
        // its state.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("in-memory").state);
    }

    @Test
    public void legacyIndexIsMergedAndDeletedOnce() throws Exception {
        service.setCurrentFile("current_cache.dat");
        runStartedServices();
        writeIndex("audio_cache.dat", "legacy");
        service.setState("current", CacheItem.CacheState.QUEUED);

        service.loadAndMerge("audio_cache.dat");
        runStartedServices();

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("legacy").state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("current").state);
        // The older file is deleted after its merge, so the second call below starts no service.
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
        service.loadAndMerge("audio_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterFileSwitchIsRecordedByUpdater() throws Exception {
        service.setCurrentFile("first_cache.dat");
        runStartedServices();
        service.onStartCommand(cacheIntent("DOWNLOAD"), 0, 2);
        // The index file is switched while the download is still queued.
        service.setCurrentFile("second_cache.dat");
        received.clear();

        runStartedServices();

        // The result goes to the file that was current when the download was started, not to the
        // new one.
        CacheItem recorded = readIndex("first_cache.dat").getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.state);
        assertTrue(recorded.downloaded);
        assertTrue(new File(service.getCachePath(recorded.fileName)).exists());
        assertTrue(actions().contains("DOWNLOADED"));
        // After the switch the in-memory map no longer holds the URL.
        assertFalse(service.containsItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
