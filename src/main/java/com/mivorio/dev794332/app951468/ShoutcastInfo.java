/*
 * Holds one server status line as numbers and a title. parse() builds a new instance from the page
 * text, and empty() stands for no status.
 */
package com.mivorio.dev794332.app951468;

/**
 * A Shoutcast v1 server's status, from the line of its /7.html page:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class ShoutcastInfo {

    /**
     * Its fields stay at their defaults: zero counts and an empty title.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** 0 when the server has no source (offline). */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbps. */
    public int bitrate;
    /**
     * Empty rather than null, so getSongTitle never returns null.
     */
    private String songTitle = "";

    /**
     * The one "no status" instance; callers compare with ==.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the page's text (tags are dropped); the song title may itself hold commas.
     *
     * @throws IllegalArgumentException when the text is not such a line.
     */
    static ShoutcastInfo parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 keeps every later comma in the
        // title, e.g. "3,1,10,100,5,128,Song, Part 2" gives the title "Song, Part 2".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            throw new IllegalArgumentException("Not a Shoutcast status line: " + page);
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // A value that is not a number throws NumberFormatException, itself an
        // IllegalArgumentException, so callers need catch only that.
        info.currentListeners = Integer.parseInt(values[0].trim());
        info.serverStatus = Integer.parseInt(values[1].trim());
        info.peakListeners = Integer.parseInt(values[2].trim());
        info.maxListeners = Integer.parseInt(values[3].trim());
        info.uniqueListeners = Integer.parseInt(values[4].trim());
        info.bitrate = Integer.parseInt(values[5].trim());
        info.songTitle = values[6].trim();
        return info;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
