/*
 * Checks Playlist and its two helpers. PlaylistExpander turns parallel arrays of files, titles,
 * descriptions and types into tracks, fetching feeds when a type asks for one. PlaylistLoader
 * saves a list to a private file and reads it back along with the time it was saved. Feed tests
 * run a one-response local HTTP server made by serve, which the @After method stops, so each test
 * gets its own server. Navigation, shuffling, failure and cancellation are checked on lists built
 * from plain arrays with no network.
 */
package com.mivorio.dev794332.app951468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * One channel with a title, description, link, image and iTunes author, and three items. The
     * middle item has no enclosure, and the expected size of 3 (the intro track plus two episodes)
     * shows that such an item is dropped.
     */
    private static final String FEED = "<?xml version=\"1.0\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Cast</title><description>About it</description><link>http://cast.example/</link>"
            + "<image><url>http://cast.example/a.png</url><title>Logo</title></image>"
            + "<itunes:author>Ann</itunes:author>"
            + "<item><title>One</title><description>First</description><enclosure url=\"http://cast.example/1.mp3\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Two</title><enclosure url=\"http://cast.example/2.mp3\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Answers every path with the same status and body, so the "/feed.xml" in the returned URL is
     * never checked.
     */
    private String serve(final int status, final String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    private static Playlist.PlaylistExpander expander() {
        // The title is null, so a feed may supply the list's title, and ALL_TRACKS lets previous
        // and next wrap around the ends.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/playlist_1", null);
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander;
    }

    @Test
    public void buildsFromArraysWithoutNetwork() {
        // The type decides each track's kind: "asset" makes an asset, an empty type with an http
        // URL makes a download, and "stream" makes a remote live stream.
        Playlist playlist = expander().expand(new String[]{"a.mp3", "http://h/b.mp3", "http://h/live"},
                new String[]{"A", "B", "Live"}, new String[]{"", "", ""},
                new String[]{"asset", "", "stream"}).build();
        assertEquals("Audio1/playlist_1", playlist.id);
        assertEquals("Audio1/playlist_1", playlist.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).type.isLiveStream() && playlist.getItem(2).isRemote());
        // A new list has no current track (-1). Previous from there gives the last track, "Live",
        // and next from the last track wraps to index 0.
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals("Live", playlist.getCurrentItem().title);
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        // The screens' string-arrays: here four framework arrays, whose words are asset names.
        Playlist fromResources = new Playlist.PlaylistExpander(context).fromResources(context,
                android.R.array.emailAddressTypes, android.R.array.emailAddressTypes,
                android.R.array.emailAddressTypes, android.R.array.emailAddressTypes).build();
        assertEquals(context.getResources().getStringArray(android.R.array.emailAddressTypes).length, fromResources.size());
        assertTrue(fromResources.getItem(0).isAsset());
        // These arrays are reported as not expandable.
        assertFalse(Playlist.isExpandable(context, android.R.array.emailAddressTypes, android.R.array.emailAddressTypes));
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        // Forty tracks make it practically certain that a shuffle changes the order, so the
        // hasSameOrder check below does not fail by chance.
        String[] files = new String[40];
        for (int i = 0; i < files.length; i++) {
            files[i] = "t" + i + ".mp3";
        }
        // An empty types array leaves every track with the default type.
        Playlist playlist = expander().expand(files, files, files, new String[0]).build();
        Playlist copy = expander().expand(files, files, files, new String[0]).build();
        playlist.setCurrentIndex(7);
        playlist.shuffle();
        // Track 7 was current before the shuffle and must still be current after it, wherever it
        // has moved.
        assertEquals("t7.mp3", playlist.getCurrentItem().uri);
        assertFalse(playlist.hasSameOrder(copy));
        // After shuffling, isSameAs still holds against the unshuffled copy while matches does
        // not.
        assertTrue(playlist.isSameAs(copy) && !playlist.matches(copy));
    }

    @Test
    public void expandsAFeedIntoItsEpisodes() throws IOException {
        String url = serve(200, FEED);
        Playlist.PlaylistExpander expander = expander();
        Playlist playlist = expander.expand(new String[]{"intro.mp3", url}, new String[]{"Intro", "Feed"},
                new String[]{"", ""}, new String[]{"asset", "feed"}).build();
        // expand fetches the feed before build returns, so afterwards no fetch is running or
        // pending.
        assertFalse(expander.isRunning() || expander.isPending());
        assertEquals(3, playlist.size());
        AudioItem one = playlist.getItem(1);
        assertEquals("http://cast.example/1.mp3", one.uri);
        assertEquals("One", one.title);
        assertEquals("First", one.description);
        // Each episode takes its artist from itunes:author and its album from the channel title.
        assertEquals("Ann", one.artist);
        assertEquals("Cast", one.album);
        assertTrue(one.isDownloadable());
        assertEquals("Two", playlist.getItem(2).title);
        // With no title of its own, the list takes its title, description, artwork, artist and
        // link from the feed's channel.
        assertEquals("Cast", playlist.title);
        assertEquals("About it", playlist.description);
        assertEquals("http://cast.example/a.png", playlist.artwork);
        assertEquals("Ann", playlist.artist);
        assertEquals("http://cast.example/", playlist.link);
    }

    @Test
    public void failedOrCancelledExpansionBuildsNothing() throws IOException {
        String url = serve(404, "gone");
        Playlist.PlaylistExpander expander = expander();
        // A 404 feed makes build return null without marking the expander cancelled.
        assertNull(expander.expand(new String[]{url}, new String[]{"Feed"}, new String[]{""},
                new String[]{"feed"}).build());
        assertFalse(expander.isCancelled());

        Playlist.PlaylistExpander cancelled = expander();
        cancelled.cancel();
        // Cancelling before expand makes build return null even for a plain asset, and titles,
        // descriptions and types may then be null.
        assertNull(cancelled.expand(new String[]{"a.mp3"}, null, null, null).build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void savesAndLoadsWithTheSaveTime() throws IOException {
        Playlist playlist = expander().expand(new String[]{"a.mp3", "http://h/live"}, new String[]{"A", "Live"},
                new String[]{"Desc", ""}, new String[]{"asset", "stream"}).build();
        playlist.title = "List";
        playlist.playerState = AudioService.PlaybackState.Playing;
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.readPlaylist(context);
        // The managers refuse a list older than their maximum age, measured from this time.
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        assertEquals(playlist.id, loaded.id);
        assertEquals(playlist.folder, loaded.folder);
        assertEquals("List", loaded.title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The state was saved as Playing, but the loaded list comes back Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playerState);
        assertTrue(playlist.hasSameOrder(loaded));
        assertEquals("Desc", loaded.getItem(0).description);
        assertTrue(loaded.getItem(1).type.isLiveStream());
    }

    @Test
    public void missingOrBrokenFileFails() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // A missing file throws FileNotFoundException and leaves the loader marked as failed.
            loader.load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.isFailed());
        }
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Truncated JSON must throw a plain IOException, not FileNotFoundException, so a
            // broken file can be told apart from a missing one.
            out.write("{\"tracks\":".getBytes("UTF-8"));
        }
        try {
            new Playlist.PlaylistLoader().load(context, "broken.json");
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
            // reported as ERROR_LOADING by the managers
        }
    }
}
