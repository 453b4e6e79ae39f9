/*
 * Holds the owner and the item whose info was requested; on arrival it also clears the owner's
 * pending item and pending load task, so no request stays marked in flight.
 */
package com.mivorio.dev794332.app951468;

/**
 * Replaces the owner's track-info fields with item's title and description plus the loaded tags,
 * then swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio510705 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio510705 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo audioInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (audioInfo != null) {
            this.owner.trackInfoArtist = audioInfo.artist;
            this.owner.trackInfoAlbum = audioInfo.album;
            this.owner.trackInfoYear = audioInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast text is blank on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Reset so the dialog opens scrolled to the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingLoadTask = null;
        this.owner.showDialog(2);
    }
}
