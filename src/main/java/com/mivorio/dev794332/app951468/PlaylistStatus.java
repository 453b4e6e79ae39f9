/*
 * States of a playlist manager's loading, expanding and saving jobs, stored and sent by name.
 */
package com.mivorio.dev794332.app951468;

/**
 * What a playlist manager is doing, or how its last job ended. The names are stored in prefs and
 * sent in broadcasts through name()/valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING,
    EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
