/*
 * Plain holder of four tag strings, each null until something sets it.
 */
package com.mivorio.dev794332.app951468;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
