/*
 * Drives the pieces the player screens share, each against real collaborators: the toolbar's About
 * item, HtmlFetchTask against a local HTTP server, SetRingtoneService through its local
 * broadcasts, and ColumnGridLayoutManager inside a real layout. Work that finishes on other
 * threads reports into the shared events list, and waitForEvents pumps the main looper until
 * enough entries arrive. Tests therefore assert on the order in which the callbacks and the server
 * recorded their entries.
 */
package com.mivorio.dev794332.app951468;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screens' shared parts where their rules go beyond what Audio510537Test runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerPartsTest {

    /**
     * Synchronized because the HTTP server's handler thread and the task's callbacks add to it
     * while the test thread reads its size.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Polls at most 500 times with a 10 ms sleep, about five seconds, and idles the main looper on
     * each pass so callbacks posted there run. It returns quietly on timeout, and the assertion
     * that follows then shows what arrived.
     */
    private void waitForEvents(int count) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void theAboutItemOpensTheAboutScreen() throws Exception {
        // The audio service is bound before the activity is built.
        Host.bindAudioService();
        Audio510537 activity = Robolectric.buildActivity(Audio510537.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.about));
        shadowOf(activity).clickMenuItem(R.id.about);
        // The About screen is started through an intent, so its class name is read from the next
        // started intent rather than from a running activity.
        assertEquals(MivorioAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No parent screen exists, so no Up.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void theStatusFetchAsksForTheStatusPageAndRejectsOtherPages() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records the requested path and whether the User-Agent starts with "Mozilla/". A
            // request with no User-Agent header makes getFirst return null, and this line then
            // throws inside the handler.
            events.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla/"));
            // Every path gets a 200 answer with HTML that is not a status page, which drives the
            // task into its rejection path.
            byte[] body = "<html><body>Not a status page</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The ";stream.mp3" suffix makes this look like a stream URL; the expected log shows the
        // task asking for /7.html on the same host instead of the stream path.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            new HtmlFetchTask(new HtmlFetchTask.MediaCallback() {
                @Override
                public void onResult(ShoutcastInfo info) {
                    events.add("result " + info);
                }

                @Override
                public void onError(String url, int code) {
                    events.add("error " + url + " " + code);
                }
            }).execute(stream);
            // Three entries are expected: the server's record of the request, the error and the
            // result.
            waitForEvents(3);
        } finally {
            server.stop(0);
        }
        // The order is the request first, then onError with the original stream URL and code -3,
        // then onResult with null. This means a rejected page is reported both as an error and as
        // an empty result.
        assertEquals("[/7.html true, error " + stream + " -3, result null]", events.toString());
    }

    @Test
    public void aTrackThatCannotBeCopiedIsAnError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev794332.app951468.SetRingtoneService.ERROR");
        // A local broadcast matches only if the filter holds every category the intent carries, so
        // the default category is added here in case the service's broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the part after the last dot, so ".SetRingtoneService.ERROR" becomes
                // "ERROR".
                events.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        // The asset "missing.wav" is not in the playlist folder, so the service cannot copy it
        // into a ringtone.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_ITEM", new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET))
                .putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.AUDIO_FOLDER", "Audio510537/playlist_1")
                .putExtra("com.mivorio.dev794332.app951468.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // handleIntent runs the service's work on the test thread, so the broadcast is already
        // queued when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        waitForEvents(1);
        assertEquals("[ERROR]", events.toString());
        // A failed copy must not change the default notification ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void theGridKeepsItsColumnCountAcrossReattaching() {
        android.app.Activity activity = Robolectric.setupActivity(android.app.Activity.class);
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        FrameLayout frame = new FrameLayout(activity);
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager columns = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(columns);
        // The grid is given one and a half screen widths, wider than the screen itself, and at
        // that width the manager is expected to settle on three columns rather than the two it was
        // built with.
        frame.addView(grid, new FrameLayout.LayoutParams(screenWidth * 3 / 2, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, columns.getSpanCount());

        // Detaching and reattaching at the same width must keep three columns, not fall back to
        // the two given to the constructor.
        frame.removeView(grid);
        frame.addView(grid, new FrameLayout.LayoutParams(screenWidth * 3 / 2, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, columns.getSpanCount());
    }
}
