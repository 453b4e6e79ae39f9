/*
 * Holds one playlist track and is passed between components as a Parcelable. TrackType decides how
 * a track is played and whether it can be cached or shared; isRemote, isDownloadable and isAsset
 * are only different groupings of that type. isSameAs compares uri and type only, ignoring titles
 * and the other text fields.
 */
package com.mivorio.dev794332.app951468;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. {@link #uri} is an asset name under the playlist's folder or a URL; it
 * is also the track's cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, parsed from the codes in the screens' *_track_types arrays:
     * "asset" (a file bundled under the playlist's asset folder), "remote" (a file on the web),
     * "stream" (a live Shoutcast stream) and "feed" (an RSS podcast feed that the playlist manager
     * expands into its episodes). An empty or unknown code is "remote" for an http(s) URL, else
     * "asset".
     */
    public enum TrackType {
        ASSET("asset"), REMOTE("remote"), STREAM("stream"), FEED("feed");

        /**
         * The text matched by fromCode, ignoring case.
         */
        public final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public static TrackType fromCode(String code, String uri) {
            for (TrackType type : values()) {
                // Codes are trimmed and compared ignoring case, so " Stream " gives STREAM; a null
                // code counts as empty, which matches no constant and reaches the fallback.
                if (type.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
                    return type;
                }
            }
            return uri != null && uri.matches("(?i)https?://.*") ? REMOTE : ASSET;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    /**
     * ASSET is what the no-argument constructor, CREATOR and empty() start with.
     */
    public TrackType type = TrackType.ASSET;

    public AudioItem() {
    }

    /**
     * type must not be null, because writeToParcel calls type.name().
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The URL is worth sharing: the item is a remote file or a live stream. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** A remote file that the cache can keep. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // An item whose uri is null matches nothing, not even itself; this is what keeps empty()
        // from matching any track.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    /** A sentinel that matches no track. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must equal the read order in createFromParcel, since Parcel values are
        // positional.
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            // valueOf throws for a name that is not a TrackType constant.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
