/*
 * Keeps JVM-wide test fixtures in static fields: one bound AudioService and SoundboardService, a
 * local HTTP server, and a replacement default ProxySelector. The proxy setting is global, so
 * serve must come before the app's first request and stopServing must follow every test.
 * bindAudioService must run before an activity binds. runStartedServices is called after each step
 * to do Android's job of starting services.
 */
package com.mivorio.dev794332.app951468;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for StartScreen and the tests what Android does for the app and Robolectric leaves out:
 * binds the screens to one running AudioService (the soundboard to its SoundboardService), and
 * runs the services that the app starts. For tests it also stands in for the network that the
 * app's fixed URLs name.
 */
final class Host {

    /**
     * Captured at class load, so stopServing can restore it after serve has replaced it.
     */
    private static final ProxySelector DIRECT = ProxySelector.getDefault();
    private static HttpServer server;
    static AudioService audioService;
    static SoundboardService soundboardService;

    /**
     * Answers every HTTP request of the app, whatever host its URL names, with pages.apply(path)
     * (null: 404): a local server that the JVM's proxy setting points all URLs at.
     */
    static void serve(Function<String, String> pages) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = pages.apply(exchange.getRequestURI().getPath());
            // A null page sends 404 with length -1, which HttpServer sends as a response with no
            // body.
            byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        final InetSocketAddress address = server.getAddress();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Sends every URI, whatever its host or port, to the local server as an HTTP
                // proxy. The handler reads only the path of the absolute request URI.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress socket, IOException e) {
            }
        });
    }

    /** The track-info dialog's title and its shown sections, "|"-joined. */
    static String trackInfoTexts(Dialog dialog) {
        // Starts with the title and appends each visible section after a '|'. With only the
        // description shown this gives "First chime|One second at 523 Hz".
        StringBuilder shown = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                shown.append('|').append(view.getText());
            }
        }
        return shown.toString();
    }

    static void stopServing() {
        // Restored even when no server was started.
        ProxySelector.setDefault(DIRECT);
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static void bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        if (audioService != null) {
            // The last test's services would still hear the managers' hand-overs.
            audioService.onDestroy();
            soundboardService.onDestroy();
        }
        audioService = Robolectric.setupService(AudioService.class);
        // Registered without an intent, so any bind made for the AudioService component receives
        // this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
        soundboardService = Robolectric.setupService(SoundboardService.class);
        // Only the soundboard's own bind intent reaches it: the call without an intent is the default for all others.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev794332.app951468.soundboard.action.START", null, app, SoundboardService.class),
                new ComponentName(app, SoundboardService.class), soundboardService.onBind(new Intent()));
    }

    /** Hands each started intent to its service (AudioService: the bound one) until none is left. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // startId counts up from 1 on each call. Idling before every poll lets starts posted by
        // the previous handling be seen, and the loop ends once none are left.
        for (int startId = 1; ; startId++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == SoundboardService.class) {
                soundboardService.onStartCommand(intent, 0, startId);
            } else if (AudioService.class.isAssignableFrom(type)) {
                audioService.onStartCommand(intent, 0, startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // Runs a fresh IntentService instance synchronously through create, handle and
                // destroy.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            }
        }
    }
}
