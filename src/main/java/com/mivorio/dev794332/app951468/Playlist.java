/*
 * Holds an ordered track list with one current index, playback modes and descriptive fields, plus
 * two helpers that produce and store it. PlaylistExpander turns a screen's parallel string-arrays
 * into tracks, optionally fetching RSS feeds so that each enclosure becomes a track, and build()
 * copies the result into a new Playlist. PlaylistLoader writes a list as JSON into the app's
 * private files and parses it back. Both helpers keep a volatile state so another thread can
 * cancel between reads; a cancelled or failed run yields no list.
 */
package com.mivorio.dev794332.app951468;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index (−1 for none), the list's repeat and shuffle
 * modes and its metadata. Lists are made by {@link PlaylistExpander} and saved and loaded by
 * {@link PlaylistLoader}.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum ExpandMode {AUTOMATIC, MANUAL}

    public enum AdvanceType {MANUAL}

    public String id;
    public String folder;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Neither this nor currentIndex is written by PlaylistLoader, so a loaded list starts Stopped
     * with no current track.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String title, description, artist, artwork, link, album, genre;

    /**
     * Filled only by the nested expander and loader; other code reaches it through the index
     * methods.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /** True when an entry of the screen's arrays is a feed, which only the manager can expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            // If types is longer than files, at() gives null file values; if it is shorter, the
            // check ends early.
            if (AudioItem.TrackType.fromCode(types[i], at(files, i)) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to prepare; kept for the callers that run it before comparing lists. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** The same logical playlist: equal ids. */
    public boolean isSameAs(Playlist other) {
        // Lists with a null id never match, not even themselves.
        return other != null && id != null && id.equals(other.id);
    }

    /** {@code o} is this very list. */
    public boolean matches(Object o) {
        return o == this;
    }

    /** {@code other} holds the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Tracks are compared with AudioItem.isSameAs, not equals.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // indexOf finds the first element equal to the saved track; with no current track the
            // index stays -1.
            currentIndex = items.indexOf(current);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values clear the selection instead of clamping: 5 on a three-track list
        // gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int i) {
        // The i >= 0 test keeps -1 from matching when nothing is current.
        return i >= 0 && i == currentIndex;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /** Moves to the previous track, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // From index 0, or from -1 with nothing current, this wraps to the last track: three
            // tracks and index 0 give 2. An empty list leaves the index unchanged.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /** Moves to the next track, from the last back to the first. */
    public void next(AdvanceType type) {
        if (!items.isEmpty()) {
            // From -1 this selects track 0, and from the last track it wraps: index 2 of three
            // gives 0.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri finds nothing; otherwise the first track with an equal uri wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    private static String at(String[] values, int i) {
        // Lets the parallel arrays differ in length: a missing or short array yields null at that
        // position.
        return values != null && i < values.length ? values[i] : null;
    }

    private static String orElse(String value, String fallback) {
        // An empty string counts as missing, so a value that is already set always beats the
        // fallback.
        return value != null && value.length() > 0 ? value : fallback;
    }

    /**
     * Builds a playlist from a screen's four parallel string-arrays (files, titles, descriptions,
     * track type codes). {@link #expand} also replaces each feed entry by the episodes of its RSS
     * feed; it runs on a manager's worker thread and may be cancelled from another thread.
     */
    public static class PlaylistExpander {
        public String key;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title, description, artist, artwork, link, album, genre;

        /**
         * Namespace of the ITUNES podcast tags, matched against each tag's namespace to pick up
         * image and author.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These three fields are volatile because cancel() runs on a different thread from add()
         * and addFeed().
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile boolean cancelled;
        /**
         * Holds the feed connection while addFeed reads it, so cancel() can disconnect it and end
         * a blocked read.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves key null, so the built list has a null id and isSameAs never matches it.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /** Adds the tracks of the four arrays as they are; no network. */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            // With expansion off, feed entries become single tracks of type FEED.
            add(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
                    res.getStringArray(types), false);
            return this;
        }

        /** Adds the tracks of the arrays, fetching each feed entry's episodes. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            add(files, titles, descriptions, types, true);
            return this;
        }

        /** The finished list, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // An expander that never ran (PENDING) still builds, giving an empty list.
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.folder = key;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.description = description;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.link = link;
            playlist.album = album;
            playlist.genre = genre;
            // The tracks are copied into the new list, so later additions to the expander do not
            // reach this playlist.
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The list is shuffled while it has no current track, so only the order changes.
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isPending() {
            // A cancel overrides whatever state was reached.
            return state == PlaylistLoader.LoaderState.PENDING && !cancelled;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops the expansion; a feed being read is cut off. */
        public void cancel() {
            // The flag is set first, so the loops see it even when the disconnect makes the read
            // fail.
            cancelled = true;
            // Read once into a local, because addFeed's finally may null the field at any moment.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expandFeeds) {
            // A cancel before the start leaves the state PENDING, which isPending still reports as
            // false.
            if (isCancelled()) {
                return;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromCode(at(types, i), files[i]);
                if (expandFeeds && type == AudioItem.TrackType.FEED) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // One unreadable feed fails the whole expansion; the tracks already added
                        // stay, but build() returns null.
                        state = PlaylistLoader.LoaderState.FAILED;
                        return;
                    }
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            // Also reached when a cancel stops the loop; build() checks the flag before the state.
            state = PlaylistLoader.LoaderState.DONE;
        }

        /** Reads an RSS 2.0 feed: the channel fills empty metadata, each enclosure is a track. */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Published before the response is requested, so a cancel during connecting can
            // already disconnect it.
            connection = conn;
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(conn.getInputStream(), null);
                String feedTitle = null, feedAuthor = null;
                AudioItem item = null;
                boolean inImage = false;
                // Marks where this feed's tracks start, so the author and album loop below touches
                // only them.
                int first = items.size();
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG) {
                        // Items without an enclosure url are dropped, for example a text-only
                        // post.
                        if ("item".equals(name) && item != null && item.uri != null) {
                            items.add(item);
                        }
                        inImage = inImage && !"image".equals(name);
                        // Clearing at </item> makes the following channel tags count as channel
                        // data again.
                        item = "item".equals(name) ? null : item;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    } else if (item != null) {
                        if ("enclosure".equals(name)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            item.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            item.description = parser.nextText();
                        }
                    } else if (ITUNES.equals(parser.getNamespace())) {
                        if ("image".equals(name)) {
                            // orElse keeps artwork already given by the resources or by an earlier
                            // image tag, so the first image wins.
                            artwork = orElse(artwork, parser.getAttributeValue(null, "href"));
                        } else if ("author".equals(name)) {
                            // The last author tag wins; after parsing it goes to the list and to
                            // the new tracks.
                            feedAuthor = parser.nextText().trim();
                        }
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if (inImage) {
                        if ("url".equals(name)) {
                            artwork = orElse(artwork, parser.nextText().trim());
                        }
                    } else if ("title".equals(name)) {
                        // Unlike description and link, a later channel title overwrites an earlier
                        // one; it reaches the list only through orElse below.
                        feedTitle = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        description = orElse(description, parser.nextText().trim());
                    } else if ("link".equals(name)) {
                        link = orElse(link, parser.nextText().trim());
                    }
                }
                title = orElse(title, feedTitle);
                artist = orElse(artist, feedAuthor);
                for (int i = first; i < items.size(); i++) {
                    // Every track of this feed gets the feed's author and title, even when they
                    // are null.
                    items.get(i).artist = feedAuthor;
                    items.get(i).album = feedTitle;
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() no longer touches this
                // connection.
                connection = null;
                conn.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the save time, and loads it back.
     * A manager's main thread may write CANCELLED into {@link #state} while it works.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Volatile, so a CANCELLED written by another thread is seen by the read loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time in ms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String file) throws IOException {
            // A cancel before loading leaves the previous playlist in place and throws nothing.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                // A missing file throws FileNotFoundException, an IOException, so the catch below
                // marks FAILED and rethrows it.
                InputStream in = context.openFileInput(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancel during reading returns without parsing and keeps the CANCELLED state.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp throws JSONException, which is reported as an unreadable
                // playlist.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                // A cancel that arrives during parsing keeps CANCELLED, even though the playlist
                // was already replaced.
                if (!isCancelled()) {
                    state = LoaderState.DONE;
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist " + file, e);
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String file) throws IOException {
            // There is no cancel check: saving overwrites a CANCELLED state.
            state = LoaderState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist).put("timestamp", timestamp);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** The loaded list, or null before a successful load. */
        public Playlist readPlaylist(Context context) {
            // Returns the list given to the constructor, or the one from the last parse.
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * This order must match the values array in toJson and the v[] indexes in fromJson; adding
         * a field means changing all three.
         */
        private static final String[] FIELDS = {"id", "folder", "ownerClassName", "title", "description",
                "artist", "artwork", "link", "album", "genre"};

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            String[] values = {p.id, p.folder, p.ownerClassName, p.title, p.description, p.artist,
                    p.artwork, p.link, p.album, p.genre};
            for (int i = 0; i < FIELDS.length; i++) {
                // JSONObject.put with a null value removes the key, so unset fields are simply
                // absent and read back as null.
                json.put(FIELDS[i], values[i]);
            }
            json.put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                // The type is stored by its enum name, so renaming a TrackType constant makes
                // existing files unreadable.
                tracks.put(new JSONObject().put("uri", item.uri).put("type", item.type.name())
                        .put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return json.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            String[] v = new String[FIELDS.length];
            for (int i = 0; i < FIELDS.length; i++) {
                // optString with a null fallback returns null for absent keys.
                v[i] = json.optString(FIELDS[i], null);
            }
            p.id = v[0];
            p.folder = v[1];
            p.ownerClassName = v[2];
            p.title = v[3];
            p.description = v[4];
            p.artist = v[5];
            p.artwork = v[6];
            p.link = v[7];
            p.album = v[8];
            p.genre = v[9];
            // Mode names are required. A missing key throws JSONException and an unknown name
            // throws IllegalArgumentException; load turns both into IOException.
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                p.items.add(item);
            }
            return p;
        }
    }
}
