/*
 * Tests the FileDownloader service against a local HttpServer on a free port. The server serves a
 * complete 2.5 MiB body, a 5 MiB body that stalls halfway on a latch, and an HTML page. Broadcasts
 * arrive through LocalBroadcastManager into a list, and actions() delivers them by idling the main
 * looper, then checks that each echoes the request's "caller" extra. Tests call onHandleIntent
 * directly for one transfer, or onStartCommand to go through the service's own queue. A cancel
 * must go through onStartCommand to reach a transfer that is already running.
 */
package com.mivorio.dev794332.app951468;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix shared by the service's actions, broadcast actions and extra keys.
     */
    private static final String P = "com.mivorio.dev794332.app951468.";
    private static final int MIB = 1024 * 1024;

    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * halfSent opens once the slow handler has flushed its first half. resume releases that
     * handler, either from the test or from tearDown.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    private Application app;
    private ServiceController<FileDownloader> controller;
    private FileDownloader downloader;
    private File dir;

    private static byte[] bytes(int length) {
        // Deterministic content for byte-exact comparison: bytes(3) is {0, 1, 2}, and index 251
        // wraps back to 0.
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i % 251);
        }
        return data;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // 5 * MIB / 2 = 2621440 bytes.
            byte[] body = bytes(5 * MIB / 2);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Sends half of its 5 MiB, then waits for the test
        server.createContext("/slow.mp3", exchange -> {
            byte[] half = bytes(5 * MIB / 2);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Content-Length promises 5242880 bytes, so the client sees the transfer as incomplete
            // until the second half arrives.
            exchange.sendResponseHeaders(200, 2 * half.length);
            OutputStream body = exchange.getResponseBody();
            body.write(half);
            body.flush();
            halfSent.countDown();
            try {
                // Blocks the handler thread until released. The second write throws once the
                // client has closed the connection.
                resume.await();
                body.write(half);
            } catch (Exception e) {
                // The client has gone
            }
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // Served with status 200, so any refusal must come from the text/html content type.
            byte[] body = "<html>Not found</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Receives all five broadcast kinds into received, in the order they arrive.
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(FileDownloader.class).create();
        downloader = controller.get();
        dir = app.getDir("downloads", 0);
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a stalled handler finish before the server stops.
        resume.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String path) {
        // text/html is listed as unacceptable. "caller" is an extra the service does not read,
        // which the broadcasts must carry back.
        return new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url(path))
                .putExtra(P + "extra.TO_PATH", dir.getPath())
                .putExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")))
                .putExtra("caller", "kept");
    }

    private List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            assertEquals("kept", intent.getStringExtra("caller"));
            // Strips the prefix, leaving e.g. "PROGRESS".
            actions.add(intent.getAction().substring((P + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    @Test
    public void downloadReportsProgressAndEchoesRequest() throws Exception {
        // Runs synchronously on the test thread, so every broadcast has been posted when it
        // returns.
        downloader.onHandleIntent(request("/song.mp3"));

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        // One progress report, within 16384 bytes of 2 MiB of the 2.5 MiB total.
        assertEquals(2 * MIB, received.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0), 16384);
        assertEquals(5 * MIB / 2, received.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        File file = new File(dir, "song.mp3");
        assertEquals(file.getPath(), received.get(2).getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(bytes(5 * MIB / 2), Files.readAllBytes(file.toPath()));
        // The finished file replaces its .part, leaving none behind.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void cancelStopsRunningTransfer() throws Exception {
        // Runs on a worker because onHandleIntent blocks until the slow body ends.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request("/slow.mp3")));
        worker.start();
        halfSent.await();
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url("/slow.mp3"))
                .putExtra("caller", "kept");
        // Delivered while the transfer is running, as Android would deliver a second start.
        downloader.onStartCommand(cancel, 0, 2);
        resume.countDown();
        worker.join(10000);
        // The cancel also reaches the queue, as every start does
        downloader.onHandleIntent(cancel);

        List<String> actions = actions();
        assertTrue(actions.toString(), actions.contains("CANCELLED"));
        assertFalse(actions.toString(), actions.contains("DOWNLOADED") || actions.contains("ERROR"));
        // A cancelled transfer leaves neither the final file nor its .part.
        assertFalse(new File(dir, "slow.mp3").exists());
        assertFalse(new File(dir, "slow.mp3.part").exists());
    }

    @Test
    public void cancelOfRunningDownloadKeepsQueuedOnes() throws Exception {
        // Both starts go through the service's queue, so they run one after another on its worker.
        downloader.onStartCommand(request("/slow.mp3"), 0, 1);
        downloader.onStartCommand(request("/song.mp3"), 0, 2);
        // After the first progress report the transfer waits for the rest of the file
        for (int i = 0; i < 1000 && !actions().contains("PROGRESS"); i++) {
            Thread.sleep(10);
        }
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url("/slow.mp3"))
                .putExtra("caller", "kept");
        downloader.onStartCommand(cancel, 0, 3);
        // Android would destroy a service that stopped itself, and the song with it
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        resume.countDown();
        for (int i = 0; i < 1000 && !actions().contains("DOWNLOADED"); i++) {
            Thread.sleep(10);
        }

        List<String> actions = actions();
        assertTrue(actions.toString(), actions.contains("CANCELLED"));
        // The final broadcast is the song's DOWNLOADED, so the queued download survived the
        // cancel.
        assertEquals(actions.toString(), "DOWNLOADED", actions.get(actions.size() - 1));
        assertEquals(url("/song.mp3"), received.get(actions.size() - 1).getStringExtra(P + "extra.FROM_URI"));
        assertTrue(new File(dir, "song.mp3").exists());
    }

    @Test
    public void cancelWithNoExtrasIsReported() {
        // A cancel with no FROM_URI still broadcasts a single CANCELLED.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(P + "FileDownloader.broadcast.CANCELLED", received.get(0).getAction());
    }

    @Test
    public void htmlAnswerAndHttpErrorAreRefused() throws Exception {
        downloader.onHandleIntent(request("/page.mp3"));
        // No context serves /missing.mp3, so HttpServer answers 404.
        downloader.onHandleIntent(request("/missing.mp3"));

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        String html = received.get(1).getStringExtra(P + "extra.ERROR_MESSAGE");
        assertTrue(html, html.contains("text/html"));
        String http = received.get(3).getStringExtra(P + "extra.ERROR_MESSAGE");
        assertTrue(http, http.contains("404"));
        // Neither refusal leaves a file or a .part in the directory.
        assertEquals(0, dir.list().length);
    }
}
