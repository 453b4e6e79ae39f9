/*
 * Ways the players fetch tracks; STREAM is the only value.
 */
package com.mivorio.dev794332.app951468;

/**
 * How the players fetch a track; the screens store it and only streaming exists.
 */
public enum StreamType {
    STREAM
}
