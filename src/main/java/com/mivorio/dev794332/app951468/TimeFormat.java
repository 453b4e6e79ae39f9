/*
 * Turns a millisecond time into minutes and seconds for display.
 */
package com.mivorio.dev794332.app951468;

import java.util.Locale;

/**
 * Formats playback times for the player screens.
 */
public class TimeFormat {

    /**
     * "m:ss" for a time in milliseconds; 0 (or a negative time) gives "0:00".
     */
    public static String format(int ms) {
        // Whole seconds, rounded down: 125999 ms gives 125 s, formatted "2:05"; minutes do not
        // wrap, so 3600000 ms gives "60:00".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
