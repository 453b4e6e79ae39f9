/*
 * Maps each track's cache key to its CacheItem in an access-ordered LinkedHashMap, evicting the
 * least recently touched entry once the size passes maxEntries. All setters go through update,
 * which creates the entry on first use and notifies statusListener only on a real change. Eviction
 * starts an asynchronous deletion of the entry's file and reports it through deleteListener. write
 * and read turn the index into versioned JSON and back, and merge copies another map's entries so
 * that the two maps never share CacheItem objects.
 */
package com.mivorio.dev794332.app951468;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: cache key (the track URI) to CacheItem, least recently used first, at most
 * maxEntries long. Several threads use it, so every method locks the map; listeners are called
 * outside the lock. An evicted entry with a kept file has that file deleted.
 */
public class AudioCacheMap {
    /**
     * Told when an evicted entry's file deletion finishes; path is the full path under
     * getDirectory and success is the deleter's result.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    // Shared placeholder; never written
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * volatile so a listener set on one thread is seen by update and by the deleter callback on
     * others; each use reads it once into a local.
     */
    public volatile DeleteListener deleteListener;
    public volatile CacheStatusListener statusListener;

    /**
     * Access order (third constructor argument true) means get and put move a key to the end.
     * Example with maxEntries 2 and keys a, b: reading a and then adding c evicts b. containsKey
     * does not count as access.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every insertion; with maxEntries 0 the entry just added is evicted at
                // once, so such a map stays empty.
                if (size() <= maxEntries) {
                    return false;
                }
                // The deletion is started before the entry leaves the map, inside whatever
                // synchronized put caused the eviction.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        // Only entries marked downloaded with a known file name have a file to remove; other
        // evicted entries are simply dropped.
        if (item.downloaded && item.fileName.length() > 0) {
            final String path = getDirectory() + "/" + item.fileName;
            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    // Read once so that a listener cleared between the check and the call is never
                    // called as null.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys give CacheItem.empty() rather than null, so callers need no null check.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The full path of the key's file, or "" while the key has no file name.
     */
    public String getPath(String key) {
        String fileName = getFileName(key);
        // Example: file name abc.mp3 gives the cache directory followed by /abc.mp3.
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    public String getDirectory() {
        // Prefers the app's external files directory; getExternalFilesDir returns null when that
        // storage is unavailable, and internal storage is used instead. The directory is not
        // created here.
        Context context = MivorioApplication.getAppContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getAbsolutePath();
    }

    public void setState(String key, CacheItem.CacheState state) {
        update(key, null, null, null, state);
    }

    public void setDownloaded(String key, boolean downloaded) {
        update(key, downloaded, null, null, null);
    }

    public void setFileName(String key, String fileName) {
        update(key, null, fileName, null, null);
    }

    public void setProgress(String key, int progress) {
        update(key, null, null, progress, null);
    }

    public void setProgressState(String key, int progress, CacheItem.CacheState state) {
        update(key, null, null, progress, state);
    }

    /**
     * Sets the given (non-null) values, creating the entry, and reports a real change.
     */
    private void update(String key, Boolean downloaded, String fileName, Integer progress, CacheItem.CacheState state) {
        boolean changed;
        CacheItem.CacheState newState;
        synchronized (this) {
            CacheItem item = items.get(key);
            // A newly created entry counts as a change even when no given value differs, so
            // listeners hear of new keys.
            changed = item == null;
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            if (downloaded != null && item.downloaded != downloaded) {
                item.downloaded = downloaded;
                changed = true;
            }
            if (fileName != null && !fileName.equals(item.fileName)) {
                item.fileName = fileName;
                changed = true;
            }
            if (progress != null && item.progress != progress) {
                item.progress = progress;
                changed = true;
            }
            if (state != null && item.state != state) {
                item.state = state;
                changed = true;
            }
            // The state is captured under the lock, so the listener gets the value this call left
            // even if another thread changes it before the call.
            newState = item.state;
        }
        CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, newState);
        }
    }

    /**
     * SHA-1 of the URI in hex, plus the extension of its last path segment.
     */
    public String createFileName(String uri) {
        // Example: a URI whose last segment is song.mp3 gives 40 hex digits followed by .mp3; a
        // last segment with no dot adds no extension.
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(UTF_8))) {
                // Each digest byte becomes two lowercase hex digits, so the 20-byte SHA-1 gives 40
                // characters.
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        if (dot >= 0) {
            name.append(segment.substring(dot));
        }
        return name.toString();
    }

    /**
     * Copies the other map's items in; where both hold a key, the other's item wins.
     */
    public void merge(AudioCacheMap other) {
        // Copies are made under the other map's lock and inserted under this one, so both monitors
        // are never held at once and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copy.put(e.getKey(), copyOf(e.getValue()));
            }
        }
        synchronized (this) {
            // putAll inserts through the map's put path, so entries beyond maxEntries evict the
            // eldest and may delete their files.
            items.putAll(copy);
        }
    }

    /**
     * A field-by-field copy, so that a later change in one map does not show through in the other.
     */
    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.downloaded = item.downloaded;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * Writes the index as UTF-8 JSON; the stream stays open.
     */
    public void write(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                // Iterating entrySet does not reorder an access-ordered map, so the file lists the
                // least recently used entry first, and read restores that order by inserting in
                // array order.
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    array.put(new JSONObject()
                            .put("key", e.getKey())
                            .put("fileName", item.fileName)
                            .put("downloaded", item.downloaded)
                            .put("state", item.state.name())
                            .put("progress", item.progress));
                }
            }
            json.put("version", 1).put("items", array);
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException(e.getMessage());
        }
        // The JSON is built in memory first, so nothing reaches out if building it fails.
        out.write(json.toString().getBytes(UTF_8));
        out.flush();
    }

    /**
     * Adds the items of a written index. An unknown state reads as NONE, and a download that was
     * running reads as QUEUED.
     */
    public void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is buffered, because JSONObject parses from a string.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), UTF_8)).getJSONArray("items");
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    // Missing fields read as an empty name, false, 0 and, through valueOf of an
                    // empty string, NONE. A missing key aborts the read with IOException, and the
                    // entries already added stay.
                    item.fileName = entry.optString("fileName", "");
                    item.downloaded = entry.optBoolean("downloaded");
                    item.progress = entry.optInt("progress");
                    try {
                        item.state = CacheItem.CacheState.valueOf(entry.optString("state"));
                    } catch (IllegalArgumentException e) {
                        item.state = CacheItem.CacheState.NONE;
                    }
                    if (item.state == CacheItem.CacheState.DOWNLOADING) {
                        item.state = CacheItem.CacheState.QUEUED;
                    }
                    // put replaces an existing entry with the same key and, past maxEntries,
                    // evicts the eldest.
                    items.put(entry.getString("key"), item);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }
}
