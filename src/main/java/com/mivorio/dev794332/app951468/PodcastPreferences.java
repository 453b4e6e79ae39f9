/*
 * Gives the players' stream type, always STREAM whatever the context.
 */
package com.mivorio.dev794332.app951468;

import android.content.Context;

/**
 * The players' playback preferences.
 */
public class PodcastPreferences {

    public static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
